/*
 * Draws one chat bubble: a weighted message area between two time labels, with only one label
 * visible. setTime writes the same HH:mm text into both labels. setMessage uses the out flag to
 * pick the bubble background, the visible label and the text alignment, then URL-decodes the text.
 * The two setters are independent, so they can be called in either order.
 */
package com.telrovik.android.ui.views.chat;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telrovik.android.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ChatMessageView extends LinearLayout {

	/**
	 * Formats in the device's default time zone; for example, a timestamp at 13:05 local time
	 * shows as "13:05".
	 */
	private static final DateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm");

	private TextView messageArea;

	private TextView timeLabelRight;
	
	private TextView timeLabelLeft;

	public ChatMessageView(Context context) {
		super(context);
		
		
		setOrientation(HORIZONTAL);
		setPadding(3, 3, 3, 3);
		setBackgroundResource(R.drawable.out_message);
		
		timeLabelRight = createTimeLabel(context);
		timeLabelLeft = createTimeLabel(context);
		

		messageArea = new TextView(context);
		messageArea.setPadding(6, 2, 6, 2);
		messageArea.setTextAppearance(context, R.style.chat_message);

		addView(timeLabelLeft, new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		LayoutParams messageAreaLayoutParams=new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Weight 1 gives the message area the leftover width, which pushes the right time label to
		// the far edge.
		messageAreaLayoutParams.weight=1f;
		addView(messageArea, messageAreaLayoutParams);
		addView(timeLabelRight, new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

	}

	private TextView createTimeLabel(Context context) {
		TextView timeLabel = new TextView(context);
		timeLabel.setTextAppearance(context, R.style.chat_message_time);
		timeLabel.setPadding(3, 3, 3, 3);
		// Blank placeholder text reserves label width before any time is set.
		timeLabel.setText("      ");
		return timeLabel;
	}

	public void setTime(long time) {
		// time is taken as epoch milliseconds.
		Date date = new Date(time);
		String value = TIME_FORMAT.format(date);
		timeLabelLeft.setText(value);
		timeLabelRight.setText(value);
	}

	public void setMessage(String message, boolean out) {

		int id = out ? R.drawable.out_message : R.drawable.in_message;
		setBackgroundResource(id);
		// Outgoing messages show the time on the left. INVISIBLE, unlike GONE, keeps the hidden
		// label's space so bubbles keep the same layout.
		if (out) {
			timeLabelLeft.setVisibility(View.VISIBLE);
			timeLabelRight.setVisibility(View.INVISIBLE);
		} else {
			timeLabelRight.setVisibility(View.VISIBLE);
			timeLabelLeft.setVisibility(View.INVISIBLE);
		}
	
		// Messages arrive URL-encoded; keep the raw text if it can't be decoded (a lone '%', say)
		try {
			message=URLDecoder.decode(message, "ISO-8859-1");
		} catch (UnsupportedEncodingException | IllegalArgumentException e) {
		}
		
		// Within the message area, outgoing text aligns left and incoming text aligns right.
		messageArea.setGravity(out?Gravity.LEFT:Gravity.RIGHT);
		messageArea.setText(message);
	}
}
