package com.telrovik.android;

/**
 * What another application asked for when it invoked this one: the buddy to act on.
 */
public class ApplicationInvocationParameters {

	private String buddyName;

	public String getBuddyName() {
		return buddyName;
	}
}
