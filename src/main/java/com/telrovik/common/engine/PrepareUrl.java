/*
 * Builds the request URLs that the client sends to its server scripts, with one public method for
 * each kind of request. Each method joins a host read from the preferences object (the main host,
 * the call host or the push host), a script path taken from the constant fragments below, the
 * current session id and the request's own parameters. Most of them end with getUrlSuffix, which
 * draws a new sequence number from the preferences. The preferences and the proxy are given to the
 * constructor and read on every call, so each URL reflects the session, language and host state at
 * the moment it is built.
 */
package com.telrovik.common.engine;

import com.telrovik.android.store.SkypePreferences;
import com.telrovik.android.utils.HttpStatistics;
import com.telrovik.android.utils.TelroVikLogger;
import com.telrovik.android.utils.UrlEncoder;

/***********************************************************************
 *
 * Prepares the URLs needed by the Telrovik COM for calls
 *
 ***********************************************************************/

public class PrepareUrl implements TelroVikProtocolConstants
{

    /**
     * The First/Second/Third fields are fragments joined in that order. The first fragment carries
     * the script path and opens the query string, and the later ones begin with "&" to add each
     * parameter name.
     */
    private final String m_createSessionFirst = "/script/create_session.pl";
    private final String m_createSessionSecond = "?oldsid=";

    /**
     * The registration fragments are appended by GetRegisterUrl in the order name, pass, version,
     * sid, build, capabilities, optional new, fwdnbr and act, device, lang and firstuse.
     */
    private final String m_registerUrlFirst = "/script/get_reg_key.pl?name=";
    private final String m_registerUrlSecond = "&pass=";
    private final String m_registerUrlThird = "&version=";
    private final String m_registerFwdNumber = "&fwdnbr=";
    private final String m_registerFwdAction = "&act=";
    private final String m_registerSessionID = "&sid=";
    private final String m_registerNewAccount = "&new=1";
    private final String m_registerDevice = "&device=";
    private final String m_registerFirstUse = "&firstuse=";
    private final String m_registerLanguage = "&lang=";



    private final String m_requestBuddiesUrl = "/script/buddy_txt_list.pl?sid=";
    private final String m_requestBuddiesLang = "&lan=";
    private final String m_requestBuddiesBg = "&bg=";
    
    private final String m_requestPrepareCallFirst = "/script/prepare_call.pl?sid=";
    private final String m_requestPrepareCallName = "&name=";
    private final String m_requestPrepareCallDest = "&dest=";

    private final String m_requestLogout = "/script/logoff.pl?sid=";
    private final String m_requestLogoutMin = "&http-min=";
    private final String m_requestLogoutMax = "&http-max=";
    /**
     * These fragments are filled from HttpStatistics by AddStatistics and appended only to the
     * logout URL.
     */
    private final String m_requestLogoutRavg = "&http-ravg=";
    private final String m_requestLogoutWs = "&http-ws=";
    private final String m_requestLogoutConn = "&http-conn=";

    private final String m_requestLogoutTimeout = "&http-timeout=";
    private final String m_requestLogoutTimeoutNum = "&http-ts=";

    private final String m_sendChatFirst = "/script/send_txt.pl?sid=";
    private final String m_sendChatSecond = "&chatroom=";
    private final String m_sendChatThird = "&message=";

    private final String m_callForwardFirst = "/script/set_call_fwd.pl?sid=";
    private final String m_callForwardSecond = "&act=";
    private final String m_callForwardThird = "&nbr=";


    private final String m_addContactFirst = "/script/addbuddy.pl?sid=";
    private final String m_addContactSecond = "&buddy=";
    private final String m_addContactThird = "&msg=";


    /**
     * This is the same script path and buddy parameter as the plain add-contact fragments; the
     * only difference is the optional "&dname=" display-name parameter.
     */
    private final String m_addSkypeContactFirst = "/script/addbuddy.pl?sid=";
    private final String m_addSkypeContactSecond = "&buddy=";
    private final String m_addSkypeContactThird = "&dname=";


    private final String m_removeContactFirst = "/script/rembuddy.pl?sid=";
    private final String m_removeContactSecond = "&buddy=";

