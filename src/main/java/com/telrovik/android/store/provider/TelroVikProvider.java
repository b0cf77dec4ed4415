/*
 * Answers read queries for two fixed content URIs with cursors built over the application's data
 * model: one over the contact list and one over the chat rooms. Any other URI gets null, and
 * insert, delete, update and getType change nothing and return null or zero.
 */
package com.telrovik.android.store.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.telrovik.android.TelroVikApplication;
import com.telrovik.android.store.TelroVikDataModel;

/**
 * Serves the contract of {@link TelroVikContentProvider} to other applications: the presence of
 * the signed-in user's contacts and the chat rooms, read-only.
 */
public class TelroVikProvider extends ContentProvider implements TelroVikContentProvider {

	@Override
	public boolean onCreate() {
		// Returning true reports the provider as ready; it holds no fields, so there is nothing to
		// set up.
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// The model is looked up again on each query through the application object, so the cast
		// needs the running application to be a TelroVikApplication.
		TelroVikDataModel dataModel = ((TelroVikApplication) getContext().getApplicationContext()).getFacade().getDataModel();
		// URIs are compared by equality, so a URI with an appended id or query string matches
		// neither branch and falls through to null.
		if (Presence.CONTENT_URI.equals(uri)) {
			return new BuddyListCursor(dataModel.getBuddyList());
		}
		if (ChatRooms.CONTENT_URI.equals(uri)) {
			return new ChatRoomsCursor(dataModel.getChatRoomList());
		}
		return null;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
