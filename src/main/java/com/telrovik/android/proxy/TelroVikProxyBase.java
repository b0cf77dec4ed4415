/*
 * Base for proxy implementations that turns server outcomes into Android broadcasts for the app.
 * Subclasses build response objects through the create helpers. These look up a localized string
 * for the status byte in a map that the constructor fills once, then format it with any
 * parameters. The notify methods wrap an outcome in a TelroVikServerMessage holding a notification
 * type, success flag, code and text. notifyToClient bundles that message into an Intent broadcast
 * inside the app's own package. The class also keeps flags for sign-in and background state, a
 * language code, and a name that prefixes each log line.
 */
package com.telrovik.android.proxy;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.telrovik.android.TelroVikApplication;
import com.telrovik.android.R;
import com.telrovik.android.events.TelroVikServerMessage;
import com.telrovik.android.store.SkypePreferences;
import com.telrovik.android.utils.TelroVikLogger;
import com.telrovik.android.utils.TokenizingUtils;
import com.telrovik.android.utils.UrlEncoder;
import com.telrovik.common.engine.ActionResponse;
import com.telrovik.common.engine.CallResponse;
import com.telrovik.common.engine.HelpResponse;
import com.telrovik.common.engine.LoginResponse;
import com.telrovik.common.engine.RetrieveGatewayRegionsResponse;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

public abstract class TelroVikProxyBase  implements TelroVikProxy {

	/**
	 * Used for resources, preferences and broadcasts. notifyToClient skips sending when it is
	 * null, but resource lookups and getPreferences need it non-null.
	 */
	protected Context context;
	/**
	 * Prefix for every line logged through debug and error.
	 */
	private String name;
	/**
	 * Only stored and returned here; it stays "EN" until setCurrentLanguage changes it.
	 */
	private String currentLanguage = "EN";
	private boolean duringSignIn;
	private boolean inBackground = false;

	/**
	 * Maps each server status byte to a string resource id. It is filled once by the constructor
	 * and only read afterwards.
	 */
	private Map<Byte, Integer> messageIdByResponseCode;

	/**
	 * name is assigned before the debug call so the first log line carries the prefix.
	 * setupResponseMessages must run here, before any response message is looked up.
	 */
	protected TelroVikProxyBase(Context context, String name) {
		this.context = context;
		this.name = name;
		debug("********* Creating Proxy **************");
		setupResponseMessages();
	}

	@Override
	public boolean isDuringSignIn() {
		return duringSignIn;
	}

	@Override
	public void setDuringSignIn(boolean duringSignIn) {
		this.duringSignIn = duringSignIn;
	}

	protected void debug(String message) {
		TelroVikLogger.debug(format(message));
	}

	protected void error(String message, Throwable e) {
		TelroVikLogger.error(format(message), e);
	}

	/**
	 * For example, name "Proxy" and message "started" give "Proxy: started".
	 */
	private String format(String message) {
		StringBuffer sb = new StringBuffer();
		sb.append(name).append(": ").append(message);
		return sb.toString();
	}

