/*
 * Robolectric tests that sign in against the test gateway from GatewayTest and then drive the
 * settings, about, advanced settings, help, refresh, navigation, sign-out, exit and upgrade-notice
 * paths. Each hop is made by hand. A button or menu item is triggered, the Intent that screen
 * launched is taken with started or startedOnce, and the target activity is started from that
 * Intent, so a missing or extra launch fails at that step. Results are checked in the screens'
 * views, in the stored preferences and in the gateway's own record of sessions and forward
 * numbers. Gateway-side effects are awaited with waitFor instead of being asserted at once.
 */
package com.telrovik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.telrovik.android.entities.SkypeStatus;
import com.telrovik.gateway.GatewayStandIn;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Settings, advanced settings, about, help, refresh and moving about, leaving, notices. */
public class SettingsAndMenusTest extends GatewayTest {

    /**
     * Casts the found view to TextView, so an id that names another kind of view throws
     * ClassCastException here instead of returning text.
     */
    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Selects the menu item and returns the one screen it started. */
    private static Intent startedOnce(android.app.Activity activity, int item) {
        selectMenu(activity, item);
        Intent intent = started(activity);
        // A second call to started must yield null, so a menu item that launches two screens fails
        // here. Only the first Intent is handed back for the caller to start.
        assertNull("started once", started(activity));
        return intent;
    }

    /**
     * Covers two visits to settings: the first changes the phone number and two options, the
     * second changes the account and sign-in option; then a launcher-style start proves the saved
     * values are used.
     */
    @Test
    public void settingsAreShownSavedSentAndUsedForTheNextSignIn() {
        ContactListActivity list = signIn("testuser", "secret12");
        Intent request = startedOnce(list, MenuActionsIds.SETTINGS_ACTION_ID);
        SettingsActivity settings = start(SettingsActivity.class, request);
        // The settings screen opens showing the signed-in account name, and receive-calls starts
        // checked.
        assertEquals("testuser", text(settings, R.id.settings_username));
        assertTrue(((CheckBox) settings.findViewById(R.id.settings_receive_calls)).isChecked());
        type(settings, R.id.settings_phone_number, "5551112222");
        // Focus is put on the phone-number field before the country picker opens; the assertion
        // after the pick expects the prefix to land in that field.
        shadowOf(settings).setCurrentFocus(settings.findViewById(R.id.settings_phone_number));
        settings.findViewById(R.id.country_code_button).performClick();
        AlertDialog countries = ShadowAlertDialog.getLatestAlertDialog();
        // Walks from the dialog's custom container down two first-child levels to the table of
        // countries, then clicks the first cell of its first row.
        ViewGroup table = (ViewGroup) ((ViewGroup) ((ViewGroup) countries.findViewById(android.R.id.custom)).getChildAt(0)).getChildAt(0);
        ((ViewGroup) table.getChildAt(0)).getChildAt(0).performClick();
        // The picked prefix is written in front of the ten typed digits, giving a plus, a 1 and
        // then those digits.
        assertEquals("+15551112222", text(settings, R.id.settings_phone_number));
        ((CheckBox) settings.findViewById(R.id.settings_receive_calls)).setChecked(false);
        ((CheckBox) settings.findViewById(R.id.vibrate_checkbox)).setChecked(false);
        // Done must both close the screen and store the two cleared options, which the next three
        // assertions read back from preferences.
        settings.findViewById(R.id.settings_done).performClick();
        assertTrue(settings.isFinishing());
        assertFalse(preferences().isReceiveCalls());
        assertFalse(preferences().isVibrate());
        // The forward number is pushed to the gateway in the background, so the gateway is polled
        // until it reports the new number for this account.
        waitFor("the forward number at the gateway", () -> "+15551112222".equals(gateway.getForwardNumber("testuser")));

        // Reopening settings from the menu shows the number saved on the first visit.
        settings = start(SettingsActivity.class, startedOnce(list, MenuActionsIds.SETTINGS_ACTION_ID));
        assertEquals("+15551112222", text(settings, R.id.settings_phone_number));
        type(settings, R.id.settings_username, "bob.jones");
        type(settings, R.id.settings_password, "bob12345");
        ((Spinner) settings.findViewById(R.id.sign_in_option_selector)).setSelection(1);
        settings.findViewById(R.id.settings_done).performClick();
        assertTrue(preferences().isSignInAutomatically());

        // A fresh MainActivity, started the way the launcher starts it, signs in by itself with
        // the stored second account; no login is typed, and the screen it started is handed to
        // completeSignIn.
        MainActivity main = start(MainActivity.class, new Intent(app, MainActivity.class));
        completeSignIn(main, started(main));
        assertTrue(gateway.isSignedIn("bob.jones"));
        // The second account gets the same forward number at the gateway, so the stored number is
        // sent at sign-in and is not tied to the first account.
        assertEquals("+15551112222", gateway.getForwardNumber("bob.jones"));
    }

