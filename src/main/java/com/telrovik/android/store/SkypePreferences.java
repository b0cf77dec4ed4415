package com.telrovik.android.store;

import android.net.Uri;

import com.telrovik.android.utils.TokenizingUtils;

import java.io.File;
import java.util.Calendar;
import java.util.Date;

/**
 * Typed preferences kept by ConfigObject under the string keys defined in the constructor. The
 * transient fields are plain fields, not defined properties, so the getString/setBoolean-style
 * accessors never read or write them.
 */
public class SkypePreferences extends ConfigObject {
    static private final long[] VIBRATE_SEQUENCE = new long[]{100, 100, 100, 200};
    private transient boolean enableCreditWarning = true;
    private transient boolean notifiedForCommunicationError;
    private transient String messageToShow;
    private transient String messageTitle;
    private transient boolean forcedUpgrade;
    private transient String upgradeUrl;
    private transient String originalPhoneNumber;
    private transient boolean afterSignin;
    private transient boolean afterSignOut;
    private transient Uri notificationSoundUri;
    private transient boolean autoPilot = false;
    /**
     * All instances share the same static array, so callers must not modify the array returned by
     * getVibrateSequence.
     */
    private transient long[] vibrateSequence = VIBRATE_SEQUENCE;

    public SkypePreferences() {
        super("SkypePreferences");

        // Every key read or written below must be defined here with the same name and type; the
        // third argument is the value used until one is set.
        defineProperty("defaultSkypeHost", String.class,"http://gw1.service.example");
        defineProperty("backupHost", String.class,"http://gw1.service.example");
        defineProperty("baseUrl", String.class, "http://gw1.service.example");
        defineProperty("sessionId", String.class,"");
        defineProperty("battRequest", int.class, 0);
        defineProperty("eventId", String.class,"");
        defineProperty("username", String.class,"");
        defineProperty("password", String.class,"");
        defineProperty("serverGatewayRegionName", String.class,"");
        defineProperty("serverGatewayRegionId", String.class,"");
        defineProperty("clientGatewayRegionName", String.class,"");
        defineProperty("clientGatewayRegionId", String.class,"");
        // This default "+" differs from the empty string that setForwardNumber stores for blank
        // input.
        defineProperty("forwardNumber", String.class,"+");
        defineProperty("fwdNumMatch", String.class,"");
        defineProperty("firstTime", String.class, "");
        defineProperty("callUrl", String.class, "");
        defineProperty("callNumber", String.class,"");
        defineProperty("serverVersion", String.class,"");
        defineProperty("pushHost", String.class,"");
        defineProperty("inNum", String.class,"");
        defineProperty("inName", String.class,"");
        defineProperty("tempSessionId", String.class,"");
        defineProperty("seqId", int.class,0);
        defineProperty("forwardEnabled", boolean.class, false);
        defineProperty("skypeOutEnabled", boolean.class, false);
        // Read back through getUpdateFrequency; the unit is not fixed by this class.
        defineProperty("updateFrequency", int.class, 60);
        defineProperty("signInAutomatically", boolean.class, false);
        defineProperty("language", String.class, "EN");
        defineProperty("receiveCalls", boolean.class, true);
        defineProperty("clientVersion", String.class,"");
        defineProperty("buildNumber", String.class, "");
        defineProperty("buildDate", String.class, "");
        defineProperty("useDtmf", boolean.class, true);
        defineProperty("rememberMe", boolean.class, true);
        defineProperty("allowOverrideForwardNumber", boolean.class, true);
        defineProperty("confirmedEula", boolean.class, false);
        defineProperty("useHttps", boolean.class, true);
        defineProperty("vibrate", boolean.class, true);
        defineProperty("debug", boolean.class, true);
        defineProperty("dialCode", String.class, "1");        
    }
    public String getDialCode(){
    	return getString("dialCode");
    }

    public void setDialCode(String dialCode){
    	setString("dialCode", dialCode);
    }
    public boolean isAutoPilot() {
        return autoPilot;
    }

