/*
 * Orders chat rooms for display: rooms tagged new sort first, then rooms with at most one member,
 * then rooms with more than one member. Within the same group, rooms are ordered by comparing the
 * display names the data model gives for them.
 */
package com.telrovik.android.entities;

import com.telrovik.android.store.TelroVikDataModel;
import com.telrovik.android.utils.TokenizingUtils;

import java.util.Comparator;

public class ChatRoomComparator implements Comparator<ChatRoom> {
	private String m_topic1;
	private String m_topic2;

	private byte m_type1;
	private byte m_type2;

	private static final byte MISSED_CHATS = 1;
	
	private static final byte SINGLE_PARTY_CHAT = 2;
	private static final byte MULTI_PARTY_CHAT = 3;


	private TelroVikDataModel dataModel;
	                              
	public ChatRoomComparator(TelroVikDataModel dataModel) {  
		this.dataModel = dataModel;
	}
  
    public int compare(ChatRoom a_chat1, ChatRoom a_chat2) {
    	m_topic1 = dataModel.getDisplayName(a_chat1);
    	m_topic2 = dataModel.getDisplayName(a_chat2);
		
		m_type1 = getChatType(a_chat1);
		m_type2 = getChatType(a_chat2);
		
		// order by chat type, then by display name
		return  m_type1>m_type2? 1 : (m_type1<m_type2? -1: TokenizingUtils.safeCompareTo( m_topic1, m_topic2));
    }
    
	private byte getChatType(ChatRoom i_room) {
		// A new room ranks as a missed chat whatever its member count. For example, a new room
		// with three members yields 1, while an old room with three members yields 3.
		return i_room.IsNew() ? MISSED_CHATS : i_room.hasMultiParticipants()? MULTI_PARTY_CHAT : SINGLE_PARTY_CHAT;
		
	}
}
