/*
 * Sends a request to the server as a GET with fixed User-Agent, Content-Type and Basic
 * authorization headers, making up to five attempts. execute notifies the request's listener, then
 * loops over doGet, which fills one shared RequestExecutionResult. A 200 stores the body, and a
 * 401 records the address as the redirect URL. A 302 with a Location header, a 504 or any other
 * status throws, so the loop logs the error, traces a failure to SystemStatus and tries again.
 */
package com.telrovik.common.engine;

import com.telrovik.android.proxy.RequestExecutionListener;
import com.telrovik.android.utils.BasicAuth;
import com.telrovik.android.utils.TelroVikLogger;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

public class HttpRequestExecutor {
	
	public static final String HTTP_STATE_UNAUTHORIZED = "URL_UNAUTHORIZED";
	public static final String HTTP_STATE_REDIRECT = "URL_REDIRECTED";
	public static final String HTTP_STATE_NO_CONNECTION = "CONNECTION_NOT_FOUND";
	public static final String PERMISSION_DENIED = "PERMISSION_DENIED";
	public static final String FOUND_SocketBaseIOException = "FOUND_SocketBaseIOException";
    
	private boolean useHttps = true;
	private boolean indefinite;
	private HttpClient client = new DefaultHttpClient();
	
    private SystemStatus systemStatus;

	public HttpRequestExecutor(SystemStatus systemStatus) {
		this.systemStatus = systemStatus;
		HttpParams params = new BasicHttpParams();
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_0);
	}
	
	public boolean isUseHttps() {
		return useHttps;
	}

	public void setUseHttps(boolean useHttps) {
		this.useHttps = useHttps;
	}

	public RequestExecutionResult execute(HttpRequest request) {
    	RequestExecutionListener callback = request.getCallback();
		// The listener hears of the request once, before any attempt, with the request's state
		// code.
		callback.ConnectionBegins(request.getState());
    	// One result object serves every attempt, so fields set by an earlier try remain unless a
    	// later one overwrites them; after five failed attempts it is returned as the last attempt
    	// left it.
    	RequestExecutionResult result = new RequestExecutionResult();
    	final int maxRetry = 5;
    	int i = 0;
    	for (;i < maxRetry; i++) {
    		try {
    			TelroVikLogger.debug("retry number ........" + i);
    			this.doGet(request.getUrl(), request.isUseHttps(), result);
    			// Reached when doGet returns normally; the timed-out flag may still be set by an
    			// earlier 504 if this attempt got a 401 or a 302 without Location, and then the
    			// loop tries again without tracing.
    			if (result.isTimedOut()) {
    				continue;
    			}
    			// Success is traced for any normal return, including a 401 and a 302 that has no
    			// Location header.
    			systemStatus.traceRequest(true);
    			return result;
    		} catch (Exception ex) {
    			TelroVikLogger.error("Request failed: " + request.getUrl(), ex);
    			systemStatus.traceRequest(false);
    		}
    	}
    	return result;
	}
	
	private void doGet(String address, boolean https, RequestExecutionResult result) throws Exception {
		TelroVikLogger.debug("SEND: " + address);
        
    	if (this.useHttps && https) {
    		TelroVikLogger.debug("Using https");
    	} else {
    		// downgrade the request to plain http
    		if (address.startsWith("https:")) {
    			address = "http" + address.substring(5);
    		}
    	}
    	
    	String currentVersion = "0";
		String contentType = "application/x-www-form-urlencoded";
		String userAgent = "telroVik-" + currentVersion.trim();
		HttpGet get = new HttpGet(address);
		get.addHeader("User-Agent", userAgent);
		get.addHeader("Content-Type", contentType);
		get.addHeader("Authorization", "Basic " + BasicAuth.encode("telroVik", "BASIC_AUTH_PASSWORD"));
		
		if (indefinite) {
		}

		HttpEntity entity = null;
		try {
			HttpResponse res = client.execute(get);
			int statusCode = res.getStatusLine().getStatusCode();
			entity = res.getEntity();
			// The body is read before the status is checked, so it is read on error codes too, and
			// the finally block then releases the entity.
			String ret = EntityUtils.toString(entity);
			switch( statusCode ) {
			// With a Location header this throws HTTP_STATE_REDIRECT, which execute logs and
			// retries; without it the call returns leaving the result unchanged.
			case HttpStatus.SC_MOVED_TEMPORARILY:
				Header headerLocation = res.getFirstHeader("Location");
				String strLocation = headerLocation == null ? null : headerLocation.toString();
				if (strLocation != null) {
					TelroVikLogger.debug("Http 302: redirect");
					throw new Exception(HTTP_STATE_REDIRECT);
				}
				break;
			case HttpStatus.SC_OK:
				result.setResult(ret);
				result.setTimedOut(false);
				result.setRedirectUrl(null);
				break;
			// Stores the possibly downgraded address as the redirect URL and returns without
			// throwing, so execute treats it as a completed request.
			case HttpStatus.SC_UNAUTHORIZED:
				result.setRedirectUrl(address);
				TelroVikLogger.debug("Http 401: unauthorized");
				break;
			// Marks the result timed out and throws, so execute traces a failure and moves on to
			// the next attempt.
			case HttpStatus.SC_GATEWAY_TIMEOUT:
				result.setTimedOut(true);
				throw new Exception("Timeout");
			default:
				throw new Exception();
			}
		} finally {
			if (entity != null) {
				entity.consumeContent();
			}
		}
	}
    
	public boolean isIndefinite() {
		return indefinite;
	}

	public void setIndefinite(boolean indefinite) {
		this.indefinite = indefinite;
	}
}
