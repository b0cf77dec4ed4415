/*
 * Exposes a BuddyList as a six-column cursor: each read maps the column index to one field of the
 * buddy at the current position, and the list's size is the row count.
 */
package com.telrovik.android.store.provider;

import com.telrovik.android.entities.Buddy;
import com.telrovik.android.entities.BuddyList;
import com.telrovik.android.utils.TelroVikLogger;

public class BuddyListCursor extends AbstractListCursor<Buddy> implements TelroVikContentProvider.PresenceColumns {
	
	/**
	 * The order here must match the case numbers in getValue, where index 0 is _ID, index 1 is
	 * _COUNT and index 5 is STATUS.
	 */
	private String[] columnNames = {_ID,_COUNT,BUDDY_ID,NAME,FULL_NAME,STATUS};
	
	private BuddyList list;

	public BuddyListCursor(BuddyList list) {
		this.list = list;
		TelroVikLogger.debug("Cursor size = " + list.size()); 
	}
	
	/**
	 * @see com.telrovik.android.store.provider.AbstractListCursor#currentRecord()
	 */
	@Override 
	protected Buddy currentRecord() {
		return list.get(getPosition());
	}
	

	/**
	 * @see com.telrovik.android.store.provider.AbstractListCursor#getValue(int)
	 */
	@Override
	protected Object getValue(int column) {
		Buddy record = currentRecord();
		
		Object value = null;
		
		switch(column) {
		case 0:
		case 1:
			// _ID and _COUNT both yield the row position, so the third row gives 2 for each.
			value = getPosition();
			break;
		case 2:
			value = record.getId();
			break;
		case 3:
			value = record.getName();
			break;
		case 4:
			value = record.getFullName();
			break;
		case 5:
			// Status is returned as its enum ordinal, so readers get it as an int through getInt.
			value = record.getStatus().ordinal();
			break;
		}
		// A column outside 0 to 5 matches no case and returns null, which isNull reports as true
		// and the numeric getters read as 0.
		return value;
	}

	
	/**
	 * @see android.database.Cursor#getCount()
	 */
	@Override
	public int getCount() {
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
