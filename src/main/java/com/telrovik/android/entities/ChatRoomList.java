/*
 * Keeps one client's chat rooms in an ordered list and routes chat events to them by room id. Each
 * event method scans for the first room whose id matches under TokenizingUtils.safeCompareTo,
 * hands the event to that ChatRoom, and returns the room, or null when none matches. Only an
 * incoming message for an unknown room creates a room; the other events ignore unknown ids. The
 * client name is read by the event methods to skip the client's own membership events and to
 * decide when a room is flagged new, and is handed to each room built here.
 */
package com.telrovik.android.entities;

import com.telrovik.android.utils.TokenizingUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ChatRoomList 
{
	/**
	 * Insertion order is kept, and the add methods reuse a room whose id is already present
	 * instead of adding another. The list is also the lock taken by Clone and SetChatsAsInactive.
	 */
	private List<ChatRoom> rooms = new ArrayList<ChatRoom>();
	/**
	 * Name of the local user, compared with sender and member names to tell the client's own
	 * actions apart, and passed to every ChatRoom created here.
	 */
	private String clientName = "";

	public ChatRoomList(String i_clientName)
	{
		clientName = i_clientName;
	}
	
	public int size(){
		return rooms.size();
	}
	
	/**
	 * idx must lie in 0 to size()-1, otherwise ArrayList throws IndexOutOfBoundsException.
	 */
	public ChatRoom GetRoomAt(int idx){
		return rooms.get(idx);
	}
	
	/**
	 * Builds a list under the given client name holding the same ChatRoom objects as this one,
	 * minus hidden rooms, so changes to a room show in both lists. Because AddRoom is used, a
	 * later room with an id already copied is not added again; the earlier one is shown instead.
	 */
	public ChatRoomList Clone (String i_clientName)
	{
		ChatRoomList copyOfList = new ChatRoomList(i_clientName);
		ChatRoom currRoom = null;

		synchronized(rooms)
		{
			for (int i = 0; i < rooms.size(); ++i)
			{
				currRoom = rooms.get(i);
				if (!currRoom.isHidden())
				{
					copyOfList.AddRoom(currRoom);
				}
			}

			return copyOfList;
		}
	}

	public  ChatRoom[] getRooms(){
		// Returns a fresh array, so changing it leaves the list alone, though its elements are the
		// live rooms.
		return rooms == null ? new ChatRoom[0] : rooms.toArray(new ChatRoom[rooms.size()]);
	}
	
	public void SetChatsAsInactive ()
	{
		ChatRoom currRoom = null;
		synchronized(rooms)
		{
			for (int i = 0; i < rooms.size(); ++i)
			{
				currRoom = rooms.get(i);
				currRoom.SetAsInactive ();
			}
		}
	}
	
	/**
	 * Affects rooms created afterwards and later event checks; rooms already built were
	 * constructed with the earlier name.
	 */
	public void setName(String i_clientName){
		clientName = i_clientName;
	}
	
	/**
	 * Drops every room, unlike ClearHistory, which keeps the rooms and clears each one's history.
	 */
	public void ClearList()
	{
		rooms.clear();
	}
	
	public void ClearHistory(){
		for (ChatRoom currRoom : rooms) {
			currRoom.ClearHistory();
		}
	}

	
	/**
	 * A matching room takes the message as incoming or outgoing per isIncoming. With no match,
	 * only an incoming message with a non-empty room id and sender opens a room: it is created,
	 * given the message as incoming, and the sender joins as a member. An outgoing message to an
	 * unknown room, or one with an empty id or sender, returns null and changes nothing.
	 */
	public ChatRoom NewMessageEvent (boolean isIncoming, String i_roomId, String i_from, String i_msg, long i_timeStamp, BuddyList buddyList){
		ChatRoom currRoom = null;
		
		for (Iterator<ChatRoom> iterator = rooms.iterator(); iterator.hasNext();) {
			currRoom = (ChatRoom)iterator.next();
			// The display name is resolved per scanned room because getChatFullName may fall back
			// to that room's participants.
			String fullName = getChatFullName(currRoom, i_from, buddyList);
			if (TokenizingUtils.safeCompareTo(currRoom.getId(), i_roomId) == 0){
				currRoom.addMessage(isIncoming ? ChatEventType.INCOMING_MESSAGE : ChatEventType.OUTGOING_MESSAGE, i_from, fullName, i_msg, i_timeStamp);
				return currRoom;
			}
		}
		
		if (!isIncoming || i_roomId == null || i_roomId.length() <= 0 || i_from == null || i_from.length() <= 0){
			return null;
		}
		
		// No room has this id, as the scan above just showed, so addRoom appends a new ChatRoom
		// built with the client name.
		addRoom(i_roomId);
		currRoom = getChatRoom(i_roomId);
		String fullName = getChatFullName(currRoom, i_from, buddyList);

		currRoom.addMessage(ChatEventType.INCOMING_MESSAGE, i_from, fullName, i_msg, i_timeStamp);

		// The member is added after the message, with the sender id as its full name.
		String budyFullName = i_from;
		currRoom.AddMember(i_from, budyFullName, buddyList);
		
		return currRoom;
	}
	
	/**
	 * Uses the sender's full name from buddyList when listed there, else the sender id. If that
	 * yields nothing, such as for an empty sender or a listed buddy with an empty full name, the
	 * room's participant entry is tried, then the sender id. Example: "alice" listed as "Alice B"
	 * gives "Alice B"; unlisted "alice" gives "alice".
	 */
	private String getChatFullName(ChatRoom room, String i_buddyName, BuddyList buddyList) {
    	String listFullname = "";
    	if (i_buddyName != null && i_buddyName.length() != 0){
    		String fullname = i_buddyName;
    		if(buddyList.FindBuddy(i_buddyName))
    		{
    			Buddy theBuddy = buddyList.GetBuddy(i_buddyName);
    			if (theBuddy != null){
    				fullname = theBuddy.getFullName();
    			}
    		}
    		listFullname = fullname;
    	}
    	if (listFullname == null || listFullname.length() <= 0){
    		   BuddyList participants = room.getParticipants();
    		   listFullname = participants.GetBuddy(i_buddyName) != null ? participants.GetBuddy(i_buddyName).getFullName() : i_buddyName;
    	}
    	return listFullname;
	}

	/**
	 * When the added buddy is the client itself nothing changes and null is returned; an unknown
	 * room also gives null and no room is created.
	 */
	public ChatRoom MemberAddedEvent (boolean isIncoming, String i_roomId, String i_from, String i_buddyName, String i_fullName, long i_timeStamp, String i_eventText, BuddyList buddyList)
	{
		ChatRoom currRoom = null;
		if (TokenizingUtils.safeCompareTo(i_buddyName, clientName) == 0)
		{
			return null;
		}

		for (Iterator<ChatRoom> iterator = rooms.iterator() ; iterator.hasNext() ;  )
		{
			currRoom = (ChatRoom) iterator.next();
			if (TokenizingUtils.safeCompareTo(currRoom.getId(), i_roomId) == 0)
			{
				currRoom.MemberAddEvent (i_from, i_buddyName, i_fullName, i_timeStamp, i_eventText, buddyList);

				// Only incoming events from someone other than the client flag the room new, so
				// the client's own actions don't flag it.
				if (isIncoming && !TokenizingUtils.SafeEquals(i_from, clientName))
				{
					currRoom.SetAsNew ();
				}

				return currRoom;
			}
		}

		return null;
	}

	/**
	 * Same lookup as MemberAddedEvent but with no check against the client's name, so the client's
	 * own departure reaches the room too.
	 */
	public ChatRoom MemberLeftEvent (boolean isIncoming, String i_roomId, String i_from, String i_buddyName, long i_timeStamp, String i_eventText)
	{
		ChatRoom currRoom = null;
		for (Iterator<ChatRoom> iterator = rooms.iterator() ; iterator.hasNext() ;)
		{
			currRoom = (ChatRoom) iterator.next();
			if (TokenizingUtils.safeCompareTo(currRoom.getId(), i_roomId) == 0)
			{
				currRoom.MemberLeftEvent (i_from, i_buddyName, i_timeStamp, i_eventText);

				if (isIncoming && !TokenizingUtils.SafeEquals(i_from, clientName))
				{
					currRoom.SetAsNew ();
				}

				return currRoom;
			}
		}

		return null;
	}

	/**
	 * Passes a topic change to the matching room, flagging it new under the same
	 * incoming-and-not-from-client rule.
	 */
	public ChatRoom TopicChangedEvent (boolean isIncoming, String i_roomId, String i_from, String i_newTopic, long i_timeStamp, String i_eventText)
	{
		ChatRoom currRoom = null;
		for (Iterator<ChatRoom> iterator = rooms.iterator() ; iterator.hasNext() ;  )
		{
			currRoom = (ChatRoom) iterator.next();
			if (TokenizingUtils.safeCompareTo(currRoom.getId(), i_roomId) == 0)
			{
				currRoom.ChangeTopicEvent (i_from, i_newTopic, i_timeStamp, i_eventText);

				if (isIncoming && !TokenizingUtils.SafeEquals(i_from, clientName))
				{
					currRoom.SetAsNew ();
				}

				return currRoom;
			}
		}

		return null;
	}

	/**
	 * Unlike the other events, the room is flagged new whatever isIncoming holds; isIncoming is
	 * not read.
	 */
	public ChatRoom UndeliveredMsgEvent (boolean isIncoming, String i_roomId, String i_to, long i_timeStamp, String i_eventText)
	{
		ChatRoom currRoom = null;
		for (Iterator<ChatRoom> iterator = rooms.iterator() ; iterator.hasNext() ;)
		{
			currRoom = (ChatRoom) iterator.next();
			if (TokenizingUtils.safeCompareTo(currRoom.getId(), i_roomId) == 0)
			{
				currRoom.UndeliveredmsgEvent (i_to, i_timeStamp, i_eventText);

				currRoom.SetAsNew ();

				return currRoom;
			}
		}

		return null;
	}

	public ChatRoom ModifyMember(String i_roomId, String i_buddyName, String i_fullName){
		ChatRoom currRoom = null;
		for (Iterator<ChatRoom> iterator = rooms.iterator() ; iterator.hasNext() ;  )
		{
			currRoom = (ChatRoom) iterator.next();
			if (TokenizingUtils.safeCompareTo(currRoom.getId(), i_roomId) == 0)
			{
				currRoom.ModifyMember(i_buddyName, i_fullName);
				return currRoom;
			}
		}
		return null;
		
	}

	/**
	 * If a room with this id exists it is shown again and i_room is dropped, so the first room
	 * with that id stays in the list.
	 */
	public void AddRoom (ChatRoom i_room)
	{
		ChatRoom currRoom = null;
		for (Iterator<ChatRoom> iterator = rooms.iterator() ; iterator.hasNext() ;  )
		{
			currRoom = (ChatRoom) iterator.next() ;
			if (TokenizingUtils.safeCompareTo(currRoom.getId(), i_room.getId()) == 0)
			{
				currRoom.Show();

				return;
			}
		}

		rooms.add(i_room);
	}

	/**
	 * Same rule as AddRoom(ChatRoom), but the room is built from the id and client name, and
	 * whichever room ends up in the list is returned.
	 */
	public ChatRoom addRoom(String i_roomId){
		ChatRoom currRoom = null;
		for (Iterator<ChatRoom> iterator = rooms.iterator() ; iterator.hasNext() ;  )
		{
			currRoom = (ChatRoom) iterator.next();
			if (TokenizingUtils.safeCompareTo(currRoom.getId(), i_roomId) == 0)
			{
				currRoom.Show();

				return currRoom;
			}
		}

		currRoom = new ChatRoom(i_roomId, clientName);
		rooms.add(currRoom);
		return currRoom;
	}

	/**
	 * For an existing room, each value replaces the old one only when longer than one character,
	 * so null, empty or single-character values leave the field unchanged; topic "x" is ignored. A
	 * new room gets all four values as given.
	 */
	public void AddRoom (String i_roomId, String i_roomName, String i_roomTopic, String i_roomAdder)
	{
		ChatRoom currRoom = null;
		for (Iterator<ChatRoom> iterator = rooms.iterator() ; iterator.hasNext() ;  )
		{
			currRoom = (ChatRoom) iterator.next();
			if (TokenizingUtils.safeCompareTo(currRoom.getId(), i_roomId) == 0)
			{
				if (i_roomTopic != null && i_roomTopic.length() > 1)
				{
					currRoom.setTopic(i_roomTopic);
				}

				if (i_roomAdder != null && i_roomAdder.length () > 1)
				{
					currRoom.SetAdder (i_roomAdder);
				}

				if (i_roomName != null && i_roomName.length () > 1)
				{
					currRoom.SetName (i_roomName);
				}

				// The room is shown whether or not any field changed, undoing an earlier HideRoom.
				currRoom.Show ();

				return;
			}
		}
		rooms.add(new ChatRoom(i_roomId, i_roomName, i_roomTopic, i_roomAdder, clientName));
	}

	/**
	 * Only the first matching room is removed; returning right after remove avoids walking over
	 * shifted elements.
	 */
	public void DeleteRoom(String i_roomId)
	{
		ChatRoom currRoom = null;
		for (int i = 0; i < rooms.size(); ++i)
		{
			currRoom = (ChatRoom) rooms.get(i);
			if (TokenizingUtils.safeCompareTo(currRoom.getId(), i_roomId) == 0)
			{
				rooms.remove(i);
				return;
			}
		}
	}

	/**
	 * A null or empty new id is ignored, so this method never gives a room an empty id; only the
	 * first room with the old id is renamed.
	 */
	public void UpdateRoomId(String i_roomId, String i_newId)
	{
		ChatRoom currRoom = null;
		if (i_newId == null || i_newId.length() == 0)
			return;
		
		for (Iterator<ChatRoom> iterator = rooms.iterator() ; iterator.hasNext() ;  )
		{
			currRoom = (ChatRoom) iterator.next();
			if (TokenizingUtils.safeCompareTo(currRoom.getId(), i_roomId) == 0)
			{
				currRoom.SetId (i_newId);
				return;
			}
		}
	}
	
	public void ActivateRoom(String i_roomId)
	{
		ChatRoom currRoom = null;
		for (Iterator<ChatRoom> iterator = rooms.iterator() ; iterator.hasNext() ;  )
		{
			currRoom = (ChatRoom) iterator.next();
			if (TokenizingUtils.safeCompareTo(currRoom.getId(), i_roomId) == 0)
			{
				currRoom.SetAsActive ();
				return;
			}
		}
	}

	/**
	 * Same self-check as MemberAddedEvent, so this path never adds the client to a room; unknown
	 * room ids are ignored.
	 */
	public void AddMember (String i_roomId, String i_buddyName, String i_buddyFullname, BuddyList buddyList)
	{
		ChatRoom currRoom = null;
		if (TokenizingUtils.safeCompareTo(i_buddyName, clientName) == 0)
		{
			return;
		}

		for (Iterator<ChatRoom> iterator = rooms.iterator() ; iterator.hasNext() ;  )
		{
			currRoom = (ChatRoom) iterator.next();
			if (TokenizingUtils.safeCompareTo(currRoom.getId(), i_roomId) == 0)
			{
				currRoom.AddMember (i_buddyName, i_buddyFullname, buddyList);
				return;
			}
		}
	}

	/**
	 * Returns true whenever a room with the id exists, whatever ChatRoom.RemoveEvent did with the
	 * time stamp.
	 */
	public boolean RemoveEvent (String i_roomId, long i_timeStamp)
	{
		ChatRoom currRoom = null;
		for (Iterator<ChatRoom> iterator = rooms.iterator() ; iterator.hasNext() ;  )
		{
			currRoom = (ChatRoom) iterator.next();
			if (TokenizingUtils.safeCompareTo(currRoom.getId(), i_roomId) == 0)
			{
				currRoom.RemoveEvent (i_timeStamp);
				return true;
			}
		}

		return false;
	}

	public ChatRoom getChatRoom(String i_roomId)
	{
		ChatRoom currRoom = null;
		for (Iterator<ChatRoom> iterator = rooms.iterator() ; iterator.hasNext() ;  )
		{
			currRoom = (ChatRoom) iterator.next();
			if (TokenizingUtils.safeCompareTo(currRoom.getId(), i_roomId) == 0)
			{
				return currRoom;
			}
		}
		return null;
	}

	/**
	 * Returns an empty string, not null, when no room matches.
	 */
	public String GetRoomTopic (String i_roomId)
	{
		ChatRoom currRoom = null;
		String topic = "";
		for (int i = 0; i < rooms.size(); ++i)
		{
			currRoom = (ChatRoom) rooms.get(i);
			if (TokenizingUtils.safeCompareTo(currRoom.getId(), i_roomId) == 0)
			{
				topic = currRoom.getTopic();
				break;
			}
		}

		return topic;
	}

	/**
	 * Throws NullPointerException when no room matches or the matching room has no participants,
	 * so callers must catch it rather than test for null.
	 */
	public BuddyList GetRoomParticipants (String i_roomId) throws  NullPointerException
	{
		ChatRoom currRoom = null;
		BuddyList members = null;

		for (int i = 0; i < rooms.size(); ++i)
		{
			currRoom = (ChatRoom) rooms.get(i);
			if (TokenizingUtils.safeCompareTo(currRoom.getId(), i_roomId) == 0)
			{
				members = currRoom.getParticipants();
				break;
			}
		}

		if (members == null)
		{
			throw new NullPointerException();
		}

		return members;
	}

	/**
	 * Same contract as GetRoomParticipants: a missing room or null events array throws
	 * NullPointerException.
	 */
	public ChatEvent[] GetRoomEvents (String i_roomId) throws  NullPointerException
	{
		ChatRoom currRoom = null;
		ChatEvent[] events = null;

		for (int i = 0; i < rooms.size(); ++i)
		{
			currRoom = (ChatRoom) rooms.get(i);
			if (TokenizingUtils.safeCompareTo(currRoom.getId(), i_roomId) == 0)
			{
				events = currRoom.getEvents();
				break;
			}
		}

		if (events == null)
		{
			throw new NullPointerException();
		}

		return events;
	}

	/**
	 * Hiding keeps the room and its history; hidden rooms are left out of Clone and reappear on
	 * any add call for that id.
	 */
	public void HideRoom (String i_roomId)
	{
		ChatRoom currRoom = null;

		for (int i = 0; i < rooms.size(); ++i)
		{
			currRoom = (ChatRoom) rooms.get(i);
			if (TokenizingUtils.safeCompareTo(currRoom.getId(), i_roomId) == 0)
			{
				currRoom.Hide ();
				break;
			}
		}
	}
	
	public void hideAll(){
		for (ChatRoom room : rooms) {
			room.Hide();
		}
	}
}
