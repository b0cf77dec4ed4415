/*
 * Robolectric tests that store preferences through one instance and load them into a fresh one
 * from the same application context. They check stored int, string and boolean values and the
 * defaults of fields never set.
 */
package com.telrovik.android.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SkypePreferencesTest {

    @Test
    public void storedAndLoadedAgainKeepsIntValues() {
        Context context = RuntimeEnvironment.getApplication();
        SkypePreferences preferences = new SkypePreferences();
        // Loading first fills every field, so the later store writes back a complete set.
        preferences.load(context);
        preferences.setUpdateFrequency(25);
        preferences.setSeqId(7);
        preferences.store(context);

        SkypePreferences loaded = new SkypePreferences();
        loaded.load(context);
        assertEquals(25, loaded.getUpdateFrequency());
        // Seven was stored, and the loaded copy's next new sequence id is eight, so the counter
        // goes up before it is handed out.
        assertEquals(8, loaded.createNewUniqueSeqId());
        loaded.store(context);
    }

    @Test
    public void stringsAndBooleansKeepTheirValuesAndUnsetOnesTheirDefaults() {
        Context context = RuntimeEnvironment.getApplication();
        SkypePreferences preferences = new SkypePreferences();
        preferences.load(context);
        // Unset, the forward number is a lone plus and receive-calls is on.
        assertEquals("+", preferences.getForwardNumber());
        assertTrue(preferences.isReceiveCalls());
        preferences.setForwardNumber("0044 20 1234");
        preferences.setReceiveCalls(false);
        preferences.setUsername("alice.smith");
        preferences.store(context);

        SkypePreferences loaded = new SkypePreferences();
        loaded.load(context);
        // A stored 0044 prefix reads back as +44 with the spaces kept.
        assertEquals("+44 20 1234", loaded.getForwardNumber());
        assertFalse(loaded.isReceiveCalls());
        assertEquals("alice.smith", loaded.getUsername());
        // Vibrate and language were never set, so they come back as on and EN.
        assertTrue(loaded.isVibrate());
        assertEquals("EN", loaded.getLanguage());
    }
}
