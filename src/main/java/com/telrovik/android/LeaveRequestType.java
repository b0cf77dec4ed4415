/*
 * Lists the three kinds of leave request the application records, each with a timestamp.
 */
package com.telrovik.android;

public enum LeaveRequestType {
	MINIMIZE,
	LOGOUT,
	EXIT;
}
