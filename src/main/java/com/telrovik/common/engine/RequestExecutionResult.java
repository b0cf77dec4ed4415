package com.telrovik.common.engine;

/**
 * Outcome of one HttpRequestExecutor.execute call: the reply body (null when none arrived), whether
 * the gateway timed out, and the URL to retry when the reply asks for it.
 */
public class RequestExecutionResult {

	private String result;
	private boolean timedOut;
	private String redirectUrl;

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public boolean isTimedOut() {
		return timedOut;
	}

	public void setTimedOut(boolean timedOut) {
		this.timedOut = timedOut;
	}

	public String getRedirectUrl() {
		return redirectUrl;
	}

	public void setRedirectUrl(String redirectUrl) {
		this.redirectUrl = redirectUrl;
	}
}
