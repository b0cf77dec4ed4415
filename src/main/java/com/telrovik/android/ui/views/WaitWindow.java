package com.telrovik.android.ui.views;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.telrovik.android.R;

/**
 * A popup window with a wait icon and text information.
 * 
 *
 */
public class WaitWindow extends PopupWindow {
	
	private TextView textLabel;
	
	private ImageView animationImage;
	
	private static int[] IMAGES = {
		R.drawable.wait_animation1,
		R.drawable.wait_animation2,
		R.drawable.wait_animation3,
		R.drawable.wait_animation4,
		R.drawable.wait_animation5
	};
	
	/**
	 * Construct an instance based on given context.
	 * 
	 * @param context
	 */
	public WaitWindow(Context context) {
		super(context);
		
		// This constructor uses 200 by 150; the parentView one uses 150 by 100.
		this.setWidth(200);
		this.setHeight(150);
		
		setupUI(context);
		
	}
	
	/**
	 * Construct an instance based on given context and content view.
	 * 
	 * @param context
	 * @param parentView
	 */
	public WaitWindow(Context context,View parentView) {
		// parentView becomes the popup's content view, sized 150 wide by 100 high.
		super(parentView,150,100);
		setupUI(context);
	}
	
	/**
	 * Both constructors call this, so textLabel exists before setMessage can run.
	 */
	private void setupUI(Context context) {

		LinearLayout contentPane = new LinearLayout(context);
		contentPane.setOrientation(LinearLayout.VERTICAL);
		contentPane.setPadding(5, 5, 5, 5);
		contentPane.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));

		this.animationImage = new ImageView(context);
		this.animationImage.setPadding(3, 3, 3, 3);
		
		this.textLabel = new TextView(context);
		// Builds a vertical pane with the image above the label, both full width.
		this.textLabel.setTextSize(12);
		contentPane.addView(this.animationImage,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
		contentPane.addView(this.textLabel,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
		
		animationImage.setImageResource(R.drawable.icon_telrovik_32);
		// The pane is the content unless a view was given as content.
		if (getContentView() == null) {
			setContentView(contentPane);
		}
	}
	
	/**
	 * Display a text message on window.
	 *  
	 * @param message
	 */
	public void setMessage(String message) {
		this.textLabel.setText(message);
	}
	
}