	/**
	 * Each put boxes the byte constant into a Byte key, which matches the Byte that
	 * getResponseMessage boxes for its lookup. If two constants shared a value, the later put
	 * would replace the earlier resource id.
	 */
	private void setupResponseMessages() {
		messageIdByResponseCode = new HashMap<Byte, Integer>();

		messageIdByResponseCode.put(ActionResponse.STATUS_OK, R.string.message_status_ok);
		messageIdByResponseCode.put(ActionResponse.STATUS_ERROR, R.string.message_status_error);
		messageIdByResponseCode.put(ActionResponse.NOT_LOGGED_IN, R.string.message_not_logged_in);
		messageIdByResponseCode.put(ActionResponse.CANT_ADD_SELF, R.string.message_cant_add_self);
		messageIdByResponseCode.put(ActionResponse.ALREADY_EXISTS, R.string.message_already_exists);
		
		messageIdByResponseCode.put(ActionResponse.DOESNT_EXISTS, R.string.message_doesnt_exist);
		messageIdByResponseCode.put(ActionResponse.SKYPENAME_TOO_SHORT, R.string.message_skypename_too_short);
		messageIdByResponseCode.put(ActionResponse.SKYPENAME_TOO_LONG, R.string.message_skypename_too_long);
		messageIdByResponseCode.put(ActionResponse.SKYPENAME_HAS_SPACES, R.string.message_skypename_has_spaces);
		messageIdByResponseCode.put(ActionResponse.SKYPENAME_FIRST_CHAR_ERROR,
				R.string.message_skypename_first_char_error);
		messageIdByResponseCode.put(ActionResponse.WRONG_USER_PASSWORD, R.string.message_wrong_user_password);
		messageIdByResponseCode.put(ActionResponse.IN_PROGRESS, R.string.message_in_progress);

		messageIdByResponseCode.put(ActionResponse.SKYPEPASSWORD_TOO_SHORT, R.string.message_skypepassword_too_short);
		messageIdByResponseCode.put(ActionResponse.SKYPEPASSWORD_TOO_LONG, R.string.message_skypepassword_too_long);
		messageIdByResponseCode.put(ActionResponse.SERVER_URL_NOT_SET, R.string.message_server_url_not_set);
		
		messageIdByResponseCode.put(ActionResponse.ADD_CONTACT_FAILED, R.string.message_add_contact_failed);
		messageIdByResponseCode.put(ActionResponse.PHONE_NUM_TOO_SHORT, R.string.message_phone_num_too_short);
		messageIdByResponseCode.put(ActionResponse.PHONE_CALL_FAILED, R.string.message_phone_call_failed);
		
		messageIdByResponseCode.put(ActionResponse.NO_NETWORK_CONNECTION, R.string.message_no_network_connection);

		messageIdByResponseCode.put(ActionResponse.CANCEL_LOGIN, R.string.message_cancel_login);
		messageIdByResponseCode.put(ActionResponse.CANCEL_CALL, R.string.message_cancel_call);
		
		messageIdByResponseCode.put(ActionResponse.CANNOT_CALL_PENDING_BUDDY, R.string.message_cannot_call_pending_buddy);
		messageIdByResponseCode.put(ActionResponse.MEMBER_ADDED_TO_CHAT, R.string.message_member_added_to_chat);
		messageIdByResponseCode.put(ActionResponse.CHAT_TOPIC_CHANGED, R.string.message_chat_topic_changed);
		messageIdByResponseCode.put(ActionResponse.MEMBER_LEFT_CHAT, R.string.message_memger_left_chat);
		
		messageIdByResponseCode.put(ActionResponse.CALL_BUDDY_DOESNT_EXISTS, R.string.message_call_buddy_doesnt_exist);
		messageIdByResponseCode.put(ActionResponse.SESSION_EXPIRED, R.string.message_session_expired);
		
		messageIdByResponseCode.put(ActionResponse.PHONE_NUM_TOO_LONG, R.string.message_phone_num_too_long);
		
		messageIdByResponseCode.put(ActionResponse.CHAT_UNDELIVERED_MESSAGE, R.string.message_chat_underlivered_message);
		messageIdByResponseCode.put(ActionResponse.PERMISSION_DENIED, R.string.message_permission_denied);
	}

	/**
	 * Each typed factory constructs the response with its status and lets formatMessage attach the
	 * localized text. createActionResponse performs the same steps inline.
	 */
	protected CallResponse createCallResponse(byte status, Object... params) {
		CallResponse callResponse = new CallResponse(status);
		formatMessage(callResponse, params);
		return callResponse;
	}

	protected HelpResponse createHelpResponse(byte status, Object... params) {
		HelpResponse helpResponse = new HelpResponse(status);
		formatMessage(helpResponse, params);
		return helpResponse;
	}