    private final String m_setMyStatusFirst = "/script/change_own_state.pl?sid=";
    private final String m_setMyStatusSecond = "&status=";

    private final String m_authFirst = "/script/auth.pl?sid=";
    private final String m_authSecond = "&id=";
    private final String m_authThird = "&resp=";


    private final String m_getHelp = "/script/getHelp.pl?lang=";


    private final String m_getCreateChatFirst = "/script/createChatRoom.pl?sid="; // createChatRoom.pl?sid=10&target=rom_test
    private final String m_getCreateChatSecond = "&target=";
    private final String m_getCreateChatThird = "&hint=";

    private final String m_getChatsFirst = "/script/getChatData.pl?sid=";

    private final String m_changeChatTopicFirst = "/script/changeChatTopic.pl?sid=";
    private final String m_changeChatTopicSecond = "&chatroom=";
    private final String m_changeChatTopicThird = "&topic=";

    private final String m_addChatBuddyFirst = "/script/addChatBuddies.pl?sid=";
    private final String m_addChatBuddySecond = "&chatroom=";
    private final String m_addChatBuddyThird = "&buddies=";

    private final String m_leaveChatFirst = "/script/leaveChat.pl?sid=";
    private final String m_leaveChatSecond = "&chatroom=";

    /**
     * This prefix is shared by getUrlSuffix and by the session-creation URL that has an old
     * session id.
     */
    private final String m_SeqId = "&seq=";
    private final String m_getGatewayList = "/script/get_gw_list.pl?sid=";
    private final String m_setGatewayList = "/script/set_gateway.pl?sid=";

    // External interfaces
    private SkypePreferences skypeProperties = null;
    
    /**
     * The push keep-alive script sits under /cgi-bin/ rather than /script/ and is joined to the
     * push host, not the main host.
     */
    private final String m_pushConnection = "/cgi-bin/alive.pl?sid=";
    
    private TelroVikProxyImpl proxy = null;
    
    public TelroVikProxyImpl getProxy()
    {
    	return proxy;
    }

    /**
     * Both references are stored as given and read on every URL build. A null preferences object
     * would fail at the first build, not here.
     */
    public PrepareUrl(TelroVikProxyImpl proxy, SkypePreferences i_skypeProperties)
    {
    	this.proxy = proxy;
        skypeProperties = i_skypeProperties;

    }

    //
    // Get a unique suffix for the URL
    // append to any Url for Telrovik Communcation
    //
    private String getUrlSuffix()
    {
        // Each call consumes a new sequence id from the preferences, so two URLs built one after
        // the other carry different seq values.
        String seqNum = String.valueOf(skypeProperties.createNewUniqueSeqId());

        // The result ends with the "&clid=" parameter name and adds no value after it.
        return m_SeqId + seqNum + "&clid=";

    }

    //
    // Creates the URL for requesting session parameters
    //
    public String GetCreateSessionUrl()
    {

        String oldsid = skypeProperties.getSessionId();

        String backupHost = skypeProperties.getBackupHost();
        TelroVikLogger.debug("GetCreateSessionUrl oldsid=" + oldsid
                + " backupHost=" + backupHost);

        // With no backup host stored, the main host is reset to its default before the session URL
        // is built.
        if (backupHost == null || backupHost.length() == 0)
        {
            this.skypeProperties.resetSkypeHostToDefault();
        }
        else
        {
            // When a backup host exists, the current host is kept only if it equals the backup
            // host exactly; any other host is reset to the default. For example, current "h1" with
            // backup "h2" causes a reset, while current "h2" with backup "h2" is left as it is.
            if (this.skypeProperties.getSkypeHost().compareTo(backupHost)!=0)
            {
                this.skypeProperties.resetSkypeHostToDefault();
            }

        }

        String theUrl = "";

        // Without a previous session id, the URL carries only the sequence number and the "&clid="
        // name, and the client id is not appended.
        if (oldsid == null || oldsid.length() == 0)
        {
            theUrl = skypeProperties.getSkypeHost() + m_createSessionFirst
                    + "?seq=" + skypeProperties.createNewUniqueSeqId()
                    + "&clid=";

        }
        else
        {
            // When a previous session id exists, it is sent as oldsid ahead of the sequence
            // number, and the proxy's client id is then appended after "&clid=".
            theUrl = skypeProperties.getSkypeHost() + m_createSessionFirst
                    + m_createSessionSecond + oldsid + m_SeqId
                    + skypeProperties.createNewUniqueSeqId() + "&clid=";

            theUrl += this.proxy.getClientId();
        }

        return theUrl;

    }

