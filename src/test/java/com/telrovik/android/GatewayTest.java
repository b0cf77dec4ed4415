package com.telrovik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;

import com.telrovik.android.entities.BuddyList;
import com.telrovik.android.store.DataRepository;
import com.telrovik.android.store.SkypePreferences;
import com.telrovik.gateway.GatewayStandIn;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Base of the tests that run the app against the gateway stand-in: the app is pointed at it by
 * the server address settings, the user signs in through the screens, and helpers wait for the
 * proxy's broadcasts to reach them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GatewayTest {

    protected GatewayStandIn gateway;
    protected TelroVikApplication app;

    @Before
    public void startGateway() throws Exception {
        gateway = new GatewayStandIn(0);
        gateway.addAccount("testuser", "secret12", "Test User", 1250);
        gateway.addAccount("alice.smith", "alice123", "Alice Smith", 0);
        gateway.addAccount("bob.jones", "bob12345", "Bob Jones", 0);
        gateway.addContact("testuser", "alice.smith");
        gateway.addContact("testuser", "bob.jones");
        DataRepository.getInstance().setBuddyList(new BuddyList());
        DataRepository.getInstance().eraseChatRoomList();
        DataRepository.getInstance().GetAuthorizationRequests().ClearList();
        DataRepository.getInstance().setMyStatus(null);
        app = (TelroVikApplication) RuntimeEnvironment.getApplication();
        SkypePreferences preferences = preferences();
        preferences.setConfirmedEula(true);
        preferences.setSkypeHost(gateway.getBaseUrl());
        preferences.setDefaultSkypeHost(gateway.getBaseUrl());
        preferences.setBackupHost(gateway.getBaseUrl());
        preferences.store(app);
    }

    @After
    public void stopGateway() {
        started.clear();
        app.getFacade().getProxy().stop();
        gateway.stop();
    }

    protected SkypePreferences preferences() {
        return app.getFacade().getSkypePreferences();
    }

    /** Runs the main looper, where the proxy's broadcasts arrive, until the condition holds. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static final List<ActivityController<?>> started = new ArrayList<>();

    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        return controller.get();
    }

    /** Pauses every screen started, as when the app goes to the background. */
    protected static void pauseAll() {
        for (ActivityController<?> controller : started) {
            if (!controller.get().isDestroyed()) {
                controller.pause();
            }
        }
    }

    /** The next activity started (removed from the list of started ones). */
    protected static Intent started(Activity from) {
        return shadowOf(from).getNextStartedActivity();
    }

    protected static void finishInto(Activity parent, Intent request, Activity child) {
        assertTrue(child.getClass().getSimpleName() + " is finishing", child.isFinishing());
        shadowOf(parent).receiveResult(request, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    /** Builds the activity's options menu and selects the item, as a user does. */
    protected static void selectMenu(Activity activity, int itemId) {
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        MenuItem item = menu.findItem(itemId);
        assertNotNull("menu item " + itemId, item);
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Main, its sign-in button, the login form; returns the started SignInActivity's intent. */
    protected Intent enterLogin(MainActivity main, String user, String password) {
        main.findViewById(R.id.sign_in).performClick();
        Intent formIntent = started(main);
        LoginFormActivity form = start(LoginFormActivity.class, formIntent);
        type(form, R.id.login_form_username, user);
        type(form, R.id.login_form_password, password);
        form.findViewById(R.id.login_form_sign_in).performClick();
        finishInto(main, formIntent, form);
        return started(main);
    }

    /** Waits for SignInActivity to end and hands its result to Main; returns what Main started. */
    protected Intent completeSignIn(MainActivity main, Intent signInIntent) {
        SignInActivity signIn = start(SignInActivity.class, signInIntent);
        waitFor("the sign-in result", signIn::isFinishing);
        finishInto(main, signInIntent, signIn);
        return started(main);
    }

    /** Clicks the contact's row and the call or chat button of its dialog; returns what started. */
    protected static Intent callOrChat(ContactListActivity list, int position, int button) {
        ListView view = list.findViewById(R.id.contact_list);
        view.performItemClick(view.getAdapter().getView(position, null, view), position, position);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(button).performClick();
        return started(list);
    }

    /** Contact row, "Chat", StartChatActivity, ChatActivity for the room the proxy reported. */
    protected static ChatActivity openChat(ContactListActivity list, int position) {
        StartChatActivity starting = start(StartChatActivity.class, callOrChat(list, position, R.id.chat));
        waitFor("the room", starting::isFinishing);
        Intent chat = started(starting);
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        return start(ChatActivity.class, chat);
    }

    /** Signs in through Main, the login form and SignInActivity; returns the contact list. */
    protected ContactListActivity signIn(String user, String password) {
        MainActivity main = start(MainActivity.class, new Intent(app, MainActivity.class));
        Intent contacts = completeSignIn(main, enterLogin(main, user, password));
        ContactListActivity list = start(ContactListActivity.class, contacts);
        waitFor("the first contact list", () -> list.getDataModel().getBuddyList().size() > 0);
        return list;
    }

    /** A second user of the gateway, driven by plain HTTP requests. */
    protected class Peer {
        final String sid;

        Peer(String user, String password) throws Exception {
            String temp = field(get("create_session.pl?x=1"), "sid");
            sid = field(get("get_reg_key.pl?name=" + user + "&pass=" + password + "&sid=" + temp), "key");
        }

        String call(String script, String query) throws Exception {
            return get(script + "?sid=" + sid + (query.isEmpty() ? "" : "&" + query));
        }

        /** The peer's contact list as the gateway sends it. */
        String poll() {
            try {
                return call("buddy_txt_list.pl", "");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        private String get(String path) throws Exception {
            HttpURLConnection c = (HttpURLConnection) new URL(gateway.getBaseUrl() + "/script/" + path).openConnection();
            try (InputStream in = c.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
            }
        }

        private String field(String body, String key) {
            for (String pair : body.split("&")) {
                if (pair.startsWith(key + "=")) {
                    return pair.substring(key.length() + 1);
                }
            }
            throw new AssertionError(key + " missing in " + body);
        }
    }
}
