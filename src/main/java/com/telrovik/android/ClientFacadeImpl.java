/*
 * Builds a proxy from the given context, keeps the preferences it is handed, and delegates
 * listener management and message dispatch to one TelroVikEventNotification created with this
 * facade. The data model is not stored but fetched from DataRepository on each call.
 */
package com.telrovik.android;

import android.content.Context;

import com.telrovik.android.events.TelroVikEventNotification;
import com.telrovik.android.events.TelroVikListener;
import com.telrovik.android.events.TelroVikServerMessage;
import com.telrovik.android.proxy.TelroVikProxy;
import com.telrovik.android.store.DataRepository;
import com.telrovik.android.store.TelroVikDataModel;
import com.telrovik.android.store.SkypePreferences;
import com.telrovik.common.engine.TelroVikProxyImpl;

public class ClientFacadeImpl implements ClientFacade {
    private TelroVikProxy proxy;
    private SkypePreferences skypePreferences;
    private TelroVikEventNotification notification;

    public ClientFacadeImpl(Context context, SkypePreferences skypePreferences) {
        this.proxy = new TelroVikProxyImpl(context);
        this.skypePreferences = skypePreferences;
        this.notification = new TelroVikEventNotification(this);
    }

    public TelroVikProxy getProxy() {
        return proxy;
    }

    public SkypePreferences getSkypePreferences() {
        return skypePreferences;
    }

    /**
     * Add and remove synchronize on the facade, so registrations from different threads do not
     * interleave; notifyForServerMessage and hasListeners take no lock.
     */
    public synchronized void addTelroVikListener(TelroVikListener listener) {
        notification.addTelroVikListener(listener);
    }

    public synchronized void removeTelroVikListener(TelroVikListener listener) {
        notification.removeTelroVikListener(listener);
    }

    public void notifyForServerMessage(TelroVikServerMessage message) {
        notification.fireMessage(message);
    }

    public TelroVikDataModel getDataModel() {
        // No field is kept: each call asks DataRepository for its shared instance.
        return DataRepository.getInstance();
    }

    public boolean hasListeners() {
        return notification.hasListeners();
    }
}
