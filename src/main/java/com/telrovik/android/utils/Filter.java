/*
 * Generic test of whether one item is accepted, with a separate acceptsAll answer supplied by each
 * implementation.
 */
package com.telrovik.android.utils;

public interface Filter<T> {
	public boolean accepts(T item);
	
	public boolean acceptsAll();

}
