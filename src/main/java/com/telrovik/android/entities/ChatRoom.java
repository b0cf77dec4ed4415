package com.telrovik.android.entities;

import com.telrovik.android.utils.TokenizingUtils;
import com.telrovik.android.utils.UrlEncoder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

/**
 * Holds one chat's members and a bounded event history. The events list lock also guards
 * m_totalMsgSize, so the two always change together.
 */
public class ChatRoom 
{
	/**
	 * The cap on events. Every append first drops the oldest entry once 200 are held, so the list
	 * never grows past 200.
	 */
	private static final int MAX_SIZE=200;
	
	private String id = "";
	
	/** Full name of the chatroom */
	private String name = "";
	
	private boolean visible;
	
	/** chat room topic */
	private String topic = "";
	
	/** contains the buddy that added the current user to the chatroom */
	private String adder = "";
	
	/** The client name, i.e the buddy that receives the messages */
	private String clientName = "";
	
	/** Contains the members of the chat */
	private List<Buddy> members = new ArrayList<Buddy>();

	/** Contains the events that occurred in the chat, including messages */
	List<ChatEvent> events = new ArrayList<ChatEvent>();
	
	/** Indicates if the ChatRoom is new, or was updated after the last save */
	private boolean isDirty = false;
	
	/** Indicates to potential alerter that a new message was inserted to the chat, alerter set 
	 * the property to true, and once the user reads the message, the chat will set the value to true. */
	private boolean isAlerted = true;
	/**
	 * Set by Hide and cleared by Show. Any added message also clears it, so a hidden room
	 * reappears on new traffic.
	 */
	private boolean m_isHidden = false;
	
	/** true, if the group chat was found inactive when refreshed */
	boolean inactive;
	
	/** The number of new messages */
	int m_numOfNewMsg;
	
	Vector messages = new Vector();
	Vector m_newEvents = new Vector();
	
	
	/** The total size of all the chat messages, counted in bytes */
	int m_totalMsgSize;
	
	/**
	 * CONSTRUCTOR
	 * @param i_id
	 * @param i_clientName
	 */
	public ChatRoom(String i_id, String i_clientName)
	{
		id = i_id;
		clientName = i_clientName;
	}
	
	public ChatRoom(String i_id, String i_roomName, String i_topic, String i_adder,  String i_clientName)
	{
		id = i_id;
		name = i_roomName;
		topic = i_topic;
		adder = i_adder;
		clientName = i_clientName;
	}
	
	// this chat room is group only if it has more than two members
	public boolean isGroupChat(){
		// Two members still count as a one-to-one chat. Unlike hasMultiParticipants, this needs at
		// least three.
		return !(members == null || members.size()<=2);
	}
	
	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	/****************************************************************************************************************
	 *
	 * Function Name: getParticipants()
	 * Inputs: 
	 *			NONE
	 * Outputs:	NONE
	 *
	 * Function Operation:
	 *		Returns a sorted buddy list of chat participants.
	 *	
	 ****************************************************************************************************************/
	
	public BuddyList getParticipants()
	{
		BuddyList participants = new BuddyList();
		// Sorts the room's own member list in place, so the member order stays changed after this
		// call.
		synchronized(members) {
			Collections.sort( members, Buddy.DEFAULT_ORDER);
			participants.setMembers(members);
		}
		
		return participants;
	}


	public ChatEvent[] getEvents()
	{
	  synchronized(events)
	  {
		  // Copies into an array under the lock, so callers can iterate while other threads keep
		  // adding events.
		  return events.toArray(new ChatEvent[events.size()]);
	  }
	}
	
	/****************************************************************************************************************
	 *
	 * Function Name: GetNumOfNewMessages
	 * Inputs: 
	 *			NONE
	 * Outputs:
	 *			NONE
	 *
	 * Function Operation:
	 *		Returns the number of new messages after the last alerted message 
	 *	
	 ****************************************************************************************************************/
	public int GetNumOfNewMessages()
	{
		return m_numOfNewMsg;
	}
	
	/****************************************************************************************************************
	 *
	 * Function Name: ClearHistory
	 * Inputs: 
	 *			NONE
	 * Outputs:
	 *			NONE
	 *
	 * Function Operation:
	 *		Clears all messages and events in the chatroom	
	 *	
	 ****************************************************************************************************************/
	
	public synchronized void ClearHistory()
	{ 
		// The size total is reset under the same lock as the list. The new-message count and the
		// dirty and alerted flags are left unchanged.
		synchronized(events)
		{
		  events.clear();
		  m_totalMsgSize = 0;
		}
	}

