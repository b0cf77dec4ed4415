/*
 * A fixed set of four contact filter constants, each wrapping an int code from 0 to 3 that getView
 * returns. The private constructor keeps the set closed, so instances can be compared by identity.
 */
package com.telrovik.android.ui.views.buddies;

public class ContactsFilterType {
	
	private int view;
	
	public static final ContactsFilterType VIEW_ALL = new ContactsFilterType(0);

	public static final ContactsFilterType VIEW_ONLINE = new ContactsFilterType(1);
	
	public static final ContactsFilterType VIEW_SKYPEOUT = new ContactsFilterType(2);
	
	public static final ContactsFilterType VIEW_ALL_WITHOUT_SKYPEOUT = new ContactsFilterType(3);
	
	private ContactsFilterType(int view) {
		this.view=view;
	}
	
	public int getView() {
		return this.view;
	}

}
