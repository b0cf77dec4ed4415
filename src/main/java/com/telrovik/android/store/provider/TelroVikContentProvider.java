/*
 * Declares the column names and content URIs for three provider tables, presence, rooms and cache,
 * which the list cursors use as their column headers.
 */
package com.telrovik.android.store.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public interface TelroVikContentProvider {
	
	interface PresenceColumns extends BaseColumns {
		
		/**
		 * Buddy and room ids both use the column name "id", next to the _ID row column inherited
		 * from BaseColumns.
		 */
		String BUDDY_ID = "id";
		
		String NAME = "name";
		
		String FULL_NAME = "fullName";
		
		String STATUS = "status";		
	}
	
	interface Presence  {
		
		Uri CONTENT_URI = Uri.parse("content://com.telrovik.provider/presence");
		
	}
	
	interface ChatRoomsColumns extends BaseColumns {
		
		String ROOM_ID = "id";
		
		String NAME = "name";
		
		String TOPIC = "topic";
		
		String ADDER = "adder";
	}
	
	interface ChatRooms {
		
		Uri CONTENT_URI = Uri.parse("content://com.telrovik.provider/rooms");
	}
	
	/**
	 * Cache rows carry every presence column and add an owner column.
	 */
	interface CacheColumns extends PresenceColumns {
		
		String OWNER = "owner";
	}
	
	interface Cache {
		
		Uri CONTENT_URI = Uri.parse("content://com.telrovik.provider/cache");
	}

}
