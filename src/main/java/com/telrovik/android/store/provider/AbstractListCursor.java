/*
 * Gives Android's AbstractCursor typed getters over an in-memory list of records. Each getter asks
 * the subclass's getValue for one column of the row at the cursor's current position, then casts
 * or converts that raw value. The numeric getters accept any Number and return zero for null.
 * getString casts the value, and isNull tests it for null. A subclass supplies currentRecord,
 * getValue, getCount and getColumnNames.
 */
package com.telrovik.android.store.provider;

import android.database.AbstractCursor;

/**
 * Cursor over a list of objects. 
 * 
 *
 * @param <T> The type of object in the list.
 */
public abstract class AbstractListCursor<T> extends AbstractCursor {
	
	public AbstractListCursor() {}

	/**
	 * @see android.database.Cursor#getString(int)
	 */
	@Override
	public String getString(int column) {
		// A value that is not a String throws ClassCastException, and null passes through as null.
		return (String)getValue(column);
	}

	/**
	 * @see android.database.Cursor#getShort(int)
	 */
	@Override
	public short getShort(int column) {
		
		Number value = (Number)getValue(column);
		
		// A null value maps to 0, so only isNull tells a missing value from a real zero; a
		// non-Number value fails at the cast above. getInt, getLong, getFloat and getDouble below
		// follow the same rule.
		if(null==value) return 0;
		
		return value.shortValue();
	}

	/**
	 * @see android.database.Cursor#getInt(int)
	 */
	@Override 
	public int getInt(int column) {
		
		Number value = (Number)getValue(column);
		
		if(null==value) return 0;
		
		return value.intValue();
	}

	/**
	 * @see android.database.Cursor#getLong(int)
	 */
	@Override
	public long getLong(int column) {
		
		Number value = (Number)getValue(column);
		
		if(null==value) return 0l;
		
		return value.longValue();
	}
	
	/**
	 * @see android.database.Cursor#getFloat(int)
	 */
	@Override
	public float getFloat(int column) {

		Number value = (Number)getValue(column);
		
		if(null==value) return 0.0f;
		
		return value.floatValue();
	}

	/**
	 * @see android.database.Cursor#getDouble(int)
	 */
	@Override
	public double getDouble(int column) {
		
		Number value = (Number)getValue(column);
		
		if(null==value) return 0.0;
		
		return value.doubleValue();
	}

	/**
	 * @see android.database.Cursor#isNull(int)
	 */
	@Override
	public boolean isNull(int column) {
		
		return null==getValue(column);
	}
	
	/**
	 * Returns the list element at the cursor's current position; subclasses call it from getValue.
	 */
	protected abstract T currentRecord();
	
	/**
	 * Returns the raw object for the column of the current row, or null when it has none; every
	 * getter above relies on it.
	 */
	abstract protected Object getValue(int column);
}
