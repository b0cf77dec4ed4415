/*
 * Base screen that shows an animated message panel while a subclass runs some process, then
 * reports the outcome to the caller. The subclass constructor supplies the message, image IDs,
 * shadow ID and cancelable flag. onCreate builds the panel from them, and each onStart calls
 * startProcess before starting the animation. The subclass ends the process by calling
 * handleProcessInitiationResult. That sets RESULT_SUCCESS, or RESULT_FAILURE with a "message"
 * extra, and finishes, unless onSuccess asks to stay open.
 */
package com.telrovik.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.telrovik.android.ui.views.AnimationMessagePanel;

public abstract class ProcessInitiationActivity extends TelroVikActivity {

	public static final int RESULT_SUCCESS = RESULT_OK;
	/**
	 * Distinct from the platform's RESULT_OK and RESULT_CANCELED, which is what lets callers such
	 * as MainActivity tell failure apart from a user cancel.
	 */
	public static final int RESULT_FAILURE = 3;
	
	private String message;
	private AnimationMessagePanel animationPanel;
	private int[] imagesIds;
	private boolean cancelable;
	private int shadowId;
	
	protected ProcessInitiationActivity(String message, int[] imagesIds, int shadowId, boolean cancelable) {
		this.message = message;
		this.imagesIds = imagesIds;
		this.cancelable = cancelable;
		this.shadowId = shadowId;
	}
	
	@Override
	public void onCreate(Bundle icicle) {
		try {
			super.onCreate(icicle);

			// Requested before setContentView, which the platform requires for window features.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			
			animationPanel = new AnimationMessagePanel(this, message, imagesIds, shadowId, cancelable);
			animationPanel.setMessage(message);
			 
			animationPanel.setBackgroundResource(R.drawable.background_320x480);
			
			setContentView(animationPanel);
		} catch (Throwable e) {
			unexpectedError("Unexpected error in onCreate", e, false);
		}
	}
	
	@Override
	protected void onStart() {
		try {
			super.onStart();
			// startProcess runs on every onStart, not only the first, and runs before the
			// animation begins.
			startProcess();
			animationPanel.start();
		} catch (Throwable e) {
			unexpectedError("Unexpected error in onStart", e, false);
		}
	}
	
	protected abstract void startProcess();

	protected void handleProcessInitiationResult(boolean success, String message, Object data) {
		Intent resultIntent = new Intent();
		Bundle parameters = new Bundle();
		
		if (success) {
			debug("Process initiation success");
			setResult(RESULT_SUCCESS, resultIntent);
			// true keeps the activity open. RESULT_SUCCESS is already set and is delivered when it
			// finishes later, with what onSuccess put in the parameters.
			boolean keepOpen = onSuccess(data, parameters);
			resultIntent.putExtras(parameters);
			if (keepOpen) {
				return;
			}
		} else {
			debug("Process initiation failed: " + message);
			// onFailure may add extras first; the "message" extra is put afterwards, so it
			// overrides any "message" a subclass put there.
			onFailure(data, resultIntent);
			resultIntent.putExtra("message", message);
			setResult(RESULT_FAILURE, resultIntent);
		}
		finish();
	}
	
	/**
	 * Allows to override standard behavior of the method when process finishes successfully.
	 * Returning true keeps the activity from finishing.
	 * @param data
	 * @param parameters
	 */
	protected boolean onSuccess(Object data, Bundle parameters) {
		return false;
	}
	
	protected void onFailure(Object data, Intent iResponse) {
	}
	
	protected AnimationMessagePanel getAnimationPanel() {
		return animationPanel;
	}

}
