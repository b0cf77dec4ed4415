/*
 * Simulates the proxy without any server. Requests run on a fresh background thread after a
 * one-second delay; they edit the shared data model's buddy and chat-room lists and fire the base
 * class's notify callbacks. Login and account creation succeed only when the password equals the
 * username, and that username is kept for the self-add check and for authoring outgoing chat. The
 * constructor starts an endless thread that, every five seconds, gives a random buddy a random
 * status half of the time. Most other proxy methods do nothing or return fixed null, false or true
 * values.
 */
package com.telrovik.android.proxy;

import android.content.Context;

import com.telrovik.android.commons.SkypeValidCode;
import com.telrovik.android.entities.Buddy;
import com.telrovik.android.entities.BuddyList;
import com.telrovik.android.entities.ChatEventType;
import com.telrovik.android.entities.ChatRoom;
import com.telrovik.android.entities.ChatRoomList;
import com.telrovik.android.entities.GatewayRegion;
import com.telrovik.android.entities.Invitation;
import com.telrovik.android.entities.SkypeStatus;
import com.telrovik.android.store.TelroVikDataModel;
import com.telrovik.android.ui.views.buddies.ContactsFilterType;
import com.telrovik.common.engine.ActionResponse;
import com.telrovik.common.engine.SystemStatus;

public class TelroVikProxyMock extends TelroVikProxyBase implements TelroVikProxy
{
	// Private data members ---------------------------------------------

	private Thread notificationsThread;
	/**
	 * Shared with the request threads and the status thread, which all read and change its lists.
	 */
	private TelroVikDataModel dataModel;
	/**
	 * Set on the caller's thread by login or createAccount before the delayed task runs, even if
	 * verification then fails; it stays null until one of those is called.
	 */
	private String username;


	@Override
	public void preferenceChanged() 
	{			
	}

	
	public TelroVikProxyMock(Context i_context, TelroVikDataModel i_dataModel)
	{
		super(i_context, "MockProxy");

		dataModel = i_dataModel;		
		// dataModel is assigned first because the started thread reads it in updateStatuses.
		start();
	}

	
	@Override
	public SystemStatus getSystemStatus()
	{
		return null;
	}


	@Override
	public boolean startIfNeeded() 
    {
		return false;
	}
	
// TelroVikProxy methods: ---------------------------------------------

	private void start()
	{
		notificationsThread = new Thread(new NotificationTask(), "Mock notificaiton");
		notificationsThread.start();
	}

	@Override
	public void stop() {	
	}


	@Override
	public ConnectionStatus getState() {				
		return null;
	}


    @Override
    public void login(final String username, final String password, final BuddyList buddyList) 
    {
    	this.username = username;	
    	
    	executeLater(new Runnable() {
			@Override
			public void run() 
			{			
				debug("Login request - " +  username + "/" + password);    			 

				// On failure verifyPassword has already sent the failed login result, so nothing
				// more is done here; "bob"/"bob" passes, "bob"/"x" fails.
				if( verifyPassword(username, password))
				{			    				
					// The buddy list is replaced before the success result goes out, so listeners
					// that react to the login see the new contacts.
					doAddLoginContacts();
					notifyLoginResult(true, ActionResponse.STATUS_OK, null);
				}				
			}
		});
    }

	@Override    	
    public void cancelLogin() {    		
	}


	@Override
	public void createAccount(final String username, final String password) 
	{
		this.username = username;
		
		executeLater(new Runnable() {
			@Override
			public void run() {
				
				debug("Create account request - " +  username + "/" + password);
				
				if( verifyPassword(username, password))
				{
					// A new account starts with an empty list; then the login result and a
					// buddy-list update are sent, in that order.
					setEmptyContactList(username);
					notifyLoginResult(true, ActionResponse.STATUS_OK, null);
					notifyBuddyListUpdated();
				}
			}
		});
	}

	// The mock accepts a login only when the password equals the username
	private boolean verifyPassword(final String username, final String password)
	{					
		// A null password throws here; inside executeLater that exception is caught and logged, so
		// no result is sent.
		if(!password.equals(username))
		{
			notifyLoginResult(
				false,				
				12, 
				"Wrong username or password");						

			return false;
		}
		
		return true;
	}
	
	@Override	
	public void logout() 
	{
	}


	@Override
	public void call(String buddyName, String buddyId) {
		
	}
	

	@Override
	public void call(Buddy i_buddy) 
	{	
	}


	@Override
	public void call(String i_number) 
	{			
	}


	@Override
	public void cancelCall() {
	}

	@Override
	public void addBuddy(final String contact, String messageToBuddy) 
	{
		// The self check runs at once on the caller's thread, with no delay; before any login
		// username is null, so equals is false and the add goes ahead.
		if( contact.equals(username))
		{
			notifyAddContactResult(
				false,
				4,				
				"Can't add self");
		}
		else
		{
			executeLater(
				new Runnable() {
					@Override
					public void run() {
						doAddContact(contact);						
					}
				});
		}
	}

