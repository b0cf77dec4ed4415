/*
 * Offers one static helper that returns null for any contact id.
 */
package com.telrovik.android;

import android.app.Activity;

public class ContactsUtils {

	public static String findSkypeIdByContactId(Activity activity, int contactId) {
        return null;
	}
}
