/*
 * Stands in for the client facade in tests by wiring mock parts together. The constructor builds
 * one mock data model, hands it to a mock proxy, and keeps the given preferences. It then creates
 * an event notification bound to this facade. Listener registration and server messages go
 * straight to that notification, and hasListeners always reports true.
 */
package com.telrovik.android.test.mock;

import android.content.Context;

import com.telrovik.android.ClientFacade;
import com.telrovik.android.events.TelroVikEventNotification;
import com.telrovik.android.events.TelroVikListener;
import com.telrovik.android.events.TelroVikServerMessage;
import com.telrovik.android.proxy.TelroVikProxy;
import com.telrovik.android.proxy.TelroVikProxyMock;
import com.telrovik.android.store.ClientDataModelMock;
import com.telrovik.android.store.TelroVikDataModel;
import com.telrovik.android.store.SkypePreferences;

/**
 * Mock implementation of {@link ClientFacade} interface.
 * 
 * <p>
 * The implementation of {@link ClientFacadeMock} uses a {@link TelroVikProxyMock}.
 * </p>
 * @see TelroVikProxyMock
 * @see TelroVikEventNotification
 * @see TelroVikDataModel
 * @see ClientDataModelMock
 *
 */
public class ClientFacadeMock implements ClientFacade {
	
	private TelroVikEventNotification notification;
	
	private TelroVikProxy proxy;
	
	private TelroVikDataModel dataModel;
	
	private SkypePreferences skypePreferences;
	
	public ClientFacadeMock(Context context,SkypePreferences skypePreferences) {
		// The data model is built first because the proxy receives it. getDataModel then returns
		// the same instance the proxy works on.
		this.dataModel = new ClientDataModelMock();
		this.proxy = new TelroVikProxyMock(context,dataModel);
		this.skypePreferences = skypePreferences;
		// Created last, once the other fields are set, with this facade as its owner.
		this.notification = new TelroVikEventNotification(this);
	}
	
	/**
	 * @see com.telrovik.android.ClientFacade#getProxy()
	 */
	public TelroVikProxy getProxy() {
		return proxy;
	}

	/**
	 * @see com.telrovik.android.ClientFacade#getSkypePreferences()
	 */
	public SkypePreferences getSkypePreferences() {
		return skypePreferences;
	}
	
	/**
	 * @see com.telrovik.android.ClientFacade#addTelroVikListener(com.telrovik.android.events.TelroVikListener)
	 */
	public synchronized  void addTelroVikListener(TelroVikListener listener) {
		// The method is synchronized on the facade, as is removeTelroVikListener, so adds and
		// removes never overlap; notifyForServerMessage takes no lock.
		notification.addTelroVikListener(listener);

	}

	/**
	 * @see com.telrovik.android.ClientFacade#removeTelroVikListener(com.telrovik.android.events.TelroVikListener)
	 */
	public synchronized void removeTelroVikListener(TelroVikListener listener) {
		notification.removeTelroVikListener(listener);

	}

	/**
	 * @see com.telrovik.android.ClientFacade#notifyForServerMessage(com.telrovik.android.events.TelroVikServerMessage)
	 */
	public void notifyForServerMessage(TelroVikServerMessage message) {
		notification.fireMessage(message);
	}
	
	/**
	 * @see com.telrovik.android.ClientFacade#getDataModel()
	 */
	public TelroVikDataModel getDataModel() {
		return dataModel;
	}
	
	/**
	 * @see com.telrovik.android.ClientFacade#hasListeners()
	 */
	public boolean hasListeners() {
		// Returns true whether or not any listener has been added.
		return true;
	}

}
