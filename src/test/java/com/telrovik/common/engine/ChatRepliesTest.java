/*
 * Feeds chat records to the proxy and checks two things: the chat rooms and events the records
 * leave in DataRepository, and the last event id stored in the preferences. Each record is
 * appended to a reply that also lists alice.smith. Before each test the contact list and rooms are
 * emptied and the user is named testuser. The stored event id is also set back to -1, so the ids
 * asserted come only from that test's records.
 */
package com.telrovik.common.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.telrovik.android.TelroVikApplication;
import com.telrovik.android.entities.BuddyList;
import com.telrovik.android.entities.ChatEvent;
import com.telrovik.android.entities.ChatEventType;
import com.telrovik.android.entities.ChatRoom;
import com.telrovik.android.store.DataRepository;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** How the proxy applies the chat records of the gateway's replies to the rooms. */
@RunWith(RobolectricTestRunner.class)
public class ChatRepliesTest {

    private final TelroVikApplication app = (TelroVikApplication) RuntimeEnvironment.getApplication();
    private final TelroVikProxyImpl proxy = (TelroVikProxyImpl) app.getFacade().getProxy();

    @Before
    public void signedInAsTestUser() {
        DataRepository.getInstance().setBuddyList(new BuddyList());
        DataRepository.getInstance().resetChatRoom();
        // testuser is one of the two members of the first room, and that room is expected to count
        // a single participant.
        DataRepository.getInstance().setClientName("testuser");
        DataRepository.getInstance().SetChatListName("testuser");
        app.getPreferences().setEventId("-1");
    }

    @After
    public void stop() {
        proxy.stop();
    }

    private void reply(String records) {
        // Every reply lists alice.smith with the full name Alice Smith, which event texts and
        // sender names use in place of her account name. The reply is applied as a merge (false)
        // with a last argument of 1; the second test shows chat records are skipped with 0.
        proxy.processGetBuddies("status=3&fg=30&101=alice.smith:Alice%20Smith:ONLINE" + records, false, 1);
    }

    private static ChatRoom room(String id) {
        return DataRepository.getInstance().findChatRoomById(id);
    }

    /**
     * Renders each event as type:info| in the room's own order, so one string comparison checks
     * both content and order.
     */
    private static String infos(ChatRoom room) {
        StringBuilder sb = new StringBuilder();
        for (ChatEvent event : room.getEvents()) {
            sb.append(event.GetType()).append(':').append(event.getInfo()).append('|');
        }
        return sb.toString();
    }

    @Test
    public void roomsAreDescribedRenamedAndTheirMembersFollowed() {
        // The chatname and topic values are encoded twice: %2523 decodes to %23 and then to #,
        // giving #alice.smith/$testuser, and Lunch%2520time gives Lunch time. Members are
        // separated by | and each reads account+full name.
        reply("&modchat=id:5001;chatname:%2523alice.smith%252F%2524testuser;topic:Lunch%2520time;start:1700000000;"
                + "adder:alice.smith;members:alice.smith+Alice%20Smith|testuser+Test%20User");
        ChatRoom room = room("5001");
        assertEquals("#alice.smith/$testuser", room.getName());
        assertEquals("Lunch time", room.getTopic());
        assertEquals("alice.smith", room.GetDefaultChatName());
        // Of the two members listed, alice.smith and testuser, only one is counted as a
        // participant.
        assertEquals(1, room.getParticipants().size());

        // newindex moves room 5001 to id 5002. The records after it already address 5002 and still
        // reach the ChatRoom object fetched above.
        reply("&newindex=oldid:5001;newid:5002"
                + "&newmember=roomid:5002;member:bob.jones+Bob%20Jones;adder:alice.smith;sent:1700000010;evtid:3"
                + "&topic=roomid:5002;name:Dinner;changer:alice.smith;sent:1700000020;evtid:4"
                + "&leftmember=roomid:5002;member:alice.smith;sent:1700000030;evtid:5");
        // The old id no longer finds the room, while the object held since the first reply now
        // carries 5002.
        assertNull(room("5001"));
        assertEquals("5002", room.getId());
        assertEquals("Dinner", room.getTopic());
        // After bob.jones joined and alice.smith left, the title is bob.jones.
        assertEquals("bob.jones", room.getTitle());
        // Event texts name the actor by the full name from the contact list, and the left-member
        // event names the member who left.
        assertEquals("MEMBER_ADDED:Alice Smith added bob.jones to the chat|TOPIC_CHANGED:Alice Smith changed the topic to Dinner|"
                + "MEMBER_REMOVED:Alice Smith left the chat|", infos(room));
        // The stored event id ends at the highest evtid of the reply, 5.
        assertEquals("5", app.getPreferences().getEventId());
    }

    @Test
    public void messagesComeInSentOrderAndMarkTheirRoomUnread() {
        // The evtid 8 message was sent at …200 and comes first in the reply, while the evtid 7
        // message was sent earlier, at …100, and comes second.
        reply("&message=roomid:6001;body:second;from:alice.smith;sent:1700000200;evtid:8"
                + "&message=roomid:6001;body:first%2520one;from:alice.smith;sent:1700000100;evtid:7"
                + "&undelivered=roomid:6001;body:lost;to:bob.jones;sent:1700000300;type:1;evtid:9");
        ChatRoom room = room("6001");
        // Events are ordered by sent time, not by reply order, so first one precedes second. %2520
        // decodes twice to a space, and the undelivered record's body is shown behind Not
        // delivered:.
        assertEquals("INCOMING_MESSAGE:first one|INCOMING_MESSAGE:second|UNDELIVERED_MESSAGE:Not delivered: lost|", infos(room));
        assertEquals("Alice Smith", room.getEvents()[0].GetSender());
        // The stored event id is the highest evtid, 9, although the records arrived as 8, 7, 9.
        assertEquals("9", app.getPreferences().getEventId());
        // New records mark the room new and make it the repository's dirty room; SetOld clears
        // both.
        assertTrue(room.IsNew());
        assertEquals("6001", DataRepository.getInstance().findDirtyRoom());
        room.SetOld();
        assertFalse(room.IsNew());
        assertNull(DataRepository.getInstance().findDirtyRoom());

        // With 0 as the last argument, the message record (evtid 10) is not added, so the room
        // keeps its three events.
        proxy.processGetBuddies("status=3&message=roomid:6001;body:ignored;from:alice.smith;sent:1700000400;evtid:10", false, 0);
        assertEquals(3, room.getEvents().length);
        assertEquals(ChatEventType.INCOMING_MESSAGE, room.getEvents()[1].GetType());
    }
}
