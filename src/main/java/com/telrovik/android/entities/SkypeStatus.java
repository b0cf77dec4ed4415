/*
 * Lists presence states, each tied to an icon drawable and a display-name string resource; several
 * states share an icon, such as INVISIBLE using the away icon.
 */
package com.telrovik.android.entities;

import com.telrovik.android.R;

public enum SkypeStatus{
	ONLINE(R.drawable.status_list_online, R.string.status_online),
	DO_NOT_DISTURB(R.drawable.status_list_busy, R.string.status_do_not_disturb),
	NOT_AVAILABLE(R.drawable.status_list_not_available, R.string.status_not_available),
	AWAY(R.drawable.status_list_away, R.string.status_away),
	SKYPEME(R.drawable.status_list_skypeme, R.string.status_skype_me),
	OFFLINE(R.drawable.status_list_offline, R.string.status_offline),
	PENDING(R.drawable.status_list_pending, R.string.status_pending),
	INVISIBLE(R.drawable.status_list_away, R.string.status_invisible),
    SKYPEPHONE(R.drawable.status_list_online, R.string.status_skypephone),
    OFFLINEPHONE(R.drawable.status_list_offline, R.string.status_offlinephone);


	private int iconId;
	private int displayNameId;
	
	SkypeStatus(int iconId, int displayNameId){
		this.iconId = iconId;
		this.displayNameId = displayNameId;
	}

	public int getIconId() {
		return iconId;
	}

	public int getDisplayNameId() {
		return displayNameId;
	}
	
	/**
	 * The code is the constant's position in declaration order: 0 gives ONLINE, 5 gives OFFLINE,
	 * and anything outside 0 to 9 throws ArrayIndexOutOfBoundsException, so reordering constants
	 * changes the mapping.
	 */
	public static SkypeStatus byCode(int code) {
		return SkypeStatus.values()[code];
	}
}
