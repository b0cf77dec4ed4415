/*
 * Holds application-wide state: the facade chosen at startup, the preferences, and small flags
 * that callers set and read. onCreate loads the startup properties and stored preferences, then
 * picks the mock-mode or production facade from the mock.mode property. It then registers a
 * receiver for broadcasts with the action "TelroVik". Each broadcast is unbundled into a server
 * message. A chat notification that arrives while the facade has no listeners is handled here, by
 * an auto-reply or a status-bar notification; any other message goes to the facade. getPreferences
 * reads through the facade, so it depends on onCreate having created one.
 */
package com.telrovik.android;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;

import com.telrovik.android.entities.ChatEvent;
import com.telrovik.android.entities.ChatRoom;
import com.telrovik.android.events.TelroVikServerMessage;
import com.telrovik.android.proxy.MessageBundling;
import com.telrovik.android.proxy.NotificationTypes;
import com.telrovik.android.store.SkypePreferences;
import com.telrovik.android.test.mock.ClientFacadeMock;
import com.telrovik.android.utils.TelroVikLogger;
import com.telrovik.android.utils.TextUtils;

import java.io.InputStream;
import java.util.Properties;

public class TelroVikApplication extends Application {
	public static final int NEW_MESSAGE_NOTIFICATION = 1;
	
	/**
	 * Time in milliseconds of the last handled background chat message, used to drop messages that
	 * arrive less than one second apart.
	 */
	private long lastChatNotification;
	/**
	 * Room id the posted chat notification points at; cancelChatNotification clears it.
	 */
	private String alertForRoomId;
	/**
	 * Set by setExternalInvocation and cleared by finishExternalInvocation, together with the
	 * parameters.
	 */
	private boolean invokedExternally;
	private ApplicationInvocationParameters invocationParameters;
	private SkypePreferences skypePreferences;
	private ClientFacade facade;
	public boolean mockMode;
	public boolean developmentMode = true;
	
	@Override
	public void onCreate() {
		super.onCreate();
		try{
			TelroVikLogger.debug("**** Starting TelroVikApplication ****");
			TelroVikLogger.debug("**** TelroVikClient not in use anymore ****");
			
			// This also replaces skypePreferences, which must happen before either facade is built
			// with it.
			Properties startupProperties = reloadPreferernces();
			TelroVikLogger.debug("Read properties: "+startupProperties);			
			// Only the exact string "true" turns on mock mode; a missing property gives null and
			// selects production.
			mockMode = "true".equals(startupProperties.getProperty("mock.mode"));
			
			if (mockMode) {
				TelroVikLogger.debug("********* Starting telroVik Client in Mock Mode ***********");
				facade = new ClientFacadeMock(this,skypePreferences); 
				
			} else {			
				TelroVikLogger.debug("********* Starting telroVik Client in Production Mode ***********");
				facade = new ClientFacadeImpl(this,skypePreferences); 
				facade.getProxy().preferenceChanged();
	            // In production, logging is switched off unless the stored preferences enable
	            // debug; getPreferences reads through the facade just assigned.
	            if(!getPreferences().isDebug()){
	            	TelroVikLogger.setEnabled(false);
	            }
			}			
			//registering for server messages: both proxies report through them
			BroadcastReceiver reciever =  new ProtocolResponseReceiver();
			// The receiver is registered only after the facade exists, because onReceive uses it
			// at once.
			IntentFilter filter = new IntentFilter();
			filter.addAction("TelroVik");
			registerReceiver(reciever,filter);				
		} catch(Exception e) {
			TelroVikLogger.error("Failed to setup TelroVik application",e);
		}
	} 
	
	/**
	 * Reads the raw startup properties and loads stored preferences into a new object. It fills
	 * blank String defaults from the startup values, stores them, then allows the forwarding
	 * number to be overridden.
	 */
	public Properties reloadPreferernces(){
		Properties startupProperties = readInitialConfiguration();
		skypePreferences = new SkypePreferences();
		skypePreferences.load(this);
		setInitialPreferences(skypePreferences,startupProperties);
		skypePreferences.setAllowOverrideForwardNumber(true);
		return startupProperties;
	}
	
