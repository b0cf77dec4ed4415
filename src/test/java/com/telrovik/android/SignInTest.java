/*
 * Robolectric tests of the sign-in paths against the test gateway from GatewayTest: typed login,
 * wrong password, empty name, stored automatic sign-in, switching account, cancelling, creating an
 * account and renewing an expired session. Screens are chained by hand. MainActivity launches a
 * form or SignInActivity; that activity is run until it finishes, and its result is passed back to
 * main with finishInto; main then launches the contact list. Outcomes are read from the gateway's
 * sessions, the proxy's logged-in flag, stored preferences and the screens. Asynchronous results
 * are awaited with waitFor.
 */
package com.telrovik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.telrovik.android.entities.Buddy;
import com.telrovik.android.events.TelroVikServerMessage;
import com.telrovik.android.proxy.MessageBundling;
import com.telrovik.android.ui.views.AnimationMessagePanel;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Signing in, again, cancelled, and with a new account. */
public class SignInTest extends GatewayTest {

    @Test
    public void signInWithNameAndPasswordOpensOneContactListWithTheContacts() {
        MainActivity main = start(MainActivity.class, new Intent(app, MainActivity.class));
        // enterLogin hands back the Intent that main launched for the typed login; it must target
        // SignInActivity.
        Intent signInIntent = enterLogin(main, "testuser", "secret12");
        assertEquals(SignInActivity.class.getName(), signInIntent.getComponent().getClassName());
        SignInActivity signIn = start(SignInActivity.class, signInIntent);
        // SignInActivity finishes on its own once the gateway answers and launches nothing itself.
        // Its result goes back to main through finishInto, and main then launches exactly one
        // contact list.
        waitFor("the sign-in result", signIn::isFinishing);
        assertNull("SignInActivity starts no contact list of its own", shadowOf(signIn).getNextStartedActivity());
        finishInto(main, signInIntent, signIn);
        Intent contacts = started(main);
        assertEquals(ContactListActivity.class.getName(), contacts.getComponent().getClassName());
        assertNull(shadowOf(main).getNextStartedActivity());

        ContactListActivity list = start(ContactListActivity.class, contacts);
        ListView view = list.findViewById(R.id.contact_list);
        // Contacts load in the background, so the adapter is polled until it holds both entries;
        // the first is checked by full name, the second by account name.
        waitFor("the contacts", () -> view.getAdapter().getCount() == 2);
        assertEquals("Alice Smith", ((Buddy) view.getAdapter().getItem(0)).getFullName());
        assertEquals("bob.jones", ((Buddy) view.getAdapter().getItem(1)).getName());
        assertTrue(gateway.isSignedIn("testuser"));
        // A successful sign-in also stores the account name in preferences.
        assertEquals("testuser", preferences().getUsername());
    }