	/****************************************************************************************************************
	 *
	 * Function Name: Hide
	 * Inputs: 
	 *			NONE
	 * Outputs:	NONE
	 *
	 * Function Operation:
	 *		Tags the chatroom as a hidden.
	 *	
	 ****************************************************************************************************************/
	public void Hide()
	{
		m_isHidden = true;
	}
	
	/****************************************************************************************************************
	 *
	 * Function Name: Show
	 * Inputs: 
	 *			NONE
	 * Outputs:	NONE
	 *
	 * Function Operation:
	 *		Tags the chatroom as being visible.
	 *	
	 ****************************************************************************************************************/
	public void Show()
	{
		m_isHidden = false;
	}
	
	/****************************************************************************************************************
	 *
	 * Function Name: SetOld
	 * Inputs: 
	 *			NONE
	 * Outputs:	NONE
	 *
	 * Function Operation:
	 *		Tags the chatroom as OLD
	 *	
	 ****************************************************************************************************************/
	public void SetOld()
	{
		// Marks every message as seen: nothing pending, no alert owed, and the counter back to
		// zero.
		isDirty = false;
		isAlerted = true;
		m_numOfNewMsg = 0;
	}
	
	/****************************************************************************************************************
	 *
	 * Function Name: IsNew
	 * Inputs: 
	 *			NONE
	 * Outputs:	NONE
	 *
	 * Function Operation:
	 *		Returns true if the chatroom is tagged as NEW
	 *	
	 ****************************************************************************************************************/
	public boolean IsNew()
	{
		return isDirty;
	}
	
	/**
	 * Gets the room topic.
	 *
	 * @return the room topic 
	 */
	public String getTopic() {
		return topic;
	}

	/**
	 * Gets the room id.
	 *
	 * @return the room id 
	 */
	public String getId() {
		return id;
	}

	/**
	 * Checks if the room is alerted.
	 *
	 * @return true, if the room is alerted 
	 */
	public boolean IsAlerted()
	{
		return isAlerted;
	}

	/**
	 * Tells the room that it's been alerted.
	 *
	 */
	public void setAlerted()
	{
		isAlerted = true;
	}
	
	/**
	 * Drops the oldest event under the events lock; a message takes its bytes out of
	 * m_totalMsgSize with it, as in RemoveEvent.
	 */
	private void evictOldest() {
		ChatEvent oldest = events.remove(0);
		if (oldest.GetType() == ChatEventType.INCOMING_MESSAGE || oldest.GetType() == ChatEventType.OUTGOING_MESSAGE)
			m_totalMsgSize-= oldest.getInfo().getBytes().length;
	}

	public void addMessage(ChatEventType type, String from, String fullName,
			String message, long timeStamp) {
		
		synchronized(events)
		{
			// At capacity the oldest event goes first, so the history keeps the latest 200 events.
			if (events.size() >= MAX_SIZE)
				evictOldest();
			
			events.add(new ChatEvent(type, from, fullName, message, timeStamp));
			
			// Counts bytes in the platform default charset, not characters. For example, "héllo"
			// is 6 bytes in UTF-8.
			m_totalMsgSize+= message.getBytes().length;
		}
		
		// Only incoming text from someone other than the local client marks the room new and bumps
		// the counter. An echo of our own name does not.
		if (type == ChatEventType.INCOMING_MESSAGE
				&& !TokenizingUtils.SafeEquals(from, clientName)) {
				isDirty = true;
				isAlerted = false;
				m_numOfNewMsg++;	
		}
		
		// Runs for every message type, outgoing ones included.
		m_isHidden = false;
	}

	
	
	/****************************************************************************************************************
	 *
	 * Function Name: MemberAddEvent
	 * Inputs: 
	 *			a_who - the user who invoked the event
	 *			a_name - the member that was added to the chat
	 *			a_time - the time of the event
	 *			a_info - more information about the event
	 *	
	 * Outputs:	NONE
	 *
	 * Function Operation:
	 *		Upon a member added event, modify the participants list, and adds the event information
	 *		to the events list.
	 *	
	 ****************************************************************************************************************/
	public void MemberAddEvent(String a_who, String a_name, String a_fullName, long a_time, String a_info, BuddyList bl) {
		// Try to retrieve the full name
		if ((a_fullName == null || a_fullName.length() == 0) && bl.FindBuddy(a_name)) {
			// The name is looked up only when no full name was passed in, and only if the buddy
			// list knows it.
			Buddy buddy = bl.GetBuddy(a_name);
			if (buddy != null) 
				a_fullName = buddy.getFullName();
		}
		
		synchronized(events)
		{
			if (events.size() >= MAX_SIZE)
				evictOldest();
			
	        // The event records the actor and the info text. The added member's name is applied to
	        // the member list below.
	        events.add(new ChatEvent(ChatEventType.MEMBER_ADDED,a_who,a_info,a_time));
		}

		AddMember(a_name, a_fullName, bl);
	}

