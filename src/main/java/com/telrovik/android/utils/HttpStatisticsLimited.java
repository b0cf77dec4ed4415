package com.telrovik.android.utils;

// this class is the same as the Http statistics, but it limits the requests that are 
// taken care of.

public class HttpStatisticsLimited extends HttpStatistics
{
	
	/**
	 * These are running totals over every matching request since creation. The inherited window is
	 * never filled here.
	 */
	private long m_sigma = 0;
	private int m_connections = 0;
	
    /**
     * These are matched as substrings of the URL that RequestPerformanceInfo has already cut to
     * the part after its last '/'.
     */
    private String [] requestUrl = 
    	{
	     	"buddy_txt_list.pl",				// download list
	 	 	"prepare_call.pl"};					// prepare call

	
	// the push method - it gets the next item and adjusts the statistics according to it, 
	// if it is one of the measured requests.
	@Override
	public void Push(RequestPerformanceInfo i_statistic)
	{
		// Timeouts are counted whatever their URL.
		if (i_statistic.hasTimedOut())
		{
			m_amountOfTimeouts++;
			m_timeoutTime = i_statistic.getDuration();
		}
		else
		{
			if (UseThisConnection(i_statistic.getUrl()))
			{
				long connTime = i_statistic.getDuration();
				m_connections++;
				m_sigma += connTime;
				if (connTime > m_max)
				{
					m_max = connTime;
					m_maxUrl = i_statistic.getUrl();
				}
				
				if (connTime < m_min)
				{
					m_min = connTime;
					m_minUrl = i_statistic.getUrl();
				}
			}
		}
	}
	
	// calculates the average over the measured connections. 
	@Override
	public void EvaluateStatistics()
	{
		if (m_connections != 0)
		{
			// This is integer division: a total of 250 ms over 2 requests gives 125.
			m_average = m_sigma / m_connections;
		}
	}
	

	@Override
	public String GetWindowSize()
	{
		// Reports the count of all measured requests, not a window size.
		return Integer.toString(m_connections);
	}
	
	private boolean UseThisConnection(String i_url)
	{
	     // this loop checks if the current url belongs to one of the requests
	     // that we are interested in measuring.
	     for (int i = 0; i < requestUrl.length; i++)
	    	 if (i_url.indexOf(requestUrl[i]) != -1)
	    		 return true;
	     return false;
	}
}
