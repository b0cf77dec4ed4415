/*
 * Tests calls placed through the gateway. Each call screen must end by dialling the gateway's
 * number, a comma pause, and then a code the gateway issued for that call. Calls are started from
 * a contact's row, after a cancelled call, and from a typed phone number. A forward number is
 * stored before each test and later checked at the gateway.
 */
package com.telrovik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.ViewGroup;

import com.telrovik.android.ui.views.AnimationMessagePanel;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Calls through the gateway's call-back number. */
public class CallsTest extends GatewayTest {

    /**
     * Runs before every test, so signing in already finds a forward number and the first call can
     * check that the gateway received it.
     */
    @Before
    public void setMyPhoneNumber() {
        preferences().setForwardNumber("+15557654321");
        preferences().store(app);
    }

    /** Clicks the contact's row and the dialog's call button; returns the StartCallActivity intent. */
    private Intent callFromTheList(ContactListActivity list, int position) {
        Intent intent = callOrChat(list, position, R.id.call);
        assertEquals(StartCallActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * Waits until the call screen finishes itself, then reads the intent it launched, which must
     * be ACTION_CALL with the tel: URI as its data.
     */
    private static String dialled(StartCallActivity call) {
        waitFor("the number to dial", call::isFinishing);
        Intent dial = started(call);
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        return dial.getDataString();
    }

    @Test
    public void callsToTwoContactsWithin15SecondsDialTheNumbersAndSecretsTheGatewayGave() {
        ContactListActivity list = signIn("testuser", "secret12");
        StartCallActivity call = start(StartCallActivity.class, callFromTheList(list, 0));
        // The first call gets code 1000 after the comma.
        assertEquals("tel:+15550100,1000", dialled(call));
        assertEquals("+15557654321", gateway.getForwardNumber("testuser"));
        // A second call within the window gets the next code, 1001, so each call has its own code.
        assertEquals("tel:+15550100,1001", dialled(start(StartCallActivity.class, callFromTheList(list, 1))));
        AlertDialog callOrChat = ShadowAlertDialog.getLatestAlertDialog();
        // Waits just past 15 seconds; the same dialog must still be the latest afterwards, so
        // nothing opened a new alert when the calls' window ran out.
        long end = System.currentTimeMillis() + 16000;
        waitFor("the calls' 15 seconds", () -> System.currentTimeMillis() > end);
        assertSame(callOrChat, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void aCallAfterACancelledOneGoesThrough() {
        ContactListActivity list = signIn("testuser", "secret12");
        StartCallActivity cancelled = start(StartCallActivity.class, callFromTheList(list, 0));
        AnimationMessagePanel panel = (AnimationMessagePanel) ((ViewGroup) cancelled.findViewById(android.R.id.content)).getChildAt(0);
        // The last child of the progress panel is taken as its cancel control, and clicking it
        // must finish the screen at once.
        panel.getChildAt(panel.getChildCount() - 1).performClick();
        assertTrue(cancelled.isFinishing());

        StartCallActivity call = start(StartCallActivity.class, callFromTheList(list, 1));
        // The pattern accepts any two digits after 10, so the test holds whichever code the
        // gateway issues after the cancelled call.
        assertTrue(dialled(call).matches("tel:\\+15550100,10\\d\\d"));
    }

    @Test
    public void anyPhoneNumberIsCalledThroughTheGateway() {
        ContactListActivity list = signIn("testuser", "secret12");
        selectMenu(list, MenuActionsIds.CALL_PHONE_ACTION_ID);
        Intent request = started(list);
        EnterPhoneNumberActivity enter = start(EnterPhoneNumberActivity.class, request);
        type(enter, R.id.phone_number, "+44 20 7946 0000");
        enter.findViewById(R.id.enter_phone_done).performClick();
        finishInto(list, request, enter);
        Intent intent = started(list);
        assertEquals(StartCallActivity.class.getName(), intent.getComponent().getClassName());
        // The typed number contains spaces and a country prefix, yet the call still dials the
        // gateway's number with code 1000.
        assertEquals("tel:+15550100,1000", dialled(start(StartCallActivity.class, intent)));
    }
}
