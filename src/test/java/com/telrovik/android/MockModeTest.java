/*
 * Runs the app with its startup properties replaced so that mock.mode is true, and the first test
 * checks that the application's facade is then a ClientFacadeMock. That test signs in as mockuser
 * and reads the four contact names from the list adapter. It then sends a chat message and waits
 * for the mock's answer. The other test opens the chat rooms from a notification without signing
 * in and expects the screen to finish with an Invalid Session dialog.
 */
package com.telrovik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Intent;
import android.content.res.Resources;
import android.widget.ListView;

import com.telrovik.android.entities.Buddy;
import com.telrovik.android.entities.ChatEvent;
import com.telrovik.android.entities.ChatEventType;
import com.telrovik.android.test.mock.ClientFacadeMock;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/** With mock.mode=true in startup.properties the app runs on the mock proxy. */
@Config(shadows = MockModeTest.MockModeStartup.class)
public class MockModeTest extends GatewayTest {

    /** res/raw/startup as it reads with mock.mode=true. */
    @Implements(Resources.class)
    public static class MockModeStartup extends ShadowResources {
        /**
         * The Resources instance being shadowed, needed to reach its real implementation.
         */
        @RealObject
        private Resources real;

        @Implementation
        protected InputStream openRawResource(int id) {
            // Only the startup resource is replaced; every other id falls through to the real
            // method.
            if (id == R.raw.startup) {
                return new ByteArrayInputStream("mock.mode=true\nclientVersion=1.0\n".getBytes(StandardCharsets.ISO_8859_1));
            }
            // The @Direct reflector calls the real method past this shadow, whereas calling
            // real.openRawResource would come back into it.
            return reflector(ResourcesReflector.class, real).openRawResource(id);
        }
    }

    @ForType(Resources.class)
    interface ResourcesReflector {
        @Direct
        InputStream openRawResource(int id);
    }

    @Test
    public void signInContactsAndAChatWorkOnTheMock() {
        assertTrue(app.getFacade() instanceof ClientFacadeMock);
        MainActivity main = start(MainActivity.class, new Intent(app, MainActivity.class));
        ContactListActivity list = start(ContactListActivity.class, completeSignIn(main, enterLogin(main, "mockuser", "mockuser")));
        ListView contacts = list.findViewById(R.id.contact_list);
        // A TreeSet sorts the names, so the check does not depend on the adapter's row order.
        Set<String> names = new TreeSet<>();
        for (int i = 0; i < contacts.getAdapter().getCount(); i++) {
            names.add(((Buddy) contacts.getAdapter().getItem(i)).getName());
        }
        assertEquals("[Alice, Bob, Clode, Daniel]", names.toString());

        // Position 0 is the first row of the contact list, which the dialog turns into a
        // ChatActivity for the room the mock reports.
        ChatActivity chat = openChat(list, 0);
        type(chat, R.id.chat_message_box, "hello");
        chat.findViewById(R.id.chat_send_button).performClick();
        ListView messages = chat.findViewById(R.id.chat_list);
        // Two rows are expected: the sent message and the mock's reply, which is awaited by
        // running the main looper.
        waitFor("the mock's answer", () -> messages.getAdapter().getCount() == 2);
        assertEquals("hello", ((ChatEvent) messages.getAdapter().getItem(0)).getInfo());
        assertEquals(ChatEventType.INCOMING_MESSAGE, ((ChatEvent) messages.getAdapter().getItem(1)).GetType());
    }

    @Test
    public void aChatNotificationOpenedWhenNotSignedInClosesTheRooms() {
        // No sign-in happens in this test, so the rooms screen opens with the notification extra
        // but no session.
        Intent intent = new Intent(app, ChatRoomsActivity.class).putExtra("notification", "yes");
        ChatRoomsActivity rooms = start(ChatRoomsActivity.class, intent);
        assertTrue(rooms.isFinishing());
        assertEquals("Invalid Session", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }
}
