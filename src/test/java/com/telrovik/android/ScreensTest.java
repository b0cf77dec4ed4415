/*
 * Opens each activity under Robolectric with a plain intent, plus extras for some, and checks that
 * its content view holds each listed id. Each view must be an instance of the class listed with
 * it. A second test does the same for layouts inflated on their own as dialogs. The helper v
 * builds the id and type pairs, open creates an activity and returns its content root, and
 * assertViews looks up each pair. Screens whose views carry no ids are checked by the type of
 * their first child.
 */
package com.telrovik.android;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import com.telrovik.android.ui.views.AnimationMessagePanel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Every screen of the manifest opens and holds the views its code looks up, of the types it casts to. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * Pairs a view id with the class the view must be an instance of, in an Object array so
     * assertViews can take any number of pairs.
     */
    private static Object[] v(int id, Class<?> type) {
        return new Object[] {id, type};
    }

    /**
     * A failure names the screen and the view's resource entry name rather than its numeric id;
     * subclasses pass isInstance, so View.class only checks that the view exists.
     */
    private static void assertViews(String where, View root, Object[]... views) {
        for (Object[] view : views) {
            View found = root.findViewById((Integer) view[0]);
            String name = RuntimeEnvironment.getApplication().getResources().getResourceEntryName((Integer) view[0]);
            assertNotNull(where + " lacks " + name, found);
            assertTrue(where + ": " + name + " is " + found.getClass(), ((Class<?>) view[1]).isInstance(found));
        }
    }

    /**
     * Extras come as alternating keys and values, so an odd count fails at extras[i + 1]. setup
     * drives the activity through create, start and resume before the root is returned.
     */
    private static View open(Class<? extends Activity> type, String... extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // android.R.id.content is the frame holding the layout the activity set, so lookups stay
        // inside that screen's views.
        return activity.findViewById(android.R.id.content);
    }

    @Test
    public void everyScreenOpensWithItsViews() {
        assertViews("main", open(MainActivity.class),
                v(R.id.sign_in, ImageButton.class), v(R.id.create_account, ImageButton.class));
        assertViews("login", open(LoginFormActivity.class),
                v(R.id.login_form_username, EditText.class), v(R.id.login_form_password, EditText.class),
                v(R.id.login_form_sign_in_automatically, CheckBox.class), v(R.id.remember_me, CheckBox.class),
                v(R.id.login_form_sign_in, Button.class), v(R.id.login_form_cancel, Button.class));
        assertViews("create account", open(CreateAccountFormActivity.class),
                v(R.id.create_account_username, EditText.class), v(R.id.create_account_password, EditText.class),
                v(R.id.create_account_repeat_password, EditText.class),
                v(R.id.create_account_done, Button.class), v(R.id.create_account_cancel, Button.class));
        assertViews("terms", open(AcceptTermsActivity.class),
                v(R.id.accept_terms_accept, Button.class), v(R.id.accept_terms_reject, Button.class));
        // my_credit is checked on both the contacts and the chat rooms screens, and
        // country_code_button in settings and in the phone dialog, so one id is expected in
        // several layouts.
        assertViews("contacts", open(ContactListActivity.class),
                v(R.id.contact_list_screen, View.class), v(R.id.contact_list, ListView.class),
                v(R.id.contacts_empty, View.class), v(R.id.filter_box, TextView.class),
                v(R.id.filter_icon, ImageView.class), v(R.id.my_status_icon, ImageView.class),
                v(R.id.my_username_text, TextView.class), v(R.id.my_credit, TextView.class),
                v(R.id.right, ImageView.class));
        assertViews("chat rooms", open(ChatRoomsActivity.class),
                v(R.id.chat_rooms_list, ListView.class), v(R.id.chat_rooms_empty, View.class),
                v(R.id.main_view, View.class), v(R.id.left, ImageView.class), v(R.id.my_credit, TextView.class));
        assertViews("chat", open(ChatActivity.class, "buddyName", "alice"),
                v(R.id.chat_list, ListView.class), v(R.id.chat_message_box, EditText.class),
                v(R.id.chat_send_button, Button.class), v(R.id.heading, TextView.class),
                v(R.id.service_status_icon, ImageView.class), v(R.id.my_username_text, TextView.class));
        assertViews("topic", open(ChatTopicFormActivity.class),
                v(R.id.chat_topic, EditText.class), v(R.id.chat_topic_save, Button.class),
                v(R.id.chat_topic_cancel, Button.class));
        assertViews("add contact", open(EnterContactToBeAddedActivity.class),
                v(R.id.contact_to_add, EditText.class), v(R.id.add_contact_done, Button.class),
                v(R.id.add_contact_cancel, Button.class), v(R.id.add_skype_out_button, ImageButton.class));
        assertViews("add phone contact", open(EnterSkypeOutActivity.class),
                v(R.id.skypeout_number, EditText.class), v(R.id.skypeout_name, EditText.class),
                v(R.id.add_skypeout_done, Button.class), v(R.id.add_skypeout_cancel, Button.class));
        assertViews("call a phone", open(EnterPhoneNumberActivity.class),
                v(R.id.phone_number, EditText.class), v(R.id.pick_phone_number, Button.class),
                v(R.id.enter_phone_done, ImageButton.class), v(R.id.enter_phone_cancel, ImageButton.class));
        assertViews("participants", open(ViewParticipantsActivity.class, "roomId", "1"),
                v(R.id.participant_list, ListView.class));
        // The settings screen mixes a Spinner, text fields, check boxes and an ImageButton, and
        // each must have exactly the listed type or a subclass of it.
        assertViews("settings", open(SettingsActivity.class),
                v(R.id.sign_in_option_selector, Spinner.class), v(R.id.settings_username, EditText.class),
                v(R.id.settings_password, EditText.class), v(R.id.settings_phone_number, EditText.class),
                v(R.id.settings_receive_calls, CheckBox.class), v(R.id.vibrate_checkbox, CheckBox.class),
                v(R.id.settings_done, Button.class), v(R.id.settings_cancel, Button.class),
                v(R.id.country_code_button, ImageButton.class));
        assertViews("advanced settings", open(AdvancedSettingsActivity.class),
                v(R.id.settings_server_url, EditText.class), v(R.id.debug, CheckBox.class),
                v(R.id.autoPilog, CheckBox.class), v(R.id.useHttps, CheckBox.class),
                v(R.id.dump, EditText.class), v(R.id.done, Button.class), v(R.id.cancel, Button.class));
        assertViews("about", open(AboutActivity.class), v(R.id.about_versions_text, TextView.class));

        // These screens are checked only by the class of the first child of their content root,
        // with no ids looked up.
        assertTrue(((ViewGroup) open(SelectStatusActivity.class)).getChildAt(0) instanceof TableLayout);
        // SignInActivity and the two starting screens show an AnimationMessagePanel;
        // StartChatActivity is also given the buddyName extra.
        assertTrue(((ViewGroup) open(SignInActivity.class)).getChildAt(0) instanceof AnimationMessagePanel);
        assertTrue(((ViewGroup) open(StartCallActivity.class)).getChildAt(0) instanceof AnimationMessagePanel);
        assertTrue(((ViewGroup) open(StartChatActivity.class, "buddyName", "alice")).getChildAt(0) instanceof AnimationMessagePanel);
    }

    @Test
    public void everyDialogLayoutHoldsItsViews() {
        // Inflating with a null root gives each layout's own top view, with no parent layout
        // parameters applied.
        LayoutInflater inflater = LayoutInflater.from(RuntimeEnvironment.getApplication());
        assertViews("message dialog", inflater.inflate(R.layout.message_dialog, null),
                v(R.id.dialog_message, TextView.class), v(R.id.dialog_icon, ImageView.class),
                v(R.id.dialog_button1, Button.class), v(R.id.dialog_button2, Button.class));
        assertViews("phone dialog", inflater.inflate(R.layout.enter_phone_dialog, null),
                v(R.id.phone_box, EditText.class), v(R.id.country_code_button, ImageButton.class));
        assertViews("credit dialog", inflater.inflate(R.layout.skype_credit_dialog, null),
                v(R.id.receive_calls_box, CheckBox.class));
        assertViews("call or chat dialog", inflater.inflate(R.layout.call_chat_dialog, null),
                v(R.id.call, ImageButton.class), v(R.id.chat_button_wrapper, View.class),
                v(R.id.chat, ImageButton.class), v(R.id.back, ImageButton.class));
        // The licence dialog layout is only checked to inflate, with no views looked up in it.
        assertNotNull(inflater.inflate(R.layout.eula_dialog, null));
    }
}
