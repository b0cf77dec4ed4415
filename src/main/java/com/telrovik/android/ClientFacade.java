/*
 * Declares what an activity reaches through one object: the server proxy, the preferences, the
 * data model, listener registration, and dispatch of server messages to the registered listeners.
 */
package com.telrovik.android;

import com.telrovik.android.events.TelroVikListener;
import com.telrovik.android.events.TelroVikServerMessage;
import com.telrovik.android.proxy.TelroVikProxy;
import com.telrovik.android.store.TelroVikDataModel;
import com.telrovik.android.store.SkypePreferences;

public interface ClientFacade {
    public TelroVikProxy getProxy();

    public SkypePreferences getSkypePreferences();

    public TelroVikDataModel getDataModel();

    public void addTelroVikListener(TelroVikListener listener);

    public void removeTelroVikListener(TelroVikListener listener);

    public boolean hasListeners();

    public void notifyForServerMessage(TelroVikServerMessage message);
}
