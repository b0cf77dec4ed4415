/*
 * Builds one row of a status picker: an icon on the left, then a panel that fills the remaining
 * width and shows the status's display name. setStatus looks up the localized name through the
 * status's string resource id. It also sets the icon from the status's icon id.
 */
package com.telrovik.android.ui.views.buddies;

import android.content.Context;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telrovik.android.R;
import com.telrovik.android.entities.SkypeStatus;

public class StatusListItemView extends LinearLayout {

	private ImageView statusImageView;

	private TextView nameLabel;

	public StatusListItemView(Context context) {
		super(context);
		setOrientation(HORIZONTAL);

		statusImageView = new ImageView(context);
		statusImageView.setPadding(2, 2, 2, 1 );

		nameLabel = new TextView(context);
		nameLabel.setTextSize(12);
		nameLabel.setPadding(0, 5, 0, 0 );
		nameLabel.setTextColor(context.getResources().getColor(R.drawable.default_foreground));

		LinearLayout mainPanel = new LinearLayout(context);
		mainPanel.setPadding(1, 1, 1, 1);
		mainPanel.setOrientation(VERTICAL);
		mainPanel.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		mainPanel.addView(nameLabel, new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));


		addView(statusImageView, new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		// FILL_PARENT width lets the text panel take all the space left after the icon.
		addView(mainPanel, new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		
	
	}

	public void setStatus(SkypeStatus status) {
		int displayNameId = status.getDisplayNameId();
		
		// getString throws Resources.NotFoundException if the id is not a string resource.
		String displayName = getContext().getResources().getString(displayNameId);

		nameLabel.setText(displayName);
		statusImageView.setImageResource(status.getIconId());
	}

}
