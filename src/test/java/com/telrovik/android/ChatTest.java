/*
 * Drives the chat screens against the gateway, with other accounts acting as the other party. It
 * covers opening a room, sending and receiving messages whose plus, percent and accented
 * characters must come through unchanged, the room list and its unread icons, topics,
 * participants, closing a chat, and what becomes of incoming messages when no screen is listening.
 * Helpers read a chat's room id from its launch intent and turn its list rows back into plain
 * text.
 */
package com.telrovik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.telrovik.android.entities.Buddy;
import com.telrovik.android.entities.ChatRoom;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Chats with a second account at the gateway. */
public class ChatTest extends GatewayTest {

    /**
     * The room id is the extra the chat screen was started with; the same id is what the peers
     * pass to the gateway.
     */
    private static String roomId(ChatActivity chat) {
        return chat.getIntent().getStringExtra("roomId");
    }

    /** The texts the chat's rows show. */
    private static String[] messages(ChatActivity chat) {
        // Each row is built fresh through the adapter instead of being read from visible children,
        // so rows that are off screen are still counted.
        ListView list = chat.findViewById(R.id.chat_list);
        String[] texts = new String[list.getAdapter().getCount()];
        for (int i = 0; i < texts.length; i++) {
            texts[i] = text((ViewGroup) list.getAdapter().getView(i, null, list));
        }
        return texts;
    }

