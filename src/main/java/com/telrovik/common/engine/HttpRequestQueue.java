/*
 * Buffers requests in a bounded blocking queue of 1000 entries. enque drops a new request once
 * fewer than five slots remain, so the queue holds at most 996. pop waits up to one second and
 * returns null on timeout or interrupt. clear empties the queue, or removes one request by its
 * state code.
 */
package com.telrovik.common.engine;

import com.telrovik.android.utils.TelroVikLogger;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

public class HttpRequestQueue {
	
	private static final int CAPACITY = 1000;
	
	private BlockingQueue<HttpRequest> requests = new ArrayBlockingQueue<HttpRequest>(CAPACITY);
	
    public synchronized void enque(HttpRequest request) {
    	try {
    		int remaining = requests.remainingCapacity(); 
    		if (remaining < 5) {
    			// queue almost full: drop the request
    			return;
    		}
			requests.put(request);
		} catch (InterruptedException e) {
			TelroVikLogger.error("Failed to enque request: " + request, e);
			return;
		}
		TelroVikLogger.debug("Enqued - " + request);
    }
    
   // Not synchronized: the queue is thread-safe, and the one-second wait must not block enque.
   public HttpRequest pop() {
		HttpRequest request = null;
		try {
			request = requests.poll(1, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			return null;
		}
		return request;
    }
   
   public synchronized void clear() {
	   this.requests.clear();
   }
   
   /**
    * Removes only the first queued request whose state matches; later requests with the same state
    * stay queued.
    */
   public synchronized void clear(int state) {
	   HttpRequest request = null;
	   for (HttpRequest req : this.requests) {
		   if (req.getState() == state) {
			   request = req;
			   break;
		   }
	   }
	   
	   if (request != null) {
		   this.requests.remove(request);
	   }
   }
}
