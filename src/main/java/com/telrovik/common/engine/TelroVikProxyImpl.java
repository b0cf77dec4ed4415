/*
 * Turns UI actions into a queued HTTP text protocol and applies replies to the shared
 * DataRepository and preferences. Public actions check the stored session id and input, often
 * change local data at once, then queue an HttpRequest tagged with a state constant and extra
 * info. One background loop pops the queue, runs each request and hands the raw reply to its
 * listener, whose onDownloadFinished switches on that state to a parser that keeps or reverts the
 * local change and notifies. Sign-in chains create session, registration key and CompleteLogin;
 * afterwards ProcessBuddyList drives periodic refresh and PushHandling runs while the queue is
 * idle.
 */
package com.telrovik.common.engine;

import android.content.Context;

import com.telrovik.android.R;
import com.telrovik.android.commons.PhoneNumberTooLongException;
import com.telrovik.android.commons.PhoneNumberTooShortException;
import com.telrovik.android.commons.SkypeValidCode;
import com.telrovik.android.commons.ValidationUtils;
import com.telrovik.android.entities.Buddy;
import com.telrovik.android.entities.BuddyList;
import com.telrovik.android.entities.ChatRoom;
import com.telrovik.android.entities.ChatRoomList;
import com.telrovik.android.entities.GatewayRegion;
import com.telrovik.android.entities.GatewayRegionList;
import com.telrovik.android.entities.Invitation;
import com.telrovik.android.entities.InvitationList;
import com.telrovik.android.entities.MessagesComparator;
import com.telrovik.android.entities.SkypeStatus;
import com.telrovik.android.proxy.ConnectionStatus;
import com.telrovik.android.proxy.TelroVikProxy;
import com.telrovik.android.proxy.TelroVikProxyBase;
import com.telrovik.android.proxy.RequestExecutionListener;
import com.telrovik.android.store.DataRepository;
import com.telrovik.android.store.SkypePreferences;
import com.telrovik.android.ui.views.buddies.ContactsFilterType;
import com.telrovik.android.utils.HttpStatisticsLimited;
import com.telrovik.android.utils.TelroVikLogger;
import com.telrovik.android.utils.TokenizingUtils;
import com.telrovik.android.utils.UrlEncoder;

import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Serves as its own RequestExecutionListener for every request it queues, except the buddy fetches
 * that CompleteLogin queues with itself as listener; the processing loop always calls back
 * whichever listener the HttpRequest carries.
 */
