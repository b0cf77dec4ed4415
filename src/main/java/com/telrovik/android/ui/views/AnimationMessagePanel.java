/*
 * Builds a centered, vertical panel that stacks an animated image above a message label. When the
 * panel is cancelable, a padded spacer and a cancel button follow the label. Setters adjust
 * padding, size, text and timing after construction, and start and stop drive the animation image.
 */
package com.telrovik.android.ui.views;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telrovik.android.R;

public class AnimationMessagePanel extends LinearLayout {
	
	
	private ImageView shadowImage;
	
	private AnimatedImageView animationImage;
	
	private TextView textLabel;
	
	private Button cancelButton;
	
	private LinearLayout marginPane;
	
	public AnimationMessagePanel(Context context,String message,
			int[] animationImages, boolean cancelable) {
		// Passes -1 as the shadow id, which the positive-id test in the main constructor treats as
		// no background.
		this(context, message, animationImages, -1, cancelable);
	}
	
	public AnimationMessagePanel(Context context,String message,
			int[] animationImages, int shadowIamgeId, boolean cancelable) {
		
		super(context);
		
		this.setBackgroundResource(R.drawable.default_screen_background);
		
		animationImage = new AnimatedImageView(context, animationImages);
		
		this.setOrientation(LinearLayout.VERTICAL);
		
		this.setPadding(5, 5, 5, 5);
		
		this.setGravity(Gravity.CENTER);
		
		this.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		
		this.animationImage.setPadding(6, 6, 6, 6);
		
		
		this.textLabel = new TextView(context);
		
		this.textLabel.setTextSize(18);
		
		this.textLabel.setPadding(6, 6, 6, 6);
		
		// setTextAppearance runs after this call, so a text color defined in that style replaces
		// the one set here.
		this.textLabel.setTextColor(context.getResources().getColor(R.drawable.default_foreground));
		
		this.textLabel.setTextAppearance(context, R.style.animation_message_font);
		
		this.textLabel.setGravity(Gravity.CENTER_HORIZONTAL);
		
		this.textLabel.setText(message);
		
		// Only a positive resource id becomes the background of the animation image; 0 or -1 leave
		// it unset.
		if(shadowIamgeId>0) 
			this.animationImage.setBackgroundResource(shadowIamgeId);
		
		this.addView(this.animationImage,new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		
		if(null!=this.shadowImage)
			this.addView(this.shadowImage,new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, 
					LayoutParams.WRAP_CONTENT));
		
		this.addView(this.textLabel, new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		
		// The spacer pane holds no children; its 24-pixel padding alone spaces the button from the
		// label, and setMargin changes that padding.
		if(cancelable) {
			
			this.cancelButton = new Button(context);
			this.cancelButton.setText(R.string.cancel);
			
			this.marginPane = new LinearLayout(context);
			this.marginPane.setPadding(24, 24, 24, 24);
			
			this.cancelButton.setHeight(50);
			this.cancelButton.setBackgroundResource(android.R.drawable.btn_default);
			
			this.addView(marginPane,new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			
			this.addView(this.cancelButton,new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			
		}
		
	}
	
	public void setMessagePadding(int left,int top,int right,int bottom) {
		textLabel.setPadding(left, top, right, bottom);
	}
	
	public void setShadowPadding(int left,int top,int right,int bottom) {
		if(null!=this.shadowImage)
			shadowImage.setPadding(left, top, right, bottom);
	}
	
	public void setCancelListener(View.OnClickListener listener) {
		// Needs a panel built as cancelable, since cancelButton is created only then; otherwise
		// the call throws NullPointerException.
		this.cancelButton.setOnClickListener(listener);
	}
	
	public void setRefreshInterval(long interval) {
		animationImage.setRefreshInterval(interval);
	}
	
	public void setDelayCycleBeforeStart(int delay)  {
		animationImage.setDelayCyclesBeforeStart(delay);
	}	
	
	public void setImagePadding(int left,int top,int right,int bottom) {
		animationImage.setPadding(left, top, right, bottom);
	}
	
	public void setImageSize(int width,int height) {
		animationImage.setMaxHeight(height);
		animationImage.setMaxWidth(width);
	}
	
	public void setMargin(int left,int top,int right,int bottom) {
		// Like setCancelListener, this needs a cancelable panel, because marginPane is created
		// only in that case.
		marginPane.setPadding(left, top, right, bottom);
	}
	
    /**
     * Set the message to be displayed.
     * @param message
     */
    public void setMessage(String message) {
    	this.textLabel.setText(message);
    	// Sets the new text, then refreshes the label's drawable state.
    	this.textLabel.refreshDrawableState();
    }
	
    /**
     * Start the animation
     */
	public void start() {
		animationImage.start();
	}

	/**
	 * Stop the animation
	 */
	public void stop() {
		animationImage.stop();
	}
	
	public void setCancelFocused(boolean focus) {
		// Does nothing without a cancel button; true focuses the button and false moves focus to
		// the message label.
		if(null!=cancelButton)
			if(focus) cancelButton.requestFocus(); else textLabel.requestFocus();
	}
}
