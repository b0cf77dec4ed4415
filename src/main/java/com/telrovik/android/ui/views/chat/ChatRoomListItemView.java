/*
 * Builds one chat-room row: an icon beside a full-width panel with the room name above its topic.
 * setModel falls back from the default chat name to the room title, and uses "No topic" when the
 * topic is blank. It also swaps the icon depending on whether IsNew returns true.
 */
package com.telrovik.android.ui.views.chat;

import android.content.Context;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telrovik.android.R;
import com.telrovik.android.entities.ChatRoom;
import com.telrovik.android.utils.TextUtils;

public class ChatRoomListItemView extends LinearLayout  {

	private ChatRoom room;
	
	private ImageView iconView;
	
	private TextView nameLabel;
	
	private TextView topicLabel;
	
	public ChatRoomListItemView(Context context) {
		super(context);
		setOrientation(HORIZONTAL);
		setMinimumHeight(58);
		iconView=new ImageView(context);
		iconView.setPadding(3,3,3,3);
		// This placeholder icon is replaced in setModel by one of the two chat-room drawables.
		iconView.setImageResource(R.drawable.icon_message);
		nameLabel=new TextView(context);
		nameLabel.setTextAppearance(context, R.style.contact_list_big_font);
		
		topicLabel=new TextView(context);
		topicLabel.setTextAppearance(context, R.style.contact_list_small_font);
		LinearLayout mainPanel=new LinearLayout(context);
		mainPanel.setPadding(2,2,2,2);
		mainPanel.setOrientation(VERTICAL);
		mainPanel.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		mainPanel.addView(nameLabel,new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		mainPanel.addView(topicLabel,new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		
		
		addView(iconView,new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		addView(mainPanel,new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
	}


	public void setModel(ChatRoom room) {
		this.room=room;
		
		// room must be non-null, since GetDefaultChatName is called on it directly.
		String name=room.GetDefaultChatName();
		
		// A blank default name falls back to the title; for example, a room with an empty default
		// name shows getTitle().
		if (TextUtils.isBlank(name)) {
			if (room==null){
				name="Unknown";
			} else {
				name=room.getTitle();
			}
		}
		
		String topic=room.getTopic();
		if (TextUtils.isBlank(topic)) {
			topic="No topic";
		}
		
		// IsNew true picks the dirty-room drawable; otherwise the plain one is used.
		int res=room.IsNew()? R.drawable.chat_room_dirty:R.drawable.chat_room;
		
		iconView.setImageResource(res);
		nameLabel.setText(name);
		topicLabel.setText(topic);
	}
	
	public ChatRoom getRoom() {
		return this.room;
	}
}
