/*
 * Runs one chat conversation: it lists the room's events, sends typed messages and reacts to
 * server notifications for chat, status and topic changes. onResume reads a room id or a buddy
 * name from the intent. With an id it looks the room up and calls enableChat at once. With only a
 * buddy name it asks the data model to start a room and waits for a chat initiation notification,
 * whose room id enableChat then uses. Messages typed before the chat is enabled are queued in
 * pendingMessages and sent by enableChat. The fields chatRoom, chatRoomId and enabled are shared
 * by these paths, and isEnabled needs both the flag set and a room found.
 */
package com.telrovik.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telrovik.android.entities.ChatEvent;
import com.telrovik.android.entities.ChatRoom;
import com.telrovik.android.events.TelroVikServerMessage;
import com.telrovik.android.proxy.NotificationTypes;
import com.telrovik.android.ui.views.chat.ChatMessageListAdapter;
import com.telrovik.android.utils.TextUtils;
import com.telrovik.android.utils.UrlEncoder;
import com.telrovik.common.engine.ActionResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ChatActivity extends TelroVikActivity
{
    private static final int REQUEST_SET_TOPIC = 1;
    private static final int REQUEST_VIEW_PARTICIPANTS = 2;

    /**
     * Taken from the intent on each resume, then replaced by the id that enableChat receives.
     */
    private String chatRoomId;
    private ChatRoom chatRoom;
    private EditText messageBox;
    private Button sendButton;
    /**
     * Set true early in onResume, before any room is known. isEnabled also demands a non-null
     * chatRoom, so sending waits for the room.
     */
    private boolean enabled;
    private String buddyName;
    /**
     * Recreated on every resume, so messages queued during an earlier visit and never sent are
     * dropped.
     */
    private List<String> pendingMessages;
    private ListView list;
    /**
     * List size at the previous refresh; refreshListView scrolls to the end only when the new size
     * is larger.
     */
    private int lastListCount;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle icicle)
    {
        try
        {
            super.onCreate(icicle);
            setContentView(R.layout.chat_screen);
            list = (ListView) findViewById(R.id.chat_list);
            messageBox = (EditText) findViewById(R.id.chat_message_box);
            sendButton = (Button) findViewById(R.id.chat_send_button);

            sendButton.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View view)
                {
                    handleSendMessage();
                }
            });

            // Create ListView adapter (initialize with empty message list at the moment)
            ListAdapter adapter = new ChatMessageListAdapter(this, new ArrayList());
            list.setAdapter(adapter);

            list.setVerticalFadingEdgeEnabled(false);
            list.setScrollingCacheEnabled(false);
            list.setVerticalScrollBarEnabled(true);
            list.setItemsCanFocus(false);
            list.setDivider(getResources().getDrawable(R.drawable.chat_list_separator));
            list.setDividerHeight(4);
            list.setFocusable(false);

            // Enter and the explorer key send the message and are consumed, so they never reach
            // the edit box. Other keys return false and are typed normally.
            messageBox.setOnKeyListener(new View.OnKeyListener()
            {
                public boolean onKey(View v, int keyCode, KeyEvent event)
                {
                    boolean result = false;
                    switch(keyCode)
                    {
                        case KeyEvent.KEYCODE_ENTER:
                        case KeyEvent.KEYCODE_EXPLORER:
                            result = true;
                            handleSendMessage();
                            break;
                    }
                    return result;
                }
            });

            installLeftRightButtons();
        }
        catch (Throwable e)
        {
            error("Failed to create activity", e);
        }
    }


    @Override
    protected void onResume()
    {
        debug("resuming chat room");
        try
        {
            super.onResume();

            refreshMyStatus();

            // Reset to 0 so the first refresh after resuming always scrolls to the last event, if
            // there is one.
            lastListCount = 0;

            chatRoomId = null;

            Intent intent = getIntent();
            intent.getExtras();
            enabled = true;
            pendingMessages = new ArrayList<String>();

            buddyName = getIntent().getStringExtra("buddyName");
            chatRoomId = getIntent().getStringExtra("roomId");

            debug("*** not an error: ChatActivity.onResume roomId="+chatRoomId+" buddyName="+buddyName+" enabled="+enabled);

            if (chatRoomId != null)
            {
                chatRoom = getDataModel().findChatRoomById(chatRoomId);
            }
            else
            {
                chatRoom = null;
                String myUsername = getPreferences().getUsername();
                // chatRoomId is null on this branch, so the data model gets only the own username
                // and the buddy name.
                getDataModel().establishingChatRoom(chatRoomId, myUsername, buddyName);
            }
            // A room asked for by buddy name is still being created: server message 4 with
            // response 1 enables it by its id. A room id that finds no room shows the error below.
            if (chatRoomId != null)
            {
                // With a room already found, enableChat skips its lookup and just marks
                // establishing finished and flushes queued messages. Without one it tries the
                // lookup again.
                enableChat(chatRoomId);
            }

            // No room and no id leaves the screen as it is until enableChat runs.
            if (chatRoom == null)
            {
                if (chatRoomId != null)
                {
                    showErrorMessage("Failed to start chat");
                }
            }
            else
            {
                // setEnabled(true) also empties the message box, clearing any text typed before
                // the resume.
                setEnabled(true);
                updateTitle();
                refreshListView();
                // Cancels the pending chat alert only when it belongs to this room, so alerts for
                // other rooms stay visible.
                if (chatRoomId != null && chatRoomId.equals(getAlertForRoomId()))
                {
                    cancelChatNotification();
                }
            }
        }
        catch (Throwable e)
        {
            error("Failed to start activity", e);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        debug("saving state of room");
    }


    @Override
    public void onWindowAttributesChanged(WindowManager.LayoutParams layoutParams)
    {
        debug("**** window attribute changed ");
        super.onWindowAttributesChanged(layoutParams);
    }

    /**
     * Picks the heading by precedence: a non-blank room topic, else 'Chat with' plus the room
     * title, else 'Chat with' plus the buddy name, else plain 'Chat'. For example, a room with a
     * blank topic and the title 'a, b' shows 'Chat with a, b'.
     */
    private void updateTitle()
    {
        try
        {
            debug("Updating chat topic chatRoom=" + chatRoom +" roomId="+chatRoomId);
            String titleText = "Chat";
            if (buddyName != null  )
            {
                titleText = "Chat with "+ buddyName;
            }

            // Retries the room lookup when the id is known but the room was not found yet, as when
            // a topic change notification arrives.
            if (chatRoomId != null && chatRoom == null)
            {
                chatRoom = getDataModel().findChatRoomById(chatRoomId);
                debug("now chatRoom=" + chatRoom);
            }
            if (chatRoom != null)
            {
                String topic = chatRoom.getTopic();
                if( TextUtils.nonBlank(topic))
                {
                    titleText = topic;
                }
                else
                {
                    String participants = chatRoom.getTitle();
                    titleText = "Chat with " + participants;
                }
            }

            debug("title is: "+titleText);

            TextView header = (TextView) findViewById(R.id.heading);
            header.setText(titleText);
            header.refreshDrawableState();
        }
        catch (Throwable e)
        {
            error("Failed to start activity", e);
        }
    }

    /** Creates the menu items */
    public boolean onCreateOptionsMenu(Menu menu)
    {
        resetMenuItemIndex();
        addMenuItem(menu, REFRESH_NOW_ACTION_ID, R.string.refresh_now_action, R.drawable.icon_refresh_36x36);
        addMenuItem(menu, SET_TOPIC_ACTION_ID, R.string.set_topic_action, R.drawable.icon_set_topic_36x36);
        addMenuItem(menu, VIEW_PARTICIPANTS_ACTION_ID, R.string.view_participants_action, R.drawable.icon_view_participants);
        addMenuItem(menu, CLOSE_CHAT_ACTION_ID, R.string.close_chat_action, R.drawable.icon_close_chat_48x48);
        addMenuItem(menu, GOTO_CHAT_ROOM_LIST_ACTION_ID, R.string.goto_chat_rooms, R.drawable.icon_chat);
        addMenuItem(menu, GOTO_CONTACTS_ACTION_ID, R.string.goto_contacts, R.drawable.icon_goto_contacts);
        addMenuItem(menu, SIGN_OUT_ACTION_ID, R.string.sign_out_action, R.drawable.icon_sign_out_36x36);
        addMenuItem(menu, SETTINGS_ACTION_ID, R.string.settings_action, R.drawable.icon_settings_36x36);
        addMenuItem(menu, ABOUT_ACTION_ID, R.string.about_action, R.drawable.icon_about_36x36);
        addMenuItem(menu, HELP_ACTION_ID, R.string.help_action, R.drawable.icon_help_36x36);
        addMenuItem(menu, MINIMIZE_ACTION_ID, R.string.minimize_action, R.drawable.icon_minimize_36x36);
        addMenuItem(menu, EXIT_ACTION_ID, R.string.exit_action, R.drawable.icon_exit);

        return true;
    }

    /**
     * Handles the selected menu item
     *
     * @param featureId
     * @param item
     * @return boolean
     */
    public boolean onMenuItemSelected(int featureId, MenuItem item)
    {
        try
        {
            // Not a common action, handle the chat specific ones
            if (!super.onMenuItemSelected(featureId, item))
            {
                switch (item.getItemId())
                {
                    case REFRESH_NOW_ACTION_ID:
                        handleRefreshChat();
                        break;

                    case SET_TOPIC_ACTION_ID:
                        handleSetTopicRequest();
                        break;

                    case VIEW_PARTICIPANTS_ACTION_ID:
                        handleViewParticipants();
                        break;

                    case CLOSE_CHAT_ACTION_ID:
                        handleCloseChat();
                        break;
                }
            }
        }
        catch (Throwable e)
        {
            error("Failed to handle menu action "+featureId, e);
        }
        return true;
    }

    /**
     * Guards onKeyDown against running its own handling in a nested call; while it is set, keys go
     * straight to the base class, and the finally block always clears it.
     */
    private boolean disableKeyHandling;

    public synchronized boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean result = false;
        if (disableKeyHandling)
        {
            result = super.onKeyDown(keyCode, event);
        }
        else
        {
            disableKeyHandling = true;
            try
            {
                switch(keyCode)
                {
                    // Enter sends the message here as well, and the key is still passed on to the
                    // base class afterwards, whose answer is returned.
                    case KeyEvent.KEYCODE_ENTER:
                        handleSendMessage();
                        break;
                }
            }
            catch (Throwable e)
            {
                error("Failed to handle key press", e);
            }
            finally
            {
                disableKeyHandling = false;
            }
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int responseCode, Intent intent)
    {
        // Only a set-topic result with RESULT_OK is acted on; results from the participants screen
        // and other codes are ignored.
        switch(requestCode)
        {
            case REQUEST_SET_TOPIC:
                switch (responseCode)
                {
                   case RESULT_OK:
                        try
                        {
                            // A null intent or missing extras throws and is logged here; a missing
                            // topic arrives as null, and doSetTopic then does nothing.
                            doSetTopic(intent.getExtras().getString("topic"));
                        }
                        catch (Exception e)
                        {
                            error("onActivityResult", e);
                        }
                    break;
                }
                break;

        }
    }

    private void handleCloseChat()
    {
        // finish removes this chat from the back stack, so going back from the rooms list does not
        // return to it.
        gotoActivity(ChatRoomsActivity.class);
        finish();
    }

    private void handleViewParticipants()
    {
        debug("requested to view participants");
        Intent intent = new Intent(this, ViewParticipantsActivity.class);
        // Needs a found chatRoom; otherwise the exception is caught and logged by
        // onMenuItemSelected.
        intent.putExtra("roomId", chatRoom.getId());
        startActivityForResult(intent, REQUEST_VIEW_PARTICIPANTS);

    }

    private void handleRefreshChat()
    {
        getProxy().refresh();
    }

    private void handleSetTopicRequest() {
        // Topic changes need both the enabled flag and a found room, the same condition that
        // decides whether messages are sent or queued.
        if (!isEnabled())
        {
            showErrorMessage(R.string.message_chat_not_established_yet);
        }
        else
        {
            Intent indent=new Intent(this, ChatTopicFormActivity.class);
            startActivityForResult(indent, REQUEST_SET_TOPIC);
        }
    }

    private void doSetTopic(String data)
    {
        if (data != null)
        {
            try
            {
                // The topic is sent for chatRoomId; the heading is updated later, when the
                // CHANGE_CHAT_TOPIC notification arrives.
                getProxy().changeChatTopic(chatRoomId, data);
            }
            catch (Exception e)
            {
                error("Failed to set topic", e);
                showErrorMessage("Failed to change chat topic");
            }
        }
    }

    private synchronized void refreshListView()
    {
        try
        {
            if (chatRoom != null)
            {
                chatRoom.SetOld();
                ChatEvent[] events = chatRoom.getEvents();
                debugList(events);

                ListAdapter current = list.getAdapter();
                // An existing chat adapter is reused by swapping its model, which keeps the list's
                // adapter in place; any other adapter is replaced.
                if (current instanceof ChatMessageListAdapter )
                {
                    ChatMessageListAdapter adapter = (ChatMessageListAdapter) current;
                    adapter.setModel(Arrays.asList(events));
                }
                else
                {
                    ChatMessageListAdapter adapter = new ChatMessageListAdapter(this, Arrays.asList(events));
                    list.setAdapter(adapter);
                }
                int n = list.getCount();
                // Scrolls to and selects the last row only when rows were added. For example, with
                // lastListCount 5 and 7 rows now, it moves to row 6 and stores 7; a later refresh
                // with 7 rows leaves the position alone.
                if (n > lastListCount)
                {
                    list.smoothScrollToPosition(n-1);
                    list.requestFocus();
                    list.setSelection(n-1);
                }
                lastListCount = n;
            }
        }
        catch (Throwable e)
        {
            error("Failed refreshing chat list", e);
        }
    }

    private void debugList(ChatEvent[] events)
    {
        debug("Refreshing list, event# "+ events.length);
        for (ChatEvent event : events)
        {
            debug("  "+event.getInfo());
        }
    }

    private void handleSendMessage()
    {
        try
        {
            String originalMessage = messageBox.getText().toString();
            debug("Sending message: "+originalMessage);
            // Whitespace-only text is not sent, and the box keeps it.
            if( originalMessage == null || originalMessage.trim().length() == 0)
                {
            return;
        }

        // The list is refreshed after sending so a sent message can show, then the box is cleared
        // and focused for the next message.
        doSendMessage(originalMessage);
        refreshListView();
        messageBox.setText("");
        messageBox.requestFocus();
        }
        catch (Throwable e)
        {
            error("Failed to send message", e);
        }
    }

    private synchronized void doSendMessage(String originalMessage)
    {
        try
        {
            if (!isEnabled())  // chat is not enabled yet - que the messages
            {
                debug("Enquing message: "+ originalMessage);
                // Kept in arrival order; enableChat sends them in the same order.
                pendingMessages.add(originalMessage);
            }
            else
            {
                // Message texts travel URL-encoded; ChatMessageView decodes every row, own ones too.
                String message = UrlEncoder.encode(originalMessage);
                getProxy().sendChat(chatRoom, message);
                debug("After encoding: "+ message);
            }
        }
        catch (Throwable e)
        {
            error("Failed to send message", e);
        }
    }

    @Override
    protected void onTelroVikServerMessage(TelroVikServerMessage message)
    {
        try
        {
            switch (message.getNotificationType())
            {

                case NotificationTypes.CHAT_NOTIFICATION:
                    refreshListView();
                    break;

                case NotificationTypes.CHAT_INITIATION_NOTIFICATION:
                    {
                        int responseCode = message.getResponseCode();
                        String roomId = message.getItemId();
                        switch (responseCode)
                        {
                            // Only STATUS_OK enables the chat; any other response code leaves the
                            // screen waiting and messages queued.
                            case ActionResponse.STATUS_OK:
                                // The room id comes from the notification, not from the intent.
                                enableChat(roomId);
                                break;
                        }
                    }
                    break;

                case NotificationTypes.MY_STATUS:
                    refreshMyStatus();
                    break;

                case NotificationTypes.CHANGE_CHAT_TOPIC:
                    updateTitle();
                    break;
            }
        }
        catch (Throwable e)
        {
            error("Error processing server message", e);
        }
    }

    /**
     * Marks establishing finished, sets the flag and adopts the given id. If no room was found
     * yet, it looks the room up, and when that also fails it logs and returns with messages still
     * queued. Otherwise it enables the form, sets the heading from the room title and sends the
     * queue.
     */
    private synchronized void enableChat(String id)
    {
        debug("************ Enabled chat - "+id);
        getDataModel().finishedEstablishingChat();
        enabled = true;
        this.chatRoomId = id;
        if (chatRoom == null)
        {
            chatRoom = getDataModel().findChatRoomById(id);
            if (chatRoom == null)
            {
                error("chat room is null after enabling chat, roomId="+ id, null);
                return;
            }
            setEnabled(true);
            String participants = chatRoom.getTitle();
            String titleText = "Chat with " + participants;
            TextView header = (TextView) findViewById(R.id.heading);
            header.setText(titleText);
        }
        if (pendingMessages.size() > 0)
        {
            // doSendMessage now sends rather than queues, because enabled is set and chatRoom is
            // non-null. Its lock is already held by this thread, which Java allows.
            for (String message : pendingMessages)
            {
                doSendMessage(message);
            }
            // Cleared after the loop rather than during it, since removing from the list while
            // iterating would throw.
            pendingMessages.clear();
            refreshListView();
        }
    }

    /**
     * Besides the flag, switches the status icon between online and away, the box background
     * between active and disabled, and the box text between empty and 'Please wait...'.
     */
    private void setEnabled(boolean b)
    {
        enabled = b;
        ImageView view = (ImageView) findViewById(R.id.service_status_icon);
        view.setImageResource(b ? android.R.drawable.presence_online : android.R.drawable.presence_away);
        int resId = b ? R.drawable.round_black_box : R.drawable.round_box_disabled;
        messageBox.setBackgroundResource(resId);
        messageBox.setText(b ? "" : "Please wait...");
    }

    private boolean isEnabled()
    {
        return enabled && chatRoom != null;
    }
}