    public String GetRegisterUrl(boolean i_newAccount)
    {
    	// The capability versions are fixed here and sent as "&cap=chat:2,push:2".
    	int pushVersion = 2;
    	int chatVersion = 2;
        String version = this.proxy.getClientVersion();
        String build = this.proxy.getBuildNumber();
        
        StringBuffer urlBuffer = new StringBuffer();
        // The user name and password are URL-encoded, but the version value is sent as
        // "version.build" taken straight from the proxy, and the build is sent again later as its
        // own parameter.
        urlBuffer.append(skypeProperties.getSkypeHost()).append(m_registerUrlFirst)
        .append(UrlEncoder.encode(skypeProperties.getUsername()))
        .append(m_registerUrlSecond)
        .append(UrlEncoder.encode(skypeProperties.getPassword()))
        .append(m_registerUrlThird + version + "." + build);
        
        // Append session ID
        urlBuffer.append(m_registerSessionID)
		.append(skypeProperties.getTempSessionId());

		// Append build
		urlBuffer.append("&build=").append(build);
		
		// Append capabilities
		urlBuffer.append("&cap=chat:").append(chatVersion).append(",push:").append(pushVersion);
		// Append register new
        if (i_newAccount)
        {
            urlBuffer.append(m_registerNewAccount);
        }

        // Append Forward number
        if (skypeProperties.getForwardNumber().length() > 1)
        {
            urlBuffer.append(m_registerFwdNumber)
            .append(UrlEncoder.encode(skypeProperties.getForwardNumber()))
            .append(m_registerFwdAction)
            .append(skypeProperties.getForwardEnabled() ? "1" : "0");

        } else
        {
            urlBuffer.append(m_registerFwdNumber).append(m_registerFwdAction).append("0");
        }

        // Append Device
        String device = proxy.getDeviceName();
        // Append Language
        String lang = proxy.getCurrentLanguage();
        // Null device or language values from the proxy fall back to these defaults; neither value
        // is URL-encoded.
        if (device == null) device = "unkown";
        if (lang == null) lang = "EN";
        
        urlBuffer.append(m_registerDevice).append(device)
        .append(m_registerLanguage).append(lang);

        // Append FirstUse
        if (skypeProperties.getFirstTime().length() == 0)
        {
        	skypeProperties.setFirstTime();
        }
        
        urlBuffer.append(m_registerFirstUse).append(skypeProperties.getFirstTime());
        // Append Sequence ID
        urlBuffer.append(getUrlSuffix());

        String theUrl = urlBuffer.toString();

        return theUrl;
    }

    public String GetBuddyDeltaListUrl(boolean isLoginProcess)
    {
        // The delta and full variants differ only in the trailing full flag added after the
        // sequence suffix.
        return GetBuddyTextList(isLoginProcess) + "&full=0";
    }

    public String GetBuddyFullListUrl(boolean isLoginProcess)
    {
        return GetBuddyTextList(isLoginProcess) + "&full=1";
    }

    public String GetFullBuddyAndChatURL(boolean isLoginProcess,boolean inBackground)
    {
    	
        String url = GetBuddyTextList(isLoginProcess);
        
        // Only when not in the background are the full flag, the chat flag gcd=1 and the last
        // event id appended. A background call returns the plain buddy-list URL with no full
        // parameter.
        if (!inBackground)
        {
        	url += "&full=1&gcd=1&lastevent=" + this.skypeProperties.getEventId();
        }
        
        return url;
        
    }
    public String GetDeltaBuddyAndChatURL(boolean isLoginProcess)
    {
        // The stored event id is sent as lastevent so that the server can return only the events
        // after it.
        return GetBuddyTextList(isLoginProcess) + "&full=0&gcd=1&lastevent=" + this.skypeProperties.getEventId();
    }