	public void setExternalInvocation(ApplicationInvocationParameters invocationParameters) {
		this.invocationParameters = invocationParameters;
		this.invokedExternally = true;
	}
	
	public ApplicationInvocationParameters getExternalInvocationParameters() {
		return invocationParameters;
	}
	
	public void finishExternalInvocation() {
		this.invokedExternally = false;
		this.invocationParameters = null;
	}
	
	/**
	 * A startup property is applied only when its value is non-blank, the preferences know its
	 * name, its type is String, and its default value is blank. Example: a non-blank file value is
	 * ignored when the matching String preference has a non-blank default, and non-String
	 * preferences are never set from the file. The preferences are stored once, after the loop.
	 */
	private void setInitialPreferences(SkypePreferences preferences,
			Properties startupProperties) {
		for (Object key : startupProperties.keySet()){
			String propertyName = (String)key;
			String propertyValue = startupProperties.getProperty(propertyName);
			if (!TextUtils.isBlank(propertyValue)){
				if (preferences.hasProperty(propertyName)){
					if (preferences.getPropertyType(propertyName) == String.class){
						if (TextUtils.isBlank((String)preferences.getDefaultValue(propertyName))){
							preferences.setValue(propertyName, propertyValue);
						}
					}
				}
			}				
		}
		
		preferences.store(this);		
	}

	/**
	 * Loads the raw startup resource with Properties.load; on any failure it logs the error and
	 * returns null.
	 */
	private Properties readInitialConfiguration(){
		Properties startupProperties;
		try {
			InputStream is =getResources().openRawResource(R.raw.startup);
			startupProperties = new Properties();
			startupProperties.load(is);
			is.close();
		} catch(Exception e) {
			TelroVikLogger.error("Failed to read startup.properties",e);
			startupProperties = null;
		}
		return startupProperties;
	}
	
	/**
	 * Reads through the facade, so it works only after onCreate has assigned one.
	 */
	public SkypePreferences getPreferences() {
		return getFacade().getSkypePreferences(); 
	}
	
	public ClientFacade  getFacade(){
		return facade;
	}
	
	protected void debug(String message) {
		TelroVikLogger.debug(message);
	}
	
	protected void error(String message,Throwable e) {
		TelroVikLogger.error(message,e);
	}	
	
