/*
 * Builds one contact row in code: a status icon to the left of a vertical panel with the display
 * name above the user name. setBuddy fills both labels and the icon from a Buddy. setSelected goes
 * through custmize to swap text styles and background between the selected and unselected looks.
 * The constructor ends with custmize(false), so a new row starts in the unselected look.
 */
package com.telrovik.android.ui.views.buddies;

import android.content.Context;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telrovik.android.R;
import com.telrovik.android.entities.Buddy;
import com.telrovik.android.utils.TelroVikLogger;
import com.telrovik.android.utils.TextUtils;

public class BuddyListItemView extends LinearLayout  {

	private Buddy buddy;
	
	private ImageView statusImageView;
	
	private TextView nameLabel;
	
	private TextView usernameLabel;

	public BuddyListItemView(Context context) {
		super(context);
		setOrientation(HORIZONTAL);
		
         statusImageView =new ImageView(context);
         statusImageView.setPadding(3, 10, 3, 3);
         
         nameLabel=new TextView(context);
         nameLabel.setTextAppearance(context, R.style.contact_list_big_font);
         nameLabel.setPadding(2, 5, 1, 2);
   		 
         usernameLabel=new TextView(context); 
         usernameLabel.setTextAppearance(context, R.style.contact_list_small_font);
         usernameLabel.setPadding(2, 1, 2, 3);
         
         // Keeps the row at least 46 px tall even before any text is set.
         setMinimumHeight(46);
         
  		 LinearLayout mainPanel=new LinearLayout(context);
  		 mainPanel.setPadding(1, 1, 1, 1);
  		 mainPanel.setOrientation(VERTICAL);
  		 mainPanel.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
         mainPanel.addView(nameLabel,new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
         mainPanel.addView(usernameLabel,new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
         
         addView(statusImageView,new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
         // Keeps the text panel at least 150 px wide even when names are short.
         mainPanel.setMinimumWidth(150);
         addView(mainPanel,new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        
         custmize(false);
	}
	

	public void setBuddyActionListener(BuddyItemListener listener) {
		
	}
	
	public void setBuddy(Buddy buddy) {
		this.buddy=buddy;
		
		// Falls back to the user name when the full name is blank, so a buddy with no full name
		// shows its user name in both labels. buddy must be non-null.
		String displayName=buddy.getFullName();
		
		if (TextUtils.isBlank(displayName)) {
			displayName=buddy.getName();
		}
		
		nameLabel.setText(displayName);
		usernameLabel.setText(buddy.getName());
		
		// getStatus() must return a status here, since its icon id is read directly.
		statusImageView.setImageResource(buddy.getStatus().getIconId());
	}
	
	public Buddy getBuddy() {
		return this.buddy;
	}
	
	@Override
	public void setSelected(boolean selected) {
		super.setSelected(selected);
		// Restyles on every selection change so the row's look follows the framework's selected
		// state.
		custmize(selected);
	}


	public void custmize(boolean selected) {
		// Logs on every call, including the constructor's call, when the username label is still
		// empty and the message is just " selected".
		TelroVikLogger.debug(usernameLabel.getText()+" selected");
		int bigfontStyle        =selected ? R.style.contact_list_selected_big_font    : R.style.contact_list_big_font;
		int smallfontStyle      =selected ? R.style.contact_list_selected_small_font  : R.style.contact_list_small_font;
        // Styles are picked from the flag; for example, true gives the selected big and small
        // fonts.
        nameLabel.setTextAppearance(getContext(), bigfontStyle);
        usernameLabel.setTextAppearance(getContext(), smallfontStyle);
        // Padding is applied again with the constructor's values after the style change.
        nameLabel.setPadding(2, 5, 1, 2);
        statusImageView.setPadding(3, 10, 3, 3);
        setBackgroundResource(selected ? R.drawable.contacts_background:R.drawable.contacts_no_background);
        // Forces a redraw so the new background and styles show at once.
        invalidate();
		
	}
}
