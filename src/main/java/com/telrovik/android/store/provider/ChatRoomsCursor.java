/*
 * Exposes a ChatRoomList as a six-column cursor. Each read takes the room at the cursor position
 * from the list and returns the field that the column index selects, while getCount reports the
 * list size as the row count.
 */
package com.telrovik.android.store.provider;

import com.telrovik.android.entities.ChatRoom;
import com.telrovik.android.entities.ChatRoomList;
import com.telrovik.android.utils.TelroVikLogger;

/**
 * Cursor over a {@link ChatRoomList} instance. 
 * 
 * @see com.telrovik.android.entities.ChatRoom
 * @see com.telrovik.android.entities.ChatRoomList
 *
 */
public class ChatRoomsCursor extends AbstractListCursor<ChatRoom> implements
		TelroVikContentProvider.ChatRoomsColumns {

	private ChatRoomList list;
	
	/**
	 * Indices must match the cases in getValue: 0 and 1 give the position, 2 to 5 give the id,
	 * name, topic and adder.
	 */
	private String[] columnNames = {_ID,_COUNT,ROOM_ID,NAME,TOPIC,ADDER};
	
	public ChatRoomsCursor(ChatRoomList list) {
		this.list = list;
		TelroVikLogger.debug("Cursor size = " + list.size());  
	}
	
	/**
	 * @see com.telrovik.android.store.provider.AbstractListCursor#currentRecord()
	 */
	@Override
	protected ChatRoom currentRecord() {
		// Rooms are fetched by index with GetRoomAt, so positions run from 0 to size minus 1.
		return list.GetRoomAt(getPosition());
	}

	
	/**
	 * @see com.telrovik.android.store.provider.AbstractListCursor#getValue(int)
	 */
	@Override
	protected Object getValue(int column) {
		ChatRoom record = currentRecord();
		
		Object value = null;
		
		switch(column) {
		case 0:
		case 1:
			// Both _ID and _COUNT return the position, so the first room gives 0 for each.
			value = getPosition();
			break;
		case 2:
			value = record.getId();
			break;
		case 3:
			value = record.getName();
			break;
		case 4:
			value = record.getTopic();
			break;
		case 5:
			value = record.getAdder();
			break;
		}
		// Any column index above 5 or below 0 falls through and returns null, which isNull then
		// treats as an empty value.
		return value;
	}
	
	/**
	 * @see android.database.Cursor#getCount()
	 */
	@Override
	public int getCount() {
		// The cursor reads the list at each access, so the count is the size at that moment.
		return list.size();
	}

	/**
	 * @see android.database.AbstractCursor#getColumnNames()
	 */
	@Override
	public String[] getColumnNames() {
		return columnNames;
	}
	
}
