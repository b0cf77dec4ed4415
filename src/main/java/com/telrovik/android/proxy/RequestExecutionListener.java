/*
 * Callbacks that report an HTTP request's result or timeout, each with its operation name, plus
 * connection start and end.
 */
package com.telrovik.android.proxy;

import com.telrovik.common.engine.HttpRequest;

public interface RequestExecutionListener 
{
	void onDownloadFinished(HttpRequest request, String operation, String result);

	void ConnectionBegins(int incomingIndex);
	
	void ConnectionEnds();
	
	void TimedOut(HttpRequest request, String operation, String details);
}