	/**
	 * Only chat notifications that arrive while the facade reports no listeners go to
	 * handleBackgroundChatMessage. Every other message, including chats while a listener is
	 * attached, goes to facade.notifyForServerMessage.
	 */
	class ProtocolResponseReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {		
			Bundle extras = intent.getExtras();
			TelroVikServerMessage msg = MessageBundling.unbundle(extras);
			if (!facade.hasListeners() && msg.getNotificationType() == NotificationTypes.CHAT_NOTIFICATION)
				handleBackgroundChatMessage(msg);
			else
				facade.notifyForServerMessage(msg);
		}
	}

	public void handleBackgroundChatMessage(TelroVikServerMessage msg) {
		debug("**** background message ***");
		// Messages within 1000 ms of the last handled one are dropped before any work. The
		// timestamp is updated before the try, so a message that fails still starts a new window.
		// Example: messages at 0, 600 and 1100 ms handle the first and the third, since 1100 - 0
		// is not below 1000.
		long now = System.currentTimeMillis();
		if (now - lastChatNotification < 1000){
			return;
		}
		lastChatNotification = now;
		try{
			SkypePreferences preferences = getPreferences();
			// The room comes from the data model, not from the message; when none is found,
			// nothing is shown.
			String id = getFacade().getDataModel().findDirtyRoom();
			if (id == null){
				debug("!!! background message but no dirty room found");
				return; 
			}
			
			debug("auto-pilot - "+preferences.isAutoPilot());
			if (preferences.isAutoPilot()){
				autoReply(id);
			} else {
				//notify chat
				alertForRoomId = id;
				Notification notification = new Notification(R.drawable.notification_chat,"Chat",System.currentTimeMillis());
				// The vibrate pattern is taken from preferences only when vibrate is enabled.
				if (preferences.isVibrate()){
					notification.vibrate = preferences.getVibrateSequence();
				}
				AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
				if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT){
					//only play a sound when the ringer is not silent
					debug("*** playing sound");
					notification.sound = getPreferences().getNotificationSoundUri();
					notification.audioStreamType = AudioManager.STREAM_MUSIC;
				}
				// Tapping opens ChatRoomsActivity with the room id and a notification marker in
				// the extras. FLAG_UPDATE_CURRENT replaces the extras of any earlier pending
				// intent with request code 0.
				Intent notificationIntent = new Intent(this,ChatRoomsActivity.class);
				notificationIntent.putExtra("roomId", id);
				notificationIntent.putExtra("notification", "yes");
				PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				notification.setLatestEventInfo(this, "New Chat Message", "Click to go to chat rooms", contentIntent);
				alertForRoomId = id;
				NotificationManager manager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
				// Posting under the fixed id NEW_MESSAGE_NOTIFICATION replaces any earlier chat
				// notification, so at most one is shown.
				manager.notify(NEW_MESSAGE_NOTIFICATION,notification);
			}
		} catch(Exception e) {
			error("Failed to notify for message",e);
		}		
	}

	private void autoReply(String roomId) {
		try{
			ChatRoom room = facade.getDataModel().findChatRoomById(roomId);
			if (room == null){
				debug("Can't find room "+roomId);
			} else {
				// the notification carries no text: the message is the room's newest event
				ChatEvent[] events = room.getEvents();
				// The reply is "Echo " plus the info of the room's last event; an empty event
				// array throws here, and the catch only logs it.
				facade.getProxy().sendChat(room,"Echo "+events[events.length - 1].getInfo());
				// answered: the next message's room is the one found new
				room.SetOld();
			}
		} catch(Exception e) {
			error("Failed auto reply", e);
		}
	}

	/**
	 * Removes the notification posted by handleBackgroundChatMessage and forgets the room it
	 * pointed at.
	 */
	public void cancelChatNotification(){
		NotificationManager manager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		manager.cancel(NEW_MESSAGE_NOTIFICATION);
		alertForRoomId = null;
	}
	
	public String getAlertForRoomId() {
		return alertForRoomId;
	}
	
	/**
	 * Kept for callers; this class only stores it and returns it.
	 */
	private boolean wasInBackground;
	
	public boolean wasInBackground() {
		return wasInBackground;
	}
	
	public void setWasInBackground(boolean wasInBackground) {		
		this.wasInBackground = wasInBackground;
	}
	
	private LeaveRequestType leaveRequestType;
	private long leaveRequestTime;
	
	/**
	 * Records which kind of leave was requested and when. Before any request, getLeaveRequestType
	 * returns null and timeSinceLastLeaveRequest returns the full current epoch milliseconds,
	 * because leaveRequestTime is still 0.
	 */
	public void leaveRequest(LeaveRequestType leaveRequestType){
		this.leaveRequestType = leaveRequestType;
		leaveRequestTime = System.currentTimeMillis();
	}
	
	public long timeSinceLastLeaveRequest(){		
		return System.currentTimeMillis() - leaveRequestTime;
	}
	
	public LeaveRequestType getLeaveRequestType(){
		return leaveRequestType;
	}

	@Override
	public void onTerminate() {
		try{
			TelroVikLogger.debug("Requested to terminate telroVik application");
			super.onTerminate();
			// Logout is sent before the proxy is stopped; an exception from either is only logged.
			getFacade().getProxy().logout();
			getFacade().getProxy().stop();
		} catch(Exception e) {
			error("Failed to terminate application",e); 
		}
	}	
}
