/*
 * Declares the operations a client session offers: sign-in and account creation, app lifecycle,
 * presence, buddies, chat rooms, calls, gateway regions, call forwarding, credit and status
 * queries. TelroVikProxyBase is abstract and implements only the sign-in flag, the background flag
 * and notifyCommunicationError, leaving the other members to concrete subclasses.
 * TelroVikProxyExtra declares a subset of these signatures, so a class implementing this interface
 * also satisfies that one.
 */
package com.telrovik.android.proxy;

import com.telrovik.android.entities.Buddy;
import com.telrovik.android.entities.BuddyList;
import com.telrovik.android.entities.ChatRoom;
import com.telrovik.android.entities.ChatRoomList;
import com.telrovik.android.entities.GatewayRegion;
import com.telrovik.android.entities.Invitation;
import com.telrovik.android.entities.SkypeStatus;
import com.telrovik.android.ui.views.buddies.ContactsFilterType;
import com.telrovik.common.engine.SystemStatus;

/**
 * Void methods report their outcome later; TelroVikProxyBase delivers outcomes as broadcasts with
 * action "TelroVik".
 */
public interface TelroVikProxy {
	
	public void logout();

	public void cancelLogin();
	
	public boolean isDuringSignIn();
	
	/**
	 * In TelroVikProxyBase this only stores the flag; setting it starts or stops nothing.
	 */
	public void setDuringSignIn(boolean value);
	
	public void login(String userName, String password, BuddyList contactList);
	
	public void createAccount(String userName, String password);

	public void cancelCall();
	
	public void stop();
	
	public void setBackground();
	
	/**
	 * TelroVikProxyBase sends this as a failed COMMUNICATION_ERROR broadcast, after taking any
	 * msg= field from the text and URL-decoding it.
	 */
	public void notifyCommunicationError(String userMessage);

	public void setForeground();

	/**
	 * TelroVikProxyBase only records this value, read back through isInBackground. It is separate
	 * from setBackground and setForeground, which that base class leaves to subclasses.
	 */
	public void setInBackground(boolean inBackground);
	
	public boolean startIfNeeded();

	boolean isTelrovikSessionAlive();

	public String getServerVersion();
	
	public ConnectionStatus getState();

	public BuddyList getBuddyList();
	
	public void changeStatus(SkypeStatus status);
	
	public boolean isLoggedIn();
	
	public GatewayRegion getCurrentUserGatewayRegion();
	
	public GatewayRegion getCurrentServerGatewayRegion();
	
	public String getBuddyFullName(String skypeName);
	
	public ChatRoomList getChatRoomList();
	
	public void startChatRoom(String skypeName);
	
	public void sendChat(ChatRoom chatRoom, String message);

	public void getHelp();

	/**
	 * When a call succeeds, TelroVikProxyBase broadcasts the response with the dialled number and
	 * DTMF joined as "number/dtmf".
	 */
	public void call(String skypeName);
	
	public void call(String skypeName, String dtmf);
	
	public void call(Buddy buddy);
	
	public void addSkypeoutBuddy(String number, String banner);
	
	public void addBuddy(String skypeName, String banner);
	
	public void refresh();
	
	public SystemStatus getSystemStatus();
	
	public String getSkypeCredit();

	public String getSkypeCreditCurrency();
	
	public String getClientName();
	
	public boolean isSkypeoutEnabled() ;

	public void authRequest(Invitation invitation, boolean accept);

	public void addChatBuddies(ChatRoom chatRoom, String skypeName) ;

	public void clearChatHistory(ChatRoom chatRoom);

	public void removeBuddy(Buddy buddy);

	public void submitGatewayRegion(GatewayRegion region);
	
	public void retrieveGatewayRegions();

	public void preferenceChanged();
	
	public String getFwdNumber();

	public boolean getFwdEnabled();

	public void changeChatTopic(String chatId, String newTopic);

	public void leaveChat(String chatId) ;

	/**
	 * The capitalised names are kept as they are, because TelroVikProxyExtra declares the same
	 * signatures and both must match.
	 */
	public boolean HasAuthorizationRequests();

	public Invitation GetAuthorizationRequest();
	
	public boolean setFwdNumber(String fwdNumber, boolean enable);
	
	/**
	 * Also declared in TelroVikProxyExtra with the same signature.
	 */
	public BuddyList getFilteredList(ContactsFilterType filterType, String filteredText); 

	public void disablePushUntil(long disableUntillTime);

}
