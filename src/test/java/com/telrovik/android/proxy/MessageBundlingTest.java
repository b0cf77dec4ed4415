/*
 * Round-trips a gateway message through bundle and unbundle, the path it takes to the screens.
 */
package com.telrovik.android.proxy;

import static org.junit.Assert.assertEquals;

import com.telrovik.android.events.TelroVikServerMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** How a gateway's answer travels from the proxy to the screens. */
@RunWith(RobolectricTestRunner.class)
public class MessageBundlingTest {

    @Test
    public void aMessageWithALonePercentSignArrivesAsTheGatewaySentIt() {
        TelroVikServerMessage message = new TelroVikServerMessage();
        message.setNotificationType(5);
        message.setMessage("Only 5% of your credit is left");
        // A lone percent sign in the text must come back unchanged after the round trip.
        assertEquals("Only 5% of your credit is left", MessageBundling.unbundle(MessageBundling.bundle(message)).getMessage());
    }
}
