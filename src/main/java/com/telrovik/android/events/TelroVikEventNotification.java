/*
 * Keeps a list of listeners and hands each fired server message, wrapped in an event whose source
 * is the object given at construction, to every registered listener in registration order. Adding,
 * removing and snapshotting lock on this object, while delivery runs outside the lock.
 */
package com.telrovik.android.events;

import com.telrovik.android.utils.TelroVikLogger;

import java.util.ArrayList;
import java.util.List;

public class TelroVikEventNotification {

	private Object source;
	private List<TelroVikListener> listeners;

	public TelroVikEventNotification(Object source) {
		this.source = source;
		listeners = new ArrayList<TelroVikListener>();
	}

	/**
	 * ArrayList accepts duplicates, so a listener added twice gets every event twice, and each
	 * remove call drops only one of its entries.
	 */
	public synchronized void addTelroVikListener(TelroVikListener listener) {
		listeners.add(listener);
	}

	public synchronized void removeTelroVikListener(TelroVikListener listener) {
		listeners.remove(listener);
	}

	public void notifyListeners(TelroVikEvent event) {
		// iterate over a snapshot so listeners may (un)register during notification
		List<TelroVikListener> cloned;
		synchronized (this) {
			cloned = (List<TelroVikListener>) ((ArrayList<TelroVikListener>) listeners)
					.clone();
		}

		for (TelroVikListener l : cloned) {
			// Catching per listener means one failing listener is logged and the rest still
			// receive the event.
			try {
				l.onChange(event);
			} catch (Exception e) {
				TelroVikLogger.error("Failed to process event", e);
			}
		}
	}
	
	public void fireMessage(TelroVikServerMessage message) {
		
		TelroVikEvent event = new TelroVikEvent(this.source, message);
		notifyListeners(event);
	}

	public synchronized boolean hasListeners() {
		return listeners != null && !listeners.isEmpty();
	}

	
}
