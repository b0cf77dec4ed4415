/*
 * Callback that TelroVikEventNotification calls once for each delivered event.
 */
package com.telrovik.android.events;

public interface TelroVikListener {

	public void onChange(TelroVikEvent event);
}