    @Test
    public void aWrongPasswordShowsTheGatewaysMessage() {
        MainActivity main = start(MainActivity.class, new Intent(app, MainActivity.class));
        Intent signInIntent = enterLogin(main, "testuser", "wrong123");
        completeSignIn(main, signInIntent);
        // The alert shows the message text the gateway sent, and the proxy stays signed out.
        assertEquals("Wrong username or password", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(app.getFacade().getProxy().isLoggedIn());
    }

    @Test
    public void theFormRefusesAnEmptyUserName() {
        MainActivity main = start(MainActivity.class, new Intent(app, MainActivity.class));
        main.findViewById(R.id.sign_in).performClick();
        LoginFormActivity form = start(LoginFormActivity.class, started(main));
        type(form, R.id.login_form_password, "secret12");
        form.findViewById(R.id.login_form_sign_in).performClick();
        // With an empty name the form stays open and shows the username_must_be_specified message
        // instead of submitting.
        assertFalse(form.isFinishing());
        assertEquals(app.getString(R.string.username_must_be_specified),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void savedDetailsSignInAutomaticallyOnStartAndSignInAsAnotherUser() {
        preferences().setUsername("testuser");
        preferences().setPasssword("secret12");
        preferences().setSignInAutomatically(true);
        // The account, password and automatic-sign-in flag are stored to the app before
        // MainActivity starts; main then launches SignInActivity with nothing typed.
        preferences().store(app);

        MainActivity main = start(MainActivity.class, new Intent(app, MainActivity.class));
        Intent signInIntent = started(main);
        assertEquals(SignInActivity.class.getName(), signInIntent.getComponent().getClassName());
        assertEquals(ContactListActivity.class.getName(),
                completeSignIn(main, signInIntent).getComponent().getClassName());
        assertTrue(gateway.isSignedIn("testuser"));

        // Sign-in-as on the main screen opens the login form; its result goes back to main, which
        // signs in the second account and switches the data model's client name to it.
        selectMenu(main, MenuActionsIds.SIGN_IN_AS_ACTION_ID);
        LoginFormActivity form = start(LoginFormActivity.class, started(main));
        type(form, R.id.login_form_username, "bob.jones");
        type(form, R.id.login_form_password, "bob12345");
        form.findViewById(R.id.login_form_sign_in).performClick();
        finishInto(main, form.getIntent(), form);
        completeSignIn(main, started(main));
        assertTrue(gateway.isSignedIn("bob.jones"));
        assertEquals("bob.jones", app.getFacade().getDataModel().getClientName());
    }

    @Test
    public void cancellingASignInWhileItSynchronizesEndsTheSession() {
        MainActivity main = start(MainActivity.class, new Intent(app, MainActivity.class));
        Intent signInIntent = enterLogin(main, "testuser", "secret12");
        // The activity is built through a controller so the test can pause it while sign-in is
        // still under way.
        ActivityController<SignInActivity> controller = Robolectric.buildActivity(SignInActivity.class, signInIntent).setup();
        // The cast expects an AnimationMessagePanel as the content view's first child; its last
        // child is the control that gets clicked.
        AnimationMessagePanel panel = (AnimationMessagePanel) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
        app.getFacade().addTelroVikListener(event -> {
            // When an event with response code 15 arrives, the panel's last control is clicked and
            // the activity paused; the isFinishing check makes this happen at most once if more
            // such events come.
            if (event.getMessage().getResponseCode() == 15 && !controller.get().isFinishing()) {
                panel.getChildAt(panel.getChildCount() - 1).performClick();
                controller.pause();
            }
        });
        waitFor("the cancel", () -> controller.get().isFinishing());
        // Cancelling sets RESULT_CANCELED, and the session must then be gone at the gateway and in
        // the proxy alike.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(controller.get()).getResultCode());
        waitFor("the session to end", () -> !gateway.isSignedIn("testuser") && !app.getFacade().getProxy().isLoggedIn());
    }

    @Test
    public void aNewAccountIsCreatedAndSignedIn() {
        MainActivity main = start(MainActivity.class, new Intent(app, MainActivity.class));
        main.findViewById(R.id.create_account).performClick();
        Intent formIntent = started(main);
        CreateAccountFormActivity form = start(CreateAccountFormActivity.class, formIntent);
        type(form, R.id.create_account_username, "carol.white");
        type(form, R.id.create_account_password, "carol123");
        type(form, R.id.create_account_repeat_password, "carol123");
        form.findViewById(R.id.create_account_done).performClick();
        // Each of the create-account form and the terms screen returns its result to main, which
        // then launches the next step.
        finishInto(main, formIntent, form);

        Intent termsIntent = started(main);
        AcceptTermsActivity terms = start(AcceptTermsActivity.class, termsIntent);
        terms.findViewById(R.id.accept_terms_accept).performClick();
        finishInto(main, termsIntent, terms);

        Intent signInIntent = started(main);
        // The sign-in Intent carries the createAccount flag; after it completes, the new account
        // has no contacts, so the empty-list view is visible.
        assertTrue(signInIntent.getBooleanExtra("createAccount", false));
        ContactListActivity list = start(ContactListActivity.class, completeSignIn(main, signInIntent));
        assertTrue(gateway.isSignedIn("carol.white"));
        assertEquals(View.VISIBLE, list.findViewById(R.id.contacts_empty).getVisibility());
    }

    @Test
    public void anExpiredSessionIsRenewedQuietlyAndAFailedRenewalLeavesTheNextSignInReported() {
        ContactListActivity list = signIn("testuser", "secret12");
        // The first session id is kept so the renewal can be told apart by a changed id.
        String first = preferences().getSessionId();
        gateway.expireSessions("testuser");
        waitFor("a new session", () -> app.getFacade().getProxy().isLoggedIn()
                && gateway.isSignedIn("testuser") && !first.equals(preferences().getSessionId()));

        // A one-element array lets the anonymous receiver record the failure; the |= keeps it set
        // once any failed message of notification type 1 has arrived.
        boolean[] failed = {false};
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                TelroVikServerMessage message = MessageBundling.unbundle(intent.getExtras());
                failed[0] |= message.getNotificationType() == 1 && !message.isSuccess();
            }
        }, new IntentFilter("TelroVik"));
        // Changing the password at the gateway before expiring the session makes the quiet renewal
        // with the stored password fail.
        gateway.setPassword("testuser", "changed12");
        gateway.expireSessions("testuser");
        waitFor("the failed renewal", () -> failed[0]);
        selectMenu(list, MenuActionsIds.SIGN_OUT_ACTION_ID);
        MainActivity main = start(MainActivity.class, started(list));
        // After signing out, a typed sign-in with the new password still works.
        start(ContactListActivity.class, completeSignIn(main, enterLogin(main, "testuser", "changed12")));
        assertTrue(gateway.isSignedIn("testuser"));
    }
}
