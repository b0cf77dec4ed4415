package com.telrovik.android.utils;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Keeps a window of the last 10 requests that did not time out. Max and min are never reset, so
 * they cover every evaluation so far; the average covers only the current window.
 */
public class HttpStatistics
{

	// dynamic variables
	private final int MAX_SIZE = 10; 
	private Vector m_lastConnections; 
	
	// statistic fields
	protected  String m_maxUrl;
	protected  String m_minUrl;
	protected  long m_max;
	protected  long m_min;
	protected  long m_average;
	protected int m_amountOfTimeouts;
	protected long m_timeoutTime;

		
	// public methods
	public HttpStatistics()
	{		
		// Capacity is 10. Push drops the oldest entry once the window is full, so the window never
		// grows beyond that.
		m_lastConnections = new Vector(MAX_SIZE, 0);
		
		m_maxUrl = "";
		m_minUrl = "";
		m_max = 0;
		// Integer.MAX_VALUE means "no minimum yet"; GetMin returns it until a request has been
		// evaluated.
		m_min = Integer.MAX_VALUE;
		m_average = 0;
		m_amountOfTimeouts = 0;
		m_timeoutTime = 0;
	}

	
	// the push method - it stores the next item, or counts it as a timeout. if the 
	// buffer is full, and the push command is called, then the first item will be deleted.
	public void Push(RequestPerformanceInfo i_statistic)
	{
		// if we reached the maximal size limit, lets delete the first element
		if (m_lastConnections.size() == MAX_SIZE)
		{
			// The oldest entry is dropped even when the incoming request timed out and is not
			// added, so timeouts shrink the window.
			m_lastConnections.removeElement(m_lastConnections.firstElement());
		}
		
		if (i_statistic.hasTimedOut())
		{
			m_amountOfTimeouts++;
			// Only the most recent timeout duration is kept, not a total.
			m_timeoutTime = i_statistic.getDuration();
		}
		else
		{			
			m_lastConnections.add(i_statistic);
		}
	}
	
	
	// performs the calculations over the stored connections. 
	public void EvaluateStatistics()
	{
		long sigma = 0;
	
		for (int i = 0; i < m_lastConnections.size(); i++)
		{
			RequestPerformanceInfo currEntry = (RequestPerformanceInfo)(m_lastConnections.elementAt(i));
			
			// get the time. 
			long connTime = currEntry.getDuration();
			sigma += connTime;

			if (connTime > m_max)
			{
				m_max = connTime;
				m_maxUrl = currEntry.getUrl();
			}
			
			if (connTime < m_min)
			{
				m_min = connTime;
				m_minUrl = currEntry.getUrl();				
			}
		}
		
		if (m_lastConnections.size() != 0)
		{
			// This is integer division: 100, 100 and 101 ms average to 100. An empty window keeps
			// the previous average.
			m_average = sigma / m_lastConnections.size();
		}
	}
	

	/**
	 * returns the formatted max to the caller.
	 * @return the max (format: <minutes>:<seconds>:<milliseconds>
	 */
	public String GetFormattedMax() { return GetCurrTimeAsString(m_max);	}
	
	
	/**
	 * returns the formatted min to the caller.
	 * @return the min (format: <minutes>:<seconds>:<milliseconds>
	 */
	public String GetFormattedMin() { return GetCurrTimeAsString(m_min);	}
	
	
	/**
	 * returns the formatted average to the caller.
	 * @return the average, (format: <minutes>:<seconds>:<milliseconds>
	 */
	public String GetFormattedAverage() { return GetCurrTimeAsString(m_average);}

	
	public long GetMax() { return m_max; }	
	public long GetMin() { return m_min; }	
	public long GetAverage() { return m_average; }	
	public long GetTimeoutTime() { return m_timeoutTime; }	
	public int GetTimeoutAmount() { return m_amountOfTimeouts; }	
	public String GetMaxConn() { return m_maxUrl; }	
	public String GetMinConn() { return m_minUrl; }	
	public String GetWindowSize() { return Integer.toString(m_lastConnections.size());	}

		
	/**
	 * returns the given time, in a format of <minutes>:<seconds>:<milliseconds>
	 * @param i_timestamp - the time to convert
	 * @return a string that contains the required time in the format described above
	 */
	private String GetCurrTimeAsString(long i_timestamp)
	{
		String formattedTime; 
		
		// first check if we are less than a second. if this is the case, lets print
		// only the ms. otherwise, lets print out the minutes, seconds and ms.
		if(i_timestamp < 1000)
		{
			// Milliseconds are not padded, so 45 ms prints as "00:00:45".
			formattedTime = "00:00:"+i_timestamp;
		}
		else
		{
			// convert the current time into a format that can be displayed easily
			Calendar theTime = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			// Seconds and milliseconds are read in UTC and minutes count the whole duration. For
			// example, 61005 ms gives "01:01:5" and 3661005 ms gives "61:01:5".
			theTime.setTime(new Date(i_timestamp));

			String minute = Long.toString(i_timestamp / 60000);
			String second = Integer.toString(theTime.get(Calendar.SECOND));
			String milli = Integer.toString(theTime.get(Calendar.MILLISECOND));

			try
			{
				// if the minute number is smaller than 10, add a 0 before the minute
				// and if the second number is smaller than 10, add a 0 before the second
				if (Integer.parseInt(minute) < 10)
					minute = "0" + minute;
				if (Integer.parseInt(second) < 10)
					second = "0" + second;
			}
			catch (NumberFormatException ex)
			{
				// just to prevent the app from crashing if some strange bug exists.
				minute = "00";
				second = "00";
			}

			formattedTime = minute;
			formattedTime += ":";
			formattedTime += second;
			formattedTime += ":";
			formattedTime += milli;
		}
		
		return formattedTime;
	}
}
