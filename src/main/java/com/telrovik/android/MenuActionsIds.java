/*
 * Shared integer IDs for options-menu items, used both when building menus and when dispatching
 * the selected item. Values run from 1 to 30 with no duplicates, so each menu item can be told
 * apart by ID alone.
 */
package com.telrovik.android;

public interface MenuActionsIds {
	
	int CALL_ACTION_ID = 1;
	int CHAT_ACTION_ID = 2;
	int GOTO_CHAT_ROOMS_ACTION_ID = 3;
	int REFRESH_NOW_ACTION_ID = 4;
	int CHANGE_STATUS_ACTION_ID = 5;
	int ADD_CONTACT_ACTION_ID = 6;
	int REMOVE_CONTACT_ACTION_ID = 7;
	int SKYPE_CREDIT_ACTION_ID = 8;
	int CALL_PHONE_ACTION_ID = 9;
	int SETTINGS_ACTION_ID = 10;
	int HELP_ACTION_ID = 11;
	int ABOUT_ACTION_ID = 12;
	int MINIMIZE_ACTION_ID = 13;
	int SIGN_OUT_ACTION_ID = 14;
	int EXIT_ACTION_ID = 15;
	int OPEN_ACTION_ID = 16;
	int CLEAR_ALL_ACTION_ID = 17;
	int GOTO_CONTACTS_ACTION_ID = 18;
	int SET_TOPIC_ACTION_ID = 19;
	int VIEW_PARTICIPANTS_ACTION_ID = 20;
	int CLOSE_CHAT_ACTION_ID = 21;
	int GOTO_CHAT_ROOM_LIST_ACTION_ID = 22;
	int ACCEPT_ACTION_ID = 23;
	int REJECT_ACTION_ID = 24;
	int SIGN_IN_ACTION_ID = 25;
	int SIGN_IN_AS_ACTION_ID = 26;
	int CREATE_ACCOUNT_ACTION_ID = 27;
	int CANCEL_ACTION_ID = 28;
	int DONE_ACTION_ID = 29;
	int ADVANCED_SETTINGS_ACTION_ID = 30;

	/**
	 * Marks the highest ID (30); a new ID above it must also be reflected here.
	 */
	int LAST_ACTION_ID = ADVANCED_SETTINGS_ACTION_ID;
}