	/****************************************************************************************************************
	 *
	 * Function Name: MemberLeftEvent
	 * Inputs: 
	 *			a_who - the user who invoked the event
	 *			a_name - the member that was removed in the chat
	 *			a_time - the time of the event
	 *			a_info - more information about the event
	 *	
	 * Outputs:	NONE
	 *
	 * Function Operation:
	 *		Upon a member leave event, modify the participants list, and adds the event information
	 *		to the events list.
	 *	
	 ****************************************************************************************************************/
	public void MemberLeftEvent(String a_who, String a_name, long a_time, String a_info)
	{
		synchronized(events)
		{
			if (events.size() >= MAX_SIZE)
				evictOldest();
			
            events.add(new ChatEvent(ChatEventType.MEMBER_REMOVED,a_who,a_info,a_time));
		}
           

		// The event is logged even when the named member is not in the list, and removing an
		// absent member changes nothing.
		RemoveMember(a_name);
	}
	
	/****************************************************************************************************************
	 *
	 * Function Name: UndeliveredmsgEvent
	 * Inputs: 
	 *			a_who			- CHAT ROOM ID
	 *			a_time			-EVENT TIME
	 *			a_info			-EVENT DESC
	 *	
	 * Outputs:	NONE
	 *
	 * Function Operation:
	 *		Upon an undelivered message event, adds the event information to the events list.
	 *	
	 ****************************************************************************************************************/
	public void UndeliveredmsgEvent(String a_who,  long a_time, String a_info)
	{
		synchronized(events)
		{
			if (events.size() >= MAX_SIZE)
				evictOldest();
			
            events.add(new ChatEvent(ChatEventType.UNDELIVERED_MESSAGE,a_who,a_info,a_time));
		}
          
	}

	/****************************************************************************************************************
	 *
	 * Function Name: ChangeTopicEvent
	 * Inputs: 
	 *			a_who - the user who invoked the event
	 *			a_topic - the new chat topic
	 *			a_time - the time of the event
	 *			a_info - more information about the event
	 *	
	 * Outputs:	NONE
	 *
	 * Function Operation:
	 *		Upon a topic change event, modify the chat topic information, and adds the event 
	 *		information to the events list.
	 *	
	 ****************************************************************************************************************/
	public void ChangeTopicEvent(String a_who, String a_topic, long a_time, String a_info) {
		synchronized(events)
		{
			if (events.size() >= MAX_SIZE)
				evictOldest();
			
    	    // The event is stored before the topic changes, so it is logged even if setTopic is
    	    // given null.
    	    events.add(new ChatEvent(ChatEventType.TOPIC_CHANGED,a_who,a_info,a_time));
		}

	    setTopic(a_topic);
	}

	/****************************************************************************************************************
	 *
	 * Function Name: AddMember
	 * Inputs: 
	 *			a_name - the member name to add
	 *			a_buddyList - the buddy list containing the all the up-to-date information about members
	 *	
	 * Outputs:	NONE
	 *
	 * Function Operation:
	 *		Adds a member to the participants list.
	 *	
	 ****************************************************************************************************************/
	public void AddMember(String a_name, String a_fullName, BuddyList a_buddyList)
	{
		// Null or empty names are ignored. Nothing is added and nothing is refreshed.
		if (a_name == null || a_name.length() == 0) {
			return;
		}
		
		// Falls back to the raw name so the placeholder buddy always has a display name.
		if (a_fullName == null)
			a_fullName = a_name;
		
		synchronized(members) {
			// search for the buddy
			for(Buddy buddy : members) {
				// An existing member is never added twice. It is refreshed with the latest status
				// and full name from the buddy list instead.
				if ( TokenizingUtils.safeCompareTo(buddy.getName(), a_name) == 0 ) {
					
					//before returning we update the status;
					if(a_buddyList.FindBuddy(buddy.getName()))
					{
						Buddy bud=a_buddyList.GetBuddy(buddy.getName());
						if(bud!=null)
						{
							buddy.setStatus(bud.getStatus());
							buddy.setFullName(bud.getFullName());
						}
							
					}
					
					
					return;
				}
			}	
		}
		
		if(a_buddyList.FindBuddy(a_name))
		{
			Buddy bud ;
			bud=a_buddyList.GetBuddy(a_name);

			if (bud != null) {
				// A known buddy is added as the buddy list's own object, not as a copy made here.
				synchronized(members) { members.add(bud); }
			}
			
		}
		else
		{
		// Since the buddy was not found, we add a temporary buddy
			Buddy theBuddy = new Buddy(UrlEncoder.Decode(a_name), UrlEncoder.UTF8Decode(a_fullName), "-1", SkypeStatus.PENDING);
			// Unknown members get a placeholder with a "-1" value and PENDING status, built from
			// the decoded name and full name.
			synchronized(members) { this.members.add(theBuddy); }
		}
		
	
		
	}

