/*
 * Binds chat events to ChatMessageView rows. Each row gets the event's time, its text, and whether
 * the user sent it, which picks the bubble side. Both selectability overrides return true, so
 * every row counts as selectable.
 */
package com.telrovik.android.ui.views.chat;

import android.content.Context;
import android.view.View;

import com.telrovik.android.entities.ChatEvent;
import com.telrovik.android.ui.views.ObjectListAdapter;

import java.util.List;

public class ChatMessageListAdapter extends ObjectListAdapter<ChatEvent> {

	public ChatMessageListAdapter(final Context context, final List<ChatEvent> groupList) {
        super(context, groupList);
    }

	@Override
	protected View createRowView(Context context) {
		return new ChatMessageView(context);
	}

	@Override
	protected void customizeRowView(View view, ChatEvent event) {
		ChatMessageView chatMessageView=(ChatMessageView) view;	
		chatMessageView.setTime(event.getTime());
		// isSelf() becomes the out flag, which drives the background, the time label side and the
		// text alignment.
		chatMessageView.setMessage(event.getInfo(), event.isSelf());
	}

	@Override
	public boolean isSelectable(int index) {
		return true;
	}

	@Override
	public boolean areAllItemsSelectable() {
		return true;
	}
}
