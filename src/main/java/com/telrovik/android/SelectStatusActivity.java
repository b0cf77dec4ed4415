/*
 * Builds a status picker from the STATUSES table as a grid of three buttons per row, entirely in
 * code. Tapping a button ends the activity with RESULT_OK and an intent whose "status" extra holds
 * the chosen SkypeStatus constant name. A touch on the table that no button takes, the back
 * request, or a KILL_ACTIVITY server message closes it without a result.
 */
package com.telrovik.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.telrovik.android.entities.SkypeStatus;
import com.telrovik.android.events.TelroVikServerMessage;
import com.telrovik.android.proxy.NotificationTypes;
import com.telrovik.android.utils.TelroVikLogger;

public class SelectStatusActivity extends TelroVikActivity {

	
	/**
	 * Each entry is {status, label string id, icon drawable id}, and onCreate casts positions 0, 1
	 * and 2 in exactly that order. Array order is grid order: entries 0 to 2 fill the first row
	 * and 3 to 5 the second.
	 */
	private Object[][] STATUSES = {
			{SkypeStatus.DO_NOT_DISTURB, R.string.status_do_not_disturb, R.drawable.status_dialog_busy},
			{SkypeStatus.ONLINE, R.string.status_online, R.drawable.status_dialog_online},
			{SkypeStatus.AWAY, R.string.status_away, R.drawable.status_dialog_away},
			{SkypeStatus.INVISIBLE, R.string.status_invisible, R.drawable.status_dialog_invisible},
			{SkypeStatus.SKYPEME, R.string.status_skype_me, R.drawable.status_dialog_skypeme},
			{SkypeStatus.NOT_AVAILABLE, R.string.status_not_available, R.drawable.status_dialog_not_available}};
	
	@Override
	public void onCreate(final Bundle icicle) {
		try {
			super.onCreate(icicle);

		    // Each touch that reaches the table itself calls finish, so tapping between buttons
		    // dismisses the picker. Finishing without setResult leaves the caller with
		    // RESULT_CANCELED.
		    TableLayout table = new TableLayout(this){
		    	
				@Override
				public boolean onTouchEvent(MotionEvent event) {
					boolean ret = super.onTouchEvent(event);
					TelroVikLogger.debug("***> clicked somewhere");
					// click anywhere
					finish();
					
					return ret;
				}
				
			};
		    setContentView(table);
		  
		    TableRow row = null;
		    int columns = 3;
		    for (int i = 0; i < STATUSES.length; i++) {
		    	
		    	// A row starts at i = 0 and i = 3. Because i = 0 always opens a row, row is
		    	// non-null by the time the first button is added.
		    	if (i % columns == 0) {
		    		row = new TableRow(this);
				    TableLayout.LayoutParams rowParams = new TableLayout.LayoutParams();
				    rowParams.setMargins(3, 3, 3, 3);
				    row.setLayoutParams(rowParams);
				    table.addView(row);
		    	}
		    	
		    	Object[] record = STATUSES[i];
		    	final SkypeStatus status = (SkypeStatus)record[0];
		    	int labelId = (Integer)record[1];
		    	int iconId = (Integer)record[2];
		    	
		        View panel = createButton(iconId, labelId, status);
		        row.addView(panel);
		    }
		  
		} 
		catch (Throwable e) {
			unexpectedError("Unexpected error in onCreate", e, false);
		}
	}
	
	

	@Override
	protected boolean onRequestBack() {
		finish();
		return true;
	}



	/**
	 * Returns a clickable vertical panel with the icon above the label. The listener captures
	 * status, so each panel reports its own entry.
	 */
	private View createButton(int iconResId, int labelResId, final SkypeStatus status) {
	    ImageView buttonImage = new ImageView(this);
	    buttonImage.setImageResource(iconResId);
	    buttonImage.setMinimumWidth(42);
	    buttonImage.setMinimumHeight(42);
	    buttonImage.setMaxWidth(42);
	    buttonImage.setMaxHeight(42);
		
	    TextView buttonText = new TextView(this);
	    buttonText.setText(labelResId);
	    // The explicit text size comes after the style, so it replaces any size the style sets.
	    buttonText.setTextAppearance(this, R.style.change_status_label);
	    buttonText.setTextSize(12);
	    buttonText.setGravity(Gravity.CENTER_HORIZONTAL);
	   

	    LinearLayout layout = new LinearLayout(this);
	    layout.setOrientation(LinearLayout.VERTICAL);
	    LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
	    p.setMargins(4, 4, 4, 4);
	    layout.addView(buttonImage, p);
	    // A fresh params object is needed because addView keeps the one it is given. Changing p's
	    // margins in place would also change the icon's margins.
	    p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
	    p.setMargins(2, 2, 2, 2);
	    layout.addView(buttonText, p);
	    layout.setMinimumWidth(90);
	    layout.setMinimumHeight(78);
	    layout.setPadding(4, 4, 4, 4);
	
	    layout.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				handleStatusSelected(status);
			}
	    	
	    });
	    
	    // The stock button background gives the panel a normal button look when pressed.
	    layout.setBackgroundResource(android.R.drawable.btn_default);
	    
	    
	    return layout;
	}




	@Override
	protected void onTelroVikServerMessage(TelroVikServerMessage message) {
		try {
			// KILL_ACTIVITY closes this screen without setting a result.
			if (message.getNotificationType() == NotificationTypes.KILL_ACTIVITY) {
				finish();
			}
			
		} 
		catch (Throwable e) {
			unexpectedError("Unexpected error in onCreate", e, false);
		}
	}
	
	private void handleCancel() {
		setResult(RESULT_CANCELED);
		finish();
	}
	
	/**
	 * A null status does nothing, so the picker stays open. The extra is the enum name, for
	 * example "AWAY" for SkypeStatus.AWAY.
	 */
	private void handleStatusSelected(SkypeStatus status) {
		try {
			debug("Status selected - " + status);
			if (status != null) {

				String statusName = status.name();
				setResult(RESULT_OK, (new Intent()).putExtra("status", statusName));
				finish();
			}

		} 
		catch (Exception e) {
			error("Failed to handle chat room click", e);
		}
		
	}
}
