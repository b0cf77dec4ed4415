/*
 * Keeps a long-lived HTTP GET open to a push server and turns each line of the reply into an
 * action on the proxy. run() loops while the enabled flag is set and calls readPushData() for one
 * connection at a time, retrying when it returns the failure sentinel. readPushData() connects,
 * sends the request, splits the stream into lines and hands each line to parseInputLine().
 * parseInputLine() records the line and may stop the session and call the proxy. stop() can come
 * from another thread or from parseInputLine(); it clears enabled and closes the socket and
 * streams held in shared fields.
 */
package com.telrovik.common.engine;

import com.telrovik.android.utils.TelroVikLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;

/**
 * The <code>PushSessionTask</code> class handles the push notification from the
 * server. It is simply stream of lines arriving from the server, each line is
 * parsed and dispatched to the proxy.
 * 
 */
public class PushSessionTask implements Runnable {

    /**
     * Sentinel that readPushData() returns on a socket or I/O failure; run() compares it with
     * equals to decide whether to retry.
     */
    public static final String FOUND_SocketBaseIOException = "FOUND_SocketBaseIOException";

    /**
     * Never reassigned, so every connection goes to port 80.
     */
    private int port = 80;

    private TelroVikProxyImpl proxy;

    /**
     * Shared with stop() and isActive(), which may run on another thread; closeConnection() sets
     * each one to null once it closes without error.
     */
    private Socket socket = null;
    private InputStream inputStream = null;
    private OutputStream outputStream = null;

    private String host;

    private String urlString;

    private Thread executingThread;
    private boolean enabled;

    public PushSessionTask(TelroVikProxyImpl proxyImpl, String host,
	    String urlString) {
	if (host == null) {
	    throw new IllegalArgumentException("host canont be null");
	}
	this.proxy = proxyImpl;
	this.host = host;
	this.urlString = urlString;
    }

    public synchronized void stop() {
	TelroVikLogger.debug("Stop push session");
	this.enabled = false;

	this.closeConnection();
    }

    public void run() {
	this.executingThread = Thread.currentThread();
	this.enabled = true;
	TelroVikLogger.debug("Starting push session");
	// Each pass tries once and, on the sentinel, up to twice more, for three attempts in all.
	// After that the outer loop starts a new pass for as long as enabled holds, with no pause
	// between attempts.
	while (this.enabled) {
	    String s = readPushData();
	    int retries = 0;
	    while (retries < 2 && FOUND_SocketBaseIOException.equals(s)) {
		TelroVikLogger.debug("push connection retry number ........"
			+ retries);
		s = readPushData();
		retries++;
	    }
	}
    }

    private String readPushData() {
	StringBuffer sb = new StringBuffer();
	try {
	    TelroVikLogger.debug("Push connection opening socket to '" + this.host
		    + "' port=" + this.port);
	    this.socket = new Socket(this.host, this.port);
	    TelroVikLogger.debug("Push connection open connection succeeded");
	    inputStream = socket.getInputStream();
	    outputStream = socket.getOutputStream();

	    String sendStr = "GET "
		    + urlString
		    + " HTTP/1.1"
		    + "\r\n"
		    + "Host: " + host
		    + "\r\n"
		    + "\r\n";
	    // Checked again after connecting so that a stop() during the connect ends the call; the
	    // finally block still closes the new socket.
	    if (!enabled) {
		return null;
	    }
	    outputStream.write(sendStr.getBytes());
	    int ch = 0;
	    while (ch != -1) {
		if (!enabled) {
		    return null;
		}
		// Blocks until data arrives; a stop() on another thread closes the socket, so the read
		// throws and the call ends.
		ch = inputStream.read();
		// Byte 10 ends a line, and only bytes 32 to 127 are kept. The carriage return of "HTTP/1.1
		// 200 OK\r\n" is therefore dropped, and the line equals "HTTP/1.1 200 OK".
		if (ch == 10) {
		    String str = sb.toString();
		    parseInputLine(str);
		    // If parseInputLine() called stop(), the enabled check at the top of the next pass
		    // returns null.
		    sb = new StringBuffer();
		    continue;
		}

		if (ch > 31 && ch < 128) {
		    sb.append((char) ch);
		}
	    }
	    // Reached only at end of stream (-1); any text after the last newline is returned below.
	    this.proxy.getSystemStatus().tracePushRead(true);
	} catch (IllegalArgumentException e) {
	    TelroVikLogger.error("push connection failure", e);
	    TelroVikLogger.debug("Push connection: " + e.toString());

	} catch (SocketException e) {
	    TelroVikLogger.debug("Push connection broken");
	    this.proxy.getSystemStatus().tracePushRead(false);
	    // SocketException is an IOException; both count a push failure and return the sentinel.
	    // The other caught exceptions fall through and return the partial line.
	    return FOUND_SocketBaseIOException;

	} catch (IOException e) {
	    this.proxy.getSystemStatus().tracePushRead(false);
	    return FOUND_SocketBaseIOException;
	} catch (SecurityException e) {
	    this.proxy.getSystemStatus().tracePushRead(false);
	    TelroVikLogger.error("push connection failure", e);
	    TelroVikLogger.debug("HttpException " + e.toString());
	} catch (NullPointerException e) {
	    TelroVikLogger.error("push connection failure", e);
	    TelroVikLogger.debug("HttpException " + e.toString());
	} finally {
	    this.closeConnection();
	}

	return sb.toString();
    }