	@Override
	public void addSkypeoutBuddy(String i_skypeNumber, String i_skypeoutName) 
	{
		
	}

	
	@Override
	public void removeBuddy(final Buddy buddy) 
	{
		executeLater(
			new Runnable() {
				@Override
				public void run() {
					doRemoveContact(buddy.getName());
				}
			});
	}

	@Override
	public void authRequest(Invitation i_request, boolean i_authorize) {
		
	}

	
	@Override
	public void changeStatus(SkypeStatus i_status) {
	}
	

	@Override
	public boolean setFwdNumber(String i_fwdNumber, boolean i_active) {
		// Reports success without storing anything, so getFwdNumber still returns null.
		return true;
	}
	
	public void setPushMode(boolean i_pushEnabled) {	
	}

	@Override
	public void refresh() {
	}

	@Override
	public void getHelp() {
	}

	@Override
	public void startChatRoom(final String buddies) 
	{
		executeLater(
			new Runnable() {
				@Override
				public void run()
				{	
					debug("Starting chat with - " +  buddies);
					
					// The room is added to the model before the initiation result is sent; buddies
					// "Alice" gives room id "Alice_id".
					String roomId = createRoom(buddies);
					notifyChatInitiationResult(	
						true, 								
						1,
						null,
						roomId);        
				}
			});			
	}