    public void setAutoPilot(boolean autoPilot) {
        this.autoPilot = autoPilot;
    }
    public void setDebug(boolean debug) {
        setBoolean("debug", debug);
    }
    public boolean isDebug() {
        return getBoolean("debug");
    }

    public long[] getVibrateSequence() {
        return vibrateSequence;
    }

    public boolean isVibrate() {
        return getBoolean("vibrate");
    }

    public void setVibrate(boolean vibrate) {
        setBoolean("vibrate", vibrate);
    }

    /**
     * Built once from a fixed system path and cached for this instance. The file's existence is
     * not checked, so the Uri may point to nothing on some devices.
     */
    public Uri getNotificationSoundUri() {
        if (null == notificationSoundUri) {
            File file = new File("/system/media/audio/notifications/F1_MissedCall.ogg");
            notificationSoundUri = Uri.fromFile(file);
        }

        return notificationSoundUri;
    }

    /**
	 * gets the decision, whether to use ssl or not while communication
	 * @return the useHttps
	 */
    public boolean isUseHttps(){
    	return getBoolean("useHttps");
    }
    
	/**
	 * set whether to use ssl 
	 * @param useHttps the useHttps to set
	 */
	public void setUseHttps(boolean useHttps) {
		setBoolean("useHttps",useHttps);
	}
    
	/**
	 * gets the decision, whether the eula agreement was already asked
	 * @return the confirmedEula
	 */
    public boolean isConfirmedEula(){
    	return getBoolean("confirmedEula");
    }
    
	/**
	 * decides whether the eula agreement was already asked
	 * @param confirmedEula the confirmedEula to set
	 */
	public void setConfirmedEula(boolean confirmedEula) {
		setBoolean("confirmedEula", confirmedEula);
	}
	
	/**
	 * gets the status after sign out
	 * @return the afterSignOut
	 */
	public boolean isAfterSignOut() {
		return afterSignOut;
	}

	/**
	 * decides whether the application has just performed signout process
	 * @param afterSignOut the afterSignOut to set
	 */
	public void setAfterSignOut(boolean afterSignOut) {
		this.afterSignOut = afterSignOut;
	}
	
	/**
	 * gets the signIn status
	 * @return the afterSignin
	 */
	public boolean isAfterSignin() {
		return afterSignin;
	}

	/**
	 * decides whether the application has just performed signIn process
	 * @param afterSignin the afterSignin to set
	 */
	public void setAfterSignin(boolean afterSignin) {
		this.afterSignin = afterSignin;
	}
	
	/**
	 * gets the status whether user was notified for communication error
	 * @return the notifiedForCommunicationError
	 */
	public boolean isNotifiedForCommunicationError() {
		return notifiedForCommunicationError;
	}

	/**
	 * decides whether the application has just notified the user about communication error
	 * @param notifiedForCommunicationError the notifiedForCommunicationError to set
	 */
	public void setNotifiedForCommunicationError(boolean notifiedForCommunicationError) {
		this.notifiedForCommunicationError = notifiedForCommunicationError;
	}		
	
	/**
	 * gets the message to show to user
	 * @return the messageToShow
	 */
	public String getMessageToShow() {
		return messageToShow;
	}

	/**
	 * sets the message to show to user
	 * @param messageToShow the messageToShow to set
	 */
	public void setMessageToShow(String messageToShow) {
		this.messageToShow = messageToShow;
	}	
	

	/**
	 * gets the title to show for the message
	 * @return the messageTitle
	 */
	public String getMessageTitle() {
		return messageTitle;
	}

	/**
	 * sets the title to show for the message
	 * @param messageTitle the messageTitle to set
	 */
	public void setMessageTitle(String messageTitle) {
		this.messageTitle = messageTitle;
	}	
	
	/**
	 * gets the status whether a version upgrade is forced by the server
	 * @return the forcedUpgrade
	 */
	public boolean isForcedUpgrade() {
		return forcedUpgrade;
	}

	/**
	 * sets the decision whether a version upgrade is forced by the server
	 * @param forcedUpgrade the forcedUpgrade to set
	 */
	public void setForcedUpgrade(boolean forcedUpgrade) {
		this.forcedUpgrade = forcedUpgrade;
	}
	
