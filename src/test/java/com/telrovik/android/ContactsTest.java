/*
 * Tests the contact list screen against the gateway: the header and presence icons, typing to
 * filter, changing one's own status, adding contacts by name or by phone number, removing them
 * while polling continues, keeping accented names, answering authorization requests, the credit
 * message, and the questions asked after sign-in. Static helpers look contacts up by name in the
 * list's adapter and read icons and dialog texts through Robolectric shadows.
 */
package com.telrovik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.telrovik.android.entities.Buddy;
import com.telrovik.android.entities.SkypeStatus;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The contact list, presence, status, adding and removing contacts, credit, phone number. */
public class ContactsTest extends GatewayTest {

    /**
     * Scans the adapter, which holds only rows that pass the current filter, and returns the first
     * contact with exactly that name, or null.
     */
    static Buddy row(ContactListActivity list, String name) {
        ListView view = list.findViewById(R.id.contact_list);
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            Buddy buddy = (Buddy) view.getAdapter().getItem(i);
            if (buddy.getName().equals(name)) {
                return buddy;
            }
        }
        return null;
    }

    static int rows(ContactListActivity list) {
        return ((ListView) list.findViewById(R.id.contact_list)).getAdapter().getCount();
    }

    static String text(ContactListActivity list, int id) {
        return ((TextView) list.findViewById(id)).getText().toString();
    }

    /**
     * Returns the drawable resource id the image view was created from, read through Robolectric's
     * shadow.
     */
    static int icon(View view) {
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    /**
     * Reads the message of the latest alert dialog Robolectric recorded, which may be one already
     * dismissed.
     */
    static String message() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void theListShowsPresenceAndMyHeaderAndFollowsAContactSigningIn() throws Exception {
        ContactListActivity list = signIn("testuser", "secret12");
        assertEquals("testuser", text(list, R.id.my_username_text));
        // Credit is shown as an amount with two decimals followed by the currency.
        assertEquals("12.50 EUR", text(list, R.id.my_credit));
        assertEquals(R.drawable.status_list_online, icon(list.findViewById(R.id.my_status_icon)));
        assertEquals(SkypeStatus.OFFLINE, row(list, "alice.smith").getStatus());
        ListView view = list.findViewById(R.id.contact_list);
        // The first child of row 0 is its presence icon, which shows offline before the contact
        // signs in.
        assertEquals(R.drawable.status_list_offline, icon(((ViewGroup) view.getAdapter().getView(0, null, view)).getChildAt(0)));

        // Signing the peer in is enough for the list to turn that row online, with no action on
        // this side.
        new Peer("alice.smith", "alice123");
        waitFor("alice online", () -> row(list, "alice.smith").getStatus() == SkypeStatus.ONLINE);
        assertEquals(R.drawable.status_list_online, icon(((ViewGroup) view.getAdapter().getView(0, null, view)).getChildAt(0)));
    }

    @Test
    public void typingFiltersTheListAndTheIconClearsIt() throws Exception {
        ContactListActivity list = signIn("testuser", "secret12");
        // Each key is sent straight to the activity and must be handled, with short sleeps between
        // presses.
        for (int key : new int[] {KeyEvent.KEYCODE_J, KeyEvent.KEYCODE_O, KeyEvent.KEYCODE_N}) {
            assertTrue(list.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key)));
            Thread.sleep(30);
        }
        assertEquals("jon", text(list, R.id.filter_box));
        // The filter matches inside names, so "jon" keeps only the one contact whose name contains
        // it.
        assertEquals(1, rows(list));
        assertEquals("bob.jones", row(list, "bob.jones").getName());
        list.onKeyDown(KeyEvent.KEYCODE_DEL, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        Thread.sleep(30);
        // Two deletes shorten the filter from "jon" to "j", and the same single row still matches.
        list.onKeyDown(KeyEvent.KEYCODE_DEL, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        assertEquals("j", text(list, R.id.filter_box));
        assertEquals(1, rows(list));
        Thread.sleep(30);
        // A shifted O is added in upper case, yet the row still matches, so filtering ignores
        // case.
        list.onKeyDown(KeyEvent.KEYCODE_O, new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_O, 0, KeyEvent.META_SHIFT_ON));
        assertEquals("jO", text(list, R.id.filter_box));
        assertEquals(1, rows(list));
        Thread.sleep(30);
        list.onKeyDown(KeyEvent.KEYCODE_I, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_I));
        // "jOi" matches no name, leaving zero rows; clicking the filter icon clears it and both
        // contacts come back.
        assertEquals(0, rows(list));
        list.findViewById(R.id.filter_icon).performClick();
        assertEquals(2, rows(list));
    }

    @Test
    public void myNewStatusReachesTheHeaderAndMyContacts() throws Exception {
        ContactListActivity list = signIn("testuser", "secret12");
        Peer bob = new Peer("bob.jones", "bob12345");
        // Each choice gives the table row and column of a status tile, its label, the status word
        // the peer must see, and the expected header icon.
        Object[][] choices = {{0, 2, "Away", "AWAY", R.drawable.status_list_away},
                {0, 0, "Do not disturb", "DND", R.drawable.status_list_busy},
                {1, 1, "Skype me", "SKYPEME", R.drawable.status_list_skypeme}};
        for (Object[] choice : choices) {
            selectMenu(list, MenuActionsIds.CHANGE_STATUS_ACTION_ID);
            Intent request = started(list);
            SelectStatusActivity select = start(SelectStatusActivity.class, request);
            // The status screen's content root is a table; the tile sits at the given row and
            // column, and its second child is the label.
            ViewGroup table = (ViewGroup) ((ViewGroup) select.findViewById(android.R.id.content)).getChildAt(0);
            LinearLayout tile = (LinearLayout) ((ViewGroup) table.getChildAt((Integer) choice[0])).getChildAt((Integer) choice[1]);
            assertEquals(choice[2], ((TextView) tile.getChildAt(1)).getText().toString());
            tile.performClick();
            finishInto(list, request, select);
            // Waits for the header icon to change; the peer's poll must then carry this account's
            // entry with the new status word.
            waitFor("my status icon", () -> icon(list.findViewById(R.id.my_status_icon)) == (Integer) choice[4]);
            assertTrue(bob.poll().contains("=testuser:Test%20User:" + choice[3]));
        }
    }

    @Test
    public void addingAContactSendsTheOtherUserARequestAndFailuresShowTheirMessage() throws Exception {
        // The account exists at the gateway but is not yet a contact of the signed-in user.
        gateway.addAccount("carol.white", "carol123", "Carol White", 0);
        ContactListActivity list = signIn("testuser", "secret12");
        addContact(list, "carol.white");
        // Adding shows a confirmation at once and lists the name as pending before the other side
        // answers.
        assertEquals("Request to add carol.white has been sent", message());
        assertEquals(SkypeStatus.PENDING, row(list, "carol.white").getStatus());
        Peer carol = new Peer("carol.white", "carol123");
        waitFor("carol's request", () -> carol.poll().contains(":testuser:Test%20User:Hi%20carol.white"));

        // Adding oneself and adding an unknown name each fail with their own message, and no row
        // is left for the unknown name.
        addContact(list, "testuser");
        waitFor("the refusal", () -> message().equals("Can't add self"));
        addContact(list, "nobody.here");
        waitFor("the gateway's refusal", () -> message().equals(app.getString(R.string.message_add_contact_failed)));
        assertNull(row(list, "nobody.here"));
    }

    /**
     * Opens the add screen from the menu, types the name, confirms, and hands the screen's result
     * back to the list.
     */
    private void addContact(ContactListActivity list, String name) {
        selectMenu(list, MenuActionsIds.ADD_CONTACT_ACTION_ID);
        Intent request = started(list);
        EnterContactToBeAddedActivity enter = start(EnterContactToBeAddedActivity.class, request);
        type(enter, R.id.contact_to_add, name);
        enter.findViewById(R.id.add_contact_done).performClick();
        finishInto(list, request, enter);
    }

    @Test
    public void aPhoneNumberContactIsAdded() throws Exception {
        ContactListActivity list = signIn("testuser", "secret12");
        selectMenu(list, MenuActionsIds.ADD_CONTACT_ACTION_ID);
        Intent request = started(list);
        EnterContactToBeAddedActivity enter = start(EnterContactToBeAddedActivity.class, request);
        // The phone-number button makes the list start a second screen for the number and a
        // display name.
        enter.findViewById(R.id.add_skype_out_button).performClick();
        finishInto(list, request, enter);
        Intent phoneRequest = started(list);
        EnterSkypeOutActivity phone = start(EnterSkypeOutActivity.class, phoneRequest);
        type(phone, R.id.skypeout_number, "+1 555 123 4567");
        type(phone, R.id.skypeout_name, "Dentist");
        phone.findViewById(R.id.add_skypeout_done).performClick();
        finishInto(list, phoneRequest, phone);
        // Spaces are dropped from the typed number, so the row is found under +15551234567; the
        // wait also needs its id to differ from -1.
        waitFor("the phone contact from the gateway", () -> row(list, "+15551234567") != null
                && !"-1".equals(row(list, "+15551234567").getId()));
        assertEquals(SkypeStatus.SKYPEPHONE, row(list, "+15551234567").getStatus());
        assertEquals("Dentist", row(list, "+15551234567").getFullName());
    }

    @Test
    public void removedContactsStayGoneWhilePollingGoesOn() throws Exception {
        // A short poll interval makes the list refresh often, so a removed contact that came back
        // would show soon.
        gateway.setPollInterval(1);
        gateway.addAccount("carol.white", "carol123", "Carol White", 0);
        ContactListActivity list = signIn("testuser", "secret12");
        // Two presence changes seen in turn: the full list asked for after sign-in has come back.
        Peer alice = new Peer("alice.smith", "alice123");
        waitFor("alice online", () -> row(list, "alice.smith").getStatus() == SkypeStatus.ONLINE);
        alice.call("change_own_state.pl", "status=AWAY");
        waitFor("alice away", () -> row(list, "alice.smith").getStatus() == SkypeStatus.AWAY);
        ListView view = list.findViewById(R.id.contact_list);
        // Selection 1 is the second contact, and the remove menu acts on the selected row.
        view.setSelection(1);
        assertEquals("bob.jones", ((Buddy) view.getSelectedItem()).getName());
        selectMenu(list, MenuActionsIds.REMOVE_CONTACT_ACTION_ID);
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("Are you sure you want to remove bob.jones?",
                ((TextView) confirm.findViewById(R.id.dialog_message)).getText().toString());
        // The first dialog button confirms, and the row is gone at once, before the gateway's
        // confirmation arrives.
        confirm.findViewById(R.id.dialog_button1).performClick();
        assertNull(row(list, "bob.jones"));
        waitFor("the confirmation", () -> "Contact has been removed!".equals(message()));
        // Clearing Robolectric's record of alert dialogs means the next wait can only pass on a
        // dialog created after this point.
        ShadowAlertDialog.reset();
        view.setSelection(0);
        selectMenu(list, MenuActionsIds.REMOVE_CONTACT_ACTION_ID);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button1).performClick();
        waitFor("the second confirmation", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Contact has been removed!".equals(message()));

        // A new contact signing in causes a presence change; once it shows, later polls have
        // arrived, and the removed contacts must still be absent.
        gateway.addContact("testuser", "carol.white");
        new Peer("carol.white", "carol123");
        waitFor("carol online", () -> row(list, "carol.white") != null && row(list, "carol.white").getStatus() == SkypeStatus.ONLINE);
        assertNull(row(list, "alice.smith"));
        assertNull(row(list, "bob.jones"));
        // A fresh session for the same account must not hold the removed contact either, so the
        // removal reached the gateway.
        assertFalse(new Peer("testuser", "secret12").poll().contains("=bob.jones"));
    }

    @Test
    public void anAccentedFullNameStaysAsWrittenThroughPresenceChanges() throws Exception {
        // The full name has accented letters and must stay as written through sign-in and later
        // status changes.
        gateway.addAccount("zoe.ramirez", "zoe12345", "Zo\u00eb Ram\u00edrez", 0);
        gateway.addContact("testuser", "zoe.ramirez");
        ContactListActivity list = signIn("testuser", "secret12");
        assertEquals("Zo\u00eb Ram\u00edrez", row(list, "zoe.ramirez").getFullName());
        Peer zoe = new Peer("zoe.ramirez", "zoe12345");
        waitFor("zoe online", () -> row(list, "zoe.ramirez").getStatus() == SkypeStatus.ONLINE);
        zoe.call("change_own_state.pl", "status=AWAY");
        waitFor("zoe away", () -> row(list, "zoe.ramirez").getStatus() == SkypeStatus.AWAY);
        assertEquals("Zo\u00eb Ram\u00edrez", row(list, "zoe.ramirez").getFullName());
    }

    /**
     * Returns the latest dialog only when its message view contains the text, otherwise null, so a
     * wait can poll for one particular request.
     */
    static Dialog yesNoDialogContaining(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog == null ? null : (TextView) dialog.findViewById(R.id.dialog_message);
        return message != null && message.getText().toString().contains(text) ? dialog : null;
    }

    @Test
    public void authorizationRequestsAreAcceptedOrDenied() throws Exception {
        gateway.addAccount("carol.white", "carol123", "Carol White", 0);
        gateway.addAccount("dave.brown", "dave1234", "Dave Brown", 0);
        Peer carol = new Peer("carol.white", "carol123");
        // The request is sent before this account signs in and must still be shown once the list
        // starts.
        carol.call("addbuddy.pl", "buddy=testuser&msg=Hello+there");
        ContactListActivity list = signIn("testuser", "secret12");
        waitFor("carol's request", () -> yesNoDialogContaining("(carol.white)") != null);
        // The dialog text joins the full name, the account name in parentheses and the request's
        // own message after a blank line.
        assertEquals("Carol White (carol.white) wants to add you to his/her Contact List:\n\nHello there",
                ((TextView) yesNoDialogContaining("carol").findViewById(R.id.dialog_message)).getText().toString());
        // Button 1 accepts: the requester becomes an online contact and receives this account's
        // presence.
        yesNoDialogContaining("carol").findViewById(R.id.dialog_button1).performClick();
        waitFor("carol as a contact", () -> row(list, "carol.white") != null && row(list, "carol.white").getStatus() == SkypeStatus.ONLINE);
        assertTrue(carol.poll().contains("=testuser:Test%20User:ONLINE"));

        Peer dave = new Peer("dave.brown", "dave1234");
        dave.call("addbuddy.pl", "buddy=testuser");
        waitFor("dave's request", () -> yesNoDialogContaining("(dave.brown)") != null);
        // Button 2 denies: the requester gets no presence entry for this account and no row is
        // added.
        yesNoDialogContaining("dave").findViewById(R.id.dialog_button2).performClick();
        waitFor("the denial", () -> !dave.poll().contains("=testuser:"));
        assertNull(row(list, "dave.brown"));
    }

    @Test
    public void theCreditMenuShowsMyCredit() {
        ContactListActivity list = signIn("testuser", "secret12");
        selectMenu(list, MenuActionsIds.SKYPE_CREDIT_ACTION_ID);
        assertEquals("Your Skype Credit is 12.50EUR\nPlease top-up your Skype Credit at www.skype.com", message());
    }

    @Test
    public void afterSignInMyPhoneNumberCountryAndReceiveCallsAreAsked() {
        // Signing in as this account brings up the phone-number dialog first.
        ContactListActivity list = signIn("alice.smith", "alice123");
        AlertDialog phoneDialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.message_phone_number_required), message());
        // Robolectric tracks the focused view apart from the view tree: hand it the list that has focus
        shadowOf(list).setCurrentFocus(list.findViewById(R.id.contact_list));
        phoneDialog.findViewById(R.id.country_code_button).performClick();
        AlertDialog countries = ShadowAlertDialog.getLatestAlertDialog();
        // The country picker is a table inside the dialog's custom view; clicking its first cell
        // sets dial code 1 and prefills the box with +1.
        ViewGroup table = (ViewGroup) ((ViewGroup) ((ViewGroup) countries.findViewById(android.R.id.custom)).getChildAt(0)).getChildAt(0);
        ((ViewGroup) table.getChildAt(0)).getChildAt(0).performClick();
        assertEquals("1", preferences().getDialCode());
        assertEquals("+1", ((TextView) phoneDialog.findViewById(R.id.phone_box)).getText().toString());
        ((TextView) phoneDialog.findViewById(R.id.phone_box)).append("5551234567");
        // The negative button sends the number, and both the gateway and the stored preferences
        // must end up with it.
        phoneDialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor("the number at the gateway", () -> "+15551234567".equals(gateway.getForwardNumber("alice.smith")));
        assertEquals("+15551234567", preferences().getForwardNumber());

        AlertDialog thanks = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(message().startsWith("Thanks! We have your number set as +15551234567"));
        thanks.dismiss();
        // Dismissing the thanks dialog leads to the next question, about credit.
        waitFor("the credit question", () -> message().equals(app.getString(R.string.message_credit_required)));
        // Unticking the receive-calls box and pressing the positive button must store that choice
        // in the preferences.
        AlertDialog noCredit = ShadowAlertDialog.getLatestAlertDialog();
        ((android.widget.CheckBox) noCredit.findViewById(R.id.receive_calls_box)).setChecked(false);
        noCredit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the answer", () -> !preferences().isReceiveCalls());
    }
}