	protected RetrieveGatewayRegionsResponse createRetrieveRegionsResponse(byte status, Object... params) {
		RetrieveGatewayRegionsResponse retrieveResponse = new RetrieveGatewayRegionsResponse(status);
		formatMessage(retrieveResponse, params);
		return retrieveResponse;
	}

	protected LoginResponse createLoginResponse(byte status, Object... params) {
		LoginResponse loginResponse = new LoginResponse(status);
		formatMessage(loginResponse, params);
		return loginResponse;
	}

	protected ActionResponse createActionResponse(byte status, Object... params) {
		ActionResponse actionResponse = new ActionResponse(status);
		String message = getResponseMessage(status, params);
		actionResponse.setMessage(message);
		return actionResponse;
	}

	/**
	 * The status is read back from the response itself, so the text always matches the status the
	 * response was built with.
	 */
	protected void formatMessage(ActionResponse actionResponse, Object... params) {
		byte status = actionResponse.getStatus();
		String message = getResponseMessage(status, params);
		actionResponse.setMessage(message);
	}

	/**
	 * The status must have an entry in the map: for any other status, get returns null and
	 * unboxing it to int throws NullPointerException. MessageFormat runs only when parameters are
	 * given. A pattern such as "Added {0}" with parameter "bob" becomes "Added bob", while with no
	 * parameters the braces and any apostrophes stay as written.
	 */
	protected String getResponseMessage(byte status, Object... params) {
		int id = messageIdByResponseCode.get(status);
		String message = context.getResources().getString(id);
		if (params != null && params.length > 0) {
			message = MessageFormat.format(message, params);
		}
		return message;
	}

	/**
	 * Plain resource lookup by id, without the status map or any formatting.
	 */
	protected String localize(int id) {
		return context.getResources().getString(id);
	}

	public String getCurrentLanguage() {
		return currentLanguage;
	}

	protected SkypePreferences getPreferences() {
		// Requires the context to be the TelroVikApplication instance; any other Context throws
		// ClassCastException here.
		TelroVikApplication context = (TelroVikApplication) this.context;
		return context.getPreferences();
	}

	public void setCurrentLanguage(String currentLanguage) {
		this.currentLanguage = currentLanguage;
	}

	/**
	 * value must be non-null, since indexOf is called on it. Text without "msg=" is returned
	 * unchanged. Otherwise only the msg field is taken through TokenizingUtils and URL-decoded
	 * when it is non-empty.
	 */
	protected String extractMessage(String value) {
		String message = null;
		if (value.indexOf("msg=") < 0) {
			message = value;
		} else {
			message = TokenizingUtils.ExtractSingleField(value, "msg=");
			if (message != null && message.length() > 0) {
				message = UrlEncoder.Decode(message);
			}
		}
		return message;
	}

	/**
	 * Only records the flag for isInBackground; nothing else in this class reads it.
	 */
	@Override
	public void setInBackground(boolean inBackground) {
		this.inBackground = inBackground;
	}

	public boolean isInBackground() {
		return inBackground;
	}

	public String getClientId() {
		return "";
	}

	/**
	 * Both version getters read from getPreferences, so they share its requirement that context be
	 * the TelroVikApplication.
	 */
	public String getClientVersion() {
		return getPreferences().getClientVersion();
	}

	public String getBuildNumber() {
		return getPreferences().getBuildNumber();
	}

	/**
	 * The device name, battery level and signal level are fixed strings, not read from the device.
	 */
	public String getDeviceName() {
		return "telroVik-AIG";
	}

	public String getBatteryLevel() {
		return "1";
	}

	public String getSignalLevel() {
		return "1";
	}

	/**
	 * Only failures are logged. Both outcomes go out as LOGIN_NOTIFICATION through the overload
	 * that extracts and decodes the response text.
	 */
	public void notifyLoginResult(boolean status, int errorCode, String response) {
		if (!status) {
			TelroVikLogger.debug("Proxy: Login failure - " + response);
		}
		notifyToClient(NotificationTypes.LOGIN_NOTIFICATION, status, errorCode, response);
	}