    private String GetBuddyTextList(boolean isLoginProcess)
    {
        String btl = skypeProperties.getSkypeHost() + m_requestBuddiesUrl + skypeProperties.getSessionId();
        // During login, bg is always 0. Outside login, bg follows the proxy's background state: 1
        // in the background, 0 in the foreground.
        if (isLoginProcess)
        {
            btl += m_requestBuddiesBg + "0";
        }
        else
        if (proxy.isInBackground())
            btl += m_requestBuddiesBg + "1";
        else
            btl += m_requestBuddiesBg + "0";
        btl += m_requestBuddiesLang + proxy.getCurrentLanguage();
        // Add battery level and signal level
        if (proxy.isBatteryRequired())
        	btl += "&batt=" + proxy.getBatteryLevel() + "&rsl=" + proxy.getSignalLevel();
        btl += getUrlSuffix();
        return btl;
    }

    public String GetLogoutUrl()
    {
        // A plain logout carries only the session id and the sequence suffix, and it serves as the
        // base for the statistics variant.
        return skypeProperties.getSkypeHost() + m_requestLogout + skypeProperties.getSessionId()
                + this.getUrlSuffix();
    }

    public String GetLogoutUrlWithStatistics(HttpStatistics i_statistics)
    {
        // The statistics are appended after the sequence suffix, so they follow "&clid=" in the
        // final URL.
        return GetLogoutUrl() + AddStatistics(i_statistics);
    }

    public String GetHelpUrl()
    {
        String clientLanguage = proxy.getCurrentLanguage();
        // The language from the proxy is inserted as given, so a null value would appear as the
        // text "null".
        return skypeProperties.getSkypeHost() + m_getHelp + clientLanguage + getUrlSuffix();
    }

    public String GetPrepareCallUrl(String i_buddyName,String i_buddyId)
    {
        // This URL uses the call host from the preferences rather than the main host. The buddy
        // name is inserted as given, while only the destination id passes through UrlEncoder.
        return  this.skypeProperties.getCallUrl() + this.m_requestPrepareCallFirst  + this.skypeProperties.getSessionId() 
          + this.m_requestPrepareCallName +  i_buddyName + this.m_requestPrepareCallDest + UrlEncoder.encode(i_buddyId) + getUrlSuffix();
            
    }
    
    public String GetPrepareSkypeoutCallUrl(String i_buddyName)
    {
        // The out-call variant sends no name parameter; the encoded buddy name becomes the
        // destination.
        return  this.skypeProperties.getCallUrl() + this.m_requestPrepareCallFirst  + this.skypeProperties.getSessionId() 
          + this.m_requestPrepareCallDest + UrlEncoder.encode(i_buddyName) + getUrlSuffix();
            
    }


    public String formatAddContactUrl(String buddyName, String messageToBuddy)
    {
        // /script/addbuddy.pl?sid=15&buddy=1234566&msg=HELLO
        StringBuffer buffer = new StringBuffer();
        buffer.append(skypeProperties.getSkypeHost()).append(m_addContactFirst)
        .append(skypeProperties.getSessionId())
        .append(m_addContactSecond)
        .append(UrlEncoder.encode(buddyName));
        // The msg parameter is left out when the message is empty. Because messageToBuddy is
        // dereferenced here, a null message throws.
        if (messageToBuddy.length() != 0)
        {
            buffer.append(m_addContactThird)
            .append(UrlEncoder.encode(messageToBuddy));
        }
        buffer.append(this.getUrlSuffix());

        return buffer.toString();
    }


