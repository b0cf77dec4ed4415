/*
 * Defines the request kind codes that tag each HttpRequest, plus two protocol strings. The codes
 * form one consecutive block from 100 to 127, each written as an offset from
 * HTTP_STATE_CREATE_SESSION, so changing that base shifts them all while each stays distinct.
 * HttpRequestExecutor passes the code to the request listener when a connection begins, and
 * HttpRequestQueue.clear(int) finds a queued request by it.
 */
package com.telrovik.common.engine;

public interface TelroVikProtocolConstants {

	public static final int HTTP_STATE_CREATE_SESSION = 100;
	public static final int HTTP_STATE_GET_REG_KEY = HTTP_STATE_CREATE_SESSION + 1;
	public static final int HTTP_STATE_PREPARE_CALL = HTTP_STATE_CREATE_SESSION + 2;
	/**
	 * This int, 103, is separate from HttpRequestExecutor's string HTTP_STATE_REDIRECT, which is
	 * the message of the exception thrown on a 302.
	 */
	public static final int HTTP_STATE_REDIRECT = HTTP_STATE_CREATE_SESSION + 3;
	public static final int HTTP_STATE_LOGOUT = HTTP_STATE_CREATE_SESSION + 4;
	public static final int HTTP_STATE_SENDCHAT = HTTP_STATE_CREATE_SESSION + 5;
	public static final int HTTP_STATE_CALL_FORWARD = HTTP_STATE_CREATE_SESSION + 6;
	public static final int HTTP_STATE_ADD_CONTACT = HTTP_STATE_CREATE_SESSION + 7;
	public static final int HTTP_STATE_REMOVE_CONTACT = HTTP_STATE_CREATE_SESSION + 8;
	public static final int HTTP_STATE_SET_MY_STATUS = HTTP_STATE_CREATE_SESSION + 9;
	public static final int HTTP_STATE_ADD_SKYPEOUT_CONTACT = HTTP_STATE_CREATE_SESSION + 10;
	public static final int HTTP_STATE_AUTHORIZE = HTTP_STATE_CREATE_SESSION + 11;
	public static final int HTTP_STATE_GET_HELP = HTTP_STATE_CREATE_SESSION + 12;
	public static final int HTTP_STATE_GET_FULL_BUDDIES = HTTP_STATE_CREATE_SESSION + 13;
	/**
	 * The new-account forms of create session and get reg key take 114 and 115 in the same block.
	 */
	public static final int HTTP_STATE_CREATE_SESSION_NEW_ACC = HTTP_STATE_CREATE_SESSION + 14;
	public static final int HTTP_STATE_GET_REG_KEY_NEW_ACC = HTTP_STATE_CREATE_SESSION + 15;
	public static final int HTTP_STATE_GET_CHATS = HTTP_STATE_CREATE_SESSION + 16;
	public static final int HTTP_STATE_CHANGE_CHAT_TOPIC = HTTP_STATE_CREATE_SESSION + 17;
	public static final int HTTP_STATE_LEAVE_CHAT = HTTP_STATE_CREATE_SESSION + 18;
	public static final int HTTP_STATE_ADD_CHAT_BUDDY = HTTP_STATE_CREATE_SESSION + 19;
	public static final int HTTP_STATE_CREATE_CHAT = HTTP_STATE_CREATE_SESSION + 20;
	public static final int HTTP_STATE_GET_DELTA_BUDDIES = HTTP_STATE_CREATE_SESSION + 21;
	/**
	 * This code (122) and the two gateway codes (126 and 127) lack STATE_ in their names but
	 * follow the same numbering.
	 */
	public static final int HTTP_OPEN_PUSH_CONNECTION = HTTP_STATE_CREATE_SESSION + 22;
	public static final int HTTP_STATE_RESTORE_CHAT = HTTP_STATE_CREATE_SESSION + 23;
	public static final int HTTP_STATE_GET_FULL_BUDDIES_AND_CHAT = HTTP_STATE_CREATE_SESSION + 24;
	public static final int HTTP_STATE_GET_DELTA_BUDDIES_AND_CHAT = HTTP_STATE_CREATE_SESSION + 25;
	public static final int HTTP_GET_GATEWAY_LIST = HTTP_STATE_CREATE_SESSION + 26;
	public static final int HTTP_SET_GATEWAY = HTTP_STATE_CREATE_SESSION + 27;
	// Protocol
    public static final String ACCEPT = "11";
    public static final String REJECT = "30"; 
}
