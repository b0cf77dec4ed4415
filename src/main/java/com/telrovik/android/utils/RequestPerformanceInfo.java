/*
 * Holds one HTTP request's duration, timed-out flag and URL, with the URL cut to the part after
 * its last '/'.
 */
package com.telrovik.android.utils;

public class RequestPerformanceInfo
{

	
	private String url;
	private long duration;
	private boolean timedOut;
	
	public RequestPerformanceInfo(String url,long duration,boolean timedOut)
	{
		this.url=url;
		int lastSlash=url.lastIndexOf('/');
		if(lastSlash!=-1)
		{
			this.url = url.substring(lastSlash+1, url.length());
		}
		this.duration=duration;
		this.timedOut=timedOut;
	}
	
	
	public String getUrl()
	{
		return url;
	}
	
	
	public boolean hasTimedOut()
	{
		return timedOut;
	}
	
	
	public long getDuration()
	{
		return duration;
	}
	
}
