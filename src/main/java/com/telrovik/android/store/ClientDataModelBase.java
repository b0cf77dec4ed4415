/*
 * Holds the signed-in client's in-memory state: the contact list, pending authorization requests,
 * the chat room list, the user's own status, account credit and currency, and one chat room that
 * is still being set up. The contact, request and room lists are built lazily by their getters.
 * Several lookups instead read the raw field and return null or do nothing when the list was never
 * built or has been erased. Display-name helpers prefer a room topic, then a contact's full name
 * from the repository's buddy list, then the raw name. A pending room from establishingChatRoom is
 * merged into getChatRooms results until finishedEstablishingChat clears it.
 */
package com.telrovik.android.store;

import com.telrovik.android.entities.Buddy;
import com.telrovik.android.entities.BuddyList;
import com.telrovik.android.entities.ChatEventType;
import com.telrovik.android.entities.ChatRoom;
import com.telrovik.android.entities.ChatRoomList;
import com.telrovik.android.entities.Invitation;
import com.telrovik.android.entities.InvitationList;
import com.telrovik.android.entities.SkypeStatus;
import com.telrovik.android.utils.TelroVikLogger;

public abstract class ClientDataModelBase implements TelroVikDataModel {

    private String username;

    private BuddyList buddyList;

    private InvitationList invitationList;

    private ChatRoomList chatRoomList;

    /**
     * Credit is kept as the text it was set with and is parsed on demand by getSkypeCredit; it
     * starts as "0.0" with currency "EUR" until set.
     */
    private String skypeCredit = "0.0";

    private String skypeCurrency = "EUR";

    private SkypeStatus myStatus;

    /**
     * Room being set up that may not be in chatRoomList yet; set by establishingChatRoom and
     * cleared by finishedEstablishingChat.
     */
    private ChatRoom chatRoomInEstablishment;

    protected ClientDataModelBase() {
    }

    @Override
    public SkypeStatus getMyStatus() {
        return myStatus;
    }

    @Override
    public void setMyStatus(SkypeStatus myStatus) {
        this.myStatus = myStatus;
    }

    @Override
    public Invitation getInvitation() {
        // Reads the request list field directly, so the list must already have been built, for
        // example by GetAuthorizationRequests.
        return invitationList.getInvitation();
    }

    @Override
    public boolean hasInvitations() {
        // A null list means no request list was ever built, so this answers false instead of
        // creating one.
        return (invitationList == null ? false : invitationList.HasAuthorizationRequests());
    }

    @Override
    public BuddyList getListClone() {
        // Goes through getBuddyList, so when no list was set an empty one is created and stored
        // before cloning.
        return this.getBuddyList().Clone();
    }

    @Override
    public BuddyList getBuddyList() {
        if (buddyList == null) {
            buddyList = new BuddyList();
        }
        return buddyList;
    }

    @Override
    public Buddy findBuddyByName(String buddyName) {
        // Unlike getBuddyList this never creates a list; before one exists every lookup returns
        // null.
        return (buddyList == null ? null : buddyList.GetBuddy(buddyName));
    }

    @Override
    public void setBuddyList(BuddyList buddyList) {
        TelroVikLogger.debug("************ DataRepository setting buddy list ******************");
        this.buddyList = buddyList;
        // Logs each member's name and status right after the replacement.
        forDebugPrintBuddyList();
    }

    public void forDebugPrintBuddyList() {
        TelroVikLogger.debug("------------------ Buddy List -------------");
        if (buddyList == null) {
            TelroVikLogger.debug("Null");
        } else {
            for (Buddy buddy : buddyList.getMembers()) {
                TelroVikLogger.debug(buddy.getName() + " " + buddy.getStatus());
            }
        }
        TelroVikLogger.debug("-------------------------------------------");
    }

    @Override
    public ChatRoomList getChatRoomClone() {
        // Passes the current client name into the clone and builds the room list first if it does
        // not exist yet.
        return getChatRoomList().Clone(username);
    }

