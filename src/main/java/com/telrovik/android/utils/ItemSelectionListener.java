/*
 * Callback that receives the chosen item as a plain Object, so each receiver casts it to the type
 * it expects.
 */
package com.telrovik.android.utils;

public interface ItemSelectionListener {
	
	public void onItemSelected(Object item);
	
}