	/**
	 * holds the url to the updated version of the client IF the app needs to be updated
	 * @return the upgradeUrl
	 */
	public String getUpgradeUrl() {
		return upgradeUrl;
	}

	/**
	 * set the url to the updated version of the client
	 * @param upgradeUrl the upgradeUrl to set
	 */
	public void setUpgradeUrl(String upgradeUrl) {
		this.upgradeUrl = upgradeUrl;
	}
	
	/**
	 * gets the decision whether the user has the right to override forward number
	 * @return the allowOverrideForwardNumber
	 */
	public boolean isAllowOverrideForwardNumber() {
		return getBoolean("allowOverrideForwardNumber");
	}

	/**
	 * sets the decision whether the user has the right to override forward number
	 * @param allowOverrideForwardNumber the allowOverrideForwardNumber to set
	 */
	public void setAllowOverrideForwardNumber(boolean allowOverrideForwardNumber) {
		setBoolean("allowOverrideForwardNumber", allowOverrideForwardNumber);
	}

	/**
	 * gets the phone number which initiated the call
	 * @return the originalPhoneNumber
	 */
	public String getOriginalPhoneNumber() {
		return originalPhoneNumber;
	}

	/**
	 * sets the phone number which initiated the call
	 * @param originalPhoneNumber the originalPhoneNumber to set
	 */
	public void setOriginalPhoneNumber(String originalPhoneNumber) {
		this.originalPhoneNumber = originalPhoneNumber;
	}

	public boolean isEnabledCreditWarning() {
		return enableCreditWarning;
	}

	public void setEnabledCreditWarning(boolean enableCreditWarning) {
		this.enableCreditWarning = enableCreditWarning;
	}	
	
	public String getBuildDate() {
		return getString("buildDate");
	}
	
	public String getBuildNumber() {
		return getString("buildNumber");
	}

	public boolean isReceiveCalls(){
		return getBoolean("receiveCalls");
	}
	
	public void setReceiveCalls(boolean _receiveCalls){
		setBoolean("receiveCalls", _receiveCalls);
	}

	public void setSignInAutomatically(boolean signInAutomatically){				
		setBoolean("signInAutomatically", signInAutomatically);
	}
	
	public boolean isSignInAutomatically(){
		return getBoolean("signInAutomatically");
	}
	
	public boolean isRememberMe() {
		return getBoolean("rememberMe");
	}
	
	public void setRememberMe(boolean rememberMe) {
		setBoolean("rememberMe", rememberMe);
	}
	public void setDefaultSkypeHost(String defaultSkypeHost) {
		setString("defaultSkypeHost", defaultSkypeHost);
	}
	public String getDefaultSkypeHost() {
		return getString("defaultSkypeHost");
	}
	
	/**
	 * The current host is kept under "baseUrl", not under a "skypeHost" key.
	 */
	public void setSkypeHost(String skypeHost) {
		setString("baseUrl", skypeHost);
	}
	
	/**
	 * Copies the stored default into "baseUrl"; later changes to the default do not affect the
	 * current host until this is called again.
	 */
	public void resetSkypeHostToDefault() {
		setSkypeHost(getDefaultSkypeHost());
	}
	
	public void setBackupHost(String backupHost) {
		setString("backupHost", backupHost);
	}
	public void setUpdateFrequency (int updateFrequency) {
		setInt("updateFrequency", updateFrequency);
	}
	
	public void setForwardEnabled (boolean forwardEnabled) {
		setBoolean("forwardEnabled", forwardEnabled);
	}

