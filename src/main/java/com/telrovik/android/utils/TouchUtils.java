/*
 * Detects a horizontal swipe within one ACTION_MOVE event's batched samples and runs the left or
 * right callback. setupLeftRightGesture installs this check as the view's touch listener,
 * replacing any earlier one.
 */
package com.telrovik.android.utils;

import android.view.MotionEvent;
import android.view.View;

public class TouchUtils
{

	public static void setupLeftRightGesture(View view, final Runnable onLeft, final Runnable onRight)
	{
		view.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				return processLeftRightGesture(event, onLeft, onRight);
			}
		});
	}

	public static boolean processLeftRightGesture(MotionEvent event, Runnable onLeft, Runnable onRight)
	{
		// Each call judges one event alone and needs at least two historical samples.
		if (event.getAction() != MotionEvent.ACTION_MOVE)  {
			return false;
		}
		int n = event.getHistorySize();
		if (n < 2)  {
			return false;
		}

		boolean allLeft = true;
		boolean allRight = true;
		float x = event.getHistoricalX(0);
		float initialX = x;
		float lastx = x;
		float initialY = event.getHistoricalY(0);
		float minY = initialY;
		float maxY = initialY;

		for (int i = 1; i < n; i++)  {
			x = event.getHistoricalX(i);
			float y = event.getHistoricalY(i);
			allLeft &= (x >= lastx);
			allRight &= (x <= lastx);
			minY = Math.min(minY, y);
			maxY = Math.max(maxY, y);
			lastx = x;
		}

		x = event.getX();
		float y = event.getY();
		minY = Math.min(minY, y);
		maxY = Math.max(maxY, y);

		float dx = Math.abs(x - initialX);
		float dy = maxY - minY;

		float width = 30.0f;
		if (dx < width)  {
			return false;
		}
		// The x travel must be at least 30 and at least twice the y spread, and the spread may not
		// exceed 20. For x values 100, 110, 125, 140 with a spread of 5, x never decreases, so
		// onLeft runs.
		if ((dx < 2*dy) || (dy > 20.0f))  {
			return false;
		}
		allLeft &= (x >= lastx);
		allRight &= (x <= lastx);

		if (allRight)  {
			if (onRight != null)  {
				onRight.run();
			}
			return true;
		}
		else if (allLeft)  {
			if (onLeft != null)  {
				onLeft.run();
			}
			return true;
		}
		return false;
	}
}