    @Test
    public void aboutShowsTheVersionsAndItsCodeOpensAdvancedSettingsWhoseServerTheNextSignInUses() throws Exception {
        // A second gateway that holds the same account; it is stopped in the finally block so it
        // does not outlive the test.
        GatewayStandIn other = new GatewayStandIn(0);
        try {
            other.addAccount("testuser", "secret12", "Test User", 0);
            ContactListActivity list = signIn("testuser", "secret12");
            AboutActivity about = start(AboutActivity.class, startedOnce(list, MenuActionsIds.ABOUT_ACTION_ID));
            // The about text is four lines: product name, client version and build, build date,
            // and server version.
            assertEquals("telroVik Client for Skype\nClient version 1.0 build# 100\nBuilt on 2010-06-01\nFor server version 2.0",
                    text(about, R.id.about_versions_text));

            // Typing this key sequence, each key as a single down event, is what makes About
            // launch advanced settings, taken with started on the next line.
            for (int key : new int[] {KeyEvent.KEYCODE_AT, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_9, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_5}) {
                about.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key));
            }
            AdvancedSettingsActivity advanced = start(AdvancedSettingsActivity.class, started(about));
            // The dump starts with a system-status section and also holds a preferences section;
            // the checks read the signed-in flag and the stored account name in it.
            String dump = text(advanced, R.id.dump);
            assertTrue(dump, dump.startsWith("-------System Status -------\n"));
            assertTrue(dump, dump.contains("\nloggedIn: true\n"));
            assertTrue(dump, dump.contains("-------Preferences -------\nallowOverrideForwardNumber: "));
            assertTrue(dump, dump.contains("\nusername: testuser\n"));
            // Points the server address at the second gateway and turns https off; Done stores
            // both, as the https assertion shows.
            type(advanced, R.id.settings_server_url, other.getBaseUrl());
            ((CheckBox) advanced.findViewById(R.id.useHttps)).setChecked(false);
            advanced.findViewById(R.id.done).performClick();
            assertFalse(preferences().isUseHttps());

