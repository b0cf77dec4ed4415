/*
 * Feeds hand-written gateway contact-list replies straight to the application's proxy through
 * processGetBuddies, then checks what lands in the shared DataRepository: contacts, their presence
 * and full names, and the account's credit. A second argument of true makes the reply replace the
 * whole list. False merges its records into the existing list. A reply whose status is 7, or that
 * has no status, is not applied at all.
 */
package com.telrovik.common.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.telrovik.android.TelroVikApplication;
import com.telrovik.android.entities.Buddy;
import com.telrovik.android.entities.BuddyList;
import com.telrovik.android.entities.SkypeStatus;
import com.telrovik.android.store.DataRepository;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** How the proxy applies full and delta contact lists from the gateway. */
@RunWith(RobolectricTestRunner.class)
public class BuddyListRepliesTest {

    /**
     * The cast to the implementation gives the tests processGetBuddies, so reply strings can be
     * handed in directly.
     */
    private final TelroVikProxyImpl proxy = (TelroVikProxyImpl)
            ((TelroVikApplication) RuntimeEnvironment.getApplication()).getFacade().getProxy();

    @After
    public void stop() {
        proxy.stop();
    }

    private static Buddy buddy(String name) {
        // Looks the contact up by account name in the repository's current list; the result is
        // null once a full list has dropped that contact, as the end of the first test expects.
        return DataRepository.getInstance().getBuddyList().GetBuddy(name);
    }

    @Test
    public void aFullListReplacesTheContactsAndADeltaOnlyAddsAndUpdates() {
        // The repository is a singleton shared by all tests, so each test starts from an empty
        // list.
        DataRepository.getInstance().setBuddyList(new BuddyList());
        // Each contact record is keyed by a number and reads name:full name:presence, with the
        // full name URL-encoded, so Ren%C3%A9 becomes René. pstnbalance is in cents: 705 gives the
        // credit string 7.05.
        proxy.processGetBuddies("status=3&fg=30&pstnbalance=705&pstncurrency=USD"
                + "&101=alice.smith:Alice%20Smith:ONLINE&102=bob.jones:Bob%20Jones:NA&103=rene.roy:Ren%C3%A9%20Roy:DND", true, 1);
        assertEquals(3, DataRepository.getInstance().getBuddyList().size());
        // NA and DND map to NOT_AVAILABLE and DO_NOT_DISTURB.
        assertEquals(SkypeStatus.NOT_AVAILABLE, buddy("bob.jones").getStatus());
        assertEquals(SkypeStatus.DO_NOT_DISTURB, buddy("rene.roy").getStatus());
        assertEquals("Ren\u00e9 Roy", buddy("rene.roy").getFullName());
        assertEquals("7.05", DataRepository.getInstance().getSkypeCreditAsString());
        assertEquals("USD", DataRepository.getInstance().getSkypeCurrency());

        // This reply merges. bob.jones is updated, and alice.smith, absent here, keeps ONLINE.
        // Three contacts are added, giving 3 + 3 = 6. The phone number arrives as %2B… and is
        // stored under +15551234567, with SKYPEOUT shown as SKYPEPHONE. carol.white has no
        // full-name field, so her name stands in as one. OFFLINEPHONE is shown as plain OFFLINE.
        proxy.processGetBuddies("status=3&102=bob.jones:Bob%20Jones:AWAY&104=%2B15551234567:Dentist:SKYPEOUT"
                + "&105=carol.white:PENDING&106=dave.brown:Dave:OFFLINEPHONE", false, 1);
        assertEquals(6, DataRepository.getInstance().getBuddyList().size());
        assertEquals(SkypeStatus.AWAY, buddy("bob.jones").getStatus());
        assertEquals(SkypeStatus.ONLINE, buddy("alice.smith").getStatus());
        assertEquals(SkypeStatus.SKYPEPHONE, buddy("+15551234567").getStatus());
        assertEquals("carol.white", buddy("carol.white").getFullName());
        assertEquals(SkypeStatus.PENDING, buddy("carol.white").getStatus());
        assertEquals(SkypeStatus.OFFLINE, buddy("dave.brown").getStatus());

        // The trailing & leaves an empty pair at the end, yet the bob.jones record before it is
        // still applied.
        proxy.processGetBuddies("status=3&102=bob.jones:Bob%20Jones:NA&", false, 1);
        assertEquals(SkypeStatus.NOT_AVAILABLE, buddy("bob.jones").getStatus());

        // A full list drops every contact it does not name, here all but bob.jones.
        proxy.processGetBuddies("status=3&102=bob.jones:Bob%20Jones:ONLINE", true, 1);
        assertEquals(1, DataRepository.getInstance().getBuddyList().size());
        assertNull(buddy("alice.smith"));
    }

    @Test
    public void aRefusedListChangesNothing() {
        DataRepository.getInstance().setBuddyList(new BuddyList());
        proxy.processGetBuddies("status=3&101=alice.smith:Alice%20Smith:ONLINE", true, 1);
        // The same record under status 7, and on the next line with no status at all, is ignored,
        // so Alice stays ONLINE from the status 3 reply.
        proxy.processGetBuddies("status=7&101=alice.smith:Alice%20Smith:OFFLINE", true, 1);
        proxy.processGetBuddies("&101=alice.smith:Alice%20Smith:OFFLINE", true, 1);
        assertEquals(SkypeStatus.ONLINE, buddy("alice.smith").getStatus());
    }
}
