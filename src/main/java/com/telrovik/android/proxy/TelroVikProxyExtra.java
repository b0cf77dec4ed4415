package com.telrovik.android.proxy;

import com.telrovik.android.entities.BuddyList;
import com.telrovik.android.entities.Invitation;
import com.telrovik.android.ui.views.buddies.ContactsFilterType;

/**
 * Every method here has a matching signature in TelroVikProxy, so any TelroVikProxy implementation
 * already satisfies this interface.
 */
public interface TelroVikProxyExtra {
	
	public String getFwdNumber();
	
	public boolean getFwdEnabled();
	
	public String getSkypeCredit();

	public String getSkypeCreditCurrency();
	
	public String getClientName();
	
	public String getBuddyFullName(String skypeName);
	
	public BuddyList getFilteredList(ContactsFilterType filterType, String filteredText); 
	
	public Invitation GetAuthorizationRequest();
	
	public boolean HasAuthorizationRequests();
	

}
