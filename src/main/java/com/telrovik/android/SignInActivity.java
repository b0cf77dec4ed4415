/*
 * Shows the sign-in wait animation while ProcessInitiationActivity drives the process.
 * LOGIN_NOTIFICATION messages from the server either update the wait text or end the process
 * through handleProcessInitiationResult. On success the preferences are stored and the proxy is
 * refreshed. On failure the proxy is logged out and stopped. The panel's cancel button cancels the
 * login and returns RESULT_CANCELED.
 */
package com.telrovik.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.telrovik.android.events.TelroVikServerMessage;
import com.telrovik.android.proxy.NotificationTypes;
import com.telrovik.android.store.SkypePreferences;
import com.telrovik.android.utils.StopWatch;
import com.telrovik.android.utils.TextUtils;
import com.telrovik.common.engine.ActionResponse;

public class SignInActivity extends ProcessInitiationActivity {
	
	
	/**
	 * Frames in display order, passed to the base constructor.
	 */
	public static int[] ANIMATION = {
			R.drawable.sign_in_animation00000,
			R.drawable.sign_in_animation00001,
			R.drawable.sign_in_animation00002,
			R.drawable.sign_in_animation00003,
			R.drawable.sign_in_animation00004,
			R.drawable.sign_in_animation00005,
			R.drawable.sign_in_animation00006,
			R.drawable.sign_in_animation00007,
			R.drawable.sign_in_animation00008,
			R.drawable.sign_in_animation00009,
			R.drawable.sign_in_animation00010,
			R.drawable.sign_in_animation00011,
			R.drawable.sign_in_animation00012,
			R.drawable.sign_in_animation00013,
			R.drawable.sign_in_animation00014};	

	
	
	public SignInActivity() {
		// This message is only the initial text; onResume replaces it depending on the
		// createAccount extra.
		super("Signing in, please wait...", ANIMATION, -1, true);
	}


	@Override
	public void onCreate(Bundle icicle) {

		super.onCreate(icicle);
		
		// assign cancel event listeners
		getAnimationPanel().setCancelListener(new View.OnClickListener() {

			public void onClick(View view) {
				
				try {
					debug("caneling login");
					getProxy().cancelLogin();
					setResult(RESULT_CANCELED);
					finish();
				} 
				catch (Exception e) {
					error("Failed to cancel login", e);
				}
			}
			
		});
		
		getAnimationPanel().setDelayCycleBeforeStart(4);
		getAnimationPanel().setImagePadding(0, 0, 0, 0);
		getAnimationPanel().setMessagePadding(0, 0, 0, 0);
		getAnimationPanel().setMargin(6, 6, 6, 12);

		
		// These are reset in onCreate, so each new sign-in screen starts with no message or
		// upgrade URL from an earlier run, and the after-sign-in flag set.
		SkypePreferences prefs = getPreferences();
		prefs.setMessageToShow(null);
		prefs.setUpgradeUrl(null);
		prefs.setAfterSignin(true);

		
	}

	
	@Override
	protected void onResume() {
		super.onResume();
			
		getProxy().setInBackground(false);
		getPreferences().setEnabledCreditWarning(true);
		
		// isCreatingAccount reads the "createAccount" intent extra, which defaults to false.
		String loginMessage = isCreatingAccount() ? "Creating account, please wait..." : "Signing in, please wait...";
		getAnimationPanel().setMessage(loginMessage);
		getAnimationPanel().setCancelFocused(false);
		getPreferences().setEnabledCreditWarning(true);
	}

	private void updateLoginMessage(String messageText) {
		getAnimationPanel().setMessage(messageText);
	}

	
	@Override
	protected void startProcess() {
		// The "signin" key must match the one passed to StopWatch.stop in onSuccess.
		StopWatch.start("signin");
		getAnimationPanel().setRefreshInterval(160);
	}

	
	private boolean isCreatingAccount() {
		return getIntent().getBooleanExtra("createAccount", false);
	}


	@Override
	protected boolean onSuccess(Object responseObject, Bundle responseParameters) {
		StopWatch.stop("signin", "Successful sign-in");

		String sessionId = getPreferences().getSessionId();
		String oldId = getPreferences().getTempSessionId();
		debug("******************************** SESSION_ID *********************************");
		debug("session id present: " + (sessionId != null));
		debug("temp session id present: " + (oldId != null));
		debug("*****************************************************************************");
		
		// Stores preferences, including the session ids logged above.
		getPreferences().store(this);
		
		getProxy().refresh();
		
		return false;// don't end activity
	}


	@Override
	protected void onFailure(Object responseObject, Intent responseIntent) {
		// Logs out before stopping the proxy, so no session is left open after a failed attempt.
		getProxy().logout();
		getProxy().stop();
	}


	@Override
	protected void onTelroVikServerMessage(final TelroVikServerMessage message) {
		switch (message.getNotificationType()) {
		
		case NotificationTypes.LOGIN_NOTIFICATION:
			{
				debug("Login response: " + message);
							
				// CANCEL_LOGIN is ignored and IN_PROGRESS only updates the wait text when
				// non-blank; any other code ends the process using the message's success flag.
				if (message.getResponseCode() == ActionResponse.CANCEL_LOGIN) {
					debug("cancel login response");
					// ignored 
				}
				// check if this is an "expecting" message
				else if (message.getResponseCode() == ActionResponse.IN_PROGRESS) {
					
					String messageText = message.getMessage();
					if (TextUtils.nonBlank(messageText)) {
						// update animation panel text
						updateLoginMessage(messageText);
					}
				}
				else {
					handleProcessInitiationResult(message.isSuccess(), message.getMessage(), null);
				}
			}
			break;
		}
	}


	
	
}
