/*
 * Carries one server message to listeners, together with the object that TelroVikEventNotification
 * reports as the event's source.
 */
package com.telrovik.android.events;

import java.util.EventObject;

public class TelroVikEvent extends EventObject {
	
	private TelroVikServerMessage message;

	public TelroVikEvent(Object source, TelroVikServerMessage message) {
		super(source);
		this.message = message;
	}
	
	public TelroVikServerMessage getMessage() {
		return message;
	}
}