	/**
	 * Blank or null input stores an empty string rather than the "+" default, so callers must
	 * treat "" as no forward number. Any other input is trimmed and only its prefix is rewritten;
	 * inner spaces and digits are kept.
	 */
	public void setForwardNumber (String forwardNumber) {
		if (forwardNumber != null) {
			forwardNumber = forwardNumber.trim();
		}
		if (forwardNumber == null || forwardNumber.length() == 0) {
			setString("forwardNumber","");
		} else {
			// normalize to an international number with a leading '+'
			String nf = forwardNumber;
	        // The "+00" test must come before the plain '+' case, or "+0044..." would pass through
	        // unchanged. Example: "+0044 20" and "0044 20" both become "+44 20", and "44 20"
	        // becomes "+44 20".
	        if(forwardNumber.startsWith("+00")) {
	        	nf = "+" + forwardNumber.substring(3);
	        } else if(forwardNumber.startsWith("00")) {
	        	nf = "+" + forwardNumber.substring(2);
	        } else if(forwardNumber.charAt(0) != '+') {
	            nf = "+" + forwardNumber;
	        } else if(forwardNumber.startsWith("+ ")) {
	        	nf = "+" + forwardNumber.substring(2);
	        } 
			setString("forwardNumber", nf);
		} 
	}

    /**
     * Stores local time as year-MM-dd-HH-mm, with each part after the year padded to two digits.
     * Calendar.MONTH counts from zero, so January is stored as "00" and December as "11".
     */
    public void setFirstTime() {
        Calendar c1 = Calendar.getInstance();
        c1.setTime(new Date(System.currentTimeMillis()));

        String yy = Integer.toString(c1.get(Calendar.YEAR));
        String mm;
        if (c1.get(Calendar.MONTH) < 10)
            mm = "0" + Integer.toString(c1.get(Calendar.MONTH));
        else
            mm = Integer.toString(c1.get(Calendar.MONTH));
        String dd;
        if (c1.get(Calendar.DAY_OF_MONTH) < 10)
            dd = "0" + Integer.toString(c1.get(Calendar.DAY_OF_MONTH));
        else
            dd = Integer.toString(c1.get(Calendar.DAY_OF_MONTH));
        String hh;
        if (c1.get(Calendar.HOUR_OF_DAY) < 10)
            hh = "0" + Integer.toString(c1.get(Calendar.HOUR_OF_DAY));
        else
            hh = Integer.toString(c1.get(Calendar.HOUR_OF_DAY));
        String min;
        if (c1.get(Calendar.MINUTE) < 10)
            min = "0" + Integer.toString(c1.get(Calendar.MINUTE));
        else
            min = Integer.toString(c1.get(Calendar.MINUTE));

        setString("firstTime", yy + "-" + mm + "-" + dd + "-" + hh + "-" + min);

    }

    public void setTempSessionId(String tempSessionId) {
		setString("tempSessionId", tempSessionId);
	}

    public void setSessionId(String sessionId) {
		setString("sessionId", sessionId);
	}

    public void setBatteryRequest(int batteryRequest) {
		setInt("battRequest", batteryRequest);
	}

    public void setEventId(String eventId) {
		setString("eventId", eventId);
    }

	/**
	 * Integer.MAX_VALUE is stored as 0 so the counter wraps to 0 instead of overflowing to a
	 * negative value on the next increment.
	 */
	public void setSeqId(int seqId) {
		setInt("seqId", (seqId == Integer.MAX_VALUE) ? 0 : seqId);
	}
	
	public void setUsername(String username) {
		// a stored session belongs to the user who opened it: another user needs a new one
		if (!getUsername().equalsIgnoreCase(username)) {
			setSessionId("");
		}
		setString("username", username);
	}
	
	/**
	 * The method name keeps three 's' characters; callers must use it as spelled.
	 */
	public void setPasssword (String password) {
		setString("password", password);
	}
	
	public void setCallUrl (String callUrl) {
		setString("callUrl", callUrl);
	}
	
	public void setCallNumber (String callNumber) {
		setString("callNumber", callNumber);
	}

	/**
	 * Example: "2.1\nterms" is stored as "2.1"; with no newline the whole string is stored.
	 */
	public void setServerVersion (String serverVersion) {
		// keep only the first line; the rest is a disclaimer
		String checkdisc = serverVersion;
    	int pos = TokenizingUtils.SafeIndexOf(serverVersion, "\n");
    	// The substring is only taken when a newline was found; -1 means none.
    	if (pos != -1) checkdisc = serverVersion.substring(0,pos);
		
		setString("serverVersion", checkdisc);
	}

	public void setSkypeOutEnabled (boolean skypeOutEnabled) {
		setBoolean("skypeOutEnabled", skypeOutEnabled);
	}

