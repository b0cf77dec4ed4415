/*
 * Lets the user edit the server host, debug logging, HTTPS and auto-pilot settings, and shows a
 * text dump of the system status and the preferences. Each time the screen starts, onStart copies
 * the stored values into the form and rebuilds the dump. Done runs validate, saves the form
 * through savePreferences, tells the proxy that preferences changed and closes; Cancel closes
 * without saving. Debug logging is kept in the logger itself rather than in the preferences.
 */
package com.telrovik.android;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.telrovik.android.store.SkypePreferences;
import com.telrovik.android.utils.FormUtils;
import com.telrovik.android.utils.TelroVikLogger;
import com.telrovik.android.utils.TextUtils;
import com.telrovik.common.engine.SystemStatus;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * This class allows to change various settings of the user configuration
 * that typically should not be exposed to non technical (and even most
 * technical) users.
 */
public class AdvancedSettingsActivity extends TelroVikActivity
{
    /**
     * Menu id 31 for the orientation action; onMenuItemSelected routes it to
     * handleChangeScreenOrientation only when the base class leaves the item unhandled.
     */
    public static final int LANDSCAPE_ACTION_ID = 0x1F;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle icicle)
    {
        try
        {
            super.onCreate(icicle);
            setContentView(R.layout.advanced_settings_screen);

            Button okButton = (Button)findViewById(R.id.done);
            okButton.setOnClickListener(new View.OnClickListener()
            {

                public void onClick(View view)
                {
                    // validate returns true in every case, so Done always saves and closes.
                    if (validate())
                    {
                        savePreferences();
                        finish();
                    }
                }
            });

            Button cancelButton = (Button)findViewById(R.id.cancel);
            cancelButton.setOnClickListener(new View.OnClickListener()
            {

                public void onClick(View view)
                {
                    finish();
                }
            });
        }
        catch (Throwable e)
        {
            error("onCreate", e);
        }
    }


    private boolean validate()
    {
        boolean result = true;

        return result;
    }

    private void savePreferences()
    {
        try
        {
            String serverUrl =  FormUtils.getStringField(this, R.id.settings_server_url)       ;
            boolean enableDebug = FormUtils.getBooleanField(this, R.id.debug)                  ;
            boolean autoPilot = FormUtils.getBooleanField(this, R.id.autoPilog)                  ;
            SkypePreferences preferences = getPreferences();

            // A blank field leaves all hosts unchanged; a non-blank one replaces the current,
            // default and backup host with the same value.
            if (TextUtils.nonBlank(serverUrl))
            {
                debug("Setting server url to: "+ serverUrl);
                preferences.setSkypeHost(serverUrl);
                preferences.setDefaultSkypeHost(serverUrl);
                preferences.setBackupHost(serverUrl);
            }
            // Applied straight to the logger, which is also where loadPreferences reads it back
            // from.
            TelroVikLogger.setEnabled(enableDebug);

            boolean useHttps = FormUtils.getBooleanField(this, R.id.useHttps);
            preferences.setUseHttps(useHttps);

            preferences.setAutoPilot(autoPilot);

            // Called after every setter, so the proxy is notified once with the complete new
            // settings.
            getProxy().preferenceChanged();
        }
        catch (Exception e)
        {
            // Setters that ran before a failure keep their new values, and the proxy is then not
            // notified.
            error("Failed to save preferences", e);
        }
    }

    private void loadPreferences()
    {
        try
        {
            SkypePreferences preferences = getPreferences();
            // Only the current host is shown; the default and backup hosts are not displayed.
            String serverUrl = preferences.getSkypeHost();
            boolean enableDebug = TelroVikLogger.isEnabled();

            boolean autoPilot = preferences.isAutoPilot();

            FormUtils.setStringField(this, R.id.settings_server_url, serverUrl);
            FormUtils.setBooleanField(this, R.id.debug, enableDebug);
            FormUtils.setBooleanField(this, R.id.autoPilog, autoPilot);

            boolean useHttps = preferences.isUseHttps();
            FormUtils.setBooleanField(this, R.id.useHttps, useHttps);
        }
        catch (Exception e)
        {
            error("Failed to load preferences", e);
        }
    }

    @Override
    protected void onStart()
    {
        try
        {
            super.onStart();
            // Loading here rather than in onCreate refreshes the form whenever the screen returns
            // to the front, which also replaces any edits not yet saved.
            loadPreferences();

            EditText textArea = (EditText) findViewById(R.id.dump);

            SystemStatus status = getProxy().getSystemStatus();
            // Status is fetched from the proxy and prepared anew on every start, before its dump
            // is written.
            status.prepareDump();

            SkypePreferences preferences = getPreferences();

            StringWriter buffer = new StringWriter();
            PrintWriter writer = new PrintWriter(buffer);

            status.dump(writer, "System Status");
            writer.println();

            preferences.dump(writer, "Preferences");

            // Flushes the writer before the text is read, so everything printed is in the
            // StringWriter.
            writer.flush();

            String text = buffer.toString();

            textArea.setText(text);
        }
        catch (Throwable e)
        {
            error("onStart", e);
        }
    }

    /** Creates the menu items */
    public boolean onCreateOptionsMenu(Menu menu)
    {
        resetMenuItemIndex();
        addMenuItem(menu, SETTINGS_ACTION_ID, R.string.settings_action, R.drawable.icon_settings_36x36);
        addMenuItem(menu, ABOUT_ACTION_ID, R.string.about_action, R.drawable.icon_about_36x36);
        addMenuItem(menu, HELP_ACTION_ID, R.string.help_action, R.drawable.icon_help_36x36);
        addMenuItem(menu, MINIMIZE_ACTION_ID, R.string.minimize_action, R.drawable.icon_minimize_36x36);
        addMenuItem(menu, EXIT_ACTION_ID, R.string.exit_action, R.drawable.icon_exit);
        return true;
    }

    /**
     * Handles the selected menu item
     *
     * @param featureId
     * @param item
     * @return boolean
     */
    public boolean onMenuItemSelected(int featureId, MenuItem item)
    {
        try
        {
            // Only items the base class does not handle reach the switch; true is returned in all
            // cases, even after an exception.
            if (!super.onMenuItemSelected(featureId, item))
            {
                switch (item.getItemId())
                {
                    case LANDSCAPE_ACTION_ID:
                        handleChangeScreenOrientation();
                        break;
                }
            }
        }
        catch (Exception e)
        {
            error("Failed to handle menu action - " + featureId, e);
        }
        return true;
    }

    private void handleChangeScreenOrientation()
    {
    }


}
