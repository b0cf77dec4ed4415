/*
 * Declares the client-state contract that ClientDataModelBase implements: contact list,
 * authorization requests, chat rooms, own status, account credit and currency, and helpers that
 * turn rooms and senders into display names.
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

public interface TelroVikDataModel {

    Invitation getInvitation();

    boolean hasInvitations();

    InvitationList GetAuthorizationRequests();

    ChatRoom getChatRoomInEstablishment();

    String getChatFullName(ChatRoom room, String buddyName);

    BuddyList getListClone();

    BuddyList getBuddyList();

    void setBuddyList(BuddyList buddyList);

    ChatRoomList getChatRoomClone();

    ChatRoomList getChatRoomList();

    void resetChatRoom();

    ChatRoom findChatRoomById(String id);

    SkypeStatus getMyStatus();

    void setMyStatus(SkypeStatus status);

    void SetChatListName(String username);

    void setClientName(String skypename);

    String getClientName();

    void setSkypeCredit(String credit);

    void SetSkypeCurrency(String currency);

    String getSkypeCreditAsString();

    float getSkypeCredit();

    String getSkypeCurrency();

    String getDisplayName(ChatRoom chatRoom);

    String getSingleChatDisplayName(ChatRoom room);

    /**
     * Passing true also asks for the room being set up by establishingChatRoom when it is not yet
     * listed.
     */
    ChatRoom[] getChatRooms(boolean includeNonEstablished);

    String findDirtyRoom();

    void eraseChatRoomList();

    /**
     * Returns the room the event applied to, as produced by the given room list.
     */
    ChatRoom MemberAddedEvent(ChatRoomList chatRoomList, boolean isIncoming,
                              String roomId, String from, String buddyName, String fullName,
                              long timestamp, String eventText);

    /**
     * The user name is the raw sender name; the implementation resolves the full name itself.
     */
    void addMessage(ChatRoom room, ChatEventType type, String userName,
                    String message, long timestamp);

    /**
     * Pairs with finishedEstablishingChat, which ends the pending state this starts.
     */
    void establishingChatRoom(String roomId, String myName, String buddyToAdd);

    void finishedEstablishingChat();

    void hideRoom(String chatRoomId);

    Buddy findBuddyByName(String buddyName);

}