            // After signing out and in again, the session shows up at the second gateway, so the
            // new address is used for the next sign-in.
            selectMenu(list, MenuActionsIds.SIGN_OUT_ACTION_ID);
            MainActivity main = start(MainActivity.class, started(list));
            completeSignIn(main, enterLogin(main, "testuser", "secret12"));
            assertTrue(other.isSignedIn("testuser"));
        } finally {
            other.stop();
        }
    }

    /**
     * Help must launch exactly one view Intent for the help address, from the main screen and from
     * the chat-rooms screen alike.
     */
    @Test
    public void helpOpensTheHelpAddressOnce() {
        MainActivity main = start(MainActivity.class, new Intent(app, MainActivity.class));
        Intent help = startedOnce(main, MenuActionsIds.HELP_ACTION_ID);
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals(Uri.parse("http://help.example"), help.getData());
        // The chat-rooms screen is started directly, with no sign-in first.
        ChatRoomsActivity rooms = start(ChatRoomsActivity.class, new Intent(app, ChatRoomsActivity.class));
        assertEquals(Uri.parse("http://help.example"), startedOnce(rooms, MenuActionsIds.HELP_ACTION_ID).getData());
    }

    @Test
    public void refreshNowAndMovingBetweenContactsAndChatRooms() throws Exception {
        // The poll interval is raised before signing in, so the peer's status change is expected
        // to arrive through the Refresh-now menu item.
        gateway.setPollInterval(600);
        ContactListActivity list = signIn("testuser", "secret12");
        // The Peer is created after sign-in, so this contact's status changes while the list is
        // already showing.
        new Peer("alice.smith", "alice123");
        selectMenu(list, MenuActionsIds.REFRESH_NOW_ACTION_ID);
        waitFor("alice online", () -> ContactsTest.row(list, "alice.smith").getStatus() == SkypeStatus.ONLINE);

        // The right button on the contact list opens chat rooms, and the left button there opens
        // the contact list again; the two goto menu items must each launch one screen of the other
        // kind.
        list.findViewById(R.id.right).performClick();
        ChatRoomsActivity rooms = start(ChatRoomsActivity.class, started(list));
        rooms.findViewById(R.id.left).performClick();
        assertEquals(ContactListActivity.class.getName(), started(rooms).getComponent().getClassName());
        assertEquals(ContactListActivity.class.getName(),
                startedOnce(rooms, MenuActionsIds.GOTO_CONTACTS_ACTION_ID).getComponent().getClassName());
        assertEquals(ChatRoomsActivity.class.getName(),
                startedOnce(list, MenuActionsIds.GOTO_CHAT_ROOMS_ACTION_ID).getComponent().getClassName());
    }

    @Test
    public void signingOutEndsTheSessionAndReturnsToMain() {
        ContactListActivity list = signIn("testuser", "secret12");
        // Sign-out launches MainActivity with the logout extra set; starting main from that Intent
        // is what ends the session.
        Intent main = startedOnce(list, MenuActionsIds.SIGN_OUT_ACTION_ID);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra("logout", false));
        start(MainActivity.class, main);
        waitFor("the session to end", () -> !gateway.isSignedIn("testuser"));
        // The session must be gone both at the gateway and in the local proxy.
        assertFalse(app.getFacade().getProxy().isLoggedIn());
    }

    @Test
    public void backAndMinimizeKeepTheSessionAndExitEndsIt() throws Exception {
        ContactListActivity list = signIn("testuser", "secret12");
        // Back moves the task to the background without finishing the list, and Minimize starts no
        // screen; the session stays open through both.
        list.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(shadowOf(list).isTaskMovedToBack());
        assertFalse(list.isFinishing());
        selectMenu(list, MenuActionsIds.MINIMIZE_ACTION_ID);
        assertNull(started(list));
        assertTrue(gateway.isSignedIn("testuser"));

        // Exit also goes through MainActivity, flagged with the minimize extra, and starting main
        // from it ends the session at the gateway.
        Intent main = startedOnce(list, MenuActionsIds.EXIT_ACTION_ID);
        assertTrue(main.getBooleanExtra("minimize", false));
        start(MainActivity.class, main);
        waitFor("the session to end", () -> !gateway.isSignedIn("testuser"));
    }

    @Test
    public void anOptionalUpgradeCanBeSkippedAndAForcedOneLeaves() {
        // With these client versions, signing in shows an optional upgrade notice; with the later
        // pair it shows a required one.
        gateway.setClientVersions("1.1", null);
        ContactListActivity list = signIn("testuser", "secret12");
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Upgrade Available", shadowOf(notice).getTitle().toString());
        assertEquals("Version 1.1 is available", shadowOf(notice).getMessage().toString());
        // Declining the optional upgrade lets sign-in go on to the next dialog, and the task is
        // not moved to the background.
        notice.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor("the phone number question", () -> ShadowAlertDialog.getLatestAlertDialog() != notice);
        assertFalse(shadowOf(list).isTaskMovedToBack());

        selectMenu(list, MenuActionsIds.SIGN_OUT_ACTION_ID);
        MainActivity main = start(MainActivity.class, started(list));
        // The sign-out has to reach the gateway before the versions change and the second sign-in
        // starts.
        waitFor("the sign-out", () -> !gateway.isSignedIn("testuser"));
        gateway.setClientVersions("1.2", "1.1");
        ContactListActivity second = start(ContactListActivity.class, completeSignIn(main, enterLogin(main, "testuser", "secret12")));
        AlertDialog forced = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Upgrade Required", shadowOf(forced).getTitle().toString());
        assertEquals("Version 1.2 is required", shadowOf(forced).getMessage().toString());
        // Dismissing the required-upgrade notice makes the contact list move its task to the
        // background.
        forced.dismiss();
        waitFor("leaving", () -> shadowOf(second).isTaskMovedToBack());
    }

    @Test
    public void anUnreachableGatewayRaisesTheCommunicationAlert() {
        // A forward number is stored first; then the gateway is stopped after sign-in, so the call
        // started from the first contact row cannot reach it.
        preferences().setForwardNumber("+15557654321");
        ContactListActivity list = signIn("testuser", "secret12");
        gateway.stop();
        StartCallActivity call = start(StartCallActivity.class, callOrChat(list, 0, R.id.call));
        // The alert appears asynchronously; String.valueOf copes with a dialog that has no title
        // yet.
        waitFor("the alert", () -> "Communication Problem".equals(String.valueOf(
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Failed to initiate call"));
        // After the failure the call screen finishes instead of staying open.
        assertTrue(call.isFinishing());
    }
}
