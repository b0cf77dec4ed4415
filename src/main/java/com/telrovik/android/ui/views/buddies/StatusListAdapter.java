/*
 * Adapts a list of status entries to rows: createRowView makes a StatusListItemView and
 * customizeRowView binds one status to it.
 */
package com.telrovik.android.ui.views.buddies;

import android.content.Context;
import android.view.View;

import com.telrovik.android.entities.SkypeStatus;
import com.telrovik.android.ui.views.ObjectListAdapter;

import java.util.List;

public class StatusListAdapter extends ObjectListAdapter<SkypeStatus>{

	public StatusListAdapter(final Context context, final List<SkypeStatus> buddyList) {
        super(context, buddyList);
    }

	@Override
	protected View createRowView(Context context) {
		return new StatusListItemView(context);
	}
	
	@Override
	protected void customizeRowView(View view, SkypeStatus status) {
		// The cast relies on the view having been made by createRowView.
		StatusListItemView statusListItemView=(StatusListItemView) view;
		statusListItemView.setStatus(status);
	}

}