    @Override
    public void resetChatRoom() {
        // Replaces any rooms with an empty list named after the current client name, whereas
        // eraseChatRoomList leaves null.
        chatRoomList = new ChatRoomList(username);
    }

    public ChatRoomList getChatRoomList() {
        if (chatRoomList == null) {
            // The list takes the client name current at creation; SetChatListName renames it
            // later.
            chatRoomList = new ChatRoomList(username);
        }

        return chatRoomList;
    }

    @Override
    public ChatRoom[] getChatRooms(boolean includeNonEstablished) {
        ChatRoomList list = this.getChatRoomList();
        ChatRoom[] rooms = list.getRooms();
        ChatRoom[] extended;
        // The pending room is added only when the caller asks for it and one is being set up.
        if (includeNonEstablished && (chatRoomInEstablishment != null)) {
            String additionalRoomId = chatRoomInEstablishment.getId();
            // Skipped once the room already appears in the list, so an established room is never
            // returned twice.
            if (list.getChatRoom(additionalRoomId) == null) {
                int n = list.size();
                // Example: two listed rooms and a pending room with a new id give a three-element
                // array with the pending room last; an empty list gives a one-element array.
                if (n > 0) {
                    extended = new ChatRoom[n + 1];
                    System.arraycopy(rooms, 0, extended, 0, n);
                    extended[n] = chatRoomInEstablishment;
                    return extended;
                } else {
                    extended = new ChatRoom[]{chatRoomInEstablishment};
                    return extended;
                }
            }
        }
        return rooms;
    }

    @Override
    public ChatRoom findChatRoomById(String id) {
        ChatRoom room;

        // Reads the field rather than getChatRoomList so a logged-out model is not given a new
        // empty list by a lookup.
        if (chatRoomList == null) {
            TelroVikLogger
                    .debug("Requested chat room by id while no chat rooms (logged out)");
            room = null;
        } else {
            room = chatRoomList.getChatRoom(id);
        }

        return room;
    }

    @Override
    public String findDirtyRoom() {
        // Returns the id of the first room whose IsNew is true, in getRooms order, or null when no
        // room is new.
        for (ChatRoom room : this.getChatRoomList().getRooms()) {
            if (room.IsNew()) {
                return room.getId();
            }
        }
        return null;
    }

    @Override
    public void eraseChatRoomList() {
        // Null, not empty, so findChatRoomById and hideRoom treat the model as logged out;
        // getChatRoomList builds a fresh list on next access.
        chatRoomList = null;
    }

    @Override
    public void SetChatListName(String username) {
        // Does nothing when no list exists, and does not change the stored client name used for
        // lists built later.
        if (chatRoomList != null) {
            chatRoomList.setName(username);
        }
    }

    @Override
    public InvitationList GetAuthorizationRequests() {
        if (invitationList == null) {
            invitationList = new InvitationList();
        }
        return invitationList;
    }

    @Override
    public void setClientName(String skypename) {
        this.username = skypename;
    }

    @Override
    public String getClientName() {
        return this.username;
    }

    @Override
    public void setSkypeCredit(String credit) {
        this.skypeCredit = credit;
    }

    @Override
    public void SetSkypeCurrency(String currency) {
        skypeCurrency = currency;
    }

    @Override
    public String getSkypeCreditAsString() {
        return skypeCredit;
    }

    @Override
    public float getSkypeCredit() {
        // Null or unparseable text yields 0 because the empty catch leaves f unchanged; "12.50"
        // yields 12.5.
        float f = 0;
        if (skypeCredit == null) {
            f = 0;
        } else {
            try {
                f = Float.parseFloat(skypeCredit);
            } catch (NumberFormatException ex) {
            }
        }
        return f;
    }

    @Override
    public String getSkypeCurrency() {
        return skypeCurrency;
    }

    @Override
    public String getDisplayName(ChatRoom room) {
        String topic = room.getTopic();
        String s;
        // Example: a group room with topic "Team" and 3 participants gives "Team[3]"; with no
        // topic it gives "Group Chat[3]".
        if (room.hasMultiParticipants()) {
            int participantNum = room.getParticipants().size();
            if ((topic != null) && (topic.length() > 0)) {
                s = topic + "[" + participantNum + "]";
            } else {
                s = "Group Chat" + "[" + participantNum + "]";
            }
        } else {
            s = getSingleChatDisplayName(room);
        }
        return s;
    }

