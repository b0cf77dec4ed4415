/*
 * Keeps a named set of status values on top of the ConfigObject property store: flags, counters,
 * texts and millisecond timestamps. The constructor declares each key, and the methods then read
 * and write them by name through typed getters and setters. Trace methods stamp the current time
 * when an event happens, such as a request, a push read, a 503 reply or a logoff. Paired success
 * and failure traces also keep a counter of consecutive failures. PushSessionTask calls
 * tracePushRead, tracePushNotification, trace503 and traceLogOffRequest on the object its proxy's
 * getSystemStatus returns.
 */
package com.telrovik.common.engine;

import com.telrovik.android.store.ConfigObject;

public class SystemStatus extends ConfigObject {
    /**
     * Property keys; each one is declared in the constructor before any getter or setter uses it.
     */
    private static final String APPLICATION_START_TIME = "applicationStartTime";
    private static final String PUSH_FAILURE_TIME = "pushFailureTime";
    private static final String PUSH_SUCCESS_TIME = "pushSuccessTime";
    private static final String NOW = "now";
    private static final String SERIOUS_ERROR_TIME = "seriousErrorTime";
    private static final String SERIOUS_ERROR = "seriousError";
    private static final String LAST_503_TIME = "last503Time";
    private static final String REPEATED_FAILURES = "repeatedFailures";
    private static final String REPEATED_PUSH_FAILURES = "repeatedPushFailures";
    private static final String LAST_REQUEST_FAILURE = "lastRequestFailure";
    private static final String LAST_SUCCESSFUL_REQUEST = "lastSuccessfulRequest";
    private static final String LAST_PUSH_NOTIFICATION_TYPE = "lastPushNotificationType";
    private static final String LAST_PUSH_NOTIFICATION = "lastPushNotification";
    private static final String LOGGED_IN = "loggedIn";
    private static final String REQUESTS_THREAD_RUNNING = "requestsThreadRunning";
    private static final String PUSH_THREAD_RUNNING = "pushThreadRunning";
    private static final String IN_BACKGROUND = "inBackground";
    private static final String PUSH_THREAD_START_TIME = "pushThreadStartTime";
    private static final String REQUESTS_THREAD_START_TIME = "requestThreadStartTime";
    private static final String LAST_INVALID_SESSION_TIME = "lastInvalidSessionTime";
    private static final String LAST_LOGOFF_REQUEST_TIME = "lastLogOffRequestTime";

    /**
     * Declares every key with its type; the two failure counters are given 0, where most other
     * entries are given null.
     */
    public SystemStatus() {
	super("SystemStatus");
	this.defineDateProperty(NOW, long.class, null, false);
	this.defineProperty(LOGGED_IN, boolean.class, null);
	this.defineProperty(REPEATED_FAILURES, int.class, 0);
	this.defineProperty(REPEATED_PUSH_FAILURES, int.class, 0);
	this.defineProperty(REQUESTS_THREAD_RUNNING, boolean.class, null);
	this.defineProperty(PUSH_THREAD_RUNNING, boolean.class, null);
	this.defineDateProperty(REQUESTS_THREAD_START_TIME, long.class, null,
		false);
	this.defineDateProperty(PUSH_THREAD_START_TIME, long.class, null,
		false);
	this.defineDateProperty(LAST_INVALID_SESSION_TIME, long.class, null,
		false);
	this.defineDateProperty(LAST_LOGOFF_REQUEST_TIME, long.class, null,
		false);
	this.defineDateProperty(PUSH_THREAD_START_TIME, long.class, null,
		false);
	this.defineDateProperty(IN_BACKGROUND, boolean.class, false, false);
	this.defineDateProperty(LAST_SUCCESSFUL_REQUEST, long.class, null,
		false);
	this.defineDateProperty(LAST_REQUEST_FAILURE, long.class, null, false);
	this.defineDateProperty(LAST_PUSH_NOTIFICATION, long.class, null,
		false);
	this.defineProperty(LAST_PUSH_NOTIFICATION_TYPE, String.class, null,
		false, null);
	this.defineProperty(SERIOUS_ERROR, String.class, null, false, null);
	this.defineDateProperty(LAST_503_TIME, long.class, null, false);
	this.defineDateProperty(SERIOUS_ERROR_TIME, long.class, null, false);
	this.defineDateProperty(APPLICATION_START_TIME, long.class, null, false);
	this.defineDateProperty(PUSH_FAILURE_TIME, long.class, null, false);
	this.defineDateProperty(PUSH_SUCCESS_TIME, long.class, null, false);
    }

