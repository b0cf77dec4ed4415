/*
 * Checks that the content provider gives any resolver query the signed-in user's contacts, with
 * their presence, and the chat rooms. A peer account on the gateway opens a room with testuser and
 * sets its topic. Once the contact list's data model shows that room with the new topic, the test
 * queries the presence and chat-room URIs. It reads each row by column name and, for bob, by fixed
 * column index.
 */
package com.telrovik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.telrovik.android.entities.SkypeStatus;
import com.telrovik.android.store.provider.TelroVikContentProvider;

import org.junit.Test;

/** Other apps read the contacts' presence and the chat rooms. */
public class ContentProviderTest extends GatewayTest {

    @Test
    public void presenceAndRoomsAreServedWithTheirColumns() throws Exception {
        Peer alice = new Peer("alice.smith", "alice123");
        ContactListActivity list = signIn("testuser", "secret12");
        // The greedy pattern drops everything up to the last telrovikId=, so only the room id from
        // the gateway's reply is left.
        String room = alice.call("createChatRoom.pl", "target=testuser").replaceAll(".*telrovikId=", "");
        alice.call("changeChatTopic.pl", "chatroom=" + room + "&topic=Plans");
        // The room and its new topic reach the data model separately, so both are awaited before
        // the provider is queried.
        waitFor("alice's room", () -> list.getDataModel().findChatRoomById(room) != null
                && "Plans".equals(list.getDataModel().findChatRoomById(room).getTopic()));

        try (Cursor presence = app.getContentResolver().query(TelroVikContentProvider.Presence.CONTENT_URI, null, null, null, null)) {
            // Two rows, one for each contact the shared setup gives testuser, with alice first and
            // bob second.
            assertEquals(2, presence.getCount());
            assertTrue(presence.moveToFirst());
            assertEquals("alice.smith", presence.getString(presence.getColumnIndex(TelroVikContentProvider.PresenceColumns.NAME)));
            assertEquals("Alice Smith", presence.getString(presence.getColumnIndex(TelroVikContentProvider.PresenceColumns.FULL_NAME)));
            assertEquals(SkypeStatus.ONLINE.ordinal(), presence.getInt(presence.getColumnIndex(TelroVikContentProvider.PresenceColumns.STATUS)));
            assertTrue(presence.moveToNext());
            // Fixed indexes 3 and 5 pin the column order for clients that read by position rather
            // than by name.
            assertEquals("bob.jones", presence.getString(3));
            assertEquals(SkypeStatus.OFFLINE.ordinal(), presence.getInt(5));
        }
        try (Cursor rooms = app.getContentResolver().query(TelroVikContentProvider.ChatRooms.CONTENT_URI, null, null, null, null)) {
            assertEquals(1, rooms.getCount());
            assertTrue(rooms.moveToFirst());
            assertEquals(room, rooms.getString(rooms.getColumnIndex(TelroVikContentProvider.ChatRoomsColumns.ROOM_ID)));
            assertEquals("#alice.smith/$testuser", rooms.getString(rooms.getColumnIndex(TelroVikContentProvider.ChatRoomsColumns.NAME)));
            assertEquals("Plans", rooms.getString(rooms.getColumnIndex(TelroVikContentProvider.ChatRoomsColumns.TOPIC)));
            assertEquals("alice.smith", rooms.getString(rooms.getColumnIndex(TelroVikContentProvider.ChatRoomsColumns.ADDER)));
        }
    }
}
