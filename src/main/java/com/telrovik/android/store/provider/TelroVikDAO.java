/*
 * Holds the Activity it is given and offers finders for all buddies and all chat rooms.
 */
package com.telrovik.android.store.provider;

import android.app.Activity;

import com.telrovik.android.entities.Buddy;
import com.telrovik.android.entities.ChatRoom;

import java.util.List;

public class TelroVikDAO {
	
	private Activity activity;
	

	public TelroVikDAO(Activity activity) {
		this.activity = activity;
	}
	
	public List<Buddy> findAllBuddies() {
		return null;
	}
	
	public List<ChatRoom> findAllChatRooms(){
		return null;
	}

}
