/*
 * Callback for a buddy row; each method receives that buddy's user name.
 */
package com.telrovik.android.ui.views.buddies;

public interface BuddyItemListener {
	
	public void onActionSelection(String userName);

	public void onAction(String userName);

}