    private void closeConnection() {
	if (this.inputStream != null) {
	    try {
		this.inputStream.close();
		this.inputStream = null;
	    } catch (IOException ex) {
		TelroVikLogger.error("Failed to close stream", ex);
	    }
	}
	if (this.outputStream != null) {
	    try {
		this.outputStream.close();
		this.outputStream = null;
	    } catch (IOException ex) {
		TelroVikLogger.error("Failed to close stream", ex);
	    }
	}
	if (this.socket != null) {
	    try {
		this.socket.close();
		this.socket = null;
	    } catch (IOException ex) {
		TelroVikLogger.error("Failed to close connection", ex);
	    }
	}

    }

    public synchronized boolean isActive() {
	return (this.socket != null);
    }

    /**
     * Every line is recorded, including headers and the blank line that ends them; lines matching
     * no case below are only recorded.
     */
    private void parseInputLine(String inputLine) {
	TelroVikLogger.debug("Push response: ");
	TelroVikLogger.debug(inputLine);
	this.proxy.getSystemStatus().tracePushNotification(inputLine);
	if (inputLine.equalsIgnoreCase("HTTP/1.0 200 OK")
		|| inputLine.equalsIgnoreCase("HTTP/1.1 200 OK")) {
	    TelroVikLogger.debug("Push Get 200 OK");
	    // Good
	} else if (inputLine.startsWith("HTTP/1.0 503")
		|| inputLine.startsWith("HTTP/1.1 503")) {
	    // Any 503 status line matches by prefix. The session is stopped, and push is then disabled
	    // for 60 * 1000 ms, one minute from now.
	    this.proxy.getSystemStatus().trace503();
	    // Temporarily unavailable
	    stop();
	    this.proxy.disablePushUntil(System.currentTimeMillis() + 60 * 1000);
	    this.proxy
		    .notifyCommunicationError("Lost communication with server.");

	} else if ("GCD".equalsIgnoreCase(inputLine)) {
	    TelroVikLogger.debug("Push: Get GCD");
	    stop();
	    proxy.GetChats();
	} else if ("LOGOFF".equalsIgnoreCase(inputLine)) {
	    TelroVikLogger.debug("Push: Get LOGOFF");
	    this.proxy.getSystemStatus().traceLogOffRequest();

	    stop();
	    proxy.relogin();

	} else if (!this.proxy.isInBackground()) {
	    if ("BTL".equalsIgnoreCase(inputLine)) {
		TelroVikLogger.debug("Push Get BTL");
		proxy.refreshBuddies(false, 1);
		stop();
	    } else if ("END".equalsIgnoreCase(inputLine)) {
		TelroVikLogger.debug("Push Get END");
		stop();
		proxy.refreshBuddies(false, 0);
	    }
	}
    }
}
