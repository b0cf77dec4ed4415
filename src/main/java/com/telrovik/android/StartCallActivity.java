/*
 * Waits up to 15 seconds for the server to start a call. On success it dials the returned
 * "<phone>/<dtmf>" string with ACTION_CALL. startProcess schedules a timer task that sends a
 * "start.call.timeout" broadcast, and the TimeoutReceiver registered in onCreate turns that
 * broadcast into a failure plus cancelCall. removeTimeout is shared by every exit path: it sets
 * timerCanceled, cancels the task and unregisters the receiver once.
 */
package com.telrovik.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.telrovik.android.events.TelroVikServerMessage;
import com.telrovik.android.proxy.NotificationTypes;
import com.telrovik.android.ui.views.TelroVikAnimations;

import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;

public class StartCallActivity extends ProcessInitiationActivity {

	/**
	 * Milliseconds, given to Timer.schedule; 15000 ms is 15 seconds.
	 */
	private static final int TIMEOUT = 15000;
	
	private TimeoutReceiver receiver;
	/**
	 * Cleared only in startProcess and set by removeTimeout. The receiver checks it, so a
	 * broadcast already sent before cancellation is ignored.
	 */
	private boolean timerCanceled;
	private TimerTask timoutTask;
	private Timer timer = new Timer();
	
	/**
	 * The timeout is removed before dialing, so it cannot report a failure after the call starts.
	 */
	protected void onSuccess(String responseObject) {
		debug("CALL onSuccess");
		removeTimeout();
		doCall(responseObject);
		
		finish();
	}


	public StartCallActivity() {
		super("Starting Skype call, please wait...", TelroVikAnimations.MOTORCYCLE, -1, true);
	}

	@Override
	public void onCreate(Bundle icicle) {
		try {
			super.onCreate(icicle);
			
			// Receiver and task are still null here, so this only sets timerCanceled, which stays
			// true until startProcess clears it.
			removeTimeout();
			
			receiver = new TimeoutReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction("start.call.timeout");
			// Unregistered only in removeTimeout, which nulls the field, so repeated removeTimeout
			// calls never unregister twice. Unregistering twice would throw
			// IllegalArgumentException.
			registerReceiver(receiver, filter);
			
			// assign cancel event listeners
			getAnimationPanel().setCancelListener(new View.OnClickListener() {

				public void onClick(View view) {
					
					try {
						debug("caneling call");
						removeTimeout();
						getProxy().cancelCall();
						finish();
					} 
					catch (Throwable e) {
						error("Failed to cancel call", e);
					}
				}
				
			});
		} 
		catch (Throwable e) {
			unexpectedError("Unexpected error in onCreate", e, false);
		}
	}

	@Override
	protected void onDestroy() {
		// Back leaves without removeTimeout, so the receiver and the timer's thread end here.
		removeTimeout();
		// Stops the timer's background thread; the timer cannot schedule again after this.
		timer.cancel();
		super.onDestroy();
	}
	
	private void removeTimeout() {
		timerCanceled = true;
		if (timoutTask != null) {
			timoutTask.cancel();
		}

		if (receiver != null) {
			unregisterReceiver(receiver);
			receiver = null;
		}
		
	}

	/**
	 * Not an override. It is called from the server message handler and from the timeout receiver,
	 * and unregisters the receiver before finishing.
	 */
	protected void onFailure(String errorMessage) {
		removeTimeout();
		
		finish();
		getProxy().notifyCommunicationError(errorMessage);
		
	};

	
	@Override
	protected void startProcess() {
		// 15 sec timeout
		timoutTask = new TimerTask() {

			// Runs on the Timer thread. Broadcasting makes the failure handling run in the
			// receiver's onReceive on the main thread instead.
			public void run() {
				Intent intent = new Intent();
				intent.setAction("start.call.timeout");
				sendBroadcast(intent);
			}
			
		};
		
		timerCanceled = false;
		timer.schedule(timoutTask, TIMEOUT);
	}

	/**
	 * Expects "<phone>/<dtmf>"; "123/45" dials "tel:123,45" with DTMF on, where the comma is a
	 * dialer pause before the tones, and "tel:123" with it off. Input without both parts throws,
	 * and the catch shows an error.
	 */
	private void doCall(String numberToCall) {
		try {
			Intent intent = new Intent(Intent.ACTION_CALL);
			

			// extract DTMF (expected format: <phone>/<dtmf>)
		
			StringTokenizer tokenizer = new StringTokenizer(numberToCall, "/");
			String number = tokenizer.nextToken();
			String dtmf = tokenizer.nextToken();
			
			
			String realDialString = number;
			if (getPreferences().isUseDtmf()) {
				realDialString = number + "," + dtmf;
			}
			
			debug(">>> Calling: " + realDialString);

			


			Uri uri = Uri.parse("tel:" + realDialString);

			intent.setData(uri);	
			startActivity(intent);
		} 
		catch (Exception e) {
			error("Failed to call " + numberToCall, e);
			showErrorMessage("Failed to initiate call");
		}
	}

	@Override
	protected void onTelroVikServerMessage(final TelroVikServerMessage message) {
		try {
			debug("CALL received server message: " + message.getNotificationType());
			
			// CALL_INITIATION_NOTIFICATION is the call-start result; on success its additional data
			// is the dial string.
			if (message.getNotificationType() == NotificationTypes.CALL_INITIATION_NOTIFICATION) {
				if (message.isSuccess()) {
					// The additional data is passed to doCall as the "<phone>/<dtmf>" dial string.
					onSuccess(message.getAdditionalData());
				}
				else {
					error("Failed to init call: " + message, null);
					onFailure("Failed to initiate call");
				}
			}
		} 
		catch (Throwable e) {
			// Removes the timeout, so no timeout broadcast follows an unexpected error.
			removeTimeout();
			unexpectedError("Unexpected error while receiving a notification from server", e, false);
		}
		
	}

	class TimeoutReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			try {
			
					
				synchronized (this) {
					if (timerCanceled) {
						return;
					}
				}
				
				debug("call timeout");
				// onFailure unregisters this receiver and finishes the activity before the call is
				// cancelled on the proxy.
				onFailure("Failed to initiate call after 15 secdons");
				getProxy().cancelCall();
			} 
			catch (Throwable e) {
				unexpectedError("Unexpected error when receving timeout", e, false);
			}
			
		}
		
	}
	
	
}
