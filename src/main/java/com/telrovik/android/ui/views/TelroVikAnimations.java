package com.telrovik.android.ui.views;

/**
 * telrovik UI elements animation images.
 * 
 *
 */
public class TelroVikAnimations {
	
	/**
	 * Five image ids for one animation, listed in frame order.
	 */
	public static int[] MOTORCYCLE = { 
		2130837642, 
		2130837643, 
		2130837644, 
		2130837645, 
		2130837646 
	};

}
