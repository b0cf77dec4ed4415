/*
 * Shows the chat rooms from the data model that are not hidden, switching between a list and an
 * empty-state view. refreshListView is the one path that reads the rooms, filters out hidden ones,
 * toggles the two views and feeds the adapter. It runs on start, on chat and room-list server
 * messages, and after a manual refresh, a delete-key hide or a clear-all. Tapping a row opens
 * ChatActivity for that room, and a left-right swipe opens the contact list. lastSelectedIndex and
 * lastId track the latest click or selection and are reset to -1 on each resume.
 */
package com.telrovik.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.telrovik.android.entities.ChatRoom;
import com.telrovik.android.events.TelroVikServerMessage;
import com.telrovik.android.proxy.NotificationTypes;
import com.telrovik.android.ui.views.chat.ChatRoomListAdapter;
import com.telrovik.android.ui.views.chat.ChatRoomListItemView;
import com.telrovik.android.utils.TouchUtils;

import java.util.ArrayList;
import java.util.List;

public class ChatRoomsActivity extends TelroVikActivity {
    private ListView list;
    private View emptyView;
    /**
     * Both tracking fields are set by the click and selection listeners and reset to -1 in
     * onResume and when nothing is selected; in this class they are read only for the click debug
     * message.
     */
    private int lastSelectedIndex;
    private long lastId;

    public ChatRoomsActivity() {
    }