    @Override
    public String getSingleChatDisplayName(ChatRoom room) {
        String topic = room.getTopic();
        // A non-empty topic is returned as is; otherwise a lone participant's full name is used,
        // then the default chat name.
        if ((topic == null) || (topic.length() <= 0)) {
            BuddyList participants = room.getParticipants();
            if (participants.size() == 1) {
                topic = participants.get(0).getFullName();
            } else {
                String skypeName = room.GetDefaultChatName();
                if ((skypeName != null) && (skypeName.length() > 0)) {
                    // Looks the default chat name up in the repository's buddy list, not this
                    // model's, to return the contact's full name when known.
                    BuddyList buddyList = DataRepository.getInstance()
                            .getBuddyList();
                    if (buddyList.FindBuddy(skypeName)) {
                        Buddy theBuddy = buddyList.GetBuddy(skypeName);
                        if (theBuddy != null) {
                            topic = theBuddy.getFullName();
                            return topic;
                        }
                    }
                }
                topic = room.GetDefaultChatName();
            }
        }
        return topic;
    }

    @Override
    public String getChatFullName(ChatRoom room, String i_buddyName) {

        String listFullname = "";

        // A non-empty sender name starts as its own fallback and is replaced by the full name when
        // the repository's buddy list knows the sender.
        if ((i_buddyName != null) && (i_buddyName.length() != 0)) {
            String fullname = i_buddyName;
            BuddyList buddyList = DataRepository.getInstance().getBuddyList();
            if (buddyList.FindBuddy(i_buddyName)) {
                Buddy theBuddy = buddyList.GetBuddy(i_buddyName);
                if (theBuddy != null) {
                    fullname = theBuddy.getFullName();
                }
            }
            listFullname = fullname;
        }

        // Reached when the sender name was null or empty, or the contact's full name was empty;
        // then the room's participants are asked, falling back to the name itself.
        if ((listFullname == null) || (listFullname.length() <= 0)) {
            BuddyList participants = room.getParticipants();
            listFullname = (participants.GetBuddy(i_buddyName) != null ? participants
                    .GetBuddy(i_buddyName).getFullName() : i_buddyName);
        }
        return listFullname;
    }

    @Override
    public void addMessage(ChatRoom room, ChatEventType type, String from,
                           String message, long timeStamp) {
        // The full name is resolved once here and stored with the raw sender name on the message.
        String fullName = getChatFullName(room, from);
        room.addMessage(type, from, fullName, message, timeStamp);
    }

    @Override
    public ChatRoom MemberAddedEvent(ChatRoomList chatRoomList, boolean isIncoming, String roomId,
                                     String from, String buddyName, String fullName, long timeStamp,
                                     String eventText) {
        // Delegates to the given list, passing this model's buddy list, which is created if it
        // does not exist.
        return chatRoomList.MemberAddedEvent(isIncoming, roomId, from, buddyName, fullName,
                timeStamp, eventText, getBuddyList());
    }

    @Override
    public void establishingChatRoom(String roomId,
                                     String myUsername,
                                     String buddyName) {
        // The pending room starts with exactly one participant, built from the buddy name alone.
        ChatRoom room = new ChatRoom(roomId, myUsername);
        room.getParticipants().addBuddy(new Buddy(buddyName));
        chatRoomInEstablishment = room;
    }

    @Override
    public void finishedEstablishingChat() {
        chatRoomInEstablishment = null;
    }

    @Override
    public ChatRoom getChatRoomInEstablishment() {
        return chatRoomInEstablishment;
    }

    @Override
    public void hideRoom(String chatRoomId) {
        // Silently ignored when no room list exists.
        if (chatRoomList != null) {
            chatRoomList.HideRoom(chatRoomId);
        }
    }
}
