package com.telrovik.android.store;

import static org.junit.Assert.assertEquals;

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
        preferences.load(context);
        preferences.setUpdateFrequency(25);
        preferences.setSeqId(7);
        preferences.store(context);

        SkypePreferences loaded = new SkypePreferences();
        loaded.load(context);
        assertEquals(25, loaded.getUpdateFrequency());
        assertEquals(8, loaded.createNewUniqueSeqId());
        loaded.store(context);
    }
}