    public String GetAddSkypeBuddyUrl(String i_skypeNumber, String i_skypeName)
    {
        // Add Skype buddy Url, with an optional display name

        String theUrl = skypeProperties.getSkypeHost() + m_addSkypeContactFirst
                + skypeProperties.getSessionId() + m_addSkypeContactSecond
                + UrlEncoder.encode(i_skypeNumber);

        // The display name is added only when it is neither null nor empty, unlike
        // formatAddContactUrl, which does not check for null.
        if (i_skypeName != null && i_skypeName.length() != 0)
            theUrl += m_addSkypeContactThird + UrlEncoder.encode(i_skypeName);

        theUrl += getUrlSuffix();
        return theUrl;
    }

    public String GetRemoveBuddyUrl(String i_buddy)
    {

        return skypeProperties.getSkypeHost() + m_removeContactFirst
                + skypeProperties.getSessionId() + m_removeContactSecond
                + UrlEncoder.encode(i_buddy) + getUrlSuffix();
    }

    public String GetAuthorizeUrl(String i_authId, boolean i_authorize)
    {
        // Both branches build the same URL and differ only in whether the ACCEPT or the REJECT
        // constant from TelroVikProtocolConstants is sent as resp.
        if (i_authorize)
        {
            return skypeProperties.getSkypeHost() + m_authFirst + skypeProperties.getSessionId()
                    + m_authSecond + i_authId + m_authThird + ACCEPT + this.getUrlSuffix();
        }

        return skypeProperties.getSkypeHost() + m_authFirst + skypeProperties.getSessionId()
                + m_authSecond + i_authId + m_authThird + REJECT + this.getUrlSuffix();
    }

    public String GetSetStatusUrl(String i_newStatus)
    {
        return skypeProperties.getSkypeHost() + m_setMyStatusFirst + skypeProperties.getSessionId()
                + m_setMyStatusSecond + i_newStatus + this.getUrlSuffix();
    }

    public String GetSetFwdNumberUrl()
    {

        // The act flag reflects the stored forward-enabled setting. Unlike registration, the
        // number is sent even when it is short or empty.
        String theUrl = skypeProperties.getSkypeHost() + m_callForwardFirst
                + skypeProperties.getSessionId() + m_callForwardSecond
                + (skypeProperties.getForwardEnabled() ? "1" : "0");

        return theUrl + m_callForwardThird
                + UrlEncoder.encode(skypeProperties.getForwardNumber()) + this.getUrlSuffix();
    }

    //
    // Creates a new chat room with 1 or more buddies
    //
    public String GetCreateChatUrl(String i_chatBuddies)
    {
        // i_chatBuddies is appended as given as the target parameter.
        return skypeProperties.getSkypeHost() + m_getCreateChatFirst + skypeProperties.getSessionId()
                + m_getCreateChatSecond + i_chatBuddies + this.getUrlSuffix();
    }

    //
    // Creates an old chat room that was in the TelrovikDB
    //
    public String GetRestoreChatUrl(String i_chatBuddies, String i_chatName)
    {

        String theUrl = skypeProperties.getSkypeHost() + m_getCreateChatFirst
                + skypeProperties.getSessionId() + m_getCreateChatSecond + i_chatBuddies;

        // Restoring reuses the create-chat script and adds the encoded chat name as the hint
        // parameter.
        return theUrl + m_getCreateChatThird + UrlEncoder.encode(i_chatName) + this.getUrlSuffix();
    }

    public String GetChatsUrl()
    {
        // Like the combined buddy-and-chat request, this sends the stored event id as lastevent.
        return skypeProperties.getSkypeHost() + m_getChatsFirst + skypeProperties.getSessionId()
                + "&lastevent=" + skypeProperties.getEventId() + this.getUrlSuffix();
    }

    public String formatSendChatUrl(String i_chatRoomId, String messageText)
    {
        StringBuffer buffer = new StringBuffer();
        // Only the message text is encoded; the chat room id is inserted as given.
        buffer.append(skypeProperties.getSkypeHost()).append(m_sendChatFirst).append(skypeProperties.getSessionId())
        .append(m_sendChatSecond).append(i_chatRoomId)
        .append(m_sendChatThird).append(UrlEncoder.encode(messageText));
        String url = buffer.toString();
        url += this.getUrlSuffix();
        return url;
    }