	public void notifyLoginCanceled(int replyCode) {
		// Shares LOGIN_NOTIFICATION with the login result; a cancel always reports failure and
		// carries no message.
		notifyToClient(NotificationTypes.LOGIN_NOTIFICATION, false, replyCode, null);
	}
	
	@Override
	public void notifyCommunicationError(String message) {
		// COMMUNICATION_ERROR carries error code 0.
		notifyToClient(NotificationTypes.COMMUNICATION_ERROR, false, 0, message);
	}

	/**
	 * Carries only the notification type, success and STATUS_OK widened to int as the code, with
	 * no text or list data.
	 */
	public void notifyBuddyListUpdated() {
		TelroVikLogger.debug("TelroVikProxyImpl - updateing contact list");
		notifyToClient(NotificationTypes.PRESENCE_NOTIFICATION, true, ActionResponse.STATUS_OK, null);
	}
	
	public void notifyBuddyListRefreshError() {
	}

	/**
	 * Sends the same PRESENCE_NOTIFICATION as a buddy list update, so receivers cannot tell the two
	 * apart.
	 */
	public void notifyRefreshChatList() {
		TelroVikLogger.debug("TelroVikProxyImpl - updateing contact list");
		notifyToClient(NotificationTypes.PRESENCE_NOTIFICATION, true, ActionResponse.STATUS_OK, null);
	}
	
	/**
	 * Uses the message-object overload, so fullOutput goes out as given, without msg= extraction
	 * or decoding. The new status travels in the item id.
	 */
	public void notifyChangeStatusResponse(boolean status, int responseCode, String fullOutput, String newStatus) {
		debug("notifying for my status change - " + status + " " + newStatus);
		TelroVikServerMessage message = new TelroVikServerMessage(NotificationTypes.MY_STATUS, status,
				responseCode, fullOutput);
		message.setItemId(newStatus);
		notifyToClient(message);
	}

	/**
	 * Reports a CHAT_NOTIFICATION with success, STATUS_OK and no text.
	 */
	public void notifyIncomingMessage() {
		TelroVikLogger.debug("TelroVikProxyImpl - incomming message");
		notifyToClient(NotificationTypes.CHAT_NOTIFICATION, true, ActionResponse.STATUS_OK, null);

	}

	/**
	 * The room name goes in the item id and fullOutput is sent undecoded.
	 */
	public void notifyChatEvent(boolean success, int code, String fullOutput, String roomName) {
		TelroVikServerMessage message = new TelroVikServerMessage(NotificationTypes.CHAT_INITIATION_NOTIFICATION, success, code,
				fullOutput);
		message.setItemId(roomName);
		notifyToClient(message);
	}

	protected void notifyChatInitiationResult(boolean success, int errorCode, String errorMessage, String chatName) {
		debug("!!!!!!!!!!!! notifyChatInitiationResult - " + success + " " + errorCode);
		// Uses CHAT_INITIATION_NOTIFICATION like notifyChatEvent; the chat name in the item id
		// distinguishes rooms.
		TelroVikServerMessage message = new TelroVikServerMessage(NotificationTypes.CHAT_INITIATION_NOTIFICATION, success, errorCode, errorMessage);
		message.setItemId(chatName);
		notifyToClient(message);
		
	}

	
	/**
	 * The error text is sent as given, without msg= extraction or decoding.
	 */
	protected void notifyAddContactResult(boolean success, int errorCode, String errorMessage){
		TelroVikServerMessage telrovikServerMessage = new TelroVikServerMessage(NotificationTypes.ADD_CONTACT, success, errorCode, errorMessage);
		notifyToClient(telrovikServerMessage);
	}
	
	protected void notifyRemoveContactResult(ActionResponse response){
		// Success means STATUS_OK, and the status byte is also passed as the error code.
		notifyRemoveContactResult(response.getStatus() == ActionResponse.STATUS_OK, response.getStatus(), response.getMessage());

	}
	