    /**
     * Searches depth first for the first TextView whose text does not start with digits, a colon
     * and digits, which skips a time label such as 12:05; nested groups are searched before a
     * child's own text, and the result is null when nothing qualifies.
     */
    private static String text(ViewGroup row) {
        for (int i = 0; i < row.getChildCount(); i++) {
            View child = row.getChildAt(i);
            String found = child instanceof ViewGroup ? text((ViewGroup) child) : null;
            if (found == null && child instanceof TextView && !((TextView) child).getText().toString().matches("\\d+:\\d+.*")) {
                found = ((TextView) child).getText().toString();
            }
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Types into the message box and presses send; the test below expects the box to be empty
     * afterwards.
     */
    private static void send(ChatActivity chat, String text) {
        type(chat, R.id.chat_message_box, text);
        chat.findViewById(R.id.chat_send_button).performClick();
    }

    @Test
    public void aChatWithAContactOpensOnTheRoomTheGatewayCreated() throws Exception {
        Peer alice = new Peer("alice.smith", "alice123");
        ChatActivity chat = openChat(signIn("testuser", "secret12"), 0);
        assertEquals("Chat with alice.smith", ((TextView) chat.findViewById(R.id.heading)).getText().toString());
        // The peer's poll must carry a room entry with the id this chat was opened on and a room
        // name built from both account names, in the encoded form the gateway sends.
        assertTrue(alice.poll().contains("&modchat=id:" + roomId(chat) + ";chatname:%2523testuser%252F%2524alice.smith"));
    }

    @Test
    public void messagesAreSentAndArriveInOrder() throws Exception {
        Peer alice = new Peer("alice.smith", "alice123");
        ChatActivity chat = openChat(signIn("testuser", "secret12"), 0);
        // Both texts contain plus and percent signs, which must reach the peer and come back
        // unchanged instead of being read as a space or an escape.
        send(chat, "Kaffee+Kuchen um 4");
        send(chat, "2+2 = 100% sicher?");
        assertEquals("", ((TextView) chat.findViewById(R.id.chat_message_box)).getText().toString());
        // Only the later message is awaited here; the order of all four is checked below from the
        // chat's own rows.
        waitFor("alice's copy", () -> alice.poll().contains("body:2%25252B2%252B%25253D%252B100%252525%252Bsicher%25253F;from:testuser"));
        // The peer's text arrives encoded more than once; the assertion below expects it to show
        // as "Yes café!", so each layer must be undone exactly once.
        alice.call("send_txt.pl", "chatroom=" + roomId(chat) + "&message=Yes%2Bcaf%25E9%2521");
        // Here the plus is a form-encoded space, so the row must read "At noon".
        alice.call("send_txt.pl", "chatroom=" + roomId(chat) + "&message=At+noon");
        // Four rows are expected, two sent and two received, and the wait lasts until the replies
        // are in.
        waitFor("alice's answers", () -> messages(chat).length == 4);
        assertEquals("Kaffee+Kuchen um 4|2+2 = 100% sicher?|Yes caf\u00e9!|At noon", String.join("|", messages(chat)));
        ListView list = chat.findViewById(R.id.chat_list);
        // A zero sum of both scroll offsets means the list is still at its top after the new rows.
        assertEquals(0, list.getScrollX() + list.getScrollY());
    }

    @Test
    public void aChatOpenedWithOnlyTheContactsNameWaitsForItsRoom() throws Exception {
        Peer alice = new Peer("alice.smith", "alice123");
        ContactListActivity contacts = signIn("testuser", "secret12");
        // The chat is started with only a buddyName extra and no roomId.
        ChatActivity chat = start(ChatActivity.class, new Intent(app, ChatActivity.class).putExtra("buddyName", "alice.smith"));
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        // Either no dialog or one with a different message is accepted; the failure text must not
        // appear while the room is still pending.
        assertTrue(shown == null || !"Failed to start chat".equals(shadowOf(shown).getMessage().toString()));
        // A room in establishment shows the screen asked for a room and is waiting for it.
        assertNotNull(chat.getDataModel().getChatRoomInEstablishment());
        // The message is typed before the room exists; the wait for the peer's copy below shows it
        // was kept and sent once the room arrived.
        send(chat, "Hallo");
        // The room is requested directly through the proxy, and the open chat screen must pick it
        // up and set its heading.
        contacts.getProxy().startChatRoom("alice.smith");
        waitFor("the room", () -> "Chat with alice.smith".equals(((TextView) chat.findViewById(R.id.heading)).getText().toString()));
        waitFor("alice's copy", () -> alice.poll().contains("body:Hallo;from:testuser"));
    }

    @Test
    public void theRoomListShowsUnreadRoomsOpensThemAndHidesThem() throws Exception {
        Peer bob = new Peer("bob.jones", "bob12345");
        ChatActivity chat = openChat(signIn("testuser", "secret12"), 0);
        // The peer opens a room with the signed-in account; everything up to "telrovikId=" is cut
        // from the reply, leaving the room id.
        String room = bob.call("createChatRoom.pl", "target=testuser").replaceAll(".*telrovikId=", "");
        bob.call("send_txt.pl", "chatroom=" + room + "&message=Hi");
        // Waits until the client knows the new room and holds exactly one event in it.
        waitFor("bob's room", () -> chat.getDataModel().findChatRoomById(room) != null
                && chat.getDataModel().findChatRoomById(room).getEvents().length == 1);

        ChatRoomsActivity rooms = start(ChatRoomsActivity.class, new Intent(app, ChatRoomsActivity.class));
        ListView list = rooms.findViewById(R.id.chat_rooms_list);
        // Two rooms are listed: the one the chat opened, first, and the peer's.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(roomId(chat), ((ChatRoom) list.getAdapter().getItem(0)).getId());
        // The already open room shows the plain icon, while the peer's room with its unread
        // message shows the dirty icon.
        assertEquals(R.drawable.chat_room, icon(list, 0));
        assertEquals(R.drawable.chat_room_dirty, icon(list, 1));
        // Inside the row, the first child of the second child group must show the peer's account
        // name.
        assertEquals("bob.jones", ((TextView) ((ViewGroup) ((ViewGroup) list.getAdapter().getView(1, null, list)).getChildAt(1)).getChildAt(0)).getText().toString());

        // Clicking the row must start a chat screen on that room, and that screen's first row is
        // the peer's message.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        Intent opened = started(rooms);
        assertEquals(room, opened.getStringExtra("roomId"));
        assertEquals(new String[] {"Hi"}[0], messages(start(ChatActivity.class, opened))[0]);

        // With the first row selected, the delete key removes that room, leaving only the peer's.
        list.setSelection(0);
        rooms.onKeyDown(KeyEvent.KEYCODE_DEL, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(room, ((ChatRoom) list.getAdapter().getItem(0)).getId());
        // Clearing all rooms empties the list and shows the empty-state view.
        selectMenu(rooms, MenuActionsIds.CLEAR_ALL_ACTION_ID);
        assertEquals(View.VISIBLE, rooms.findViewById(R.id.chat_rooms_empty).getVisibility());
    }

    /**
     * Builds the row and reads, through Robolectric's drawable shadow, which resource its first
     * child's image came from.
     */
    private static int icon(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        return shadowOf(((ImageView) ((ViewGroup) row).getChildAt(0)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void theTopicIsSetParticipantsShownAndTheChatClosed() throws Exception {
        Peer alice = new Peer("alice.smith", "alice123");
        ChatActivity chat = openChat(signIn("testuser", "secret12"), 0);
        // Setting the topic goes through a form screen whose result is handed back to the chat.
        selectMenu(chat, MenuActionsIds.SET_TOPIC_ACTION_ID);
        Intent request = started(chat);
        ChatTopicFormActivity form = start(ChatTopicFormActivity.class, request);
        // The topic holds a colon, a plus and an emoji outside the basic plane, all of which must
        // survive in the heading and at the peer.
        type(form, R.id.chat_topic, "Lunch plans: 12+1 \uD83C\uDF55");
        form.findViewById(R.id.chat_topic_save).performClick();
        finishInto(chat, request, form);
        waitFor("the new title", () -> ((TextView) chat.findViewById(R.id.heading)).getText().toString().equals("Lunch plans: 12+1 \uD83C\uDF55"));
        waitFor("alice's topic", () -> alice.poll().contains(";topic:Lunch%2520plans%253A%252012%252B1%2520%F0%9F%8D%95;"));
        // In this form-encoded topic a plus is a space and %2B a literal plus, so the model must
        // store "Q3: Budget+Plan | mehr".
        alice.call("changeChatTopic.pl", "chatroom=" + roomId(chat) + "&topic=Q3%3A+Budget%2BPlan+%7C+mehr");
        waitFor("the topic alice set", () -> "Q3: Budget+Plan | mehr".equals(chat.getDataModel().findChatRoomById(roomId(chat)).getTopic()));
        // A new chat screen on the same intent must take its heading from the model's topic, not
        // from the text typed earlier.
        ChatActivity reopened = start(ChatActivity.class, chat.getIntent());
        assertEquals("Q3: Budget+Plan | mehr", ((TextView) reopened.findViewById(R.id.heading)).getText().toString());

        selectMenu(chat, MenuActionsIds.VIEW_PARTICIPANTS_ACTION_ID);
        ViewParticipantsActivity participants = start(ViewParticipantsActivity.class, started(chat));
        ListView list = participants.findViewById(R.id.participant_list);
        // The participant list holds one entry, the other party only.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("alice.smith", ((Buddy) list.getAdapter().getItem(0)).getName());

        // Closing the chat must open the room list and finish the chat screen.
        selectMenu(chat, MenuActionsIds.CLOSE_CHAT_ACTION_ID);
        assertEquals(ChatRoomsActivity.class.getName(), started(chat).getComponent().getClassName());
        assertTrue(chat.isFinishing());
    }

    /** The room the chat notification opens. */
    private static String notifiedRoom(NotificationManager manager) {
        // Follows the notification's content intent through Robolectric's PendingIntent shadow to
        // the intent it wraps and reads that intent's room id.
        return shadowOf(shadowOf(manager).getNotification(TelroVikApplication.NEW_MESSAGE_NOTIFICATION).contentIntent).getSavedIntent().getStringExtra("roomId");
    }

    @Test
    public void aMessageWithNoScreenListeningIsNotifiedOrAnsweredOnAutoPilot() throws Exception {
        Peer alice = new Peer("alice.smith", "alice123");
        ChatActivity chat = openChat(signIn("testuser", "secret12"), 0);
        String room = roomId(chat);
        // With every screen paused, incoming messages have no listener and must turn into a
        // notification.
        pauseAll();
        Peer bob = new Peer("bob.jones", "bob12345");
        // A second peer opens a new room, so the notification can be told apart from one for the
        // open chat's room.
        String second = bob.call("createChatRoom.pl", "target=testuser").replaceAll(".*telrovikId=", "");
        bob.call("send_txt.pl", "chatroom=" + second + "&message=Hallo");
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor("the notification", () -> shadowOf(manager).getNotification(TelroVikApplication.NEW_MESSAGE_NOTIFICATION) != null);
        assertEquals(second, notifiedRoom(manager));
        Thread.sleep(1000); // the client takes one message a second when no screen listens
        alice.call("send_txt.pl", "chatroom=" + room + "&message=Are+you+there");
        // The notification keeps one id, so the first peer's message replaces it and it now points
        // to that peer's room.
        waitFor("the notification for alice's room", () -> room.equals(notifiedRoom(manager)));
        Notification notification = shadowOf(manager).getNotification(TelroVikApplication.NEW_MESSAGE_NOTIFICATION);
        assertEquals("Chat", notification.tickerText.toString());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(ChatRoomsActivity.class.getName(), open.getComponent().getClassName());
        // Opening the room list from the notification shows both rooms and removes the
        // notification.
        ChatRoomsActivity rooms = start(ChatRoomsActivity.class, open);
        assertEquals(2, ((ListView) rooms.findViewById(R.id.chat_rooms_list)).getAdapter().getCount());
        assertNull(shadowOf(manager).getNotification(TelroVikApplication.NEW_MESSAGE_NOTIFICATION));

        // Ticking the checkbox and pressing done switches on automatic replies; the screens are
        // paused again so the next message finds no listener.
        AdvancedSettingsActivity advanced = start(AdvancedSettingsActivity.class, new Intent(app, AdvancedSettingsActivity.class));
        ((CheckBox) advanced.findViewById(R.id.autoPilog)).setChecked(true);
        advanced.findViewById(R.id.done).performClick();
        pauseAll();
        alice.call("send_txt.pl", "chatroom=" + room + "&message=Noch%2Bwach%253F");
        // The reply goes back into the room the message came from, as Echo followed by the
        // received text.
        waitFor("the answer", () -> alice.poll().contains("roomid:" + room + ";body:Echo%20Noch%252Bwach%25253F;from:testuser"));
        Thread.sleep(1000); // the client takes one message a second when no screen listens
        bob.call("send_txt.pl", "chatroom=" + second + "&message=Hallo");
        waitFor("the answer in bob's room", () -> bob.poll().contains("roomid:" + second + ";body:Echo%20Hallo;from:testuser"));
        // At this point no echo may reach the first peer, since the second peer's message is
        // answered only in its own room.
        assertFalse(alice.poll().contains("Echo"));
        assertNotNull(rooms);
    }
}