public class TelroVikProxyImpl extends TelroVikProxyBase implements RequestExecutionListener, TelroVikProxy,
		TelroVikProtocolConstants {

	/**
	 * Caps consecutive redirect or unauthorized replies: retries counts from 0, so the fifth such
	 * reply in a row (retries already 4) goes to StopOnError instead of being followed.
	 */
	private final int MAX_REDIRECT_RETRIES = 4;
	/**
	 * Limit for the outer TimedOut handler; the check is m_maxTimeoutRetries >=
	 * MAX_TIMEOUT_RETRIES and the counter starts at 0, so the first timeout of a request with this
	 * proxy as listener ends in StopOnError. CompleteLogin keeps its own limit of 1.
	 */
	private final int MAX_TIMEOUT_RETRIES = 0;

    /**
     * True once a registration key reply is accepted or a stored session is reused; cleared by
     * failed sign-in steps, confirmed logout, StopOnError and buddy replies with status 7 or 8. It
     * gates setBackground, setForeground, the ProcessBuddyList auto refresh and the start of push
     * handling in the idle loop.
     */
    private boolean m_loggedIn = false;
    /**
     * Set by cancelLogin and cleared at the start of each login or createAccount;
     * ContinueLoginProcess and CompleteLogin read it between steps and end the sequence with a
     * cancel notification instead of continuing.
     */
    private boolean m_cancelLogin = false;
	/**
	 * Read only when a prepare-call reply arrives, so a cancel made after the request was sent
	 * still turns its reply into notifyCancelCall. Each call overload clears it.
	 */
	private boolean m_cancelCall = false;
    /**
     * While true, refreshBuddies returns without queueing anything. Login, account creation and
     * logout set it; only a buddy reply with status 3 in processGetBuddies clears it, and empty or
     * status 7 replies set it again.
     */
    private boolean m_disableAutoRefresh = false;
    /**
     * Marks a silent re-login started by a status 8 buddy reply: it is handed to the next
     * CompleteLogin so no success notification is sent, and while it is true a further status 8
     * reply is ignored rather than starting another re-login.
     */
    private boolean m_quiteLogin = false;
	/**
	 * Number of redirects followed in a row; any reply that is neither a redirect nor a network or
	 * permission error resets it to 0.
	 */
	private int retries = 0;
	/**
	 * Number of timeouts handled by the outer listener; reset by StopOnError and by any normal
	 * reply.
	 */
	private int m_maxTimeoutRetries = 0;
	/**
	 * Phase reported by getState; ConnectionBegins sets it from the request state and
	 * ConnectionEnds returns it to idle.
	 */
	private ConnectionStatus currentState = ConnectionStatus.HTTP_STATE_IDLE;
	/**
	 * Shared with every CompleteLogin, which receives this reference. enqueRequest and popRequest
	 * replace it with a fresh queue when the queue throws, so requests still in the old queue are
	 * lost at that point.
	 */
	private HttpRequestQueue httpRequestQueue = null;
	/**
	 * Status asked for by the latest changeStatus call; processChangeStatus writes it to the
	 * repository when a reply comes, so a second call before the first reply changes what the
	 * first reply applies.
	 */
	private SkypeStatus requestedSkypeStatus; // (for change status)
	/**
	 * Statistics sent along with the logout request through GetLogoutUrlWithStatistics.
	 */
	private HttpStatisticsLimited m_statistics = new HttpStatisticsLimited();
    /**
     * Bound on first use to the DataRepository singleton by getDataRepository; several methods
     * below also call DataRepository.getInstance() directly.
     */
    private DataRepository m_data;
    /**
     * Cached gateway list; after one successful retrieval, retrieveGatewayRegions answers from it
     * without another request.
     */
    private GatewayRegionList m_gatewayRegionList = null;
    /**
     * Shared with HttpRequestExecutor; its repeated-failure count sets the loop's pause lengths,
     * and it records thread, push and invalid-session traces.
     */
    private SystemStatus status = new SystemStatus();
    /**
     * Created on first use by getProcessBuddyList; its constructor starts its own refresh thread,
     * so the first call that needs it also starts the periodic refresh loop.
     */
    private ProcessBuddyList m_processBuddyList;
    private PushHandling pushHandling;
    /**
     * The loop thread compares itself with this field on every pass; stop nulls it and a restart
     * replaces it, so an old thread exits even if active is true again.
     */
    private Thread processingThread;

	/**
	 * Runs each request synchronously on the processing thread and reports a timeout or the result
	 * text plus redirect URL.
	 */
	private HttpRequestExecutor downloader;
    /**
     * Built on first use with this proxy and the preferences by getUrlGenerator.
     */
    private PrepareUrl m_urlGenerator;

	/**
	 * Static counter appended to thread names by createThread, so names run on across all
	 * instances, e.g. "ReqeuestProcessing-1" then "PushThread-2".
	 */
	private static int threadId;
	/**
	 * Loop condition for RequestProcessingTask; volatile so the loop thread sees a change made by
	 * stop on another thread.
	 */
	private volatile boolean active;

    /**
     * 
     * Note: constructor must not have any calls to the proxy or the data
     * repository
     */
    public TelroVikProxyImpl(Context telroVikApp) {
        super(telroVikApp, "DefualtProxy");
        // The queue, push handler and executor must exist before start() runs, because the new
        // thread starts popping the queue and may use pushHandling and downloader at once.
        httpRequestQueue = new HttpRequestQueue();
        pushHandling = new PushHandling();
        downloader = new HttpRequestExecutor(status);
        start();
    }

	@Override
	public void preferenceChanged() {
		// Copies the HTTPS preference into the executor; outside sign-in the processing loop still
		// sets each request's own HTTPS flag to false before running it.
		downloader.setUseHttps(getPreferences().isUseHttps());
	}

    public synchronized boolean isActive() {
	    return active;
    }


	/**
	 * start only if not active
	 * 
	 */
	@Override
    public synchronized boolean startIfNeeded() {
		// Returns false when the loop already runs and true after starting a new one; synchronized
		// with stop so the two cannot interleave.
		if (active) {
			return false;
		}

		start();
		return true;
		
    }

	private synchronized void start() {
		// start is also called from the constructor, so it repeats the active check itself and
		// only prints when already running.
		if (active) {
			System.out.println("Already started");
			return;
		}

		// active must be true before the thread starts, or its while loop would exit on the first
		// check.
		active = true;
		Runnable task = new RequestProcessingTask();
		processingThread = createThread(task, "ReqeuestProcessing");

		// Recorded before the thread starts; the loop records the matching stop trace when it
		// exits.
		status.traceRequestThreadStart();
		processingThread.start();

	}

    @Override
    public synchronized void stop() {
    	// Clearing active ends the loop at its next check; the interrupt cuts short a Thread.sleep
    	// in delay, which swallows the interrupt.
    	active = false;
        if (processingThread != null) {
            processingThread.interrupt();
        }

        // Any running push session is stopped too.
        if (pushHandling != null) {
        	pushHandling.disablePushHandling();
        }
        // Nulling the field makes the old thread's identity check fail even if it wakes after a
        // later start has set active again.
        processingThread = null;

    }

    @Override
    public SystemStatus getSystemStatus() {
    	// Fills in the login and background flags on each call and returns the same shared
    	// instance.
    	status.setLoggedIn(isLoggedIn());
		status.setInBackground(isInBackground());
		return status;
    }

	// ----------------------
	// getters
	// ----------------------

	private DataRepository getDataRepository() {
		if (m_data == null) {
			m_data = DataRepository.getInstance();
		}
		return m_data;
	}

	private PrepareUrl getUrlGenerator() {
		if (m_urlGenerator == null) {
			// PrepareUrl keeps this proxy; initPushConnection later gets it back through getProxy.
			m_urlGenerator = new PrepareUrl(this, getPreferences());
		}
		return m_urlGenerator;
	}

	private ProcessBuddyList getProcessBuddyList() {
		if (m_processBuddyList == null) {
			// Constructing ProcessBuddyList starts its refresh thread.
			m_processBuddyList = new ProcessBuddyList(getPreferences(), getDataRepository());
		}
		return m_processBuddyList;
	}

	// ----------------------
	// Delegate calls to DataRepository
	// ----------------------

	/**
	 * Retrieves the chat list which includes all of the chats (by name) and
	 * messages from chat rooms where this username belongs to
	 * 
	 * @return chat list
	 */
	@Override
	public ChatRoomList getChatRoomList() {
		return getDataRepository().getChatRoomClone();
	}

	@Override
	public void clearChatHistory(ChatRoom i_chatRoom) {
		// Clears the given room object directly; no request is sent.
		i_chatRoom.ClearHistory();
	}

	/**
	 * Retrieves a copy of the buddy list of the client.
	 * 
	 * @return Buddy list
	 */
	@Override
	public BuddyList getBuddyList() {
		return getDataRepository().getListClone();
	}

	/**
	 * Given a username, returns the full name of that user, if such information
	 * is provided. In case that information was not provided, the full name is
	 * a copy of the user name.
	 * 
	 * @param i_skypeName
	 *            User name.
	 * 
	 * @return Full name.
	 */
	@Override
	public String getBuddyFullName(final String i_skypeName) {
		// Looks the name up in the list from getListClone and returns the name itself when no
		// buddy matches.
		BuddyList list = getDataRepository().getListClone();
		Buddy buddy = list.GetBuddy(i_skypeName);
		if (buddy != null) {
			return buddy.getFullName();

		}
		return i_skypeName;
	}

	/**
	 * 
	 * Retrieves a copy of the buddy list filtered by the given filter type and
	 * name prefix.
	 * 
	 * @param i_filter
	 *            Contacts buddy list filter type.
	 * @param i_prefix
	 *            Prefix for filtering
	 * 
	 * @return Buddy list
	 */
	@Override
	public BuddyList getFilteredList(ContactsFilterType i_filter, String i_prefix) {
		return getDataRepository().getListClone().FilterList(i_filter, i_prefix);
	}

	/**
	 * Enables the retrieval of the authorization requests received from other
	 * users.
	 * 
	 * @return The authorization request received from the server or null if
	 *         there are no such received requests
	 * @see AuthRequest method
	 */
	@Override
	public Invitation GetAuthorizationRequest() {
		return getDataRepository().getInvitation();
	}

	/**
	 * Checks if there are pending authorization requests received from other
	 * users.
	 * <p>
	 * 
	 * @return boolean flag indicating if there are pending requests.
	 */
	@Override
	public boolean HasAuthorizationRequests() {
		return getDataRepository().hasInvitations();
	}

	/**
	 * Gets the server version, in case it was changed after server upgrade.
	 * 
	 * @return Server version.
	 */
	@Override
	public String getServerVersion() {
		return getPreferences().getServerVersion();
	}

	/**
	 * Gets the current skype credit of the client. Notice: this method presents
	 * meaningful information only if the client is logged in.
	 * 
	 * @return Skype credit.
	 */
	@Override
	public String getSkypeCredit() {
		return getDataRepository().getSkypeCreditAsString();
	}

	/**
	 * Gets the currency in which the Skype credit is returned.
	 * 
	 * @return Skype credit currency.
	 */
	@Override
	public String getSkypeCreditCurrency() {
		return getDataRepository().getSkypeCurrency();
	}

	/**
	 * Sets the client to run in the background.
	 */
	@Override
	public void setBackground() {
		// Background asks for a delta refresh without chats (gcd 0); refreshBuddies still does
		// nothing while auto refresh is disabled.
		if (IsLoggedIn()) {
			refreshBuddies(false, 0);
		}
	}

	/**
	 * Sets the client to run in the foreground.
	 */
	@Override
	public void setForeground() {
		// Foreground asks for a delta refresh that includes chats (gcd 1).
		if (IsLoggedIn()) {
			refreshBuddies(false, 1);
		}
	}

	/**
	 * Retrieves client name
	 * 
	 * @return name
	 */
	@Override
	public String getClientName() {
		return getDataRepository().getClientName();
	}

	/**
	 * Get forward number for skypeout calls
	 * 
	 * @return forward number
	 */
	@Override
	public String getFwdNumber() {
		return getPreferences().getForwardNumber();
	}

	/**
	 * Get forward enabled status
	 * 
	 * @return forward enabled
	 */
	@Override
	public boolean getFwdEnabled() {
		return getPreferences().getForwardEnabled();
	}

	/**
	 * Check if skypeout is enabled
	 * 
	 * @return skypeout Enabled
	 */
	@Override
	public boolean isSkypeoutEnabled() {
		return getPreferences().isSkypeOutEnabled();
	}

	/**
	 * 
	 * Returns true if there is an telrovik session alive.
	 */
	@Override
	public boolean isTelrovikSessionAlive() {
		// A non-empty stored session id counts as a live session; most actions below use the same
		// length test on getSessionId directly.
		String oldsid = getPreferences().getSessionId();
		return (oldsid != null && oldsid.length() > 0);
	}

	// ----------------------
	// Public API
	// ----------------------

	@Override
    public ConnectionStatus getState() {
		return currentState;
	}

	/**
	 * If a silent login process running user want to cancel the login.
	 */
	@Override
	public void cancelLogin() {
		// save the request for cancellation
		TelroVikLogger.debug("login canceled. Scheduling logout without handler");
		// The flag makes a login reply still in flight end with a cancel notification; logout then
		// clears the queue, so queued sign-in steps do not run.
		m_cancelLogin = true;
		this.logout();
	}

	/**
	 * Silent re-login used by CompleteLogin.parseData for unknown statuses: the session id is
	 * cleared so isTelrovikSessionAlive fails and login takes the full create-session path with
	 * the stored credentials instead of reusing the stale session.
	 */
	void login() {
		m_loggedIn = false;
		m_cancelLogin = false;
		m_disableAutoRefresh = true;
		pushHandling.disablePushHandling();
		// Force the application to login (get a new session id)
		getPreferences().setSessionId("");
		TelroVikLogger.debug("telroVikEngine.login RESET SESSION ID at silent login");
		this.setServers();
		this.login(getPreferences().getUsername(), getPreferences().getPassword(), null);
	}

	/**
	 * Log into telroVik service.
	 * 
	 * @param i_username
	 *            User name.
	 * @param i_password
	 *            Pass word.
	 * @param i_cachedList
	 *            Cached buddies.
	 */
	@Override
	public void login(final String i_username, final String i_password, BuddyList i_cachedList) {
		// While the sign-in flag is set the loop leaves each request's HTTPS flag as built; the
		// CompleteLogin constructor clears it.
		setDuringSignIn(true);
		m_cancelLogin = false;
		m_quiteLogin = false;
		// Auto refresh and push stay off during sign-in; the status 3 reply at the end of
		// CompleteLogin turns refresh back on and restarts push when a push host is stored.
		m_disableAutoRefresh = true;
		pushHandling.disablePushHandling();

		// set the client name
		if ((i_username == null) || (i_username.length() == 0)) {
			// An empty username means the stored one, as on the silent re-login path; both the
			// client name and the chat list name take it.
			getDataRepository().setClientName(getPreferences().getUsername());
			getDataRepository().SetChatListName(getPreferences().getUsername());
		} else {
			getDataRepository().setClientName(i_username);
			getDataRepository().SetChatListName(i_username);
		}

		// Cached buddies fill the repository list and are marked cached; startChatRoom refuses
		// them until CompleteLogin marks the list uncached after status 3.
		if (i_cachedList != null) {
			BuddyList buddyList = getDataRepository().getBuddyList();
			buddyList.PopulateList(i_cachedList);
			buddyList.MarkListCached();
		}
		// Reuse path: with a stored session and no username, or the stored one, the create-session
		// and registration steps are skipped. For example relogin after status 8 passes the stored
		// name, but processGetBuddies cleared the session id first, so it falls through to
		// validation and createSession.
		if (isTelrovikSessionAlive() && (i_username == null || i_username.length() == 0 || i_username.compareTo(getPreferences().getUsername()) == 0)) {
			
			m_loggedIn = true;

			LoginResponse theResponse = createLoginResponse(ActionResponse.IN_PROGRESS);

			// The in-number and in-name saved by CreateLoginResponse at the last full login are
			// put back on the response; the CompleteLogin constructor then queues the full buddy
			// request itself, so no reference to it is kept here.
			theResponse.SetInNumName(getPreferences().getInNum(), getPreferences().getInName());

			// load list and start periodic refresh
			new CompleteLogin(getPreferences(), getUrlGenerator(), false, theResponse, httpRequestQueue);
		} else if (getPreferences().getDefaultHost() == null || getPreferences().getDefaultHost().length() == 0) {
			// Without a default host the login fails before any request is queued.
			notifyLoginResult(false, ActionResponse.SERVER_URL_NOT_SET, "Server url not specified");
		} else {
			// The name is checked before the password and only the first failure is reported;
			// credentials are stored in preferences only after both pass, just before the session
			// request is queued.
			byte valid = validateSkypeName(i_username);
			if (valid != ActionResponse.STATUS_OK) {
				LoginResponse response = createLoginResponse(valid);
				notifyLoginResult(false, response.getStatus(), response.getMessage());
			} else {
				valid = validatePassword(i_password);
				if (valid != ActionResponse.STATUS_OK) {
					LoginResponse response = createLoginResponse(valid);
					notifyLoginResult(false, response.getStatus(), response.getMessage());
				} else {
					getPreferences().setUsername(i_username);
					getPreferences().setPasssword(i_password);
					createSession(false);
				}
			}
		}
	}

	/**
	 * Create telroVik account with given username and password.
	 * 
	 * @param i_username
	 *            User name.
	 * @param i_password
	 *            Pass word.
	 */
	@Override
	public void createAccount(final String i_username, final String i_password) {

		// Same validation as login but with no session reuse or host check; createSession(true)
		// routes the whole chain through the *_NEW_ACC states so each step keeps the new-account
		// flag.
		m_cancelLogin = false;
		m_disableAutoRefresh = true;
		pushHandling.disablePushHandling();
		debug("createAccount(" + i_username + ",password)");
		byte valid = validateSkypeName(i_username);
		if (valid != ActionResponse.STATUS_OK) {
			LoginResponse response = createLoginResponse(valid);
			notifyLoginResult(false, response.getStatus(), response.getMessage());
			debug("invalid username: " + i_username);
		} else {
			valid = validatePassword(i_password);
			if (valid != ActionResponse.STATUS_OK) {
				LoginResponse response = createLoginResponse(valid);
				notifyLoginResult(false, response.getStatus(), response.getMessage());
			} else {
				getPreferences().setUsername(i_username);
				getPreferences().setPasssword(i_password);
				getDataRepository().setClientName(i_username);
				createSession(true);
			}
		}
	}

	/**
	 * Refresh list
	 */
	@Override
    public void refresh() {
		// Full list with chats, replacing any full refresh with chats already queued.
		refreshBuddies(true, 1);
	}

	/**
	 * Retrieves the url to the help page in order to present help within a
	 * SkypeEvent
	 */
	@Override
	public void getHelp() {
		String url = getUrlGenerator().GetHelpUrl();
		// The reply goes to ProcessGetHelp through onDownloadFinished.
		enqueRequest(new HttpRequest(HTTP_STATE_GET_HELP, url, this, null));
	}

	@Override
	public void logout() {
		// Logout drops everything still queued, so the logout request is the only one pending;
		// local data is cleared only when ProcessLogout sees an OK or good reply.
		m_disableAutoRefresh = true;
		httpRequestQueue.clear();
        String url;
        if (m_statistics != null) {
            url = getUrlGenerator().GetLogoutUrlWithStatistics(m_statistics);
        } else {
            url = getUrlGenerator().GetLogoutUrl();
        }
        enqueRequest(new HttpRequest(HTTP_STATE_LOGOUT, url, this, null));
	}

	/**
	 * Cancel call. User will receive an event
	 */
	@Override
	public void cancelCall() {
		// Removes queued prepare-call requests; one already running still replies, and the flag
		// turns that reply into a cancel notification.
		m_cancelCall = true;
		httpRequestQueue.clear(HTTP_STATE_PREPARE_CALL);
	}

	@Override
	public void call(final String i_userName, final String i_userId) {
		m_cancelCall = false;
		if (getPreferences().getSessionId().length() == 0) {
			notifyCallResponse(createCallResponse(ActionResponse.NOT_LOGGED_IN));
		} else {
			// A known buddy's stored id is used instead of the id passed in; unknown names are
			// called with i_userId as given.
			BuddyList buddyList = getDataRepository().getBuddyList();
			if (buddyList.FindBuddy(i_userName)) {
				prepareCall(i_userName, buddyList.GetBuddy(i_userName).getId());
			} else {
				prepareCall(i_userName, i_userId);
			}
		}
	}

	@Override
	public void call(Buddy i_clientUser) {
		// Every call overload resets the cancel flag of an earlier call.
		m_cancelCall = false;
		BuddyList buddyList = getDataRepository().getBuddyList();
		// This overload acts only with a session; only names already in the buddy list are called,
		// others get CALL_BUDDY_DOESNT_EXISTS.
		if (getPreferences().getSessionId().length() != 0) {
			String theDialedUser = i_clientUser.getName();
			if (!buddyList.FindBuddy(theDialedUser)) {
				CallResponse response = createCallResponse(ActionResponse.CALL_BUDDY_DOESNT_EXISTS);
				notifyCallResponse(response);
			} else {
				prepareCall(theDialedUser, i_clientUser.getId());
			}
		}
	}

	@Override
	public void call(String i_callString) {
		
		// Stays STATUS_OK when normalizeNumber returns normally.
		byte status = ActionResponse.STATUS_OK;
		m_cancelCall = false;
		String theNumber = "";
		try {

			// Too long maps to PHONE_NUM_TOO_LONG and too short to PHONE_NUM_TOO_SHORT. theNumber
			// stays "" on either error.
			theNumber = ValidationUtils.normalizeNumber(i_callString);

		} catch (PhoneNumberTooLongException e) {
			status = ActionResponse.PHONE_NUM_TOO_LONG;
		} catch (PhoneNumberTooShortException e) {
			status = ActionResponse.PHONE_NUM_TOO_SHORT;
		}

		// The session check runs before the number check, so a logged-out user gets NOT_LOGGED_IN
		// even for a bad number.
		if (getPreferences().getSessionId().length() == 0) {
			CallResponse response = createCallResponse(ActionResponse.NOT_LOGGED_IN);
			notifyCallResponse(response);
		} else if (status != ActionResponse.STATUS_OK) {
			CallResponse response = createCallResponse(status);
			notifyCallResponse(response);
		} else {
			// The normalized number is sent, not the raw input.
			prepareSkypeoutCall(theNumber);
		}
	}

	/**
	 * Send invitation to new buddy
	 * 
	 * @param i_newBuddyname
	 * @param i_inviteMessage
	 */
	@Override
    public void addBuddy(final String i_newBuddyname, final String i_inviteMessage) {
		if (getPreferences().getSessionId().length() == 0) {
			notifyAddContactResult(false, ActionResponse.NOT_LOGGED_IN, "Not logged in");
		} else if (isValidAddRequest(i_newBuddyname)) {
			// The name is used exactly as given.
			String noDelimitersName = i_newBuddyname;
			byte valid = validateSkypeName(noDelimitersName);
			if (valid != ActionResponse.STATUS_OK) {
				notifyAddContactResult(true, ActionResponse.STATUS_OK, i_newBuddyname);
			} else {
				// Added at once as PENDING with id "-1"; the name goes with the request as extra
				// info so ProcessAddBuddy can remove this entry unless the server answers OK or
				// good.
				BuddyList buddyList = getDataRepository().getBuddyList();
				buddyList.addBuddy(new Buddy(noDelimitersName, noDelimitersName, "-1", SkypeStatus.PENDING));
				String url = getUrlGenerator().formatAddContactUrl(noDelimitersName, i_inviteMessage);
				enqueRequest(new HttpRequest(HTTP_STATE_ADD_CONTACT, url, this, noDelimitersName));
			}
		}
	}

	@Override
	public void addSkypeoutBuddy(String i_skypeNumber, String i_skypeoutName) {
		// Does nothing without a session; the number is normalized before the self and duplicate
		// checks, so those compare the normalized form.
		if (getPreferences().getSessionId().length() != 0) {
			byte status = ActionResponse.STATUS_OK;
			String theNumber = "";
			try {
				theNumber = ValidationUtils.normalizeNumber(i_skypeNumber);
			} catch (PhoneNumberTooLongException e) {
				status = ActionResponse.PHONE_NUM_TOO_LONG;
			} catch (PhoneNumberTooShortException e) {
				status = ActionResponse.PHONE_NUM_TOO_SHORT;
			}

			if (isValidAddRequest(theNumber)) {
				if (status != ActionResponse.STATUS_OK) {
					notifyAddContactResult(true, ActionResponse.STATUS_OK, null);
				} else {
					// A missing display name defaults to the normalized number.
					if (i_skypeoutName == null) {
						i_skypeoutName = theNumber;
					}

					BuddyList buddyList = getDataRepository().getBuddyList();

					// Shown at once as a phone entry with id "-1"; ProcessAddBuddy removes it
					// again if the add fails.
					buddyList.addBuddy(new Buddy(theNumber, i_skypeoutName, "-1", SkypeStatus.SKYPEPHONE));

					String url = getUrlGenerator().GetAddSkypeBuddyUrl(theNumber, i_skypeoutName);
					enqueRequest(new HttpRequest(HTTP_STATE_ADD_CONTACT, url, this, theNumber));
				}
			}
		}
	}

	/**
	 * Remove given buddy
	 * 
	 * @param i_removedUser
	 */
	@Override
	public void removeBuddy(Buddy i_removedUser) {
		if (getPreferences().getSessionId().length() == 0) {
            notifyRemoveContactResult(false, ActionResponse.NOT_LOGGED_IN, "Not logged in");
		} else {
			// The buddy is removed locally before the server confirms; the Buddy object travels as
			// extra info so ProcessRemoveBuddy can add it back on failure.
			BuddyList buddyList = getDataRepository().getBuddyList();
			// remove buddy from local list
			if (!buddyList.FindBuddy(i_removedUser.getName())) {
				notifyRemoveContactResult(false, ActionResponse.DOESNT_EXISTS, "Buddy not found");
			} else {
				buddyList.RemoveBuddy(i_removedUser.getName());
				// send removal request to server
				String url = getUrlGenerator().GetRemoveBuddyUrl(i_removedUser.getName());
                enqueRequest(new HttpRequest(HTTP_STATE_REMOVE_CONTACT, url, this, i_removedUser));
			}
		}
	}

	/**
	 * Accept or deny authorization request
	 * 
	 * @param i_request
	 *            Request from which the authorization request should be taken
	 * @param i_authorize
	 *            flag indicating true to accept the request flase for deny
	 */
	@Override
	public void authRequest(Invitation i_request, final boolean i_authorize) {
		String buddyName = null;
		String authId = i_request.getId();
		// Accepting adds a PENDING buddy right away, with the name URL-decoded and the full name
		// UTF-8 decoded; denying leaves buddyName null so ProcessAuthRequest has nothing to
		// remove.
		if (i_authorize) {
			buddyName = i_request.getBuddyName();
			BuddyList buddyList = getDataRepository().getBuddyList();
			buddyList.addBuddy(new Buddy(UrlEncoder.Decode(buddyName), UrlEncoder.UTF8Decode(buddyName), "-1", SkypeStatus.PENDING));
		}
		// The invitation is removed locally in both cases, before the reply arrives.
		InvitationList authList = getDataRepository().GetAuthorizationRequests();
		authList.RemoveRequest(i_request);

		String url = getUrlGenerator().GetAuthorizeUrl(authId, i_authorize);
		enqueRequest(new HttpRequest(HTTP_STATE_AUTHORIZE, url, this, buddyName));
	}

	/**
	 * 
	 * Issues an asyncronous procedure to change the status of the skypename.
	 * Supported statuses are
	 * <ul>
	 * <li>SkypeStatus.ONLINE
	 * <li>SkypeStatus.AWAY
	 * <li>SkypeStatus.NOT_AVAILABLE
	 * <li>SkypeStatus.INVISIBLE
	 * <li>SkypeStatus.DO_NOT_DISTURB
	 * <li>SkypeStatus.SKYPEME
	 * </ul>
	 * 
	 * @param status
	 *            requested status
	 */
	@Override
    public void changeStatus(final SkypeStatus status) {
		debug("Change status request to: " + status);

		// Stored before the session check, so even a rejected request replaces the value a pending
		// reply will apply.
		requestedSkypeStatus = status;

		if (getPreferences().getSessionId().length() == 0) {
			notifyChangeStatusResponse(false, ActionResponse.NOT_LOGGED_IN, "You are not logged-in", null);
			return;
		}

		// Statuses other than the six listed are sent as an empty string.
		String thsStatus = "";
		// Wire codes match the ones parseBuddyList maps back: "NA" is NOT_AVAILABLE and "DND" is
		// DO_NOT_DISTURB.
		switch (status) {
		case ONLINE:
			thsStatus = "ONLINE";
			break;
		case AWAY:
			thsStatus = "AWAY";
			break;
		case NOT_AVAILABLE:
			thsStatus = "NA";
			break;
		case INVISIBLE:
			thsStatus = "INVISIBLE";
			break;
		case DO_NOT_DISTURB:
			thsStatus = "DND";
			break;
		case SKYPEME:
			thsStatus = "SKYPEME";
			break;
		default:
			break;
		}

		String url = getUrlGenerator().GetSetStatusUrl(thsStatus);
		enqueRequest(new HttpRequest(HTTP_STATE_SET_MY_STATUS, url, this, null));

	}

	@Override
	public boolean setFwdNumber(String i_fwdNbr, boolean i_forwardEnabled) {
		// Returns false with no callback when there is no session or the number fails
		// normalization; the caller learns of these only from the return value.
		if (getPreferences().getSessionId().length() == 0) {
			return false;
		} 
		byte status = ActionResponse.STATUS_OK;
		String theNumber = "";
		try {
			theNumber = ValidationUtils.normalizeNumber(i_fwdNbr);
		} catch (PhoneNumberTooLongException e) {
			status = ActionResponse.PHONE_NUM_TOO_LONG;
		} catch (PhoneNumberTooShortException e) {
			status = ActionResponse.PHONE_NUM_TOO_SHORT;
		}

		if (status != ActionResponse.STATUS_OK) {
			return false;
		}

		// Number and flag go into preferences before the request is built; GetSetFwdNumberUrl
		// takes no arguments.
		getPreferences().setForwardNumber(theNumber);
		getPreferences().setForwardEnabled(i_forwardEnabled);
		String url = getUrlGenerator().GetSetFwdNumberUrl();
		enqueRequest(new HttpRequest(HTTP_STATE_CALL_FORWARD, url, this, null));
		return true;
	}

	/*
	 * chat additions
	 */

	/**
	 * Start a chat room with the buddies provided
	 * 
	 * @param i_chatBuddies
	 */
	@Override
    public void startChatRoom(final String i_chatBuddies) {
		if (getPreferences().getSessionId().length() != 0) {

			// Each comma-separated name is checked; one cached buddy aborts the whole request.
			Vector buddyList = TokenizingUtils.ExtractFieldByToken(i_chatBuddies, ",");
			for (int i = 0; i < buddyList.size(); i++) {
				String currBuddy = (String) buddyList.elementAt(i);
				if (currBuddy != null && currBuddy.length() > 0 && IsCachedBuddy(currBuddy)) {
					notifyChatInitiationResult(false, ActionResponse.STATUS_ERROR, "Can't start chat with cached buddy", null);
					return;
				}
			}
			// The raw comma list is both sent and kept as extra info, which
			// processCreateChatRequest looks up as one buddy name.
			String url = getUrlGenerator().GetCreateChatUrl(i_chatBuddies);
			debug("************ sending start chat request");
            enqueRequest(new HttpRequest(HTTP_STATE_CREATE_CHAT, url, this, i_chatBuddies));
		} else {
			notifyChatInitiationResult(false, ActionResponse.NOT_LOGGED_IN, "Not logged in", null);
		}
	}

	private void restoreChatRoom(String i_chatBuddies, String oldChatId, String i_oldChatName) {
		// Sends nothing without a session; the old room id rides along so
		// ProcessRestoreChatRequest can map it to the id the server returns.
		if (getPreferences().getSessionId().length() != 0) {
			String url = getUrlGenerator().GetRestoreChatUrl(i_chatBuddies, i_oldChatName);
			enqueRequest(new HttpRequest(HTTP_STATE_RESTORE_CHAT, url, this, oldChatId));
		}
	}

	/**
	 * Send chat message to given chatroom
	 * 
	 * @param i_chatRoom
	 *            chatroom
	 * @param i_message
	 *            message
	 */
	@Override
	public void sendChat(ChatRoom i_chatRoom, final String i_message) {
		if (getPreferences().getSessionId().length() == 0) {
			notifyChatEvent(false, ActionResponse.NOT_LOGGED_IN, "Not logged-in", i_chatRoom.getId());
		} else {
			String chatRoomId = i_chatRoom.getId();
			
	        // The message is recorded in the room at once as outgoing (first argument false) at
	        // msgTime; the SentEvent keeps the room id, the text and the participants' display
	        // names so ProcessSendChat can log it as undelivered if the reply fails.
	        ChatRoomList chatRooms = getDataRepository().getChatRoomList();
	        long msgTime = System.currentTimeMillis();
	        BuddyList buddyList = getDataRepository().getBuddyList();
	        debug("sendChat message=" + i_message);
	
	        chatRooms.NewMessageEvent(false, chatRoomId, getDataRepository().getClientName(), i_message, msgTime, buddyList);
	        SentEvent theMessage = new SentEvent(chatRoomId, msgTime, i_chatRoom.getParticipants(), i_message);
	        String url = getUrlGenerator().formatSendChatUrl(chatRoomId, i_message);
	
	        enqueRequest(new HttpRequest(HTTP_STATE_SENDCHAT, url, this, theMessage));
		}
	}

	/**
	 * Change topik in given chatroom
	 * 
	 * @param i_chatRoomId
	 *            chatroom Id
	 * @param i_newTopic
	 *            new topic
	 */
	@Override
    public void changeChatTopic(final String i_chatRoomId, final String i_newTopic) {
        debug("changing topic - " + i_newTopic + " chatRoomId=" + i_chatRoomId);

        // Without a session this only logs an error; no callback is fired.
        if (getPreferences().getSessionId().length() == 0) {
            error("Attempt to change topic while not logged in", null);
        } else {
            ChatRoomList chatRooms = getDataRepository().getChatRoomList();
            SentEvent theEvent;
            long eventTime = System.currentTimeMillis();

            // The SentEvent keeps the current topic and the event time; on a failed reply
            // ProcessChangeChatTopic removes the event with this timestamp and puts the old topic
            // back.
            theEvent = new SentEvent(i_chatRoomId, eventTime, chatRooms.GetRoomTopic(i_chatRoomId));

            String eventText = getResponseMessage(ActionResponse.CHAT_TOPIC_CHANGED, getDataRepository().getClientName(), i_newTopic);
            // The new topic is applied locally before the server answers.
            chatRooms.TopicChangedEvent(false, i_chatRoomId, getDataRepository().getClientName(), i_newTopic, eventTime, eventText);

            String url = getUrlGenerator().GetChangeChatTopicUrl(i_chatRoomId, i_newTopic);
            enqueRequest(new HttpRequest(HTTP_STATE_CHANGE_CHAT_TOPIC, url, this, theEvent));
        }
    }

	@Override
	public void addChatBuddies(ChatRoom i_chatRoom, final String i_newMembers) {
		if (getPreferences().getSessionId().length() != 0) {

			String chatRoomId = i_chatRoom.getId();

			ChatRoomList chatRooms = getDataRepository().getChatRoomList();

			long eventTime = System.currentTimeMillis();
			// All member events share eventTime and the SentEvent keeps the raw member list, so a
			// failed reply can remove the event by timestamp and take each added member out again.
			SentEvent theEvent = new SentEvent(chatRoomId, eventTime, i_newMembers);

			Vector parsedMembers = TokenizingUtils.ExtractFieldByToken(i_newMembers, ",");
			for (int j = 0; j < parsedMembers.size(); j++) {

				String newMember = (String) parsedMembers.elementAt(j);

				// Each new member is added locally with a message naming the adder and the
				// member's full name.
				String eventText = getResponseMessage(ActionResponse.MEMBER_ADDED_TO_CHAT, getDataRepository().getClientName(), getFullName(newMember));
				DataRepository.getInstance().MemberAddedEvent(chatRooms, false, chatRoomId, getDataRepository().getClientName(), newMember, "", eventTime, eventText);
			}

			String url = getUrlGenerator().GetAddChatBuddyUrl(chatRoomId, i_newMembers);
			enqueRequest(new HttpRequest(HTTP_STATE_ADD_CHAT_BUDDY, url, this, theEvent));
		}
	}

	/**
	 * Leave given chaat room
	 * 
	 * @param i_telrovikId
	 *            chatroom Id
	 */
	@Override
    public void leaveChat(final String i_telrovikId) {
		// The room is hidden locally before the request and without a session check; the reply
		// only produces a notification.
		ChatRoomList chatRooms = getDataRepository().getChatRoomList();
		chatRooms.HideRoom(i_telrovikId);
		String url = getUrlGenerator().GetLeaveChatUrl(i_telrovikId);
		enqueRequest(new HttpRequest(HTTP_STATE_LEAVE_CHAT, url, this, null));
	}

	/**
	 * Check Login status
	 * 
	 * @return true if client logged in
	 */

	boolean IsLoggedIn() {
		return m_loggedIn;
	}

	/**
	 * Set login status
	 * 
	 * @param i_loggedIn
	 */
	void SetIsLoggedIn(final boolean i_loggedIn) {
		m_loggedIn = i_loggedIn;
	}

	/**
	 * Check if login process was caanceld
	 * 
	 * @return true if user canceled login proccess
	 */
	boolean isLoginCanceled() {
		return m_cancelLogin;
	}

	/**
	 * Check if call process was caanceld
	 * 
	 * @return true if user canceled call
	 */
	boolean isCallCanceled() {
		return m_cancelCall;
	}

	// ----------------------
	// RequestExecutionListener implementation
	// ----------------------

	/**
	 * Update the connection state for the request being executed
	 * 
	 * @param i_status
	 *            Status to update
	 */
	@Override
	public void ConnectionBegins(final int i_status) {

		// Maps each protocol state to the ConnectionStatus of the same name; any state not listed,
		// including the gateway list and gateway set requests, shows as idle.
		switch (i_status) {

		case HTTP_STATE_CREATE_SESSION:
			currentState = ConnectionStatus.HTTP_STATE_CREATE_SESSION;
			break;

		case HTTP_STATE_CREATE_SESSION_NEW_ACC:
			currentState = ConnectionStatus.HTTP_STATE_CREATE_SESSION_NEW_ACC;
			break;

		case HTTP_STATE_GET_REG_KEY:
			currentState = ConnectionStatus.HTTP_STATE_GET_REG_KEY;
			break;

		case HTTP_STATE_GET_REG_KEY_NEW_ACC:
			currentState = ConnectionStatus.HTTP_STATE_GET_REG_KEY_NEW_ACC;
			break;

		case HTTP_STATE_GET_FULL_BUDDIES:
			currentState = ConnectionStatus.HTTP_STATE_GET_FULL_BUDDIES;
			break;
            
        case HTTP_STATE_GET_FULL_BUDDIES_AND_CHAT:
            currentState = ConnectionStatus.HTTP_STATE_GET_FULL_BUDDIES_AND_CHAT;
            break;


		case HTTP_STATE_GET_DELTA_BUDDIES:
			currentState = ConnectionStatus.HTTP_STATE_GET_DELTA_BUDDIES;
			break;
            
		case HTTP_STATE_GET_DELTA_BUDDIES_AND_CHAT:
			currentState = ConnectionStatus.HTTP_STATE_GET_DELTA_BUDDIES_AND_CHAT;
			break;


		case HTTP_STATE_GET_CHATS:
			currentState = ConnectionStatus.HTTP_STATE_GET_CHATS;
			break;

		case HTTP_STATE_LOGOUT:
			currentState = ConnectionStatus.HTTP_STATE_LOGOUT;
			break;

		case HTTP_STATE_ADD_CONTACT:
			currentState = ConnectionStatus.HTTP_STATE_ADD_CONTACT;
			break;

		case HTTP_STATE_REMOVE_CONTACT:
			currentState = ConnectionStatus.HTTP_STATE_REMOVE_CONTACT;
			break;

		case HTTP_STATE_PREPARE_CALL:
			currentState = ConnectionStatus.HTTP_STATE_PREPARE_CALL;
			break;

		case HTTP_STATE_AUTHORIZE:
			currentState = ConnectionStatus.HTTP_STATE_AUTHORIZE;
			break;

		case HTTP_STATE_CALL_FORWARD:
			currentState = ConnectionStatus.HTTP_STATE_CALL_FORWARD;
			break;

		case HTTP_STATE_SET_MY_STATUS:
			debug("changing current state to HTTP_STATE_SET_MY_STATUS");
			currentState = ConnectionStatus.HTTP_STATE_SET_MY_STATUS;
			break;

		case HTTP_STATE_SENDCHAT:
			currentState = ConnectionStatus.HTTP_STATE_SENDCHAT;
			break;

		case HTTP_STATE_CREATE_CHAT:
			currentState = ConnectionStatus.HTTP_STATE_CREATE_CHAT;
			break;

		case HTTP_STATE_RESTORE_CHAT:
			currentState = ConnectionStatus.HTTP_STATE_RESTORE_CHAT;
			break;

		case HTTP_STATE_CHANGE_CHAT_TOPIC:
			currentState = ConnectionStatus.HTTP_STATE_CHANGE_CHAT_TOPIC;
			break;

		case HTTP_STATE_LEAVE_CHAT:
			currentState = ConnectionStatus.HTTP_STATE_LEAVE_CHAT;
			break;

		case HTTP_STATE_ADD_CHAT_BUDDY:
			currentState = ConnectionStatus.HTTP_STATE_ADD_CHAT_BUDDY;
			break;

		case HTTP_STATE_GET_HELP:
			currentState = ConnectionStatus.HTTP_STATE_GET_HELP;
			break;

		default:
			currentState = ConnectionStatus.HTTP_STATE_IDLE;
			break;

		}
	}

	/**
	 * Complete the communication handshake process
	 */
	@Override
	public void ConnectionEnds() {
		currentState = ConnectionStatus.HTTP_STATE_IDLE;
	}

    @Override
    public void retrieveGatewayRegions() {
        // Only the first successful retrieval goes to the server; later calls answer at once from
        // the cache with STATUS_OK.
        if (m_gatewayRegionList == null) {
            String url = getUrlGenerator().GetGatewayListUrl();
            enqueRequest(new HttpRequest(HTTP_GET_GATEWAY_LIST, url, this, null));
        } else {
            RetrieveGatewayRegionsResponse response = createRetrieveRegionsResponse(ActionResponse.STATUS_OK);
            response.setGatewayRegionList(m_gatewayRegionList.getGatewayRegionsArray());
            notifyRetriveGatewayRegionsResult(true, response.getStatus(), response.getMessage());
        }
    }
	
    @Override
    public void submitGatewayRegion(GatewayRegion gatewayRegion) {
        SkypePreferences preferences = getPreferences();
        // A null region means automatic selection: "auto" is stored with an empty name and sent as
        // the id.
        if (gatewayRegion == null) {
            preferences.setClientGatewayRegionId("auto");
            preferences.setClientGatewayRegionName("");
        } else {
            preferences.setClientGatewayRegionId(gatewayRegion.getGatewayId());
            preferences.setClientGatewayRegionName(gatewayRegion.getGatewayName());
        }
        // Only the user's choice is saved here; the region the server reports back is saved
        // separately by processSubmitGatewayRegion.
        String url = getUrlGenerator().GetSetGatewayUrl(gatewayRegion != null ? gatewayRegion.getGatewayId() : "auto");
        enqueRequest(new HttpRequest(HTTP_SET_GATEWAY, url, this, gatewayRegion));
    }
    
    @Override
    public GatewayRegion getCurrentUserGatewayRegion() {
        SkypePreferences preferences = getPreferences();
        // The user's choice as last stored, with an empty third field.
        return new GatewayRegion(preferences.getClientGatewayRegionId(), preferences.getClientGatewayRegionName(), "");
    }
    
    @Override
    public GatewayRegion getCurrentServerGatewayRegion() {
        SkypePreferences preferences = getPreferences();
        // The region the server last reported, with an empty third field.
        return new GatewayRegion(preferences.getServerGatewayRegionId(), preferences.getServerGatewayRegionName(), "");
    }

    public void relogin() {
        // Uses the stored credentials; login decides between session reuse and a fresh session.
        login(getPreferences().getUsername(), getPreferences().getPassword(), null);
    }

	private void setServers() {
		if (getPreferences() != null && !isTelrovikSessionAlive()) {
		}
	}

	private void prepareCall(final String i_userName, final String i_userId) {
		debug("CALL prepareCall(" + i_userName + "," + i_userId + ")");
		// Only the user name is URL-encoded here; the id is passed as given.
		String url = getUrlGenerator().GetPrepareCallUrl(UrlEncoder.encode(i_userName), i_userId);
		enqueRequest(new HttpRequest(HTTP_STATE_PREPARE_CALL, url, this, null));
	}

	private void prepareSkypeoutCall(String i_theNumber) {
		debug(">> Preparing number to call - " + i_theNumber);

		if (getPreferences().getSessionId().length() == 0) {
			notifySkypeoutCallResponse(false, ActionResponse.NOT_LOGGED_IN, "Not logged in");
		} else {
			String url = getUrlGenerator().GetPrepareSkypeoutCallUrl(i_theNumber);
			enqueRequest(new HttpRequest(HTTP_STATE_PREPARE_CALL, url, this, null));
		}
	}

	private void createSession(final boolean i_newAccount) {
		// Both variants use the same URL; the state only tells ContinueLoginProcess whether the
		// new-account flag applies.
		String url = getUrlGenerator().GetCreateSessionUrl();
		if (i_newAccount) {
			enqueRequest(new HttpRequest(HTTP_STATE_CREATE_SESSION_NEW_ACC, url, this, null));
		} else {
			enqueRequest(new HttpRequest(HTTP_STATE_CREATE_SESSION, url, this, null));
		}
	}

	private void GetRegKey(boolean i_newAccount) {
		// GetRegisterUrl gets the new-account flag, and the state carries it on to the reply
		// handler.
		String url = getUrlGenerator().GetRegisterUrl(i_newAccount);
		if (i_newAccount) {
			enqueRequest(new HttpRequest(HTTP_STATE_GET_REG_KEY_NEW_ACC, url, this, null));
		} else {
			enqueRequest(new HttpRequest(HTTP_STATE_GET_REG_KEY, url, this, null));
		}
	}

	protected void GetChats() {
		String url = getUrlGenerator().GetChatsUrl();
		enqueRequest(new HttpRequest(HTTP_STATE_GET_CHATS, url, this, null));
	}

	void refreshBuddies(boolean i_full, int i_gcd) {
		// Nothing is queued while auto refresh is disabled, as during sign-in or after an empty or
		// status 7 reply.
		if (m_disableAutoRefresh) {
			return;
		}

		// Without a session the refresh is reported to SystemStatus as a serious error instead of
		// being sent.
		if (!isTelrovikSessionAlive()) {
			TelroVikLogger.debug("Error: btl without a sid! Not sending the btl");
			status.reportSeriousError("Error: btl without a sid! upon refreshBuddies");
		} else if (i_gcd == 1) {
			if (i_full) {
				httpRequestQueue.clear(HTTP_STATE_GET_FULL_BUDDIES);
				httpRequestQueue.clear(HTTP_STATE_GET_FULL_BUDDIES_AND_CHAT);
				String url = getUrlGenerator().GetFullBuddyAndChatURL(false, true);
				enqueRequest(new HttpRequest(HTTP_STATE_GET_FULL_BUDDIES_AND_CHAT, url, this, null));
			} else {
				httpRequestQueue.clear(HTTP_STATE_GET_DELTA_BUDDIES);
				httpRequestQueue.clear(HTTP_STATE_GET_DELTA_BUDDIES_AND_CHAT);
				String url = getUrlGenerator().GetDeltaBuddyAndChatURL(false);
				enqueRequest(new HttpRequest(HTTP_STATE_GET_DELTA_BUDDIES_AND_CHAT, url, this, null));
			}
		} else {
			if (i_full) {
				httpRequestQueue.clear(HTTP_STATE_GET_FULL_BUDDIES);
				String url = getUrlGenerator().GetBuddyFullListUrl(false);
				enqueRequest(new HttpRequest(HTTP_STATE_GET_FULL_BUDDIES, url, this, null));
			} else {
				httpRequestQueue.clear(HTTP_STATE_GET_DELTA_BUDDIES);
				String url = getUrlGenerator().GetBuddyDeltaListUrl(false);
				enqueRequest(new HttpRequest(HTTP_STATE_GET_DELTA_BUDDIES, url, this, null));
			}
		}
	}

	@Override
	public void TimedOut(HttpRequest i_request, String i_result, String i_url) {
		// Marks the connection idle before deciding between stopping and re-queueing the same
		// request.
		ConnectionEnds();

		TelroVikLogger.debug("HTTP Error. In TimedOut()");
		// With MAX_TIMEOUT_RETRIES at 0 this branch always runs: the error is reported and the
		// counter reset.
		if (m_maxTimeoutRetries >= MAX_TIMEOUT_RETRIES) {
			StopOnError(i_result, i_url, ActionResponse.STATUS_ERROR);
			m_maxTimeoutRetries = 0;
		} else {
			TelroVikLogger.debug("TimedOut() Retry:" + m_maxTimeoutRetries);
			m_maxTimeoutRetries++;
            enqueRequest(i_request);
		}
	}

	@Override
	public void onDownloadFinished(HttpRequest request, String i_result, String i_url) {
		ConnectionEnds();

		// Redirect and unauthorized replies are retried with the same state and extra info against
		// the URL the executor returned.
		if ("URL_REDIRECTED".equals(i_result) || "URL_UNAUTHORIZED".equals(i_result)) {
			if (retries >= MAX_REDIRECT_RETRIES) {
				StopOnError(i_result, i_url, ActionResponse.STATUS_ERROR);
			} else if (i_url != null) {
				retries++;
                enqueRequest(new HttpRequest(request.getState(), i_url, this, request.getExtraInfo()));
			}
		} else if ("CONNECTION_NOT_FOUND".equals(i_result)) {
			// Network and permission failures stop at once, passing their own status codes to
			// StopOnError.
			StopOnError(i_result, i_url, ActionResponse.NO_NETWORK_CONNECTION);
		} else if ("PERMISSION_DENIED".equals(i_result)) {
			StopOnError(i_result, i_url, ActionResponse.PERMISSION_DENIED);
		} else {
			// Any other reply counts as a response, so both retry counters start over before it is
			// parsed.
			m_maxTimeoutRetries = 0;
			retries = 0;
			TelroVikLogger.debug("GET: " + i_result);

			switch (request.getState()) {
			case HTTP_STATE_CREATE_SESSION:
				ContinueLoginProcess(false, HTTP_STATE_CREATE_SESSION, i_result);
				break;
			// The new-account variants reuse the same step logic with the flag set, so their
			// follow-up requests stay on the *_NEW_ACC states.
			case HTTP_STATE_CREATE_SESSION_NEW_ACC:
				ContinueLoginProcess(true, HTTP_STATE_CREATE_SESSION, i_result);
				break;
			case HTTP_STATE_GET_REG_KEY:
				ContinueLoginProcess(false, HTTP_STATE_GET_REG_KEY, i_result);
				break;
			case HTTP_STATE_GET_REG_KEY_NEW_ACC:
				ContinueLoginProcess(true, HTTP_STATE_GET_REG_KEY, i_result);
				break;
			case HTTP_STATE_GET_FULL_BUDDIES:
				processGetBuddies(i_result, true, 0);
				break;
            case HTTP_STATE_GET_FULL_BUDDIES_AND_CHAT:
                processGetBuddies(i_result, true, 1);
                break;
			case HTTP_STATE_GET_DELTA_BUDDIES:
				processGetBuddies(i_result, false, 0);
				break;
            case HTTP_STATE_GET_DELTA_BUDDIES_AND_CHAT:
                processGetBuddies(i_result, false, 1);
                break;
			case HTTP_STATE_GET_CHATS:
				ProcessChatRequest(i_result);
				break;
			case HTTP_STATE_ADD_CONTACT:
				ProcessAddBuddy(i_result, (String) request.getExtraInfo());
				break;
			case HTTP_STATE_REMOVE_CONTACT:
				ProcessRemoveBuddy(i_result, (Buddy)request.getExtraInfo());
				break;
			case HTTP_STATE_LOGOUT:
				ProcessLogout(i_result);
				break;
			case HTTP_STATE_PREPARE_CALL:
				processPrepareCall(i_result);
				break;
			case HTTP_STATE_SENDCHAT:
				ProcessSendChat(i_result, (SentEvent) request.getExtraInfo());
				break;
			case HTTP_STATE_CHANGE_CHAT_TOPIC:
				ProcessChangeChatTopic(i_result, (SentEvent) request.getExtraInfo());
				break;
			case HTTP_STATE_SET_MY_STATUS:
				processChangeStatus(i_result);
				break;

			case HTTP_STATE_AUTHORIZE:
				ProcessAuthRequest(i_result, (String) request.getExtraInfo());
				break;
			case HTTP_STATE_CALL_FORWARD:
				ProcessSetCallForward(i_result);
				break;
			case HTTP_STATE_CREATE_CHAT:
				processCreateChatRequest(i_result, (String) request.getExtraInfo());
				break;
			case HTTP_STATE_RESTORE_CHAT:
				ProcessRestoreChatRequest(i_result, (String) request.getExtraInfo());
				break;
			case HTTP_STATE_GET_HELP:
				ProcessGetHelp(i_result);
				break;
			case HTTP_STATE_LEAVE_CHAT:
				ProcessLeaveChat(i_result);
				break;
			case HTTP_STATE_ADD_CHAT_BUDDY:
				ProcessAddChatMember(i_result, (SentEvent) request.getExtraInfo());
				break;
            case HTTP_GET_GATEWAY_LIST:
                processRetrieveGatewayRegions(i_result);
                break;

            case HTTP_SET_GATEWAY:
                processSubmitGatewayRegion(i_result, (GatewayRegion) request.getExtraInfo());
                break;
            default:
                break;
            }
		}
	}

	private void ContinueLoginProcess(final boolean i_newAccount, final int i_state, final String i_result) {

		boolean sucsessful;
		// An empty reply or missing preferences ends the login with the msg= text, if any, before
		// any step runs.
		if ((i_result == null) || (i_result.length() == 0) || (getPreferences() == null)) {
			LoginResponse response = CreateLoginResponse(ActionResponse.STATUS_ERROR, i_result);
			response.setConnectionSucceeded(false);
			String messageText = extractMessage(i_result);

			notifyLoginResult(false, ActionResponse.STATUS_ERROR, messageText);
			return;
		}

		switch (i_state) {
		case HTTP_STATE_CREATE_SESSION:

			// Cancel is checked before redirect handling, so a cancelled login does not follow a
			// redirect.
			if (isLoginCanceled()) {
				TelroVikLogger.debug("login canceled. after HTTP_STATE_CREATE_SESSION");
				notifyLoginCanceled(23);
				break;
			}

			// A redirect reply with a non-empty baseurl stores the new host and repeats the same
			// step; a redirect without one falls through to normal parsing.
			if (ShouldRedirect(i_result)) {
				String redirect = GetRedirectUrl(i_result);
				if (redirect != null && redirect.length() > 0) {
					getPreferences().setSkypeHost(redirect);
					createSession(i_newAccount);
					break;
				}
			}

			// Success here only saves a temporary session id, the host and the call URL; the real
			// session id comes with the registration key.
			sucsessful = ProcessCreateSesion(i_result);
			if (!sucsessful) {
				m_loggedIn = false;
				ClearCachedBuddies();
				notifyLoginResult(false, ActionResponse.STATUS_ERROR, i_result);
			} else {
				GetRegKey(i_newAccount);
			}
			
			break;

		case HTTP_STATE_GET_REG_KEY:
			
			// Parsing runs before the cancel check, so preferences and push may already be updated
			// when a cancel is noticed.
			sucsessful = ProcessRegisteriSkoot(i_result);

			if (isLoginCanceled()) {
				TelroVikLogger.debug("login canceled after HTTP_STATE_GET_REG_KEY");
				notifyLoginCanceled(23);
				break;
			}

			if (ShouldRedirect(i_result)) {
				String redirect = GetRedirectUrl(i_result);
				if (redirect != null && redirect.length() > 0) {
					getPreferences().setSkypeHost(redirect);
					GetRegKey(i_newAccount);
					break;
				}
			}

			// Failure drops the stored session and the battery flag, so a later login starts from
			// create-session again.
			if (!sucsessful) {
				m_loggedIn = false;
				ClearCachedBuddies();
				getPreferences().setSessionId("");
				TelroVikLogger.debug("telroVikEngine.ContinueLoginProcess RESET SESSION ID if not succeess");
				getPreferences().setBatteryRequest(0);
				notifyLoginResult(false, ActionResponse.STATUS_ERROR, i_result);
			} else {
				// Success sends an IN_PROGRESS notification and hands over to CompleteLogin with
				// the current quiet flag; the flag is then cleared so only this one completion is
				// quiet.
				m_loggedIn = true;
				LoginResponse response = CreateLoginResponse(ActionResponse.IN_PROGRESS, i_result);
				notifyLoginResult(true, ActionResponse.IN_PROGRESS, "Synchronizing, please wait...");
				new CompleteLogin(getPreferences(), getUrlGenerator(), m_quiteLogin, response, httpRequestQueue);
				m_quiteLogin = false;
			}
			
			break;

		default:
			break;
		}
	}

	private boolean ProcessCreateSesion(final String i_result) {
		return SaveParams(HTTP_STATE_CREATE_SESSION, i_result);
	}

	private synchronized boolean ProcessRegisteriSkoot(String i_result) {
		return SaveParams(HTTP_STATE_GET_REG_KEY, i_result);
	}

	void processGetBuddies(final String i_result, boolean isFull, int i_gcd) {
		// A null reply is ignored. The status decides the action: empty fails the refresh and
		// stops auto refresh, "3" saves the data and re-enables it, "7" marks logged out, "8"
		// starts a silent re-login unless one is already quiet; any other value does nothing.
		if (i_result != null) {
			String theParsee = UrlEncoder.UTF8Decode(i_result);

			// Status and most fields are read from the UTF-8 decoded text, but saveBuddies and
			// SaveAuthRequests below get the raw reply.
			String theStatus = TokenizingUtils.ExtractSingleField(theParsee, "status=");
			if (theStatus == null || theStatus.length() == 0) {
				// Something bad has happened. Most likely there is no data returned
				// Cannot continue
				m_disableAutoRefresh = true;
				CreateRefreshResponse(false);
			} else if (theStatus.compareTo("3") == 0) // something good has
			// happened
			{
				// The only place where auto refresh is turned back on.
				m_disableAutoRefresh = false;

				// before taking buddies -- check the credit from the string
				getProcessBuddyList().SaveCredit(theParsee);
				getProcessBuddyList().saveBuddies(i_result, isFull);
				getProcessBuddyList().SaveAuthRequests(i_result);
				getProcessBuddyList().SaveSkypeOutEnabled(theParsee);
				// The fg or bg period just stored becomes the ProcessBuddyList sleep time, and its
				// thread is interrupted to apply it.
				getProcessBuddyList().SaveNextRefreshTime(theParsee);
				getProcessBuddyList().StartNextRefresh();
				// get chats if needed
				if (i_gcd == 1) {
					// With gcd 1 the chat events in this reply are applied here; messages=yes
					// still queues a separate chat request below.
					getProcessBuddyList().SaveChatRequests(theParsee);
				}

				if (getProcessBuddyList().HasChatRequests(theParsee)) {
					// enqueue request for chats
					GetChats();
				}

				CreateRefreshResponse(true);
				notifyBuddyListUpdated();
			} else if (theStatus.compareTo("7") == 0) {
				// Status 7 ends the session locally without clearing the stored session id.
				m_loggedIn = false;
				m_disableAutoRefresh = true;
				CreateRefreshResponse(false);
			} else if (theStatus.compareTo("8") == 0 && !m_quiteLogin) {
				// Status 8 resets the session id, battery flag and push before relogin, so login
				// cannot reuse the stale session.
				m_loggedIn = false;
				getPreferences().setSessionId("");
				TelroVikLogger.debug("CompleteLogin.ProcessGetBuddies RESET SESSION ID if status=8");
				getPreferences().setBatteryRequest(0);
				m_disableAutoRefresh = true;
				pushHandling.disablePushHandling();
				getSystemStatus().traceInvalidSession();
				relogin();
				// set after login(), which clears it for every other sign-in
				m_quiteLogin = true;
			}
		}
	}

	void processCreateChatRequest(final String i_result, final String i_buddyName) {
		debug("!!!!!!!!!!!!!! processCreateChatRequest(" + i_result);
		// A null reply fails the chat at once with "Connection failed".
		if (i_result == null) {
			notifyChatInitiationResult(false, ActionResponse.STATUS_ERROR, "Connection failed", null);
		} else {
			// Only URL-decoded here, and the status must be exactly "ok" or "good";
			// ProcessRestoreChatRequest lower-cases it first.
			String theParsee = UrlEncoder.Decode(i_result);
			String theStatus = TokenizingUtils.ExtractSingleField(theParsee, "status=");

			if (TokenizingUtils.safeCompareTo(theStatus, "ok") == 0 ||
				TokenizingUtils.safeCompareTo(theStatus, "good") == 0) {

				String newRoomId = TokenizingUtils.ExtractSingleField(theParsee, "telrovikId=");

				// A good status without an telrovikId fails the chat.
				if (newRoomId == null) {
					notifyChatInitiationResult(false, ActionResponse.STATUS_ERROR, "Failed to start chat", newRoomId);
				} else {
					ChatRoomList chatRooms = getDataRepository().getChatRoomList();
					// The new room gets the requested name as its member, taken from the buddy
					// list when known or created as a PENDING buddy otherwise.
					ChatRoom newRoom = chatRooms.addRoom(newRoomId);

					// add the other buddy
					BuddyList buddyList = getDataRepository().getBuddyList();
					Buddy buddy = null;
					if (buddyList.FindBuddy(i_buddyName)) {
						buddy = buddyList.GetBuddy(i_buddyName);
					}
					if (buddy == null) {
						buddy = new Buddy(i_buddyName, i_buddyName, "-1", SkypeStatus.PENDING);
					}
                    newRoom.AddMember(buddy, getDataRepository().getBuddyList());
					debug("!!!!!!!!!!!!!!!!!!! chat initiated successfully");
					notifyChatInitiationResult(true, ActionResponse.STATUS_OK, null, newRoom.getId());
				}
        	} else if (TokenizingUtils.SafeEquals(theStatus, "BADSID")) {
				// BADSID is reported as SESSION_EXPIRED; any other status as a plain failure.
				notifyChatInitiationResult(false, ActionResponse.SESSION_EXPIRED, "Session expired", null);
			} else {
				notifyChatInitiationResult(false, ActionResponse.STATUS_ERROR, "Failed to start chat", null);
			}
		}
	}

	void ProcessRestoreChatRequest(final String i_result, final String i_oldRoomId) {
		if (i_result != null) {
			// No callbacks: a good reply only moves the room from the old id to the new one.
			String theParsee = UrlEncoder.Decode(i_result);
			String theStatus = TokenizingUtils.ExtractSingleField(theParsee, "status=");

			// Lower-casing lets "OK" and "GOOD" pass here too.
			if (theStatus != null && (TokenizingUtils.safeCompareTo(theStatus.toLowerCase(), "ok") == 0 ||
				TokenizingUtils.safeCompareTo(theStatus.toLowerCase(), "good") == 0)) {

				String newRoomId = TokenizingUtils.ExtractSingleField(theParsee, "telrovikId=");
				if (newRoomId != null) {
					ChatRoomList chatRooms = getDataRepository().getChatRoomList();
					chatRooms.UpdateRoomId(i_oldRoomId, newRoomId);
				}
			}
		}
	}

	void ProcessChatRequest(String i_result) {
		if (i_result != null) {
			// Chat events are saved and the chat list refreshed only when the status is "ok" or
			// "good".
			String theParsee = UrlEncoder.UTF8Decode(i_result);
			String theStatus = TokenizingUtils.ExtractSingleField(theParsee, "status=");

			if (TokenizingUtils.safeCompareTo(theStatus, "ok") == 0 ||
				TokenizingUtils.safeCompareTo(theStatus, "good") == 0) {
				getProcessBuddyList().SaveChatRequests(theParsee);
				notifyRefreshChatList();
			}
		}
	}

	void ProcessSendChat(final String i_result, final SentEvent i_sentMessage) {
		ActionResponse reponse = createActionResponse(i_result);
		// Failure records an undelivered event in the room using the message text and participant
		// names from the SentEvent; only BADSID also sends a notification.
		if (!reponse.isOK()) {
			ChatRoomList chatRooms = getDataRepository().getChatRoomList();
			String eventText = getResponseMessage(ActionResponse.CHAT_UNDELIVERED_MESSAGE, i_sentMessage.GetInfo());
			chatRooms.UndeliveredMsgEvent(false, i_sentMessage.GetRoomId(), i_sentMessage.GetFrom(), System.currentTimeMillis(), eventText);
			if (TokenizingUtils.SafeEquals(TokenizingUtils.ExtractSingleField(i_result, "status="), "BADSID") ) {
				notifySendChatResponse(createActionResponse(ActionResponse.SESSION_EXPIRED));
			}
		} else {
			// A good reply carries the next refresh period, which restarts the ProcessBuddyList
			// timer before the success is reported.
			getProcessBuddyList().SaveNextRefreshTime(i_result);
			getProcessBuddyList().StartNextRefresh();
			notifySendChatResponse(createActionResponse(i_result));
		}
	}

	void ProcessChangeChatTopic(final String i_result, final SentEvent i_changedTopic) {
		ActionResponse reponse = createActionResponse(i_result);
		debug("ProccessChangeChatTopic: " + i_result);
		// On failure the local topic event is removed by its timestamp and the room's topic set
		// back to the old one kept in the SentEvent.
		if (!reponse.isOK() && i_changedTopic != null) {
			ChatRoomList chatRooms = getDataRepository().getChatRoomList();
			chatRooms.RemoveEvent(i_changedTopic.GetRoomId(), i_changedTopic.GetTimeStamp());

			ChatRoom theChatRoom = chatRooms.getChatRoom(i_changedTopic.GetRoomId());

			if (theChatRoom != null) {

				theChatRoom.setTopic(i_changedTopic.GetInfo());
			}
		}

		// BADSID is reported as a failure; other replies go to notifyChangeTopicResponse with
		// STATUS_OK and the raw reply.
		if (TokenizingUtils.SafeEquals(TokenizingUtils.ExtractSingleField(i_result, "status="), "BADSID") ) {
			notifyChangeTopicResponse( false, 30, "Session expired");
		} else {
			debug("Change topic ok");
			notifyChangeTopicResponse(true, ActionResponse.STATUS_OK, i_result);
		}
	}

	void ProcessAddChatMember(final String i_result, final SentEvent i_addedMember) {
		ActionResponse reponse = createActionResponse(i_result);
		// On failure the member events added by addChatBuddies are removed by timestamp and each
		// listed member is taken out of the room again.
		if (!reponse.isOK() && i_addedMember != null) {
			ChatRoomList chatRooms = getDataRepository().getChatRoomList();

			chatRooms.RemoveEvent(i_addedMember.GetRoomId(), i_addedMember.GetTimeStamp());

			ChatRoom theChatRoom = chatRooms.getChatRoom(i_addedMember.GetRoomId());

			if (theChatRoom != null) {

				Vector parsedMembers = TokenizingUtils.ExtractFieldByToken(i_addedMember.GetInfo(), ",");

				for (int j = 0; j < parsedMembers.size(); j++) {
					String newMember = (String) parsedMembers.elementAt(j);

					theChatRoom.RemoveMember(newMember);
				}
			}
		}

		// Any reply except BADSID is reported with the raw reply; BADSID produces no callback.
		if (!TokenizingUtils.SafeEquals(TokenizingUtils.ExtractSingleField(i_result, "status="), "BADSID") ) {
			notifyAddChatMemberResult(true, i_result);
		}
	}

	private void ProcessLeaveChat(String i_result) {
		// BADSID becomes SESSION_EXPIRED; other replies are judged by createActionResponse, where
		// only "good" is OK.
		if (TokenizingUtils.SafeEquals(TokenizingUtils.ExtractSingleField(i_result, "status="), "BADSID") ) {
			notifyLeaveChatResponse(createActionResponse(ActionResponse.SESSION_EXPIRED));
		} else {
			notifyLeaveChatResponse(createActionResponse(i_result));
		}
	}

	private void ProcessLogout(final String i_result) {
		// Taken before the session fields are cleared and used for the registration reset below.
		SkypePreferences preferences = getPreferences();

		boolean sentToServer = false;
		if (i_result != null) {
			String theStatus = TokenizingUtils.ExtractSingleField(i_result, "status=");
			// Only "OK" or "good" clear the session. Any other reply, or none, leaves the local
			// state and reports failure with STATUS_ERROR.
			if (TokenizingUtils.safeCompareTo(theStatus, "OK") == 0 ||
				TokenizingUtils.safeCompareTo(theStatus, "good") == 0) {
				// Session id, battery flag, event id ("-1") and sequence id (0) are reset
				// together, matching the values ParseGetRegKeyParams sets for a new session.
				sentToServer = true;
				getPreferences().setSessionId("");
				TelroVikLogger.debug("CompleteLogin.ProcessLogout RESET SESSION ID if logout succeed.");
				getPreferences().setBatteryRequest(0);
				getPreferences().setEventId("-1");
				getPreferences().setSeqId(0);
			}
		}

		// After server confirmation all local account state is dropped: login flag, registration
		// info, host, buddies, chat rooms, invitations and push.
		if (sentToServer) {
			m_loggedIn = false;

			if (preferences != null) {
				preferences.clearRegistrationInfo();
				preferences.resetSkypeHostToDefault();
			}
			if (getDataRepository().getBuddyList() != null) {
				getDataRepository().getBuddyList().ClearList();
			}
			getDataRepository().eraseChatRoomList();
			if (getDataRepository().GetAuthorizationRequests() != null) {
				getDataRepository().GetAuthorizationRequests().ClearList();
			}
			pushHandling.disablePushHandling();
			notifyLogoutResult(true, ActionResponse.STATUS_OK, null);
		} else {
			notifyLogoutResult(false, ActionResponse.STATUS_ERROR, null);
		}
	}

	private void processPrepareCall(final String i_result) {
		// A cancelled call reports only the cancel, whatever the reply said.
		if (isCallCanceled()) {
			debug("CALL call canceled");
			
			notifyCancelCall();
		} else {
			debug("CALL notifying for call");
			notifyCallResponse(createCallResponse(i_result));
		}
	}

	private void ProcessAddBuddy(String i_result, String i_newBuddyname) {
		String theStatus = null;
		if (i_result != null) {
			// The reply's refresh period restarts the ProcessBuddyList timer whether or not the
			// add succeeded.
			getProcessBuddyList().SaveNextRefreshTime(i_result);
			getProcessBuddyList().StartNextRefresh();
			theStatus = TokenizingUtils.ExtractSingleField(i_result, "status=");
		}
		// Any other status, including a missing reply, removes the locally added buddy. BADSID is
		// reported as SESSION_EXPIRED and the rest as ADD_CONTACT_FAILED.
		if (TokenizingUtils.safeCompareTo(theStatus, "OK") == 0 ||
			TokenizingUtils.safeCompareTo(theStatus, "good") == 0) {

			notifyAddContactResult(true, ActionResponse.STATUS_OK, null);

		} else {
			BuddyList buddyList = getDataRepository().getBuddyList();
			// Removes the entry that addBuddy or addSkypeoutBuddy inserted, using the name or
			// normalized number kept as extra info.
			buddyList.RemoveBuddy(i_newBuddyname);
			if (TokenizingUtils.SafeEquals(theStatus, "BADSID")) {
				notifyAddContactResult(false, ActionResponse.SESSION_EXPIRED, "Session expired");
			} else {
				notifyAddContactResult(false, ActionResponse.ADD_CONTACT_FAILED, null);
			}
		}
	}

	private void ProcessRemoveBuddy(String i_result, Buddy i_removedBuddy) {
		String theStatus = "";
		if (i_result != null) {
			theStatus = TokenizingUtils.ExtractSingleField(i_result, "status=");
		}

		// A missing reply or any status other than OK or good puts the removed buddy back; BADSID
		// is then reported as SESSION_EXPIRED and the method returns early.
		if (i_result == null ||
			(TokenizingUtils.safeCompareTo(theStatus, "OK") != 0 &&
			TokenizingUtils.safeCompareTo(theStatus, "good") != 0) ) {
			BuddyList buddyList = getDataRepository().getBuddyList();
			// add buddy back to local list
			buddyList.addBuddy(i_removedBuddy);
			if (TokenizingUtils.SafeEquals(theStatus, "BADSID")) {
				notifyRemoveContactResult(createActionResponse(ActionResponse.SESSION_EXPIRED));
				return;
			}
		}
		// All other outcomes are judged by createActionResponse, where only "good" counts as
		// STATUS_OK.
		notifyRemoveContactResult(createActionResponse(i_result));
	}

	private void ProcessAuthRequest(final String i_result, final String i_newBuddyname) {
		String theStatus = null;
		if (i_result != null) {
			// As with adds, the refresh timer restarts from the reply before the status is
			// checked.
			getProcessBuddyList().SaveNextRefreshTime(i_result);
			getProcessBuddyList().StartNextRefresh();
			theStatus = TokenizingUtils.ExtractSingleField(i_result, "status=");
		}

		// remove false buddy
		if ((i_newBuddyname != null) && (TokenizingUtils.safeCompareTo(theStatus, "OK") != 0) &&
			(TokenizingUtils.safeCompareTo(theStatus, "good") != 0)) {
			// Removes the PENDING buddy that authRequest added on accept; denials pass a null name
			// and skip this.
			BuddyList buddyList = getDataRepository().getBuddyList();
			buddyList.RemoveBuddy(i_newBuddyname);
		}
		
		if (TokenizingUtils.SafeEquals(theStatus, "BADSID")) {
			
		}
	}

	private void ProcessSetCallForward(final String i_result) {
		ActionResponse response;
		if (i_result == null) {
			response = createActionResponse(ActionResponse.STATUS_ERROR);
			response.setConnectionSucceeded(false);
		} else if (TokenizingUtils.SafeEquals(TokenizingUtils.ExtractSingleField(i_result, "status="), "BADSID") ) {
			
		}
	}

	private void processChangeStatus(final String i_result) {
		debug("processChangeStatus(" + i_result + ")");

		// The status is read from the raw reply; BADSID reports the localized session-expired
		// message and skips the repository update.
		String theStatus = TokenizingUtils.ExtractSingleField(i_result, "status=");

		if (TokenizingUtils.SafeEquals(theStatus, "BADSID") ) {
			notifyChangeStatusResponse(false, ActionResponse.SESSION_EXPIRED, localize(R.string.message_session_expired), null);
		} else {
			try {
				debug("Setting status in repository to " + requestedSkypeStatus);
				// The requested status is written to the repository for any reply other than
				// BADSID, before the reply's own status is checked.
				getDataRepository().setMyStatus(requestedSkypeStatus);
			} catch (IllegalArgumentException e) {
				error("No such status - '" + theStatus + "'", e);
			}
			// Success is reported only when createActionResponse finds status "good"; the status
			// name sent back is the requested one.
			ActionResponse response = createActionResponse(i_result);
			notifyChangeStatusResponse(response.getStatus() == ActionResponse.STATUS_OK, response.getStatus(), response.getMessage(), requestedSkypeStatus.name());
		}
	}

	private void ProcessGetHelp(final String i_result) {
		HelpResponse reponse;
		// An empty reply yields an error response marked as a failed connection; otherwise the
		// decoded reply text is taken as the help URL.
		if (i_result == null || i_result.length() == 0) {
			reponse = createHelpResponse(ActionResponse.STATUS_ERROR);
			reponse.setConnectionSucceeded(false);
		} else {
			reponse = createHelpResponse(ActionResponse.STATUS_OK);
			reponse.SetUrl(UrlEncoder.Decode(i_result));
		}
	}

	private boolean SaveParams(final int i_state, final String i_result) {
		boolean success = false;

		// A null reply, or any state other than the two sign-in steps, gives false.
		if (i_result != null) {
			switch (i_state) {

			case HTTP_STATE_CREATE_SESSION:
				success = ParseCreateSessionParams(i_result);
				break;
			case HTTP_STATE_GET_REG_KEY:
				success = ParseGetRegKeyParams(i_result);
				break;
			default:
				break;

			}
		}

		return success;
	}

	private boolean ParseCreateSessionParams(final String i_result) {

		if (i_result == null) {
			return false;
		}

		String theStatus = TokenizingUtils.ExtractSingleField(i_result, "status=");
		// Only exactly "good" is accepted at this step; "ok" fails it.
		if (TokenizingUtils.safeCompareTo(theStatus, "good") != 0) {
			return false;
		}

		String sessionId = TokenizingUtils.ExtractSingleField(i_result, "sid=");
		String sessionUrl = TokenizingUtils.ExtractSingleField(i_result, "baseurl=");
		String callUrl = TokenizingUtils.ExtractSingleField(i_result, "callurl=");

		// This sid is only temporary; ParseGetRegKeyParams stores the real session id taken from
		// key=.
		getPreferences().setTempSessionId(sessionId);
		getPreferences().setSkypeHost(sessionUrl);
		getPreferences().setCallUrl(callUrl);

		return true;
	}

	private boolean ParseGetRegKeyParams(final String payload) {

		if (payload == null) {
			return false;
		}

		// Accepted if the text contains "status=good" or "status=ok" anywhere, or if its status
		// field equals "good".
		if (-1 == TokenizingUtils.SafeIndexOf(payload, "status=good") &&
			-1 == TokenizingUtils.SafeIndexOf(payload, "status=ok") &&
			TokenizingUtils.safeCompareTo(TokenizingUtils.ExtractSingleField(payload, "status="), "good") != 0) {
			return false;
		}

		// The key becomes the session id; key, baseurl and dial are required, while ver and
		// pushurl are optional.
		String sessionId = TokenizingUtils.ExtractSingleField(payload, "key=");
		debug("*********************************** SESSION-ID ***********************************");
		debug("**********************************************************************************");
		String host = TokenizingUtils.ExtractSingleField(payload, "baseurl=");
		String callNumber = TokenizingUtils.ExtractSingleField(payload, "dial=");
		String version = TokenizingUtils.ExtractSingleField(payload, "ver=");
		String pushHost = TokenizingUtils.ExtractSingleField(payload, "pushurl=");

		// Missing required fields leave preferences untouched, and the caller then clears the
		// session.
		if ((sessionId == null) || (host == null) || (callNumber == null)) {
			TelroVikLogger.debug("ParseGetRegKeyParams: mandatory grk params returned null. Cannot continue");
			return false;
		}

		// If battery required - store it in the preferences
		if (-1 != TokenizingUtils.SafeIndexOf(payload, "&batt=1")) {
			// The battery flag is only set here; session resets elsewhere write 0 back.
			getPreferences().setBatteryRequest(1);
		}

		// A new session restarts event numbering at "-1" and sequence 0.
		getPreferences().setSessionId(sessionId);
		getPreferences().setEventId("-1");
		getPreferences().setSeqId(0);
		getPreferences().setSkypeHost(host);
		getPreferences().setCallNumber(callNumber);
		getPreferences().setServerVersion(version);
		// The push host is stored in preferences before initPushConnection reads host and send
		// string from the URL generator, and push starts right away.
		if (pushHost != null) {
			PrepareUrl prepareUrl = getUrlGenerator();
			debug("calling initPushConnection from ParseGetRegKeyParams pushHost=" + pushHost + " url.getPushHost()=" + prepareUrl.GetPushHost()+ " sendString="+ prepareUrl.GetPushSendStringUrl());
			getPreferences().setPushHost(pushHost);
			pushHandling.initPushConnection(prepareUrl);
		}

		return true;
	}

	public boolean isBatteryRequired() {
		// A stored flag of 1 means required; any other value, including the 0 written on session
		// resets, means not.
		return getPreferences().getBattRequest() == 1;
	}

	private static boolean ShouldRedirect(final String i_request) {

		if (i_request == null) {
			return false;
		}
		// A substring test anywhere in the reply, not a parse of the status field.
		return (-1 != TokenizingUtils.SafeIndexOf(i_request, "status=redirect"));

	}

	private static String GetRedirectUrl(final String i_request) {
		if (i_request == null) {
			return null;
		}
		// The redirect target is the baseurl field.
		return TokenizingUtils.ExtractSingleField(i_request, "baseurl=");
	}

	private ActionResponse createActionResponse(final String payload) {
		ActionResponse reponse;
		// A null payload is treated as an error; msg= text, when present, replaces the default
		// message after URL decoding.
		if (payload != null) {
			String theStatus = TokenizingUtils.ExtractSingleField(payload, "status=");
			// Only "good" gives STATUS_OK here. "OK" counts as a failure, unlike in the call and
			// logout replies.
			if (TokenizingUtils.safeCompareTo(theStatus, "good") != 0) {
				reponse = createActionResponse(ActionResponse.STATUS_ERROR);
			} else {
				reponse = createActionResponse(ActionResponse.STATUS_OK);
			}
		} else {
			reponse = createActionResponse(ActionResponse.STATUS_ERROR);
		}
		String message = TokenizingUtils.ExtractSingleField(payload, "msg=");
		if (message != null && message.length() > 0) {
			reponse.setMessage(UrlEncoder.Decode(message));
		}
		return reponse;
	}

	private RetrieveGatewayRegionsResponse CreateRetrieveGatewayRegionsResponse(final String payload) {
		RetrieveGatewayRegionsResponse reponse;
		// Same rule as createActionResponse: only status "good" is OK, and msg= replaces the
		// message.
		if (payload != null) {
			String theStatus = TokenizingUtils.ExtractSingleField(payload, "status=");
			if (TokenizingUtils.safeCompareTo(theStatus, "good") != 0) {
				reponse = createRetrieveRegionsResponse(ActionResponse.STATUS_ERROR);
			} else {
				reponse = createRetrieveRegionsResponse(ActionResponse.STATUS_OK);
			}
		} else {
			reponse = createRetrieveRegionsResponse(ActionResponse.STATUS_ERROR);
		}

		String message = TokenizingUtils.ExtractSingleField(payload, "msg=");
		if (message != null && message.length() > 0) {
			reponse.setMessage(UrlEncoder.Decode(message));
		}
		return reponse;
	}

	/**
	 * Build a LoginResponse from the raw login result and store any upgrade
	 * message in the preferences
	 * 
	 * @param status
	 *            status code of the response
	 * @param i_result
	 *            the raw result line of the current login sequence
	 * 
	 * @return the response with parsed data and status code
	 */
	LoginResponse CreateLoginResponse(byte status, final String i_result) {
		LoginResponse response = createLoginResponse(status);
		// A null result yields a bare response with only the status set.
		if (i_result != null) {
			String theMessage = TokenizingUtils.ExtractSingleField(i_result, "msg=");
			String theCaption = TokenizingUtils.ExtractSingleField(i_result, "caption=");
			String theUrl = TokenizingUtils.ExtractSingleField(i_result, "url=");
			String theUpgradeMsg = TokenizingUtils.ExtractSingleField(i_result, "upg_msg=");
			String theUpgradeUrl = TokenizingUtils.ExtractSingleField(i_result, "upg_url=");
			TokenizingUtils.ExtractSingleField(i_result, "upg=");

			SkypePreferences preferences = getPreferences();
			// An upgrade notice is stored whenever upg_msg or url is present; the link prefers
			// upg_url over url and the shown text is upg_msg. Example: status STATUS_OK with
			// url=forced gives forced true and the caption "Upgrade Required".
			if (theUpgradeMsg != null || theUrl != null) {
                String upgradeUrl;
                if (theUpgradeUrl != null) {
                	upgradeUrl = theUpgradeUrl;
                } else {
                	upgradeUrl = theUrl;
                }
                theMessage = theUpgradeMsg;
                
                String message = UrlEncoder.Decode(theMessage);
                // Forced when the login status is neither STATUS_OK nor IN_PROGRESS, or when url
                // equals "forced". For example, IN_PROGRESS with upg_msg gives "Upgrade Available".
                boolean forced = status != ActionResponse.STATUS_OK && status != ActionResponse.IN_PROGRESS;
                if ("forced".equals(theUrl)) {
                	forced = true;
                }

                if (forced) {
                    theCaption = "Upgrade Required";
                } else {
                    theCaption = "Upgrade Available";
                }
                preferences.setMessageToShow(message);
    			preferences.setMessageTitle(theCaption);
    			preferences.setUpgradeUrl(upgradeUrl);
    			preferences.setForcedUpgrade(forced);

            } else {
            	// Without upgrade fields any earlier message to show is cleared.
            	preferences.setMessageToShow(null);
            }
			if (theUpgradeUrl != null) {
				theUrl = theUpgradeUrl;
			}
			if (theUpgradeMsg != null && theCaption == null) {
				theCaption = "Upgrade";
			}
			response.setMessageUrlCaption(UrlEncoder.Decode(theMessage), UrlEncoder.Decode(theUrl), UrlEncoder.UTF8Decode(theCaption));

			// in_num and in_name go both to preferences and to the response; the session reuse
			// path in login reads them back from preferences.
			String theInNum = TokenizingUtils.ExtractSingleField(i_result, "in_num=");
			String theInName = TokenizingUtils.ExtractSingleField(i_result, "in_name=");
			preferences.SetInNum(theInNum);
			preferences.setInName(UrlEncoder.UTF8Decode(theInName));
			response.SetInNumName(theInNum, UrlEncoder.UTF8Decode(theInName));

			TokenizingUtils.ExtractSingleField(i_result, "fwdnbr=");

			// Extract number match from login result
			String numberMatch = TokenizingUtils.ExtractSingleField(i_result, "match=");
			response.SetNumberMatch(numberMatch);
		}
		return response;
	}

	private CallResponse createCallResponse(final String i_result) {
		CallResponse response;
		debug("createCallResponse: " + i_result);

		// A null reply means no connection: STATUS_ERROR with the connection flag cleared and no
		// call parameters.
		if (i_result == null) {
			response = createCallResponse(ActionResponse.STATUS_ERROR);
			response.setConnectionSucceeded(false);
		} else {
			String theSecret = TokenizingUtils.ExtractSingleField(i_result, "secret=");
			String theDial = TokenizingUtils.ExtractSingleField(i_result, "dial=");
			String theDialName = TokenizingUtils.ExtractSingleField(i_result, "dial_name=");
			String message = TokenizingUtils.ExtractSingleField(i_result, "msg=");
			String theStatus = TokenizingUtils.ExtractSingleField(i_result, "status=");

			// Mapping: "good" or "OK" gives STATUS_OK, "BADSID" SESSION_EXPIRED, "FAIL"
			// PHONE_CALL_FAILED, anything else including no status STATUS_ERROR. Dial, secret and
			// names are set in every non-null case.
			if (TokenizingUtils.safeCompareTo(theStatus, "good") != 0 &&
				TokenizingUtils.safeCompareTo(theStatus, "OK") != 0)
			{
				if ((TokenizingUtils.safeCompareTo(theStatus, "BADSID") == 0)) {
					response = createCallResponse(ActionResponse.SESSION_EXPIRED);
				} else {
					if (TokenizingUtils.safeCompareTo(theStatus, "FAIL") == 0) {
						response = createCallResponse(ActionResponse.PHONE_CALL_FAILED);
					} else {
						response = createCallResponse(ActionResponse.STATUS_ERROR);
					}
				}
			} else {
				response = createCallResponse(ActionResponse.STATUS_OK);
			}
			response.setCallParams(UrlEncoder.UTF8Decode(message), theDial, theSecret, UrlEncoder.UTF8Decode(theDialName));
			if (message != null && message.length() > 0) {
				response.setMessage(UrlEncoder.Decode(message));
			}
		}
		
		return response;
	}

	private void CreateRefreshResponse(boolean i_success) {
		// Maps the refresh outcome to the list-updated or refresh-error notification.
		if (i_success) {
			notifyBuddyListUpdated();
		} else {
			notifyBuddyListRefreshError();
		}
	}

	private void StopOnError(String i_result, String i_url, byte i_errorStatus) {

		debug("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%% StopOnError(): " + i_result + " url=" + i_url);
		// Every hard failure ends the same way: logged out, cached buddies cleared and a generic
		// communication error notified.
		m_loggedIn = false;
		ClearCachedBuddies();
		notifyCommunicationError(null);
	}

	void RefreshChatRooms() {
		ChatRoomList chatList = getDataRepository().getChatRoomList();

		// For each room the participants are joined with commas and a restore request is queued;
		// members "a" and "b" give "a,b". Called after status 3, so each reply moves a kept room
		// to the id the new session returns.
		for (int i = 0; i < chatList.size(); i++) {
			ChatRoom currRoom = chatList.GetRoomAt(i);
			BuddyList members = currRoom.getParticipants();
			String buddies = "";
			for (int j = 0; j < members.size(); j++) {
				buddies += members.get(j).getName();
				if (j + 1 < members.size()) {
					buddies += ",";
				}
			}
			restoreChatRoom(buddies, currRoom.getId(), currRoom.getName());
		}
	}

	void InactivateChatRooms() {
		ChatRoomList chatList = getDataRepository().getChatRoomList();
		// Marks every room inactive in one call on the chat room list.
		chatList.SetChatsAsInactive();
	}

	/**
	 * Check if add request is valid - if so return true otherwize take proper
	 * action
	 * 
	 * @param i_newBuddyname
	 * @return true if add request is valid
	 */
	private boolean isValidAddRequest(String i_newBuddyname) {

		// A null or empty name is rejected without a callback; the self and duplicate checks each
		// notify before returning false.
		if ((i_newBuddyname == null) || (i_newBuddyname.length() <= 0)) {
			return false;
		}
		// Case-sensitive comparison with the current client name.
		if (TokenizingUtils.safeCompareTo(i_newBuddyname, getDataRepository().getClientName()) == 0) {
			notifyAddContactResult(false, ActionResponse.CANT_ADD_SELF, "Can't add self");
			return false;
		} else {
			BuddyList buddyList = getDataRepository().getBuddyList();
			if (buddyList.FindBuddy(i_newBuddyname)) {
				notifyAddContactResult(false, ActionResponse.ALREADY_EXISTS, "Buddy already exist");
				return false;
			} else {
				return true;
			}
		}
	}

	/**
	 * Return error code for invalid new Skype name
	 * 
	 * @param skypename
	 *            New Skype name
	 * @return error code
	 */
	private byte validateSkypeName(String skypename) {

		SkypeValidCode res = ValidationUtils.validateSkypeName(skypename);
		
        int responseStatus;
        // Each failing code maps to the ActionResponse code of the same name; every other result,
        // the valid one included, maps to STATUS_OK.
        switch (res) {
        case SKYPENAME_TOO_SHORT:
            responseStatus = ActionResponse.SKYPENAME_TOO_SHORT;
            break;
        case SKYPENAME_TOO_LONG:
            responseStatus = ActionResponse.SKYPENAME_TOO_LONG;
            break;
        case SKYPENAME_HAS_SPACES:
            responseStatus = ActionResponse.SKYPENAME_HAS_SPACES;
            break;
        case SKYPENAME_FIRST_CHAR_ERROR:
            responseStatus = ActionResponse.SKYPENAME_FIRST_CHAR_ERROR;
            break;
        default:
            responseStatus = ActionResponse.STATUS_OK;
        }

        return (byte) responseStatus;
	}

	/**
	 * Check that password meet requirements - is not too short and not too long
	 * 
	 * @param password
	 * @return error code
	 */
	private static byte validatePassword(final String password) {

		// Same mapping for passwords: too short or too long, otherwise STATUS_OK.
		SkypeValidCode res = ValidationUtils.validateSkypePassword(password);
		
        int responseStatus;
        switch (res) {
        case SKYPEPASSWORD_TOO_SHORT:
            responseStatus = ActionResponse.SKYPEPASSWORD_TOO_SHORT;
            break;
        case SKYPEPASSWORD_TOO_LONG:
            responseStatus = ActionResponse.SKYPEPASSWORD_TOO_LONG;
            break;
        default:
            responseStatus = ActionResponse.STATUS_OK;
        }

        return (byte) responseStatus;
	}

	private boolean IsCachedBuddy(String i_buddyname) {

		// Names not in the list count as not cached, so they do not block a chat.
		BuddyList buddyList = DataRepository.getInstance().getBuddyList();
		if (buddyList.FindBuddy(i_buddyname)) {
			Buddy theBuddy = buddyList.GetBuddy(i_buddyname);
			if (theBuddy != null) {
				return theBuddy.isCached();
			}
		}
		return false;
	}

	private void ClearCachedBuddies() {
		BuddyList buddyList = DataRepository.getInstance().getBuddyList();
		// The list is cleared only when it has more than one entry; a single-entry list stays and
		// no update is sent.
		if (buddyList.size() > 1) {
			buddyList.ClearList();
			notifyBuddyListUpdated();
		}
	}

	/**
	 * Given a username, returns the full name of that user, if such information
	 * is provided. In case that information was not provided, the full name is
	 * a copy of the user name.
	 * 
	 * @param i_buddyname
	 *            User name.
	 * 
	 * @return Full name.
	 */
	public String getFullName(final String i_buddyname) {
		// Null or empty gives ""; a name not in the buddy list comes back unchanged.
		if ((i_buddyname == null) || (i_buddyname.length() == 0)) {
			return "";
		}

		String fullname = i_buddyname;

		BuddyList buddyList = DataRepository.getInstance().getBuddyList();
		if (buddyList.FindBuddy(i_buddyname)) {

			Buddy theBuddy = buddyList.GetBuddy(i_buddyname);
			if (theBuddy != null) {

				fullname = theBuddy.getFullName();
			}
		}

		return fullname;
	}

	@Override
	public boolean isLoggedIn() {
		return m_loggedIn;
	}

	private void processSubmitGatewayRegion(String i_result, GatewayRegion region) {
		SkypePreferences preferences = getPreferences();
		// A null reply builds an error response and changes nothing.
		if (i_result == null) {
			ActionResponse response = createActionResponse(ActionResponse.STATUS_ERROR);
			response.setConnectionSucceeded(false);
		} else {
			// The status is judged on the decoded reply, but the gateway field is read from the
			// raw one in the form "id:...;name:...;".
			String theParsee = UrlEncoder.UTF8Decode(UrlEncoder.Decode(i_result));
			ActionResponse response = createActionResponse(theParsee);
			// SESSION_EXPIRED leaves the stored region unchanged. Otherwise the id and name are
			// taken from the gateway field only when both are non-empty.
			if (response.getStatus() != ActionResponse.SESSION_EXPIRED) {
				String gateWay = TokenizingUtils.ExtractSingleField(i_result, "&gateway=");
				if (gateWay != null && gateWay.length() != 0) {
					String id = TokenizingUtils.ExtractSingleField(gateWay, "id:", ";");
					String name = TokenizingUtils.ExtractSingleField(gateWay, "name:", ";");
					TokenizingUtils.ExtractSingleField(gateWay, "code:", ";");
					if (id != null && id.length() != 0 && name != null && name.length() != 0) {
						preferences.setServerGatewayRegionId(id);
						preferences.setServerGatewayRegionName(name);
					}
				}
			}
		}
	}

	public void processRetrieveGatewayRegions(String i_result) {
		// A successful reply is decoded twice, parsed into the cache and returned as an array with
		// the notification.
		RetrieveGatewayRegionsResponse response = CreateRetrieveGatewayRegionsResponse(i_result);
		if (response.getStatus() != ActionResponse.STATUS_OK) {
			notifyRetriveGatewayRegionsResult(false, response.getStatus(), response.getMessage());
		} else {
			String theParsee = UrlEncoder.UTF8Decode(UrlEncoder.Decode(i_result));
			m_gatewayRegionList = new GatewayRegionList(theParsee);
			response.setGatewayRegionList(m_gatewayRegionList.getGatewayRegionsArray());
			notifyRetriveGatewayRegionsResult(true, response.getStatus(), response.getMessage());
		}
	}

	/*
	 * http request queue management
	 */

	private synchronized void enqueRequest(HttpRequest request) {
		// Synchronized with popRequest; if enque throws, the queue is replaced, dropping
		// everything in it together with the new request.
		try {
			httpRequestQueue.enque(request);
		} catch (Exception e) {
			error("Failed to enque request", e);
			httpRequestQueue = new HttpRequestQueue();
		}
	}

	private synchronized HttpRequest popRequest() {
		try {
			// A null return means the queue is empty. If pop throws, the queue is replaced and the
			// exception passed on for the loop to log.
			return httpRequestQueue.pop();
		} catch (RuntimeException e) {
			httpRequestQueue = new HttpRequestQueue();
			throw e;
		}
	}

	private void delay() {
		long sleepTime;
		// The loop waits 400 ms between polls until the executor has seen 10 repeated failures,
		// then 60 seconds; an interrupt just ends the wait early.
		if (status.getRepeatedFailures() < 10) {
			sleepTime = 400;
		} else {
			sleepTime = 60000;
		}
	
		try {
			Thread.sleep(sleepTime);
		} catch (InterruptedException ie) {
		}
	}

	/*
	 * Threads
	 */

	private synchronized Thread createThread(Runnable task, String name) {
		// The counter is static and shared, so names stay unique within the process, e.g.
		// "PushThread-3".
		threadId++;
		return new Thread(task, name + "-" + threadId);
	}

	@Override
	public void disablePushUntil(long time) {
		// The push session stops now, and invokePushHandling refuses to start again before the
		// given time.
		if (pushHandling != null) {
			pushHandling.disableUntil(time);
		}
	}

	/**
	 *	Process Requests
	 */

	class RequestProcessingTask implements Runnable {
	
		/**
		 * Runs until active is cleared or the thread is replaced. Each pass pops one request, runs
		 * it on this thread and calls its listener, so reply handling and the requests those
		 * handlers queue happen here in order.
		 */
		@Override
		public void run() {
			
	        while (active) {
	        	
	        	// A stale loop left behind by stop or a restart exits here.
	        	if (Thread.currentThread() != processingThread) { // someone has disabled us
	        		return;
	        	}
	
	        	HttpRequest request = null;
				
				 try {
					try {
						request = popRequest();
					} catch (RuntimeException e) {
						error("Failed to pop from queue", e);
						delay();
						continue;
					}
					// On an empty queue it waits once and polls again before treating the loop as
					// idle.
					if (request == null) {
						delay();
						try {
							request = popRequest();
						} catch (RuntimeException e) { 
							error("Failed to pop from queue", e);
							delay();
							continue;
						}
						if (request == null) {
							// Not logged in: keep polling without push.
							if (!isLoggedIn()) {
								delay();
								continue;
							}
				        	// Idle and logged in: push is started only once its host is known and
				        	// no hold is active; invokePushHandling refuses if a session already
				        	// runs.
				        	if (pushHandling.isInitialized()) {
		                        pushHandling.invokePushHandling(TelroVikProxyImpl.this);
				        	}
							delay();
							continue;
						}
					}
					// Any queued request stops the push session first; push restarts only after
					// the queue has been empty for two polls.
					pushHandling.disablePushHandling();
					// Outside sign-in each request's HTTPS flag is set to false regardless of how
					// it was built.
					if (!isDuringSignIn()) {
						request.setUseHttps(false);
					}		
					RequestExecutionResult result = downloader.execute(request);
					// A timeout calls TimedOut with null result and URL; otherwise the result and
					// redirect URL go to onDownloadFinished.
					if (result.isTimedOut()) {
						request.getCallback().TimedOut(request, null, null);
					} else {
						request.getCallback().onDownloadFinished(
							request, result.getResult(), result.getRedirectUrl());
					}
					// After more than 5 repeated failures each request is followed by a pause,
					// slowing the loop.
					if (status.getRepeatedFailures() > 5) {
						delay();
					}
	
				} catch (Throwable e) {
					// Any Throwable from a listener is logged and followed by a pause, so one bad
					// reply does not end the loop.
					error("Error in main loop", e);
					delay();
				}
			}
	        status.traceRequestThreadStop();
		}
	}

	/**
	 * 	Push Handling
	 */

	class PushHandling {
		
		/**
		 * Holds at most one push session; start and stop are synchronized on this object. host and
		 * sendString come from the URL generator at initPushConnection, and disabledUntil is a
		 * wall-clock time in milliseconds where 0 means no hold.
		 */
		private PushSessionTask pushSession = null;
		private String host;
		private String sendString = null;
		private Thread thread;
		private boolean active;
		private long disabledUntil;
		private boolean initialized;
		public boolean isInitialized() {
			return initialized;
		}
		
		public void disableUntil(long until) {
			// The hold time is set first, then the running session is stopped.
			disabledUntil = until;
			disablePushHandling();
		}

		public synchronized void disablePushHandling() {
			// Does nothing when no session runs; otherwise stops it, records the stop and drops
			// the task.
			if (active) {
				TelroVikLogger.debug("Disable Push Handling");
				pushSession.stop();
				active = false;
				status.tracePushStop();
				pushSession = null;
			}
		}

		/**
		 * Start push handling if not active
		 */
		public synchronized boolean invokePushHandling(TelroVikProxyImpl proxy) {
			// Refuses while a session runs or until disabledUntil passes; a successful start
			// clears the hold.
			if (active) {
				return false;
			} else if (disabledUntil > 0 && System.currentTimeMillis() < disabledUntil) {
					return false;
			}

			pushSession = new PushSessionTask(proxy, host, sendString);

			TelroVikLogger.debug("Starting push connection thread");

			thread = createThread(pushSession, "PushThread");
			status.tracePushStart();
			thread.start();
			active = true;
			disabledUntil = 0;
			return true;
		}

		public synchronized boolean isActive() {
			return active;
		}
		/**
		 * Save push host details
		 * 
		 * @param prepareUrl
		 *            url generator
		 */
		public void initPushConnection(PrepareUrl prepareUrl) {

			host = prepareUrl.GetPushHost();
			sendString = prepareUrl.GetPushSendStringUrl();
			
			TelroVikLogger.debug("InitPushConnection - host=" + host + " send-string:" + sendString);
			initialized = true;
			// Push starts right after the details are saved, using the proxy PrepareUrl holds;
			// initialized lets the idle loop restart it later.
			invokePushHandling(prepareUrl.getProxy());
		}

		public int getPushVersion() {
			return 2;
		}

	}

	/**
	 * Completes the login: loads the buddy list and schedules its refresh
	 */
	public class CompleteLogin implements RequestExecutionListener {
		/**
		 * Finishes sign-in: the constructor clears the sign-in flag, sets the own status ONLINE
		 * locally and queues one full buddy and chat request with itself as listener. A status 1
		 * reply schedules that request again after m_updateFrequency seconds on this Timer; status
		 * 3 completes the login; other statuses fail or restart it.
		 */
		private Timer m_nextRefreshTimer;
		/**
		 * Shadows the outer limit: the first timeout is retried (counter 0 to 1) and the second,
		 * with the counter at 1, fails the login.
		 */
		private final int MAX_TIMEOUT_RETRIES = 1;
		private LoginResponse m_response = null;
		/**
		 * Set when the sequence ends; a pending timer task checks it and does nothing.
		 */
		private boolean m_stopDownload = false;
		/**
		 * This instance's quiet flag; when true, status 3 completes the login without a success
		 * notification.
		 */
		private boolean m_quiteLogin = false;
		/**
		 * Seconds between status 1 retries; 60 until a reply carries fg=.
		 */
		private int m_updateFrequency = 60;
		private HttpRequestQueue m_httpRequestQueue = null;
		private int m_TimeoutRetries = 0;
		private PrepareUrl m_urlGenerator;
		private SkypePreferences m_properties;

		public CompleteLogin(SkypePreferences i_properties, PrepareUrl i_urlGenerator, boolean i_quiteLogin,
				LoginResponse i_response, HttpRequestQueue i_httpRequestQueue) {
			m_urlGenerator = i_urlGenerator;
			m_quiteLogin = i_quiteLogin;
			m_response = i_response;
			m_properties = i_properties;
			m_httpRequestQueue = i_httpRequestQueue;
			// With the sign-in flag cleared, the processing loop sets each later request's HTTPS
			// flag to false.
			setDuringSignIn(false);
			// The own status is set ONLINE locally before any reply arrives.
			getDataRepository().setMyStatus(SkypeStatus.ONLINE);
			RefreshBuddies();
		}

		@Override
		public void ConnectionBegins(int i_status) {
		}

		@Override
		public void ConnectionEnds() {
			TelroVikProxyImpl.this.ConnectionEnds();
		}

		@Override
		public void TimedOut(HttpRequest i_request, String i_result, String i_url) {
			TelroVikLogger.debug("TimedOut() result=" + i_result);
			ConnectionEnds();
			// A timeout stops status 1 polling before deciding whether to retry.
			m_stopDownload = true;
			if (m_nextRefreshTimer != null) {
				m_nextRefreshTimer.cancel();
			}
			if (m_TimeoutRetries == MAX_TIMEOUT_RETRIES) {
				BuddyList buddyList = DataRepository.getInstance().getBuddyList();
				// Same rule as ClearCachedBuddies: only a list with more than one entry is
				// cleared.
				if (buddyList.size() > 1) {
					buddyList.ClearList();
					notifyBuddyListUpdated();
				}
				m_response.setStatus(ActionResponse.STATUS_ERROR);
				m_response.setConnectionSucceeded(false);
				notifyLoginResult(false, ActionResponse.STATUS_ERROR, "Login time out");
			} else {
				TelroVikLogger.debug("TimedOut() Retry ..... " + m_TimeoutRetries);
				m_TimeoutRetries++;
				enqueRequest(i_request);
			}
		}

		@Override
		public void onDownloadFinished(HttpRequest i_request, String i_result, String i_url) {
			// A null reply counts as a timeout and uses the same retry limit.
			if (i_result == null) {
				TimedOut(i_request, i_result, i_url);
				return;
			}

			ConnectionEnds();
			m_TimeoutRetries = 0;
			// A cancel takes precedence over any reply; LoginCanceled queues a logout when a
			// session exists.
			if (isLoginCanceled()) {
				LoginCanceled();
			} else {
				debug("GET: " + i_result);
				// Both buddy states go to parseData; the request queued here always uses
				// HTTP_STATE_GET_FULL_BUDDIES.
				switch (i_request.getState()) {
				case HTTP_STATE_GET_FULL_BUDDIES:
				case HTTP_STATE_GET_DELTA_BUDDIES:
					parseData(i_result);
					break;
				default:
					break;
				}
			}
		}

		private void RefreshBuddies() {
			// Without a session only a debug line is written and nothing is queued.
			if (m_properties.getSessionId().length() == 0) {
				debug("Error:RefreshBuddies the sid is empty");
			} else {
				String url = m_urlGenerator.GetFullBuddyAndChatURL(true, true);
				enqueRequest(new HttpRequest(HTTP_STATE_GET_FULL_BUDDIES, url, this, null));
			}
		}

		private void parseData(String i_result) {
			TelroVikLogger.debug("@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@ PARSE-DATA @@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@");
			TelroVikLogger.debug("######## CompleteLogin.parseData: " + i_result);
			// A missing response is replaced by an error response so the branches below can set
			// fields on it.
			if (m_response == null) {
				m_response = createLoginResponse(ActionResponse.STATUS_ERROR);
			}
			if (i_result == null) {
				m_response.setConnectionSucceeded(false);
				return;
			}

			// Only URL-decoded; the status field decides the outcome.
			String theParsee = UrlEncoder.Decode(i_result);
			String theStatus = TokenizingUtils.ExtractSingleField(theParsee, "status=");
			// An empty status fails the login with the server's msg= text if present.
			if (theStatus == null || theStatus.length() == 0) {
				m_stopDownload = true;
				m_response.setStatus(ActionResponse.STATUS_ERROR);
				m_response.setConnectionSucceeded(false);
				setServerMessage(i_result);
				notifyLoginResult(false, ActionResponse.STATUS_ERROR, m_response.getMessage());
			} else if (theStatus.compareTo("1") == 0) {
				// Status 1 keeps the login pending and retries after the fg period; fg=5 schedules
				// the next request in 5000 ms.
				m_stopDownload = false;
				SaveNextRefreshTime(theParsee);
				StartNextRefresh();
			} else if (theStatus.compareTo("3") == 0) {
				// Order on status 3: notify success unless quiet, restart push from a stored push
				// host, queue chat room restores, pass the same reply to processGetBuddies as a
				// full list with chats (which turns auto refresh on), then mark the list uncached
				// so startChatRoom accepts those buddies.
				TelroVikLogger.debug("parseData status = 3 login successful quiteLogin? = " + m_quiteLogin);
				m_stopDownload = true;
				if (!m_quiteLogin) {
					m_response.setStatus(ActionResponse.STATUS_OK);
					setServerMessage(i_result);
					notifyLoginResult(true, ActionResponse.STATUS_OK, null);
				}
				String oldPushHost = m_properties.getPushHost();
				if (oldPushHost != null && oldPushHost.length() > 0) {
					debug("calling initPushConnection from ParseGetRegKeyParams url.getPushHost()=" + m_urlGenerator.GetPushHost() + " sendString=" + m_urlGenerator.GetPushSendStringUrl());
					pushHandling.initPushConnection(m_urlGenerator);
				}
				RefreshChatRooms();
				processGetBuddies(i_result, true, 1);
				BuddyList buddyList = DataRepository.getInstance().getBuddyList();
				buddyList.MarkListUncached();
			} else if (theStatus.compareTo("5") == 0) {
				// Mapped codes: 5 gives ACCOUNT_ALREADY_EXISTS, 6 gives WRONG_USER_PASSWORD and
				// also wipes the stored username and password, 7 gives STATUS_ERROR; each clears
				// the session id and the response URL.
				m_stopDownload = true;
				SetIsLoggedIn(false);
				m_response.setStatus(ActionResponse.ACCOUNT_ALREADY_EXISTS);
				m_properties.setSessionId("");
				TelroVikLogger.debug("ParseData RESET SESSION ID when get status=5");
				m_response.eraseUrl();
				notifyLoginResult(false, ActionResponse.ACCOUNT_ALREADY_EXISTS, "Account already exist");
			} else if (theStatus.compareTo("6") == 0) {
				m_stopDownload = true;
				SetIsLoggedIn(false);
				m_response.setStatus(ActionResponse.WRONG_USER_PASSWORD);
				m_properties.setSessionId("");
				TelroVikLogger.debug("ParseData RESET SESSION ID when get status=6");
				m_properties.setPasssword("");
				m_properties.setUsername("");
				m_response.eraseUrl();
				notifyLoginResult(false, ActionResponse.WRONG_USER_PASSWORD, "Wrong username or password");
			} else if (theStatus.compareTo("7") == 0) {
				m_stopDownload = true;
				SetIsLoggedIn(false);
				m_response.setStatus(ActionResponse.STATUS_ERROR);
				setServerMessage(i_result);
				m_properties.setSessionId("");
				TelroVikLogger.debug("ParseData RESET SESSION ID when get status=7");
				m_response.eraseUrl();
				notifyLoginResult(false, ActionResponse.STATUS_ERROR, "Login failed");
			} else {
				// Any other status clears the session id and calls login(), which signs in from
				// scratch with the stored credentials.
				m_properties.setSessionId("");
				TelroVikLogger.debug("ParseData RESET SESSION ID when try btl first and failed");
				SetIsLoggedIn(false);
				login();
			}
		}

		private void setServerMessage(String i_result) {
			// msg= is URL-decoded and then UTF-8 decoded before it replaces the response message.
			String message = TokenizingUtils.ExtractSingleField(i_result, "msg=");
			if (message != null && message.length() > 0) {
				m_response.setMessage(UrlEncoder.UTF8Decode(UrlEncoder.Decode(message)));
			}
		}

		private void SaveNextRefreshTime(String i_result) {
			// Reads only fg=; the background period bg= is not consulted here.
			String frequency = TokenizingUtils.ExtractSingleField(i_result, "fg=");
			if (frequency != null) {
				m_updateFrequency = Integer.parseInt(frequency);
			}
		}

		private void StartNextRefresh() {
			// A new one-shot Timer each time, which the task cancels after firing; fg=20 gives
			// 20000 ms.
			m_nextRefreshTimer = new Timer();
			m_nextRefreshTimer.schedule(new DownloadTimerTask(), m_updateFrequency * 1000);
		}

		private void LoginCanceled() {
			TelroVikLogger.debug("login canceled. Performing logout ");
			// A logout is queued only when a session id exists; the cancel is reported either way.
			if (m_properties.getSessionId().length() != 0) {
				logout();
			}
			m_response.setStatus(ActionResponse.CANCEL_LOGIN);
			notifyLoginCanceled(23);
		}

		private class DownloadTimerTask extends TimerTask {

			@Override
			public void run() {
				TelroVikLogger.debug("***************** DownloadTimerTask *************************");
				// Does nothing once the sequence has ended.
				if (m_stopDownload) {
					return;
				}
				// A cancel noticed here ends polling and this task; otherwise the full request is
				// queued again and the timer released.
				if (isLoginCanceled()) {
					LoginCanceled();
					m_stopDownload = true;
					m_nextRefreshTimer.cancel();
					cancel();
				} else {
					RefreshBuddies();
					m_nextRefreshTimer.cancel();
				}
			}
		}
	}

	/**
	 * Class responsible to receive buddy and chat updates.
	 * 
	 * 
	 */

	class ProcessBuddyList extends Thread {
        /**
         * Thread that sleeps m_currentSleepTime between automatic delta refreshes with chats, and
         * also parses buddy, credit, invitation and chat data from replies. setNewSleepTime
         * interrupts the sleep to apply a new period without refreshing; a sleep that ends by
         * itself refreshes when logged in and multiplies the next sleep by this factor, e.g. 60000
         * ms becomes 69000, then 79350.
         */
        private static final float TIMER_INCREASE_FACTOR = 1.15f;

		/**
		 * Eight minutes, until the first StartNextRefresh replaces it.
		 */
		private long m_currentSleepTime = 480 * 1000L;
        private long m_newSleepTime;
        /**
         * Set together with m_newSleepTime before the interrupt; run applies the new time after
         * the sleep ends.
         */
        private boolean m_needUpdateSleepTime = false;
        /**
         * Reset to true on each pass and cleared when the wake-up came from setNewSleepTime.
         */
        private boolean m_doRefresh = true;

        private SkypePreferences m_properties;
        private DataRepository m_data;

        public ProcessBuddyList(SkypePreferences i_properties, DataRepository i_data) {
            m_properties = i_properties;
            m_data = i_data;
            // The thread starts inside the constructor.
            start();
        }

        public int getChatVersion() {
            return 2;
        }

        /**
         * Save the Skype credit and currency
         * 
         * @param i_result
         *            the raw result line of the btl
         */
        public void SaveCredit(String i_result) {
            String theCredit = TokenizingUtils.ExtractSingleField(i_result, "pstnbalance=");
            String theCurrency = TokenizingUtils.ExtractSingleField(i_result, "pstncurrency=");
            if (theCredit != null) {
                // pstnbalance holds cents and is stored as formatted text; the currency is stored
                // as given.
                m_data.setSkypeCredit(SkypeCreditDisplay(theCredit));
            }
            if (theCurrency != null) {
                m_data.SetSkypeCurrency(theCurrency);
            }
        }

        /**
         * Save the new periodic refresh time
         * 
         * @param i_result
         *            the raw refresh time returned
         */
        public void SaveNextRefreshTime(String i_result) {
            String frequency;
            // bg= applies in background and fg= in foreground; the value is in seconds, and a
            // non-number is logged and ignored.
            boolean isInBackground = isInBackground();
            if (!isInBackground) {
                frequency = TokenizingUtils.ExtractSingleField(i_result, "fg=");
            } else {
                frequency = TokenizingUtils.ExtractSingleField(i_result, "bg=");
            }

            if (frequency != null && frequency.length() > 0) {
            	try {
            		m_properties.setUpdateFrequency(Integer.parseInt(frequency));
            	} catch (NumberFormatException e) {
            		TelroVikLogger.debug("NumberFormatException for &bg=" + frequency);
            	}
            }
        }

        /**
         * Start the auto refresh
         */
        public void StartNextRefresh() {
            // Seconds to milliseconds, so 60 becomes 60000; the thread applies it on its next
            // wake.
            long futureMillis = m_properties.getUpdateFrequency() * 1000;

            setNewSleepTime(futureMillis);
        }

        /**
         * Parse the response of get btl and save the new buddy list in the
         * engine
         * 
         * @param i_result
         *            raw btl result
         */
        public void saveBuddies(String i_result, boolean i_isFull) {
            parseBuddyList(i_result, i_isFull);
            m_data.getBuddyList().getMembers();
        }

        /**
         * SAve auth requests
         * 
         * @param i_result
         *            raw result line of the btl
         */
        public void SaveAuthRequests(String i_result) {
            // auth= entries are handled in order: each pass reads the first element and removes it
            // after adding, and the loop stops at the first entry that cannot be parsed, leaving
            // the rest unsaved.
            Vector requestVect = TokenizingUtils.ExtractTokensOnly(i_result, "&auth=");
            if (requestVect == null) {
                // no requests - nothing to parse
            } else {
                InvitationList dataAuthRequest = m_data.GetAuthorizationRequests();
                int size = requestVect.size();
                for (int i = 0; i < size; i++) {
                    String currRequest = (String) requestVect.firstElement();
                    String[] data = TokenizingUtils.ExtractSingleAuthRequest(currRequest);
                    if (data == null) {
                        return;
                    }
                    String theId = data[0];
                    String theBuddyName = data[1];
                    String theFullname = data[2];
                    String theAuthTxt = data[3];
                    dataAuthRequest.AddRequest(theId, theBuddyName, theFullname, theAuthTxt);

                    requestVect.removeElementAt(0); // remove the first element
                }
            }
        }

        /**
         * Save skypeout enabled a disabled for the client
         * 
         * @param i_result
         *            raw result of btl response
         */
        public void SaveSkypeOutEnabled(String i_result) {
            // so=1 enables phone calls; any other present value disables them, and an absent field
            // leaves the setting as it was.
            String theEnabled = TokenizingUtils.ExtractSingleField(i_result, "so=");
            if (theEnabled != null) {
             	m_properties.setSkypeOutEnabled("1".equals(theEnabled));
            }

        }

        protected String getEventId() {
            return m_properties.getEventId();
        }

        protected void setEventId(int newId) {
            // Only positive ids are stored, so the initial "-1" stays until an event id above 0
            // arrives.
            if (newId > 0) {
            	m_properties.setEventId(String.valueOf(newId));
            }
        }

        /**
         * Check if chat got messages
         * 
         * @param i_result
         *            raw result of btl response
         * @return true if got chat messages
         */
        public boolean HasChatRequests(String i_result) {
            String theMessages = TokenizingUtils.ExtractSingleField(i_result, "messages=");
            // "yes" in any letter case counts.
            if (theMessages != null && theMessages.equalsIgnoreCase("yes")) {
                return true;
            }
            return false;
        }

        /**
         * Save the new chat messages in the repository for future display *
         * 
         * @param i_result
         *            raw result line from btl
         */
        public void SaveChatRequests(String i_result) {

            // Order: highest event id, room id changes, room updates and member changes, then the
            // single events sorted by MessagesComparator and dispatched by prefix. Tokens with
            // other prefixes are skipped.
            if (TokenizingUtils.SafeIndexOf(i_result, "evtid") != -1) {
                SaveEventId(i_result);
            }
            SaveNewIndexes(i_result);
            SaveModifiedChatRoom(i_result);
            SaveModifiedMembers(i_result);
            Vector newEventsVect = TokenizingUtils.ExtractTokensOnly(i_result, "&");
            Collections.sort(newEventsVect, new MessagesComparator());
            for (int i = 0; i < newEventsVect.size(); i++) {
                String currEvent = (String) newEventsVect.elementAt(i);

                if ((currEvent == null) || (currEvent.length() == 0)) {
                    currEvent = "";
                }
                if (currEvent.startsWith("message=")) {
                    SaveNewMessages(currEvent);
                } else if (currEvent.startsWith("topic=")) {
                    SaveNewTopics(currEvent);
                } else if (currEvent.startsWith("newmember=")) {
                    SaveNewMembers(currEvent);
                } else if (currEvent.startsWith("leftmember=")) {
                    SaveLeftMembers(currEvent);
                } else if (currEvent.startsWith("undelivered=")) {
                    SaveUndeliveredMessage(currEvent);
                }
            }
        }

        // save the new chat from the refresh
        private void SaveModifiedChatRoom(String i_result) {
            Vector chatRoomVect = TokenizingUtils.ExtractTokensOnly(i_result, "modchat=");
            if (chatRoomVect == null) {
                // no request for a new group - nothing to parse
            } else {
                ChatRoomList chatRooms = m_data.getChatRoomList();
                int elements = chatRoomVect.size();
                for (int i = 0; i < elements; i++) {
                    // Always reads index 0 and then removes it, so entries are taken in order.
                    String currChatRoom = (String) chatRoomVect.elementAt(0);
                    chatRoomVect.removeElementAt(0); // remove the first element

                    // Each entry is a "key:value;" list; a room without an id is skipped,
                    // otherwise it is added or updated with decoded name and topic and then gets
                    // its members.
                    String roomId = TokenizingUtils.ExtractSingleField(currChatRoom, "id:", ";");
                    String members = ""; 
                    String roomName = TokenizingUtils.ExtractSingleField(currChatRoom, "chatname:", ";");
                    String newTopic = TokenizingUtils.ExtractSingleField(currChatRoom, "topic:", ";");
                    TokenizingUtils.ExtractSingleField(currChatRoom, "start:", ";");
                    String lastMemberAdd = TokenizingUtils.ExtractSingleField(currChatRoom, "adder:", ";");
                    members = TokenizingUtils.ExtractSingleField(currChatRoom, "members:", ";");
                    if (roomId == null) {
                        TelroVikLogger.debug("Error: modcaht roomId was null, skipping ");
                    } else {
                        // add or update the topic
                        chatRooms.AddRoom(roomId, UrlEncoder.Decode(roomName), UrlEncoder.Decode(newTopic), lastMemberAdd);
                        SaveMembers(roomId, members);
                    }
                }

            }
        }

        // pulls a single undeliveredmessage from the result line here
        private void SaveUndeliveredMessage(String i_result) {
            if (i_result != null) {
                ChatRoomList chatRooms = m_data.getChatRoomList();

                String roomId = TokenizingUtils.ExtractSingleField(i_result, "roomid:", ";");
                String msgBody = TokenizingUtils.ExtractSingleField(i_result, "body:", ";");
                String msgTo = TokenizingUtils.ExtractSingleField(i_result, "to:", ";");
                String msgSent = TokenizingUtils.ExtractSingleField(i_result, "sent:", ";");
                TokenizingUtils.ExtractSingleField(i_result, "type:", ";");
                // sent: is taken as seconds and multiplied by 1000, so sent:120 gives 120000; a
                // missing value leaves 0.
                long sentInMillis = 0;
                if ((msgSent == null) || (msgSent.length() == 0)) {
                    TelroVikLogger.debug("Error in undelivered message. unable to parse the sent: value");
                } else {
                    sentInMillis = Integer.valueOf(msgSent).longValue();
                }

                // Room, body and recipient are all required; otherwise the event is only logged.
                if ((roomId == null) || (roomId.length() == 0) || (msgBody == null) || (msgBody.length() == 0) || (msgTo == null) || (msgTo.length() == 0)) {
                    TelroVikLogger.debug("Error in Undelivered message. roomId=" + roomId + ":i_to=" + msgTo + "msg=" + msgBody);
                } else {

                    String eventText = getResponseMessage(ActionResponse.CHAT_UNDELIVERED_MESSAGE, msgBody);
                    chatRooms.UndeliveredMsgEvent(true, roomId, msgTo, sentInMillis * 1000, eventText);
                    TelroVikLogger.debug("ChatEvent:UndeliveredMessage room=" + roomId);
                }
            }
        }

        // pulls a single message from the result line here
        private void SaveNewMessages(String i_result) {
            if (i_result != null) {
                ChatRoomList chatRooms = m_data.getChatRoomList();

                String roomId = TokenizingUtils.ExtractSingleField(i_result, "roomid:", ";");
                String msgBody = TokenizingUtils.ExtractSingleField(i_result, "body:", ";");
                String msgFrom = TokenizingUtils.ExtractSingleField(i_result, "from:", ";");

                if ((roomId == null) || (roomId.length() == 0) || (msgBody == null) || (msgBody.length() == 0) || (msgFrom == null) || (msgFrom.length() == 0)) {
                    TelroVikProxyImpl.this.debug("Error in message. Not adding roomId=" + roomId + ":i_from=" + msgFrom + "msg=" + msgBody);
                } else {
                    // Incoming messages are stamped with local time, not a server time, and each
                    // raises notifyIncomingMessage.
                    BuddyList buddyList = DataRepository.getInstance().getBuddyList();
                    chatRooms.NewMessageEvent(true, roomId, msgFrom, msgBody, System.currentTimeMillis(), buddyList);
                    TelroVikProxyImpl.this.debug(">>>>>>>>>>>>>>>>>>>>>>>>>>>>> ChatEvent:NewMessage room=" + roomId);
                    TelroVikProxyImpl.this.notifyIncomingMessage();
                }
            }
        }

        // pulls a single new topic from the result line here
        private void SaveNewTopics(String i_result) {
            if (i_result != null) {
                ChatRoomList chatRooms = m_data.getChatRoomList();

                String roomId = TokenizingUtils.ExtractSingleField(i_result, "roomid:", ";");
                // The topic text comes from name:, and the event names the changer by full name.
                String newTopic = TokenizingUtils.ExtractSingleField(i_result, "name:", ";");
                String changedBy = TokenizingUtils.ExtractSingleField(i_result, "changer:", ";");

                if ((roomId == null) || (roomId.length() == 0) || (newTopic == null) || (newTopic.length() == 0)) {
                    TelroVikLogger.debug("Error in newtopic. Not adding roomId=" + roomId + ":topic=" + newTopic);
                } else {
                    String eventTxt = getResponseMessage(ActionResponse.CHAT_TOPIC_CHANGED, getFullName(changedBy), newTopic);
                    chatRooms.TopicChangedEvent(true, roomId, changedBy, newTopic, System.currentTimeMillis(), eventTxt);
                    TelroVikLogger.debug("ChatEvent:NewTopic room=" + roomId + " newTopic=" + newTopic);
                }
            }
        }

        // pulls a set of new indexes from the result line here
        private void SaveNewIndexes(String i_result) {
            if (i_result != null) {
                Vector indexVect = TokenizingUtils.ExtractTokensOnly(i_result, "newindex=");
                if (indexVect == null) {
                    // no indexes are in the result line
                } else {
                    ChatRoomList chatRooms = m_data.getChatRoomList();
                    int elements = indexVect.size();
                    for (int i = 0; i < elements; i++) {
                        String currIndex = (String) indexVect.firstElement();
                        indexVect.removeElementAt(0);

                        // Each newindex entry moves a room from oldid to newid.
                        String roomId = TokenizingUtils.ExtractSingleField(currIndex, "oldid:", ";");
                        String newIndex = TokenizingUtils.ExtractSingleField(currIndex, "newid:", ";");

                        chatRooms.UpdateRoomId(roomId, newIndex);
                        TelroVikLogger.debug("ChatEvent:ChangeIndex room=" + roomId + " newIndex=" + newIndex);
                    }
                }
            }
        }

        // stores the highest event id found in the result line
        private void SaveEventId(String i_result) {
            Vector eventsVect = TokenizingUtils.ExtractTokensOnly(i_result, "&");
            // Starts from the stored id, or -2 if it cannot be parsed, and keeps the highest evtid
            // seen; stored "5" with evtids 3 and 9 stores 9. Nothing is stored when no token has
            // an evtid.
            int newid = -2;
            try {
                newid = Integer.valueOf(getEventId());
            } catch (Exception e) {
                TelroVikProxyImpl.this.error("invalid id", e);
            }
            boolean shouldUpdate = false;
            for (int i = 0; i < eventsVect.size(); i++) {
                String str_evtid = TokenizingUtils.ExtractSingleField((String) eventsVect.elementAt(i), "evtid:", ";");
                if (str_evtid != null && str_evtid.length() > 0) {
                    shouldUpdate = true;
                    int newEvtid = Integer.valueOf(str_evtid);
                    if (newEvtid > newid) {
                        newid = newEvtid;
                    }
                }
            }
            if (shouldUpdate) {
                setEventId(newid);
            }
        }

        // pulls a single member from the result line here
        private void SaveNewMembers(String i_result) {
            if (i_result != null) {
                ChatRoomList chatRooms = m_data.getChatRoomList();
                String roomId = TokenizingUtils.ExtractSingleField(i_result, "roomid:", ";");
                String newMember = TokenizingUtils.ExtractSingleField(i_result, "member:", ";");
                String addMember = TokenizingUtils.ExtractSingleField(i_result, "adder:", ";");
                String theFullname = "";

                // member: has the form "name+full name"; the full name from the buddy list is
                // tried before the listed one.
                Vector memberNames = TokenizingUtils.ExtractFieldByToken(newMember, "+");
                String theName = (String) memberNames.elementAt(0);
                String theListFullname = (String) memberNames.elementAt(1);

                if (theName != null && theName.length() != 0) {
                    theFullname = getFullName(theName);
                }

                if (theFullname.length() == 0 && theListFullname != null && theListFullname.length() > 0) {
                    theFullname = theListFullname;
                }

                if ((roomId == null) || (roomId.length() == 0) || (theName == null) || (theName.length() == 0)) {
                    TelroVikLogger.debug("Error in addmember. Not adding roomId=" + roomId + ":member=" + theName);
                } else {
                    // An event whose adder is the member itself is skipped.
                    if (TokenizingUtils.safeCompareTo(addMember, theName) == 0) {
                        TelroVikLogger.debug("Error ChatEvent:MemberAdded room=" + roomId + " member=" + theName + " dont add myself to chat");
                    } else {
                        String eventText = getResponseMessage(ActionResponse.MEMBER_ADDED_TO_CHAT, getFullName(addMember), theFullname);
                        DataRepository.getInstance().MemberAddedEvent(chatRooms, true, roomId, addMember, theName, theFullname, System.currentTimeMillis(), eventText);
                        TelroVikLogger.debug("ChatEvent:MemberAdded room=" + roomId + " member=" + theName);
                    }
                }
            }
        }

        // pulls the modified members from the result line here
        private void SaveModifiedMembers(String i_result) {
            if (i_result != null) {
                Vector modMembersVect = TokenizingUtils.ExtractTokensOnly(i_result, "modmember=");
                if (modMembersVect == null) {
                    // no modified members
                } else {
                    ChatRoomList chatRooms = m_data.getChatRoomList();
                    int elements = modMembersVect.size();
                    for (int i = 0; i < elements; i++) {
                        String currMember = (String) modMembersVect.firstElement();
                        modMembersVect.removeElementAt(0);

                        String roomId = TokenizingUtils.ExtractSingleField(currMember, "roomid:", ";");
                        String theMember = TokenizingUtils.ExtractSingleField(currMember, "member:", ";");
                        TokenizingUtils.ExtractSingleField(currMember, "adder:", ";");

                        String theFullname = "";
                        // Same "name+full name" form as for new members; the room's entry for that
                        // member gets the resolved full name.
                        Vector memberNames = TokenizingUtils.ExtractFieldByToken(theMember, "+");
                        String theName = (String) memberNames.elementAt(0);
                        String theListFullname = (String) memberNames.elementAt(1);
                        if (theName != null && theName.length() != 0) {
                            theFullname = getFullName(theName);
                        }
                        if (theFullname.length() == 0 && theListFullname != null && theListFullname.length() > 0) {
                            theFullname = theListFullname;
                        }
                        if ((roomId == null) || (roomId.length() == 0) || (theName == null) || (theName.length() == 0)) {
                            TelroVikLogger.debug("Error in newtopic. Not adding roomId=" + roomId + ":topic=" + theName);
                        } else {
                            chatRooms.ModifyMember(roomId, theName, theFullname);
                            TelroVikLogger.debug("ChatEvent:MemberModifed room=" + roomId + " member=" + theName + " fulname=" + theFullname);
                        }
                    }
                }
            }
        }

        // pulls a single member from the result line here
        private void SaveLeftMembers(String i_result) {
            if (i_result != null) {
                ChatRoomList chatRooms = m_data.getChatRoomList();

                String roomId = TokenizingUtils.ExtractSingleField(i_result, "roomid:", ";");
                String theMember = TokenizingUtils.ExtractSingleField(i_result, "member:", ";");
                // Left-member events carry no sender, so from stays empty.
                String from = "";

                if ((roomId == null) || (roomId.length() == 0) || (theMember == null) || (theMember.length() == 0)) {
                    TelroVikLogger.debug("Error in leftmember. Not adding roomId=" + roomId + ":member=" + theMember);
                } else {
                    String theFullname = "";
                    if (theMember == null || theMember.length() == 0) {
                        theFullname = "";
                    } else {
                        theFullname = getFullName(theMember);
                    }
                    // Falls back to the member name for display.
                    if (theFullname.length() == 0) {
                        theFullname = theMember;
                    }
                    String eventText = getResponseMessage(ActionResponse.MEMBER_LEFT_CHAT, theFullname);
                    chatRooms.MemberLeftEvent(true, roomId, from, theMember, System.currentTimeMillis(), eventText);
                    TelroVikLogger.debug("ChatEvent:MemberLeft room=" + roomId + " member=" + theMember);
                }
            }

        }

        // appends the members from the string of members
        private void SaveMembers(String i_roomId, String i_result) {
            if (i_result != null) {
                ChatRoomList chatRooms = m_data.getChatRoomList();

                // Members are separated by "|", each in "name+full name" form, and are added to
                // the room with the current buddy list.
                Vector parsedMembers = TokenizingUtils.ExtractFieldByToken(i_result, "|");
                if (parsedMembers != null) {
                    for (int j = 0; j < parsedMembers.size(); j++) {
                        Vector memberNames = TokenizingUtils.ExtractFieldByToken((String) parsedMembers.elementAt(j), "+");
                        String theName = (String) memberNames.elementAt(0);
                        String theFullname = (String) memberNames.elementAt(1);
                        chatRooms.AddMember(i_roomId, theName, theFullname, DataRepository.getInstance().getBuddyList());
                    }
                }

            }
        }

        public void setNewSleepTime(long i_newSleepTime) {
            // The new time and flag are set first and then the thread is interrupted, so run
            // applies the value when the sleep ends.
            m_newSleepTime = i_newSleepTime;
            m_needUpdateSleepTime = true;
            interrupt();
        }

        /**
         * Auto refresh loop; an interrupt applies a new sleep time
         */
        @Override
        public void run() {
            while (true) {
                m_doRefresh = true;
                try {
                    // A negative time skips the sleep.
                    if (0 <= m_currentSleepTime) {
                        sleep(m_currentSleepTime);
                    }
                } catch (InterruptedException e) {
                }
                // A wake from setNewSleepTime only applies the new period; no refresh happens on
                // that pass.
                if (m_needUpdateSleepTime) {
                    m_needUpdateSleepTime = false;
                    m_currentSleepTime = m_newSleepTime;
                    m_doRefresh = false;
                }
                // A normal wake while logged in stretches the period by 15% and queues a delta
                // refresh with chats.
                if (m_doRefresh && IsLoggedIn()) {
                    TelroVikLogger.debug("AUTO REFRESH");
                    m_currentSleepTime *= TIMER_INCREASE_FACTOR;
                    refreshBuddies(false, 1);
                }
            }
        }

        /**
         * Parse buddy list received
         * 
         * @param result
         *            Raw btl result
         */
        private void parseBuddyList(String result, boolean i_isFull) {
            BuddyList newBuddyList = null;

            // A full reply builds a new list, so buddies missing from it disappear; a delta, or a
            // null reply, updates the current list in place. Either way the result is stored back.
            if (i_isFull && result != null) {
                newBuddyList = new BuddyList();
            } else {
                newBuddyList = DataRepository.getInstance().getBuddyList();
            }

            Vector tokenizedResult = TokenizingUtils.ExtractFieldByToken(result, "&");
            for (int i = 0; i < tokenizedResult.size(); i++) {
                String currBuddy = (String) tokenizedResult.elementAt(i);
                // Entries that ExtractSingleBuddy cannot parse are skipped.
                String[] data = TokenizingUtils.ExtractSingleBuddy(currBuddy);
                if (data != null) {
                    String theId = data[0];
                    String theBuddyName = data[1];
                    String theFullname = data[2];
                    theFullname = UrlEncoder.Decode(theFullname);
                    String theStatus = data[3];

                    // Status words map to SkypeStatus values; any unknown word becomes OFFLINE.
                    if (TokenizingUtils.safeCompareTo(theStatus, "SKYPEOUT") == 0) // skypeout buddy
                    {
                        InsertList(theId, theBuddyName, theFullname, SkypeStatus.SKYPEPHONE, newBuddyList);
                    } else if (TokenizingUtils.safeCompareTo(theStatus, "ONLINE") == 0) {
                        InsertList(theId, theBuddyName, theFullname, SkypeStatus.ONLINE, newBuddyList);
                    } else if (TokenizingUtils.safeCompareTo(theStatus, "DND") == 0) {
                        InsertList(theId, theBuddyName, theFullname, SkypeStatus.DO_NOT_DISTURB, newBuddyList);
                    } else if (TokenizingUtils.safeCompareTo(theStatus, "NA") == 0) {
                        InsertList(theId, theBuddyName, theFullname, SkypeStatus.NOT_AVAILABLE, newBuddyList);
                    } else if (TokenizingUtils.safeCompareTo(theStatus, "AWAY") == 0) {
                        InsertList(theId, theBuddyName, theFullname, SkypeStatus.AWAY, newBuddyList);
                    } else if (TokenizingUtils.safeCompareTo(theStatus, "SKYPEME") == 0) {
                        InsertList(theId, theBuddyName, theFullname, SkypeStatus.SKYPEME, newBuddyList);
                    } else if (TokenizingUtils.safeCompareTo(theStatus, "INVISIBLE") == 0) {
                        InsertList(theId, theBuddyName, theFullname, SkypeStatus.INVISIBLE, newBuddyList);
                    } else if (TokenizingUtils.safeCompareTo(theStatus, "PENDING") == 0) {
                        InsertList(theId, theBuddyName, theFullname, SkypeStatus.PENDING, newBuddyList);
                    } else {
                        InsertList(theId, theBuddyName, theFullname, SkypeStatus.OFFLINE, newBuddyList);
                    }
                }
            }

            DataRepository.getInstance().setBuddyList(newBuddyList);
        }

        // insert or update a buddy in the list and in the chat rooms
        private void InsertList(String i_buddyId, String i_rsid, String i_fullName, SkypeStatus i_skStatus, BuddyList i_buddyList) {
            i_skStatus.ordinal();

            // Existing entries are found by the URL-decoded name.
            String buddyName = UrlEncoder.Decode(i_rsid);

            if (i_buddyList.FindBuddy(buddyName)) {
                Buddy theBuddy = i_buddyList.GetBuddy(buddyName);
                // The entry changes only when id, status or full name differ. A full name of a
                // single space keeps the stored one. A changed buddy is removed and added again.
                String fullName = TokenizingUtils.safeCompareTo(i_fullName, " ") == 0 ? theBuddy.getFullName() : UrlEncoder.UTF8Decode(i_fullName);
                if (TokenizingUtils.safeCompareTo(theBuddy.getId(), i_buddyId) != 0
                        || TokenizingUtils.safeCompareTo(theBuddy.getFullName(), fullName) != 0 || theBuddy.getStatus() != i_skStatus) {
                    theBuddy.setId(i_buddyId);
                    theBuddy.setStatus(i_skStatus);
                    theBuddy.setFullName(fullName);
                    i_buddyList.RemoveBuddy(theBuddy.getName());
                    i_buddyList.addBuddy(theBuddy);
                    // The same change is copied to the buddy's entry in every chat room where it
                    // appears.
                    ChatRoomList chatRooms = m_data.getChatRoomList();
                    for (int iChatRoom = 0; iChatRoom < chatRooms.size(); iChatRoom++) {
                        ChatRoom currRoom = chatRooms.GetRoomAt(iChatRoom);
                        BuddyList chatBuddies = currRoom.getParticipants();
                        if (chatBuddies.FindBuddy(i_rsid)) {
                            Buddy currBuddy = chatBuddies.GetBuddy(i_rsid);
                            currBuddy.setStatus(i_skStatus);
                            currBuddy.setFullName(fullName);
                        }
                    }
                }
            } else {
                // A new buddy is added with decoded name and full name, and any matching chat
                // participant gets its status.
                Buddy theBuddy = new Buddy(UrlEncoder.Decode(i_rsid), UrlEncoder.UTF8Decode(i_fullName), i_buddyId, i_skStatus);
                i_buddyList.addBuddy(theBuddy);
                ChatRoomList chatRooms = m_data.getChatRoomList();
                for (int iChatRoom = 0; iChatRoom < chatRooms.size(); iChatRoom++) {
                    ChatRoom currRoom = chatRooms.GetRoomAt(iChatRoom);
                    BuddyList chatBuddies = currRoom.getParticipants();
                    if (chatBuddies.FindBuddy(i_rsid)) {
                        Buddy currBuddy = chatBuddies.GetBuddy(i_rsid);
                        currBuddy.setStatus(i_skStatus);
                        currBuddy.setFullName(i_fullName);
                    }
                }
            }
        }

        /**
         * Get the skype credit beautified for display
         * 
         * @param i_rawCredit
         *            Credit as a raw string of cents
         * @return Skype credit as a string of euros.cents
         */
        private String SkypeCreditDisplay(String i_rawCredit) {

            int credit = 0;
            try {
                // A non-number leaves credit at 0, shown as "0.00".
                credit = Integer.parseInt(i_rawCredit);
            } catch (NumberFormatException e) {
                TelroVikLogger.debug("NumberFormatException for &pstnbalance=" + credit);
            }
            // Example: 1234 gives "12.34" and 5 gives "0.05", since cents below 10 get a leading
            // zero.
            Integer euros = new Integer(credit / 100);
            Integer cents = new Integer(credit % 100);
            String display = "";
            if (cents.intValue() < 10) {
                display = euros.toString() + ".0" + cents.toString();
            } else {
                display = euros.toString() + "." + cents.toString();
            }
            return display;
        }

    }

	/**
	 * Keeps what a reply handler needs to undo or report a local change: the room id, the local
	 * event time, an info text (message, old topic or member list) and, for messages, the
	 * participants' display names.
	 */
	class SentEvent {

        private String m_chatRoomId;

        private long m_timeStamp;

        private String m_info;

        private String m_from;

        public SentEvent(String i_chatRoomId, long i_timeStamp) {

            m_chatRoomId = i_chatRoomId;
            m_timeStamp = i_timeStamp;
            m_info = "";
            m_from = "";
        }

        public SentEvent(String i_chatRoomId, long i_timeStamp, String i_info) {

            m_chatRoomId = i_chatRoomId;
            m_timeStamp = i_timeStamp;
            m_info = i_info;
            m_from = "";
        }

        public SentEvent(String i_chatRoomId, long i_timeStamp, BuddyList i_participants, String i_info) {
            m_chatRoomId = i_chatRoomId;
            m_timeStamp = i_timeStamp;
            m_info = i_info;
            m_from = "";
            // Names are joined with ", ", each replaced by its full name when non-empty;
            // participants "a" with full name "A One" and "b" not in the list give "A One, b".
            for (int i = 0; i < i_participants.size(); i++) {
                String currBuddy = i_participants.get(i).getName();
                String fullName = getFullName(currBuddy);
                if (fullName.length() > 0) {
                    currBuddy = fullName;
                }
                m_from += currBuddy;

                if (i + 1 < i_participants.size()) {
                    m_from += ", ";
                }
            }
        }

        public String GetRoomId() {
            return m_chatRoomId;
        }

        public long GetTimeStamp() {
            return m_timeStamp;
        }

        public String GetInfo() {
            return m_info;
        }

        public String GetTruncatedInfo() {
            // Cuts the text at its second space and appends "..."; "one two three" has spaces at 3
            // and 7 and becomes "one two...". With fewer than two spaces the text is returned
            // whole.
            int lastSpace = 0;

            int spaceNo = 0;
            for (int i = 0; i < m_info.length(); i++) {
                if (m_info.charAt(i) == ' ') {
                    lastSpace = i;
                    spaceNo++;
                }
                if (spaceNo == 2) {
                    break;
                }
            }
            if (spaceNo < 2) {
                return m_info;
            } else {
                return m_info.substring(0, lastSpace) + "...";
            }
        }

        public String GetFrom() {
            return m_from;
        }

    }
    
}