    /**
     * Stamps only the now entry with the current time; it marks no event and changes no counter.
     */
    public void prepareDump() {
	setLong(NOW, System.currentTimeMillis());
    }

    public void trace503() {
	this.setLong(LAST_503_TIME, System.currentTimeMillis());
    }

    /**
     * Picks the timestamp key by outcome, then resets or increments the counter. For example,
     * failure, failure, failure, success leaves it at 1, 2, 3, then 0.
     */
    public void traceRequest(boolean successful) {
	String propertyName = LAST_REQUEST_FAILURE;
	if (successful) {
	    propertyName = LAST_SUCCESSFUL_REQUEST;
	}
	this.setLong(propertyName, System.currentTimeMillis());
	if (successful) {
	    this.setInt(REPEATED_FAILURES, 0);
	} else {
	    int curr = getRepeatedFailures();
	    this.setInt(REPEATED_FAILURES, curr + 1);
	}
    }

    /**
     * Same pattern for push reads. PushSessionTask reports true at end of stream and false on a
     * socket or I/O failure, so the counter holds consecutive failed connections.
     */
    public void tracePushRead(boolean success) {
	String propertyName = PUSH_FAILURE_TIME;
	if (success) {
	    propertyName = PUSH_SUCCESS_TIME;
	}
	this.setLong(propertyName, System.currentTimeMillis());
	if (success) {
	    this.setInt(REPEATED_PUSH_FAILURES, 0);
	} else {
	    int curr = getRepeatedPushFailures();
	    this.setInt(REPEATED_PUSH_FAILURES, curr + 1);
	}

    }

    /**
     * Overwrites any earlier message, so only the latest serious error and its time are kept.
     */
    public void reportSeriousError(String s) {
	this.setString(SERIOUS_ERROR, s);
	this.setLong(SERIOUS_ERROR_TIME, System.currentTimeMillis());
    }

    public void trackApplicationStart() {
	this.setLong(APPLICATION_START_TIME, System.currentTimeMillis());
    }

    public int getRepeatedFailures() {
	return this.getInt(REPEATED_FAILURES);
    }

    public int getRepeatedPushFailures() {
	return this.getInt(REPEATED_PUSH_FAILURES);
    }

    /**
     * Called for every line the push session reads; a null line is stored as the text Null.
     */
    public void tracePushNotification(String not) {
	this.setLong(LAST_PUSH_NOTIFICATION, System.currentTimeMillis());
	this.setString(LAST_PUSH_NOTIFICATION_TYPE, not == null ? "Null" : not);
    }

    public boolean isLoggedIn() {
	return this.getBoolean(LOGGED_IN);
    }

    public void setLoggedIn(boolean loggedIn) {
	this.setBoolean(LOGGED_IN, loggedIn);
    }

    public boolean isRequestsThreadRunning() {
	return this.getBoolean(REQUESTS_THREAD_RUNNING);
    }

    /**
     * Sets the running flag and the start time together. The stop trace clears only the flag, so
     * the last start time stays in place.
     */
    public void traceRequestThreadStart() {
	this.setBoolean(REQUESTS_THREAD_RUNNING, true);
	this.setLong(REQUESTS_THREAD_START_TIME, System.currentTimeMillis());
    }

    public void traceRequestThreadStop() {
	this.setBoolean(REQUESTS_THREAD_RUNNING, false);
    }

    public boolean isPushThreadRunning() {
	return this.getBoolean(PUSH_THREAD_RUNNING);
    }

    /**
     * Push-thread counterpart of the request-thread traces, with the same start and stop
     * behaviour.
     */
    public void tracePushStart() {
	this.setBoolean(PUSH_THREAD_RUNNING, true);
	this.setLong(PUSH_THREAD_START_TIME, System.currentTimeMillis());
    }

    public void tracePushStop() {
	this.setBoolean(PUSH_THREAD_RUNNING, false);
    }

    public void setInBackground(boolean inBackground) {
	this.setBoolean(IN_BACKGROUND, inBackground);
    }

    public boolean inBackground() {
	return this.getBoolean(IN_BACKGROUND);
    }

    public void traceLogOffRequest() {
	this.setLong(LAST_LOGOFF_REQUEST_TIME, System.currentTimeMillis());
    }

    /**
     * Each call overwrites the previous time, so only the latest invalid session is kept.
     */
    public void traceInvalidSession() {
	this.setLong(LAST_INVALID_SESSION_TIME, System.currentTimeMillis());
    }

}