    @Override
    public void onCreate(Bundle icicle) {
        try {
            super.onCreate(icicle);
            setContentView(R.layout.chat_rooms_screen);
            this.list = (ListView) findViewById(R.id.chat_rooms_list);
            this.emptyView = findViewById(R.id.chat_rooms_empty);

            // Until onStart's first refresh, the list is hidden behind the empty view and backed
            // by an empty adapter, so no rows show at creation.
            list.setVisibility(View.INVISIBLE);
            emptyView.setVisibility(View.VISIBLE);
            ListAdapter adapter = new ChatRoomListAdapter(this, new ArrayList());
            list.setAdapter(adapter);
            this.list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView adapterView, View view, final int position, final long id) {
                    try {
                        // Only rows built as ChatRoomListItemView carry a room; clicks on any
                        // other view are ignored and leave the tracked selection unchanged.
                        if (view instanceof ChatRoomListItemView) {
                            handleChatRoomClicked((ChatRoomListItemView)view, position, id);
                            lastId = id;
                            lastSelectedIndex = position;
                        }
                    } catch (Exception e) {
                        error("Failed to handle touch chat room", e);
                    }
                }
            });
            list.setSelector(R.drawable.contacts_background);
            list.setDivider(getResources().getDrawable(R.drawable.contact_list_separator));
            // With height 0 the separator drawable is set but takes no space, so rows sit flush
            // against each other.
            list.setDividerHeight(0);

            installLeftRightButtons();
            list.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView adapterView, View view, int position, long id) {
                    lastSelectedIndex = position;
                    lastId = id;
                }

                public void onNothingSelected(AdapterView adapterView) {
                    lastSelectedIndex = -1;
                    lastId = -1;
                }
            });
            // One runnable is installed on the list, the empty view and the main view, so the
            // swipe works whether or not rooms are shown; it opens the contact list, and null is
            // passed as the third argument each time.
            Runnable right = new Runnable () {
                public void run() {
                    handleNavigateLeft();
                }
            };
            TouchUtils.setupLeftRightGesture(list, right, null);
            TouchUtils.setupLeftRightGesture(emptyView, right, null);
            TouchUtils.setupLeftRightGesture(findViewById(R.id.main_view), right, null);
        } catch (RuntimeException e) {
            // Setup failures go to rethrow with the step name, while the other lifecycle handlers
            // here only log through error.
            rethrow("onCreate", e);
        }
    }

    @Override
    protected void onStart() {
        try {
            super.onStart();
            // Rooms and own status are reread on every start, so changes made while the screen was
            // stopped appear when it returns.
            refreshListView();
            refreshMyStatus();
        } catch (RuntimeException e) {
            error("onStart", e);
        }
    }

    @Override
    protected void onResume() {
        try {
            Intent intent = getIntent();
            // Only an intent whose extras hold the string "yes" under "notification" triggers the
            // session check; missing extras or any other value skip it.
            if (intent != null && intent.getExtras() != null && "yes".equals(intent.getExtras().get("notification"))) {
                // this is a notification. check if still logged in
                if (!getProxy().isLoggedIn()) {
                    showMessageDialog("Invalid Session", "You are no longer logged-in", R.drawable.popup_notification);
                    finish();
                    // super.onResume is still called before returning, because Android requires
                    // every onResume override to call through, even when the activity is
                    // finishing.
                    super.onResume();
                    return;
                }
            }
            super.onResume();
            // Selection tracking restarts on each resume, and the chat notification is cancelled
            // only after the login check has passed.
            lastId = -1;
            lastSelectedIndex = -1;
            cancelChatNotification();
        } catch (Exception e) {
            error("onResume", e);
        }
    }

    @Override
    protected void onTelroVikServerMessage(TelroVikServerMessage message) {
        // Only the chat, chat initiation, my status and room list types are handled. Every other
        // notification type is ignored by this screen.
        switch (message.getNotificationType()) {
            case NotificationTypes.CHAT_NOTIFICATION:
                refreshListView();
                break;
            case NotificationTypes.CHAT_INITIATION_NOTIFICATION:
                refreshListView();
                break;
            case NotificationTypes.MY_STATUS:
                // this is for my own status
                refreshMyStatus();
                break;
            case NotificationTypes.CHAT_ROOM_LIST_UPDATE_NOTIFICATION:
                debug("Room list update");
                refreshListView();
                break;
        }
    }

    @Override
    protected void handleNavigateLeft() {
        gotoActivity(ContactListActivity.class);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean rc;
        // The delete key hides the selected room and is reported as consumed; every other key goes
        // to the superclass.
        if (event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
            handleHideRoom();
            rc = true;
        } else {
            rc = super.onKeyDown(keyCode, event);
        }
        return rc;
    }

    /////////////////////////////////////////////////////////////////////////
    // General Menu
    /////////////////////////////////////////////////////////////////////////
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Nine actions are added, but only refresh and clear-all are handled in this class; the
        // others rely on the superclass's onMenuItemSelected.
        resetMenuItemIndex();
		addMenuItem(menu, CLEAR_ALL_ACTION_ID, R.string.clear_all_action, R.drawable.icon_clear_all);
		addMenuItem(menu, GOTO_CONTACTS_ACTION_ID, R.string.goto_contacts, R.drawable.icon_goto_contacts);
		addMenuItem(menu, REFRESH_NOW_ACTION_ID, R.string.refresh_now_action, R.drawable.icon_refresh_36x36);
		addMenuItem(menu, SIGN_OUT_ACTION_ID, R.string.sign_out_action, R.drawable.icon_sign_out_36x36);
        addMenuItem(menu, SETTINGS_ACTION_ID, R.string.settings_action, R.drawable.icon_settings_36x36);
		addMenuItem(menu, ABOUT_ACTION_ID, R.string.about_action, R.drawable.icon_about_36x36);
		addMenuItem(menu, HELP_ACTION_ID, R.string.help_action, R.drawable.icon_help_36x36);
        addMenuItem(menu, MINIMIZE_ACTION_ID, R.string.minimize_action, R.drawable.icon_minimize_36x36);
        addMenuItem(menu, EXIT_ACTION_ID, R.string.exit_action, R.drawable.icon_exit);
        return true;
    }

    @Override
    public boolean onMenuItemSelected(final int featureId, final MenuItem item) {
        // The superclass gets the item first; only when it returns false are refresh and clear-all
        // checked here. True is returned in every case, so the event is always treated as
        // consumed.
        if (!super.onMenuItemSelected(featureId, item)) {
            switch (item.getItemId()) {
                case REFRESH_NOW_ACTION_ID:
                    handleRefreshChatRoomList();
                    break;
                case CLEAR_ALL_ACTION_ID:
                    handleClearAllRequest();
                    break;
            }
        }
        return true;
    }

    private void handleRefreshChatRoomList() {
        // The proxy is asked to refresh and the list is then redrawn at once from the data model;
        // later server messages trigger further redraws.
        getProxy().refresh();
        refreshListView();
    }

    private void handleClearAllRequest() {
        debug("Clearing chat rooms");
        // Rooms are marked through hideAll on the room list; the redraw then shows only rooms
        // whose isHidden is false.
        getDataModel().getChatRoomList().hideAll();
        refreshListView();
    }

    private void handleChatRoomClicked(ChatRoomListItemView listItem, int position, long id) {
        debug("*********** clicked room position=" + position + " lastPosition=" + lastSelectedIndex + " id=" + id + " lastId=" + lastId);
        try {
            // The room comes from the row view itself rather than from the position, so the click
            // opens the room that row was drawn for.
            ChatRoom room = listItem.getRoom();
            if (room == null) {
                debug("Click on a row that is not associated with a room");
            } else {
                if (room != null) {
                    goToRoom(room);
                }
            }
        } catch (Exception e) {
            error("Failed to handle chat room click", e);
        }
    }

    private void handleHideRoom() {
        try {
            // getSelectedItem is null when no row is selected, as in touch mode, and the method
            // then does nothing. The cast assumes the adapter's items are ChatRoom; any exception
            // is logged.
            ChatRoom room = (ChatRoom)list.getSelectedItem();
            debug("*********** clicked room " + room);
            if (room != null) {
                getDataModel().hideRoom(room.getId());
                refreshListView();
            }
        } catch (Exception e) {
            error("Failed to handle chat room click", e);
        }
    }

    private void goToRoom(ChatRoom chatRoom) {
        // A failure to start the chat screen is logged, and this screen stays as it is.
        try {
            String roomId = chatRoom.getId();
            Intent intent = new Intent(this, ChatActivity.class);
            intent.putExtra("roomId", roomId);
            startActivity(intent);
        } catch (Exception e) {
            error("Failed to handle chat room click", e);
        }
    }

    private void refreshListView() {
        debug("Refreshing chat rooms");
        try {
            // Example: rooms [A hidden, B, C] give visible [B, C], so the list is shown and the
            // empty view is hidden; if every room is hidden, visible is empty and the empty view
            // is shown instead.
            ChatRoom[] rooms = getDataModel().getChatRooms(true);
            List<ChatRoom> visible = visibleRooms(rooms);
            if (visible.isEmpty()) {
                emptyView.setVisibility(View.VISIBLE);
                list.setVisibility(View.INVISIBLE);
            } else {
                list.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.INVISIBLE);
            }
            // The existing adapter is reused through setModel when it is a ChatRoomListAdapter,
            // which keeps the ListView bound to one adapter; any other adapter is replaced with a
            // new one.
            ListAdapter current = list.getAdapter();
            if (current instanceof ChatRoomListAdapter) {
                ChatRoomListAdapter adapter = (ChatRoomListAdapter)current;
                adapter.setModel(visible);
            } else {
                ChatRoomListAdapter adapter = new ChatRoomListAdapter(this, visible);
                list.setAdapter(adapter);
            }
            // Focus goes to the list, and the focused view is invalidated so it redraws with the
            // new rows; getCurrentFocus can be null, hence the check.
            list.requestFocus();
            if (getCurrentFocus() != null)
                getCurrentFocus().invalidate();
        } catch (Exception e) {
            // Errors are logged, and the views keep whatever state they had reached.
            error("Failed refreshing chat rooms", e);
        }
    }

    /**
     * Keeps array order and drops rooms whose isHidden is true; an empty array gives an empty
     * list.
     */
    private List<ChatRoom> visibleRooms(ChatRoom[] rooms) {
        List<ChatRoom> visible = new ArrayList();
        for (ChatRoom room : rooms) {
            if (!room.isHidden()) {
                visible.add(room);
            }
        }
        return visible;
    }
}
