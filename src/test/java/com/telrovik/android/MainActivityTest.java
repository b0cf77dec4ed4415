/*
 * Exercises the licence dialog MainActivity shows on launch. Accepting stores the consent in the
 * preferences, so a second launch shows no dialog. Refusing leaves the consent unset and moves the
 * task to the back. These tests do not extend GatewayTest, so nothing sets the consent beforehand.
 */
package com.telrovik.android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The EULA on first launch. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void acceptingTheEulaStoresItAndItIsNotAskedAgain() {
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        AlertDialog eula = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(eula);
        assertTrue(eula.isShowing());
        eula.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted to the main looper before the dialog and the preference
        // are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(eula.isShowing());
        assertTrue(first.get().getPreferences().isConfirmedEula());
        // The first screen is fully destroyed, so the second launch has only the stored preference
        // to go on.
        first.pause().stop().destroy();

        // Clears the recorded latest dialog, so the null check below proves the second launch
        // opened none.
        ShadowAlertDialog.reset();
        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(second.getPreferences().isConfirmedEula());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void refusingTheEulaLeavesTheApp() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog eula = ShadowAlertDialog.getLatestAlertDialog();
        eula.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.getPreferences().isConfirmedEula());
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }
}
