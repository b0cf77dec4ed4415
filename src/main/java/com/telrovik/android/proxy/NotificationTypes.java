/*
 * Integer codes naming kinds of notification: 1 to 12 form one consecutive run, while
 * KILL_ACTIVITY stands apart at 100.
 */
package com.telrovik.android.proxy;

/**
 * Notification types.
 */
public interface NotificationTypes {
		
	public static final int LOGIN_NOTIFICATION 					= 1;
    public static final int PRESENCE_NOTIFICATION               = 2;
	public static final int CHAT_NOTIFICATION 					= 3;
	public static final int CHAT_INITIATION_NOTIFICATION 		= 4;
	public static final int ADD_CONTACT							= 5;
	public static final int REMOVE_CONTACT                      = 6;
	public static final int MY_STATUS                           = 7;
    public static final int CHANGE_CHAT_TOPIC		            = 8;
    public static final int CHAT_ROOM_LIST_UPDATE_NOTIFICATION  = 9;
	public static final int CALL_INITIATION_NOTIFICATION        = 10;
	public static final int SIGNOUT_NOTIFICATION 				= 11;
	public static final int COMMUNICATION_ERROR                 = 12;
	
	/**
	 * Each code must be distinct, so a new code needs a value not already taken here.
	 */
	public static final int KILL_ACTIVITY                       = 100;
    
}
