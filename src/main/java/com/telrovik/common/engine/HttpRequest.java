/*
 * Holds one server request for the queue and executor: a request kind code, the URL, the listener
 * to notify and an optional rider object. HTTPS defaults to on and can be turned off per request,
 * and usePost defaults to false.
 */
package com.telrovik.common.engine;

import com.telrovik.android.proxy.RequestExecutionListener;

public class HttpRequest {

	/**
	 * Request kind code, such as the HTTP_STATE values of TelroVikProtocolConstants; the executor
	 * passes it to the listener's ConnectionBegins, and HttpRequestQueue.clear(int) matches on it.
	 */
	private int state;
	private String url;
	private RequestExecutionListener callback;
	
	private Object extraInfo;
	private boolean usePost;
	
	private boolean useHttps = true;
	
	public HttpRequest(int state, String url, RequestExecutionListener callback, Object extraInfo) {
		this.state = state;
		this.url = url;
		this.callback = callback;
		this.extraInfo = extraInfo;
	}
	
	public boolean isUseHttps() {
		return useHttps;
	}

	public void setUseHttps(boolean useHttps) {
		this.useHttps = useHttps;
	}

	public int getState() {
		return state;
	}
	
	public String getUrl() {
		return url;
	}
	
	public RequestExecutionListener getCallback() {
		return callback;
	}

	/**
	 * Get an extra rider to the actual request, if such one exists
	 * @return
	 */
	public Object getExtraInfo() {
		return extraInfo;
	}

	public boolean isUsePost() {
		return usePost;
	}

	public void setUsePost(boolean usePost) {
		this.usePost = usePost;
	}

	@Override
	public String toString() {
		return "Request(" + url + ")";
	}
}
