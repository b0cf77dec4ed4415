/*
 * Shows the about screen with client, build and server version details read from the preferences,
 * and watches key presses for a hidden key sequence that opens the advanced settings screen.
 * onCreate fills the text and prepares the key map and the typed-character buffer. onKeyDown turns
 * each key into its printed label, collects the labels in the buffer and compares the buffer with
 * the sequence. It passes every key it does not consume on to the base activity.
 */
package com.telrovik.android;

import android.os.Bundle;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;

import com.telrovik.android.store.SkypePreferences;
import com.telrovik.android.utils.FormUtils;

public class AboutActivity
    extends TelroVikActivity
{
    private static final String ESTER_EGG_PASSWORD = "@1905";

    /**
     * Stays null if onCreate failed before loading it, in which case onKeyDown skips sequence
     * matching entirely.
     */
    private KeyCharacterMap keyMap;
    /**
     * Holds the labels typed since the sequence's first character was last pressed. It is never
     * trimmed, so after a wrong key only that first character can start a new match.
     */
    private StringBuffer buffer;

    @Override
    public void onCreate(Bundle icicle)
    {
        try
        {
            super.onCreate(icicle);
            setContentView(R.layout.about_screen);

            SkypePreferences preferences = getPreferences();
            String clientVersionText = preferences.getClientVersion();
            String serverVersion = preferences.getServerVersion();
            String buildNumber = preferences.getBuildNumber();
            String buildDate = preferences.getBuildDate();

            StringBuffer buffer = new StringBuffer();
            buffer.append("telroVik Client for Skype\n");
            buffer.append("Client version ").append(clientVersionText).append(" build# ").append(buildNumber).append("\n");
            buffer.append("Built on ").append(buildDate).append("\n");
            buffer.append("For server version ").append(serverVersion);


            FormUtils.setStringField(this, R.id.about_versions_text, buffer.toString());

            this.buffer = new StringBuffer();

            if (keyMap == null)
            {
                keyMap = KeyCharacterMap.load(0);
            }
        }
        catch (Throwable e)
        {
            unexpectedError("Unexpected error in onCreate", e, false);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean result = false;
        try
        {
            if (keyMap != null)
            {
                char c = keyMap.getDisplayLabel(keyCode);
                // getDisplayLabel gives 0 for keys with no printed label; these go straight to the
                // base class and leave the buffer as it is.
                if (c <= 0)
                {
                    return super.onKeyDown(keyCode, event);
                }

                // typing the password (starting with its first character) opens the advanced settings
                if (c == ESTER_EGG_PASSWORD.charAt(0))
                {
                    buffer = new StringBuffer();
                }
                buffer.append(c);
                // Matching is case-insensitive and covers the whole buffer, so extra characters
                // typed after the sequence prevent a match until the first character restarts it.
                if (ESTER_EGG_PASSWORD.equalsIgnoreCase(buffer.toString()))
                {
                    handleEsterEgg();
                    result = true;
                }
            }
            if (!result)
            {
                result = super.onKeyDown(keyCode, event);
            }
        }
        catch (Exception e)
        {
            error("Unexpected error", e);
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    private void handleEsterEgg()
    {
        gotoActivity(AdvancedSettingsActivity.class);
    }



}
