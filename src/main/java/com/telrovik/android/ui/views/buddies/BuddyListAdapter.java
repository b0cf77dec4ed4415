/*
 * Adapts a list of Buddy entities to list rows. The base ObjectListAdapter asks createRowView for
 * a fresh BuddyListItemView and calls customizeRowView to fill it. That method hands the stored
 * listener to the row before binding the buddy.
 */
package com.telrovik.android.ui.views.buddies;

import android.content.Context;
import android.view.View;

import com.telrovik.android.entities.Buddy;
import com.telrovik.android.ui.views.ObjectListAdapter;

import java.util.List;

public class BuddyListAdapter extends ObjectListAdapter<Buddy> {

	private BuddyItemListener listener;
	
	/**
	 * Set by the three-argument constructor; the two-argument constructor passes true.
	 */
	private boolean includeActionButtons=true;
	
	public BuddyListAdapter(final Context context, final List<Buddy> buddyList,boolean includeActionButtons) {
        super(context, buddyList);
        this.includeActionButtons=includeActionButtons;
    }

	public BuddyListAdapter(final Context context, final List<Buddy> buddyList) {
        this(context, buddyList,true);
    }
	
	@Override
	protected View createRowView(Context context) {
		return new BuddyListItemView(context);
	}

	@Override
	protected void customizeRowView(View view, Buddy buddy) {
		BuddyListItemView contactListItemView=(BuddyListItemView) view;
		// The listener is pushed to a row on each bind, so a listener set later reaches a row only
		// the next time customizeRowView runs for it.
		contactListItemView.setBuddyActionListener(this.listener);
		contactListItemView.setBuddy(buddy);
	}
	
	public void setBuddyActionListener(BuddyItemListener listener) {
		this.listener=listener;
	}
}