	@Override
	public void sendChat(final ChatRoom chatRoom, final String message) 
	{
		executeLater(
			new Runnable() {
				@Override
				public void run()
				{	
					
					// The outgoing message is recorded and announced first, then a half-second
					// pause precedes the simulated reply; an interrupt only cuts the pause short.
					doSendChatMessage(chatRoom, message);
					
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
					}
					
					doSendChatResponse(chatRoom, message);
				}
			});						
	}
	

	@Override
	public void changeChatTopic(String chatRoomId, String newTopic) {
	}

		
	@Override
	public void addChatBuddies(ChatRoom i_chatRoom, String i_newMembers) {	
	}


	@Override
	public void leaveChat(String chatRoomId) {
	}
	
	
	@Override
	public ChatRoomList getChatRoomList() {
		return null;
	}


	@Override
	public void clearChatHistory(ChatRoom i_chatRoom) {
	}


	@Override
	public BuddyList getBuddyList() {		
		return null;
	}

		
    @Override 
	public String getBuddyFullName(String i_skypeName) {
        return null;
    }
    
	@Override 
	public BuddyList getFilteredList(
		ContactsFilterType i_filter, String i_prefix) 
	{
		return null;
	}

	
	@Override
	public String getServerVersion() {
		return null;
	}


	@Override
	public String getSkypeCredit() {
		return null;
	}


	@Override
	public String getSkypeCreditCurrency() {
		return null;
	}


	@Override
	public String getClientName() {
		return null;
	}


	@Override
	public String getFwdNumber() {
		return null;
	}


	@Override
	public boolean getFwdEnabled() {
		return false;
	}


	@Override
	public boolean isSkypeoutEnabled() {
		return false;
	}


	@Override
	public Invitation GetAuthorizationRequest() {		
		return null;
	}


	@Override
	public boolean HasAuthorizationRequests() {
		return false;
	}

	
	// Syncronization methods:------------------------------------------------

	@Override 
	public void setBackground() {	
	}


	@Override 
	public void setForeground() {
	}

	
	// Validation methods: --------------------------------------------------	

	public SkypeValidCode isValidSkypename(String i_skypename) {
		return null;
	}
	
	
	public SkypeValidCode isValidSkypepassword(String i_skypepassword) {
		return null;
	}


	public SkypeValidCode isValidNumber(String i_number) {
		return null;
	}


	@Override
	public boolean isTelrovikSessionAlive() {
		return false;
	}


	@Override
	public boolean isLoggedIn() {
		return false;
	}


	@Override
	public void retrieveGatewayRegions() {
	}


	@Override
	public void submitGatewayRegion(GatewayRegion gatewayRegion) {
	}


	@Override
	public GatewayRegion getCurrentUserGatewayRegion() {
		return null;
	}


	@Override
	public GatewayRegion getCurrentServerGatewayRegion() {
		return null;
	}

	// Helper methods: ------------------------------------------------------------
	
	protected void doAddLoginContacts()
	{
        BuddyList buddyList = new BuddyList();

        String[] names = new String[] {
        	"Alice",
        	"Bob",
        	"Clode",
        	"Daniel"
        };
        
		// Each of the four fixed names gets a random status and an id of the form "Bob-id"; the
		// finished list replaces the model's list as a whole.
		for (int i = 0; i < names.length; i++) {
			
			String name = names[i];
			SkypeStatus status = random(SkypeStatus.values());
			
            String id = name + "-id";
			Buddy buddy = 
				new Buddy(name, name, id, status);			

			buddyList.addBuddy(buddy);
        }
    
		dataModel.setBuddyList(buddyList);
	}
	
	
	protected void setEmptyContactList(String name) 
	{		
        BuddyList buddyList = new BuddyList();    
		dataModel.setBuddyList(buddyList);
	}	
	

	protected void doAddContact(String name) 
	{
		// A duplicate is rejected with ADD_CONTACT_FAILED; the list is left unchanged and no
		// update is sent.
		if ( dataModel.getBuddyList().FindBuddy(name)  ) {
			notifyAddContactResult(
				false,
				19,				
				"Contact already exists");
			return;
		}
		
		// New contacts follow the same id scheme as the login contacts, name plus "-id".
		SkypeStatus status = random(SkypeStatus.values());		
        String id = name + "-id";
		Buddy buddy = 
			new Buddy(name, name, id, status);			

		dataModel.getBuddyList().addBuddy(buddy);
		notifyAddContactResult(true, ActionResponse.STATUS_OK, null);
		notifyBuddyListUpdated();
	}
	
	
	protected void doRemoveContact(String buddyName) 
	{
		// Unlike doAddContact, the list update is sent before the result here.
		dataModel.getBuddyList().RemoveBuddy(buddyName);
		notifyBuddyListUpdated();
		notifyRemoveContactResult(true, ActionResponse.STATUS_OK, null);
	}
	

	private void doSendChatMessage(ChatRoom chatRoom, String message) 
	{
		// The sender is the username stored by the last login or createAccount call.
		chatRoom.addMessage(
			ChatEventType.OUTGOING_MESSAGE, username, username, message, System.currentTimeMillis());
		
		notifyIncomingMessage();
	}
	
	
	private void doSendChatResponse(ChatRoom chatRoom, String fromMessage) 
	{
		String[] RESPONSES = new String[] {
			"What do you say",			
			"I see",
			"Yeh sure..",
		};
		
		// Half the time the reply echoes the text, so "hi" becomes "Really? hi"; otherwise one of
		// the three canned replies is chosen.
		double rnd = Math.random();
		
		String text;
		
		if( rnd < 0.5) {
			text = "Really? " + fromMessage;
		}
		else {
			text = random(RESPONSES); 			
		}			
	
		// The reply comes from the first participant, or from an empty name when the room has
		// none.
		String from = "";		
		BuddyList participants = chatRoom.getParticipants();
		
		if( participants != null && participants.size() > 0) {
			from = chatRoom.getParticipants().get(0).getName(); 
		}
		
		chatRoom.addMessage(ChatEventType.INCOMING_MESSAGE, from, from, text, System.currentTimeMillis());
				
		notifyIncomingMessage();
	}
	

    protected String createRoom(String buddies) {
	
        String newRoomId = buddies + "_id";
        
        ChatRoomList chatRooms = dataModel.getChatRoomList();        
        chatRooms.addRoom(newRoomId);
        
		return newRoomId;
	}
	
	
	class NotificationTask implements Runnable 
	{
		public void run() 
		{
			// The loop never exits; an interrupt only shortens the current five-second wait.
			while( true) {			
				try {
					Thread.sleep(5000);
				}
				catch (InterruptedException e) {
				}
			
				updateStatuses();
			}
		}
	}
	

	private void updateStatuses() 
	{
		// Each tick is skipped about half the time, so on average a status changes once every ten
		// seconds.
		double rnd = Math.random();
		
		if( rnd < 0.5) {
			return;
		}
		
		BuddyList list = dataModel.getBuddyList();

		// Under the lock RemoveBuddy takes, so no buddy leaves between size and get.
		synchronized (list) {
			int n = list.size();
		
			if( n > 0) 
			{				
				// Math.random is below 1, so the index falls in 0..n-1; with n = 4, 0.99 gives 3.
				int index = (int)(Math.random() * n);		
				Buddy buddy = list.get(index);

				SkypeStatus status = random(SkypeStatus.values());
				buddy.setStatus(status);	
			
				// The update is sent while the list lock is still held.
				notifyBuddyListUpdated();
			}		
		}
	}
	

	private <T> T random(T[] values) 
	{
		// Null or empty input gives null; the callers here pass enum values or non-empty arrays.
		if( values == null || values.length == 0) {			
			return null;
		}
		
		// Same range rule as in updateStatuses: with length 3, 0.7 gives index 2.
		int index = (int)(Math.random() * values.length);
		
		return values[index];
	}
	
	@Override
	public void disablePushUntil(long i_time) 
	{		
	}
	

	// Runs the task on a new thread after a one second delay
	private void executeLater(final Runnable runnable) 
	{
		// Exceptions from the task are logged here and not passed on to the caller.
		Runnable r = new Runnable() {
			@Override
			public void run() {
				
				try {
					Thread.sleep(1000);
				} catch (InterruptedException ignored) {
				}
				
				try {
					runnable.run();
				}
				catch( Exception ex) {
					error("Failed to execute", ex);
				}
			}
		};
		
		// Each call gets its own thread, so two requests made close together can finish in either
		// order.
		Thread t = new Thread(r, "MockProxy-later");  
		t.start();		
	}
}