	public void ModifyMember(String a_name, String a_fullName)
	{
		synchronized(members) {
			for(int i = 0; i < members.size(); i++) {
				Buddy buddy = (Buddy)members.get(i);
				// Only the first member with a matching name is renamed. An unknown name does
				// nothing.
				if ( TokenizingUtils.safeCompareTo(buddy.getName(), a_name) != 0 ) {
					continue;
				}
				if (buddy != null)
					buddy.setFullName(a_fullName);
				break;
			}
		}				
	}
	
	/****************************************************************************************************************
	 *
	 * Function Name: AddMember
	 * Inputs: 
	 *			a_buddy	- the buddy to add
	 *			a_buddyList - the buddy list containing all the up-to-date information
	 *	
	 * Outputs:	NONE
	 *
	 * Function Operation:
	 *		Adds a member to the participants list.
	 *	
	 ****************************************************************************************************************/
	public void AddMember( Buddy a_buddy, BuddyList a_buddyList ) {
		synchronized(members) {
			// search for the buddy
			for (int i = 0; i < members.size(); i++) {
				Buddy buddy = (Buddy)members.get(i);
				if ( TokenizingUtils.safeCompareTo(buddy.getName(), a_buddy.getName()) != 0 ) {
					continue;
				}
				
				//before returning we update the status;
				if(a_buddyList.FindBuddy(buddy.getName())) {
					Buddy bud=a_buddyList.GetBuddy(buddy.getName());
					if(bud!=null)
					{
						buddy.setStatus(bud.getStatus());
						buddy.setFullName(bud.getFullName());
					}
						
				}
				return;
			}	
			// A new member is stored as the passed-in object itself.
			members.add(a_buddy);
		}
	}
	
	/****************************************************************************************************************
	 *
	 * Function Name: RemoveMember
	 * Inputs: 
	 *			a_name		 - the member name to remove
	 *				
	 * Outputs:	NONE
	 *
	 * Function Operation:
	 *		Removes a Buddy from the chat participants list.
	 *	
	 ****************************************************************************************************************/
	public void RemoveMember(String a_name)
	{
		synchronized(members) {
			int buddyPos = -1;
			for(int i = 0; i < members.size(); i++)
			{
				Buddy buddy = (Buddy)members.get(i);
				
				// Stops at the first match, so only one entry with a given name is removed.
				if ( TokenizingUtils.safeCompareTo(buddy.getName(), a_name) == 0 )
				{
					buddyPos = i;
					break;
				}
			}
		
			if(buddyPos!=-1)
			{
				members.remove(buddyPos);
				
			}
		}	
	}

	/****************************************************************************************************************
	 *
	 * Function Name: RemoveEvent
	 * Inputs: 
	 *			a_time		 - the time of the event
	 *				
	 * Outputs:	NONE
	 *
	 * Function Operation:
	 *		Removes an event from a chat.
	 *	
	 ****************************************************************************************************************/
	public void RemoveEvent(long a_time) {
		
		synchronized ( events ) {
			for( int i = 0; i < events.size(); i++ ) {
				ChatEvent curr = (ChatEvent)events.get(i);
			
				long eventTime = curr.getTime(); 
				// Events are matched by exact timestamp, and only the first match is removed.
				if (eventTime == a_time) {
					
					ChatEventType type = curr.GetType(); 
					
					// update message storage model
					if (type == ChatEventType.INCOMING_MESSAGE || type == ChatEventType.OUTGOING_MESSAGE)
					{
						String theMsg = curr.getInfo();
						m_totalMsgSize-=theMsg.getBytes().length;
					}					
					
					events.remove(i);
					break;
				}
			}
		}  	
	}
	