	public void setPushHost (String pushHost) {
		setString("pushHost", pushHost);	
	}
	
	public void setInName (String inName) {
		setString("inName", inName);
	}
	
	/**
	 * Starts with an upper-case 'S', unlike the other setters; callers must use it as spelled.
	 */
	public void SetInNum (String inNum) {
		setString("inNum", inNum);
	}

	public void setClientGatewayRegionId (String clientGatewayRegionId) {
		setString("clientGatewayRegionId", clientGatewayRegionId);
	}
	
	public void setClientGatewayRegionName (String clientGatewayRegionName) {
		setString("clientGatewayRegionName", clientGatewayRegionName);
	}
	
	public void setServerGatewayRegionId (String serverGatewayRegionId) {
		setString("serverGatewayRegionId", serverGatewayRegionId);
	}
	
	public void setServerGatewayRegionName (String serverGatewayRegionName) {
		setString("serverGatewayRegionName", serverGatewayRegionName);
	}
	
	public String getPushHost () {		
		 return getString("pushHost");		
	}

	public String getEventId () {	
		 return getString("eventId");
	}	

	/**
	 * Returns the incremented value, which can differ from the stored one: from MAX_VALUE - 1 this
	 * returns MAX_VALUE while 0 is stored, so the next call returns 1.
	 */
	public int createNewUniqueSeqId() {
		int seq_id = getInt("seqId");
		seq_id++;
		setSeqId(seq_id);
		return seq_id;
	}

    public String getSkypeHost() {
		return getString("baseUrl");				
	}
    public String getBackupHost() {
		return getString("backupHost");				
	}
    /**
     * Reads the same key as getDefaultSkypeHost.
     */
    public String getDefaultHost() {
		return getString("defaultSkypeHost");				
	}
    
	public boolean getForwardEnabled () {
		 return getBoolean("forwardEnabled");		
	}
	
	public String getForwardNumber () {
		return getString("forwardNumber");
	}	

	public String getFirstTime () {
		return getString("firstTime");
	}	

	public int getUpdateFrequency() {
		return getInt("updateFrequency");
	}

	public String getClientVersion () {
		return getString("clientVersion");		
	}
	
	public void setClientVersion (String clientVersion) {
		setString("clientVersion", clientVersion);
	}

	public String getTempSessionId () {
		return getString("tempSessionId");
	}

    public String getSessionId() {
		return getString("sessionId");		
	}
	
    public int getBattRequest() {
		return getInt("battRequest");		
	}

	public String getUsername() {
        return getString("username");
    }

    public String getPassword() {
        return getString("password");
    }


	public String getCallUrl () {
		return getString("callUrl");		
	}

    public String getCallNumber() {
		return getString("callNumber");		
	}

    public String getServerVersion() {
		return getString("serverVersion");		
	}
    
	public boolean isSkypeOutEnabled () {
		 return getBoolean("skypeOutEnabled");		
	}
    
	public String getInName() {
		return getString("inName");		
	}

    public String getInNum() {
		return getString("inNum");		
	}


    public boolean isUseDtmf() {
        return getBoolean("useDtmf");
    }

    public void setUseDtmf(boolean useDtmf) {
        setBoolean("useDtmf", useDtmf);
    }

    public String getClientGatewayRegionId() {
		 return getString("clientGatewayRegionId");		
	}

    public String getLanguage() {
        return getString("language");
    }

    public void setLanguage(String language) {
        setString("language", language);
    }

	
	public String getClientGatewayRegionName () {
		 return getString("clientGatewayRegionName");		
	}

    public String getServerGatewayRegionId() {
		 return getString("serverGatewayRegionId");		
	}
	
	public String getServerGatewayRegionName () {
		 return getString("serverGatewayRegionName");		
	}
	/**
	 * Clears only these registration keys; username, password, seqId and the gateway regions are
	 * kept. The transient fields are not affected.
	 */
	public void clearRegistrationInfo() {
		reset("sessionId", "baseUrl", "callUrl", "callNumber", "serverVersion", "fwdNumMatch", "pushHost"); 
	}
	
	public void resetData() {
		reset();
	}

}
