/*
 * Binds chat rooms to ChatRoomListItemView rows. The base adapter calls createRowView for each new
 * row and customizeRowView to hand a room to setModel.
 */
package com.telrovik.android.ui.views.chat;

import android.content.Context;
import android.view.View;

import com.telrovik.android.entities.ChatRoom;
import com.telrovik.android.ui.views.ObjectListAdapter;

import java.util.List;

public class ChatRoomListAdapter extends ObjectListAdapter<ChatRoom> {

	public ChatRoomListAdapter(final Context context, final List<ChatRoom> groups) {
        super(context, groups);
    }

	@Override
	protected View createRowView(Context context) {
		return new ChatRoomListItemView(context);
	}

	@Override
	protected void customizeRowView(View view, ChatRoom object) {
		// The cast relies on the view having been made by createRowView.
		ChatRoomListItemView chatListItemView=(ChatRoomListItemView) view;
		chatListItemView.setModel(object);
	}

	
}
