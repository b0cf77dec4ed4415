/*
 * An AlertDialog whose content view is a centered vertical panel, showing a fixed image above a
 * label with fixed text.
 */
package com.telrovik.android.ui.views;

import android.app.AlertDialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telrovik.android.R;

/**
 * Window message box.
 * 
 *
 */
public class MessageDialog extends AlertDialog {

	/**
	 * The message panel is the dialog's view, which the dialog lays out when it is created.
	 */
	public MessageDialog(Context context) {
		super(context);
		setView(new MessagePanel(context));
	}

	/**
	 * Static, so the panel keeps no reference to a dialog and needs only a context to be built.
	 */
	static class MessagePanel extends LinearLayout { 

		private TextView messageLabel;
		private ImageView imageView;
		
		MessagePanel(Context context) {
			
			super(context);
			
			this.imageView = new ImageView(context);
			this.imageView.setImageResource(R.drawable.popup_addcontact);
			
			this.setOrientation(LinearLayout.VERTICAL);
			
			this.setPadding(5, 5, 5, 5);
			
			this.setGravity(Gravity.CENTER);
			
			this.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
			
			this.imageView.setPadding(6, 6, 6, 6);
			
			this.messageLabel = new TextView(context);
			
			this.messageLabel.setTextSize(14);
			
			this.messageLabel.setGravity(Gravity.CENTER);
			
			// The label keeps this text, because messageLabel is private and nothing else in the
			// class sets it.
			this.messageLabel.setText("hello");
			
			this.addView(this.imageView,new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT));
			
			this.addView(this.messageLabel,new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT));
		}
	}
}