	/****************************************************************************************************************
	 *
	 * Function Name: SetId
	 * Inputs: 
	 *			a_id - the new id
	 * Outputs:	NONE
	 *
	 * Function Operation:
	 *		Sets the id
	 *	
	 ****************************************************************************************************************/
	public void SetId(String i_newId)
	{ 
		id = i_newId;
	}
	
	/**
	 * Sets new topic for the room.
	 *
	 * @param i_newTopic the new topic to set 
	 */
	public void setTopic(String i_newTopic) {
		topic = i_newTopic;
	}
	
	/****************************************************************************************************************
	 *
	 * Function Name: SetAdder
	 * Inputs: 
	 *			a_adder - the buddy that added the current client to the group chat.
	 *
	 * Outputs:	NONE
	 *
	 * Function Operation:
	 *		Sets the Adder.
	 *	
	 ****************************************************************************************************************/
	 public void SetAdder(String i_adder) {
        adder = i_adder;
     }
	 
	 /**
	  * Tags the room as NEW, and ready for alert.
	  *
	  */
	public void SetAsNew() {
		isDirty = true;
		isAlerted = false;
	}

	/**
	  * Sets the room name.
	  *
	  * @param name the new name to set 
	  */
	public void SetName(String name) {
		this.name = name;
	}

	/**
	  * Tags the room as INACTIVE.
	  *
	  */
	public void SetAsInactive() {
		inactive = true;
	}

	/**
	  * Tags the room as ACTIVE.
	  *
	  */
	public void SetAsActive() {
		inactive = false;
	}

	/**
	  * Checks the room activity flag.
	  *
	  * @return the check result 
	  */
	public boolean IsInactive() {
		return inactive;
	}
	
	public String getAdder() {
		return adder;
	}


	public String getName() {
		return name;
	}
	
	public String GetDefaultChatName() {
		
		// A null or empty name yields an empty title rather than a parse attempt.
		if (this.name==null || this.name.length()<=0)	// temporary chat name
			return "";
		
		// The first user is read between "#" and "/$", the second between "/$" and ";".
		String user1 = TokenizingUtils.ExtractSingleField(name, "#", "/$");
		
		String user2 = TokenizingUtils.ExtractSingleField(name, "/$", ";");

		// valid chat name needs two members
		if (user1==null)
			return user2==null? "": user2;
		
		// if the user1 is myself return user2
		return user1.equals(clientName)==false ? user1: (user2==null? "": user2);
	}

	/**
	  * Returns the chat sub name.
	  *
	  * @return the chat sub name 
	  */

	public String GetSubName() {
	    
		String res ="";
		
		synchronized(events)
		{
			// Walks from the oldest retained event, so the sub name is the earliest surviving
			// message. It is empty if there are none.
			for (int i = 0; i < events.size(); i++)
			{
				ChatEvent curr = (ChatEvent)events.get(i);
				
				if (curr.GetType() == ChatEventType.INCOMING_MESSAGE || curr.GetType() == ChatEventType.OUTGOING_MESSAGE)
				{
					res = curr.getInfo(); 
					break;
				}
			}
		}

		return res;
	}

	/**
	 * Checks if the room has more than 1 member
	 * @return true, if room has multi participants
	 */
	public boolean hasMultiParticipants() {
		// True for two or more members, so one-to-one chats count as multi-participant here.
		return members.size() > 1;
	}


	/**
	 * Checks if a chatroom is hidden
	 * @return the hidden status 
	 */
	public boolean isHidden()
	{
		return m_isHidden;
	}

	/**
	 * Returns the total messages sizes 
	 * @return the total message size 
	 */
	public int getTotalMsgSize()
	{
		// Read under the events lock so the value matches the list seen by other threads.
		synchronized(events)
		{
		  return m_totalMsgSize;
		}
		
	}
	
	public String getTitle() {
		// Calling getParticipants re-sorts the members, so the title lists names in sorted order.
		BuddyList participants = getParticipants(); 
        if (participants==null || participants.size() == 0 ) {
        	return "Unknown";
        }
       	
       	List<Buddy> buddies = participants.getMembers();
       	
		StringBuffer s = new StringBuffer();
		int MAX_LENGTH = 30;
		
   		boolean first = true;
		for(Buddy buddy : buddies) {
		    // The limit is checked before each name is appended, so a title can pass 30
		    // characters. For example, names of 20 and 15 characters give 37 characters, and "..."
		    // follows only if more names remain.
		    if (s.length() >= MAX_LENGTH) {
		        s.append("...");
		        break;
		    }
		
		    if (first) {
		        first = false;
		    }
		    else {
		        s.append(", ");
		    }
		    s.append(buddy.getName());
		}
		
		return s.toString();
	}

}
