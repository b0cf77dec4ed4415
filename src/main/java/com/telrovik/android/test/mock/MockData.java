package com.telrovik.android.test.mock;

import com.telrovik.android.entities.ChatEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * A set of mock objects usually for testing UI components.
 * 
 *
 */
public class MockData { 
	
	/**
	 * Returns a new empty ArrayList on each call; callers may add to it.
	 */
	public static List<ChatEvent> createChatSession(String username) {
		
		List<ChatEvent> events = new ArrayList<ChatEvent>();
		
		
		
		return events;
	}

}
