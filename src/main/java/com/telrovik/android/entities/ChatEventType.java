/*
 * Lists the kinds of entries a chat room's event history records.
 */
package com.telrovik.android.entities;

public enum ChatEventType
{
	
	UNKOWN, MEMBER_ADDED, MEMBER_REMOVED, TOPIC_CHANGED , INCOMING_MESSAGE , OUTGOING_MESSAGE, UNDELIVERED_MESSAGE;

}
