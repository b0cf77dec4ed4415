package com.telrovik.common.engine;

public class ActionResponse {

	public static final byte STATUS_OK = 1;
	public static final byte STATUS_ERROR = 2; // generic error
	
	public static final byte NOT_LOGGED_IN = 3;
	public static final byte CANT_ADD_SELF = 4;
	public static final byte ALREADY_EXISTS = 5;
	public static final byte DOESNT_EXISTS = 6;
	public static final byte SKYPENAME_TOO_SHORT = 7;
	public static final byte SKYPENAME_TOO_LONG = 8;
	public static final byte SKYPENAME_HAS_SPACES = 9;
	public static final byte SKYPENAME_FIRST_CHAR_ERROR = 10;
	public static final byte ACCOUNT_ALREADY_EXISTS = 11; // when we try to create a skype account and it already exists
	public static final byte WRONG_USER_PASSWORD = 12; // when we try to create a skype account but the userName and password don't match
	public static final byte IN_PROGRESS = 15; // when we try to do certain actions while other such actions are already in progress
	
	public static final byte SKYPEPASSWORD_TOO_SHORT = 16;
	public static final byte SKYPEPASSWORD_TOO_LONG = 17;
	public static final byte SERVER_URL_NOT_SET = 18;
	public static final byte ADD_CONTACT_FAILED = 19; //tried to add a real contact but all failed.
	public static final byte PHONE_NUM_TOO_SHORT = 20; //when user tries to make skypeOut/call-forward-out/buzz without this number
	public static final byte PHONE_CALL_FAILED = 21;  //when the phone reports an error during makeCall()
	
	public static final byte NO_NETWORK_CONNECTION = 22;
	public static final byte CANCEL_LOGIN = 23; //when the Class does not handle the login process.
	public static final byte CANCEL_CALL = 24; //when the Class does not handle the make call.
	public static final byte CANNOT_CALL_PENDING_BUDDY = 25; //when user is trying to call a buddy from which we'd rather wait for an ACCEPT
	public static final byte MEMBER_ADDED_TO_CHAT = 26; // Non-protocol message. Added to signal user that a buddy was added to this chat.
	public static final byte CHAT_TOPIC_CHANGED = 27; // Non-protocol message. Added to signal user that the chat topic was changed
	public static final byte MEMBER_LEFT_CHAT = 28; // Non-protocol message. Added to signal user that a buddy left the chat
	public static final byte CALL_BUDDY_DOESNT_EXISTS = 29; // Non-protocol message. User tried to call a buddy that is not in telroVik buddy list
	public static final byte SESSION_EXPIRED = 30;
	public static final byte PHONE_NUM_TOO_LONG = 31;
	public static final byte CHAT_UNDELIVERED_MESSAGE = 32; // Non-protocol message. The message was not sent since no one is in the chat anymore.
	public static final byte PERMISSION_DENIED = 33;
    
    private boolean succeeded = true; // whether or not the connection with telroVik server succeeded
    protected byte status;
    protected String message = null;
    
    /**
     * Ctor
     * @param status
     */
    public ActionResponse(byte status) {
    	this.status = status;
    }
    
    public void setMessage(String msg) {
    	this.message = msg;
    }
    public byte getStatus() {
    	return this.status;
    }
    
    public boolean isOK() {
    	boolean ok;
    	ok = (this.getStatus() == STATUS_OK);
    	return ok;
    }
    
    /**
     * Did the connection with telroVik server succeed?
     * @param succeeded
     */
    protected void setConnectionSucceeded(boolean succeeded) {
    	this.succeeded = succeeded;
    }
    public boolean getConnectionSucceeded() {
    	return this.succeeded;
    }
    
    public String getMessage() {
    	if (message == null) {
    		message = "";
    	}
    	return this.message;
    }
}