	protected void notifyRemoveContactResult(boolean success, int errorCode, String errorMessage){
		TelroVikServerMessage telrovikServerMessage = new TelroVikServerMessage(NotificationTypes.REMOVE_CONTACT, success, errorCode, errorMessage);
		notifyToClient(telrovikServerMessage);
	}

	public void notifySendChatResponse(ActionResponse sendChatResponse) {
	}

	public void notifyAddChatMemberResult(boolean success, String message) {
	}

	public void notifySkypeoutCallResponse(boolean success, int responseCode, String message) {
	}

	public void notifyCancelCall()
	{
	}

	/**
	 * Success comes from isOK and the code from the status byte. Only on success is "number/dtmf"
	 * attached; for example, number 100 and dtmf 2 give "100/2". Any exception, including one from
	 * a null response, is logged and no broadcast is sent.
	 */
	public void notifyCallResponse(CallResponse callResponse) {

		try {
			boolean success = callResponse.isOK();
			TelroVikServerMessage telrovikServerMessage = new TelroVikServerMessage(NotificationTypes.CALL_INITIATION_NOTIFICATION, success,
					callResponse.getStatus(), callResponse.getMessage());

			if (callResponse.isOK()) {
				String number = callResponse.getNumber() + "/" + callResponse.getDtmf();
				debug("in notifyCallResponse number - " + number);
				telrovikServerMessage.setAdditionalData(number);
			}

			notifyToClient(telrovikServerMessage);
		} catch (Exception ex) {
			error("CALL Failed to notify for call", ex);
		}
	}

	public void notifyChangeTopicResponse(boolean success, int errorCode, String errorMessage) {
		TelroVikServerMessage telrovikServerMessage = new TelroVikServerMessage(NotificationTypes.CHANGE_CHAT_TOPIC,  success,  errorCode,  errorMessage);
		notifyToClient(telrovikServerMessage);
	}

	/**
	 * Reported as CHAT_ROOM_LIST_UPDATE_NOTIFICATION, with success taken from isOK and the status
	 * byte as the code.
	 */
	public void notifyLeaveChatResponse(ActionResponse leaveChatResponse) {
		TelroVikServerMessage telrovikServerMessage = new TelroVikServerMessage(NotificationTypes.CHAT_ROOM_LIST_UPDATE_NOTIFICATION,  leaveChatResponse.isOK(), leaveChatResponse.getStatus(), leaveChatResponse.getMessage());
		notifyToClient(telrovikServerMessage);
	}

	public void notifyLogoutResult(boolean success, int errorCode, String errorMessage) {
	}

	public void notifyRetriveGatewayRegionsResult(boolean success, int errorCode, String errorMessage) {
	}


	/**
	 * Serves the login, login-cancel, communication-error, presence and incoming-chat
	 * notifications. A null response stays null. Otherwise the text goes through extractMessage
	 * and then UrlEncoder.Decode before it is wrapped.
	 */
	private void notifyToClient(int notificationType, boolean status, int errorCode, String response) {
		String message = response != null ? UrlEncoder.Decode(extractMessage(response)) : response;
		TelroVikServerMessage telrovikServerMessage = new TelroVikServerMessage(notificationType, status, errorCode, message);
		notifyToClient(telrovikServerMessage);

	}

	/**
	 * Does nothing when context is null. Receivers must filter on action "TelroVik". Failures are
	 * logged and swallowed, so the caller's flow continues.
	 */
	private void notifyToClient(TelroVikServerMessage telrovikServerMessage) {
		try {
			if (context != null) {
				Intent intent = new Intent();
				// MessageBundling converts the message into a Bundle that becomes the intent's
				// extras.
				Bundle bundle = MessageBundling.bundle(telrovikServerMessage);
				intent.putExtras(bundle);
				intent.setAction("TelroVik");
				// Restricting the intent to the app's own package means only receivers in this app
				// get the broadcast.
				intent.setPackage(context.getPackageName());

				context.sendBroadcast(intent);
			}

		} catch (Exception ex) {
			error("Failed to send message", ex);
		}

	}

}
