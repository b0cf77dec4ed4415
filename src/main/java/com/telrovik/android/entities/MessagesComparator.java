/*
 * Orders raw message strings by the number in their "sent:" field, or "time:" when sent is absent,
 * smallest first.
 */
package com.telrovik.android.entities;

import com.telrovik.android.utils.TokenizingUtils;

import java.util.Comparator;

public class MessagesComparator implements Comparator
{

	// when the sent field is missing, the time field is used instead
	private long m_sent1, m_sent2;

    @Override
    public int compare(Object i_msg1, Object i_msg2)
    {
    	String str1 = TokenizingUtils.ExtractSingleField(((String)i_msg1), "sent:",
    				";");
    	if (str1 == null || str1.length() == 0){
    		str1 = TokenizingUtils.ExtractSingleField(((String)i_msg1), "time:",
    				";");
    	}
    	
    	String str2 = TokenizingUtils.ExtractSingleField(((String)i_msg2), "sent:",
				";");
    	if (str2 == null || str2.length() == 0){
    		str2 = TokenizingUtils.ExtractSingleField(((String)i_msg2), "time:",
    				";");
    	}

		// If either message has neither field, the two count as equal.
		if(str1 == null || str1.length() == 0 
    			|| str2 == null || str2.length() == 0){
    		return 0;
    	}
		
		// Each value must be decimal text that fits an int, or Integer.valueOf throws
		// NumberFormatException; "170" against "95" gives 1.
		m_sent1 = Integer.valueOf(str1).longValue();
    	m_sent2 = Integer.valueOf(str2).longValue();

    	return (m_sent1 > m_sent2) ? 1 : (m_sent1 < m_sent2) ? -1 : 0;
    }
    
    @Override
    public boolean equals(Object msg){
    	return true;
    }
}