    public String GetChangeChatTopicUrl(String i_chatRoomId, String i_newTopic)
    {
        String theUrl = skypeProperties.getSkypeHost() + m_changeChatTopicFirst
                + skypeProperties.getSessionId() + m_changeChatTopicSecond + i_chatRoomId;
        // The topic goes through encodeUTF8, whereas the other requests in this class use
        // UrlEncoder.encode.
        return theUrl + m_changeChatTopicThird + UrlEncoder.encodeUTF8(i_newTopic)+this.getUrlSuffix();
    }

    public String GetAddChatBuddyUrl(String i_chatRoomId, String i_newBuddies)
    {
        return skypeProperties.getSkypeHost() + m_addChatBuddyFirst + skypeProperties.getSessionId()
                + m_addChatBuddySecond + i_chatRoomId + m_addChatBuddyThird + i_newBuddies + this.getUrlSuffix();
    }

    public String GetLeaveChatUrl(String i_chatRoomId)
    {
        return skypeProperties.getSkypeHost() + m_leaveChatFirst + skypeProperties.getSessionId()
                + m_leaveChatSecond + i_chatRoomId+this.getUrlSuffix();
    }

    public String GetGatewayListUrl()
    {
        return skypeProperties.getSkypeHost() + m_getGatewayList + skypeProperties.getSessionId() + this.getUrlSuffix();
    }

    public String GetSetGatewayUrl(String i_id)
    {
        // The gateway id is appended as given under the id parameter.
        return skypeProperties.getSkypeHost() + m_setGatewayList + skypeProperties.getSessionId() + "&id=" + i_id + this.getUrlSuffix();
    }
    
    
    /////////////////////////////////////////////////////////////////////////
    public String GetPushHost ()
    {  	
    	// The push host is read from the preferences on every call and reduced to a bare host name
    	// by extractHostname.
    	String url = this.skypeProperties.getPushHost();
    	return extractHostname(url);
    }
    
    // Strips a leading "http://" and any ":port" part from the url
    private static String extractHostname(String url){
    	
    	String result = url;
    	
    	if (url == null)
    	{
    		result = null;
    	}
    	else
    	{
    		url = url.trim();
    		
    		if (url.startsWith("http://"))
    		{
    			url = url.substring(7);
    		}
    		
    		int pos = url.indexOf(':');
    		if (pos >= 0)
    		{
    			result = url.substring(0,pos);
    		}
    		else
    		{
    			result = url;
    		}
    	}
    	
    	return result;
    	
    }
    
    public static void main(String[] args) {
    	
		String test = extractHostname("http://dev5.example:80");
		
		System.out.println(test);
	}
        
    public String GetPushSendStringUrl ()
    {  	
    	// The push URL keeps the full push host, including any scheme and port, and unlike the
    	// other requests it gets no sequence suffix.
    	return this.skypeProperties.getPushHost() + this.m_pushConnection + skypeProperties.getSessionId();
    }
    

    private String AddStatistics(HttpStatistics i_statistics)
    {
        // EvaluateStatistics is called before any getter so that the minimum, maximum, average and
        // timeout values read next reflect the current samples.
        i_statistics.EvaluateStatistics();
        long min = i_statistics.GetMin();
        long max = i_statistics.GetMax();
        long avg = i_statistics.GetAverage();
        String ws = i_statistics.GetWindowSize();
        long timeout = i_statistics.GetTimeoutTime();
        
        long timeoutNum = i_statistics.GetTimeoutAmount();
        
        TelroVikLogger.debug("Connection Statistics: http-min=" + min + " http-max=" + max
                + " http-avg=" + avg + " http-ws" + ws + "timeout=" + timeout + "timeoutNum=" + timeoutNum);

        // The values are appended in the order min, max, ravg, ws, timeout and ts. The average is
        // sent under the name http-ravg, and the timeout count under http-ts.
        String statistics = this.m_requestLogoutMin + min + this.m_requestLogoutMax + max + this.m_requestLogoutRavg + avg
                + this.m_requestLogoutWs + ws + this.m_requestLogoutTimeout + timeout + this.m_requestLogoutTimeoutNum + timeoutNum;
        
        return statistics;

    }

}
