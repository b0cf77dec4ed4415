/*
 * Shows a waiting screen while the server is asked to start a chat with the buddy named in the
 * launching intent, and races the server's chat-initiation notification against a 15-second timer.
 * The timer task only sends a broadcast, and TimeoutReceiver turns it into onFailure unless
 * timerCanceled is set. A room id in a STATUS_OK reply leads to onSuccess, which opens
 * ChatActivity and closes this screen. Cancel, success, failure and onDestroy all go through
 * removeTimeout, which sets the flag, cancels the task and unregisters the receiver at most once.
 */
package com.telrovik.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import com.telrovik.android.events.TelroVikServerMessage;
import com.telrovik.android.proxy.NotificationTypes;
import com.telrovik.android.ui.views.TelroVikAnimations;
import com.telrovik.common.engine.ActionResponse;

import java.util.Timer;
import java.util.TimerTask;

public class StartChatActivity extends ProcessInitiationActivity
{
	/**
	 * Delay in milliseconds handed to Timer.schedule, so the timeout fires 15 seconds after
	 * startProcess schedules it.
	 */
	private static final int TIMEOUT = 15000;

	private String buddyName;
	private TimerTask timoutTask;
	/**
	 * Set by removeTimeout and cleared only by startProcess; the receiver checks it so that a
	 * timeout broadcast already sent when the chat succeeded or was cancelled is ignored.
	 */
	private boolean timerCanceled;
	private Timer timer = new Timer();
	/**
	 * Null once unregistered, which lets removeTimeout run several times (cancel, success,
	 * failure, onDestroy) without unregistering twice.
	 */
	private TimeoutReceiver receiver;

	/**
	 * Runs on the main thread when the timer task's broadcast arrives, and reports a failed chat
	 * unless the timeout was already removed.
	 */
	class TimeoutReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			try
			{
				synchronized(this)
				{
					if(timerCanceled)
					{
						return;
					}
				}

				StartChatActivity.this.debug("chat fictive timeout");
				StartChatActivity.this.onFailure("Failed to initiate chat after 15 secdons");
			}
			catch(Throwable e)
			{
				StartChatActivity.this.unexpectedError("Unexpected error when receving timeout", e, false);
			}
		}
	}

	public StartChatActivity()
	{
		super("Starting chat, please wait...", TelroVikAnimations.MOTORCYCLE, -1, true);
	}

	@Override
	public void onCreate(Bundle icicle)
	{
		try
		{
			super.onCreate(icicle);

			// Starts with timerCanceled set, so nothing counts as a timeout until startProcess
			// clears it.
			removeTimeout();

			receiver = new TimeoutReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction("start.caht.timeout");
			// The receiver has to be registered for the same action string that the timer task
			// broadcasts, or the timeout would never be delivered.
			this.registerReceiver(receiver, filter);

			this.getAnimationPanel().setCancelListener(
					new View.OnClickListener()
					{
						@Override
						public void onClick(View view)
						{
							try
							{
								StartChatActivity.this.debug("caneling chat");
								// The pending timeout is stopped first, so closing the screen
								// cannot be followed by a failure notice.
								StartChatActivity.this.removeTimeout();

								StartChatActivity.this.finish();
							}
							catch(Throwable e)
							{
								StartChatActivity.this.error("Failed to cancel chat", e);
							}
						}
					});
		}
		catch (Throwable e)
		{
			unexpectedError("Unexpected error in onCreate", e, false);
		}
	}

	@Override
	protected void onDestroy()
	{
		// Back leaves without removeTimeout, so the receiver and the timer's thread end here.
		this.removeTimeout();
		this.timer.cancel();
		super.onDestroy();
	}

	@Override
	protected void startProcess()
	{
		// Expects the launching intent to carry extras with a "buddyName" entry; the name is kept
		// for onSuccess, which passes it to ChatActivity.
		buddyName = this.getIntent().getExtras().getString("buddyName");
		debug("** starting chat with " + buddyName);

		// the timeout is delivered as a broadcast so it is handled on the main thread
		this.timoutTask = new TimerTask()
		{
			@Override
			public void run()
			{
				Intent l_intent = new Intent();
				l_intent.setAction("start.caht.timeout");
				StartChatActivity.this.sendBroadcast(l_intent);
			}
		};

		timerCanceled = false;
		timer.schedule(timoutTask, TIMEOUT);
	}

	/**
	 * Ends the attempt by tearing down the timeout, closing this screen and reporting the message
	 * through the proxy; reached from a timeout, a STATUS_ERROR reply or a null room id.
	 */
	protected synchronized void onFailure(String i_errorMessage)
	{
		removeTimeout();
		finish();
		getProxy().notifyCommunicationError(i_errorMessage);
		debug("********************* StartChatAction.processResponse: ERROR *********************");
	}

	private void removeTimeout()
	{
		this.timerCanceled = true;

		if (this.timoutTask != null)
		{
			this.timoutTask.cancel();
		}

		if(this.receiver != null)
		{
			this.unregisterReceiver(this.receiver);
			this.receiver = null;
		}
	}

	/**
	 * Opens the chat once the server has supplied a room id; the timeout is removed first so the
	 * receiver can no longer report a failure afterwards.
	 */
	private synchronized void onSuccess(String i_roomId, String i_buddy)
	{
		this.removeTimeout();

		// True whenever a room id exists, so on the path that opens ChatActivity the "enabled"
		// extra is always true.
		boolean buddyIsOnline = i_roomId != null;

		if(i_roomId == null)
		{
			this.debug("Room id is null");
			this.onFailure("Failed to initiate chat");
		}
		else
		{
			this.debug("opening chat activity " + i_buddy);
			try
			{
				// The waiting screen is closed before ChatActivity starts, so the chat replaces it
				// instead of opening on top of it.
				this.finish();
				Intent intent = new Intent(StartChatActivity.this, ChatActivity.class);

				if(i_roomId != null)
				{
					intent.putExtra("roomId", i_roomId);
				}

				intent.putExtra("buddyName", i_buddy);
				intent.putExtra("enabled", buddyIsOnline);

				this.startActivity(intent);
			}
			catch(Exception e)
			{
				this.error("Failed to open chat", e);
			}
		}
	}

	@Override
	protected void onTelroVikServerMessage(TelroVikServerMessage i_message)
	{
		try
		{
			this.debug("received server message: " + i_message.getNotificationType());

			// Notifications of other types are only logged and leave the wait unchanged.
			if(i_message.getNotificationType() == NotificationTypes.CHAT_INITIATION_NOTIFICATION)
			{
				// STATUS_OK with a room id succeeds and STATUS_ERROR fails. Any other code, or
				// STATUS_OK without a room id, leaves the timeout running.
				int responseCode = i_message.getResponseCode();

				switch(responseCode)
				{
					case ActionResponse.STATUS_OK:
					{
						String roomId = i_message.getItemId();
						if(roomId != null)
						{
							this.onSuccess(roomId, buddyName);
						}
						break;
					}

					case ActionResponse.STATUS_ERROR:
					{
						this.error("Failed to init chat: " + i_message.getMessage(), null);
						this.onFailure("Failed to initiate chat");
						break;
					}
				}
			}
		}
		catch (Throwable e)
		{
			unexpectedError("Unexpected error in onTelroVikServerMessage", e, false);
		}
	}
}
