/*
 * Asks the user to accept the application terms and hands the answer back to the starting activity
 * as a result code before closing. The accept button and the accept menu item return RESULT_OK.
 * The reject button and the back request return RESULT_BACK, while the reject menu item returns
 * RESULT_CANCELED.
 */
package com.telrovik.android;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

/**
 * Activity is used for accepting the application terms.
 *
 */
public class AcceptTermsActivity
    extends TelroVikActivity
{
    /**
     * Set to 2 so it differs from the platform's RESULT_OK (-1) and RESULT_CANCELED (0), which
     * lets the caller tell a back-out from the other answers.
     */
    public static final int RESULT_BACK = 2;

    @Override
    public void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);
        setContentView(R.layout.accept_terms_view);

        Button acceptButton = (Button) findViewById(R.id.accept_terms_accept);
        acceptButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                setResult(RESULT_OK);
                finish();
            }
        });

        Button rejectButton = (Button) findViewById(R.id.accept_terms_reject);
        rejectButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                setResult(RESULT_BACK);
                finish();
            }
        });
    }

    /** Creates the menu items */
    public boolean onCreateOptionsMenu(Menu menu)
    {
        resetMenuItemIndex();
        addMenuItem(menu, ACCEPT_ACTION_ID, R.string.accept, R.drawable.menu_accept);
        addMenuItem(menu, REJECT_ACTION_ID, R.string.reject, R.drawable.menu_reject);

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
            // The base class result is ignored, so accept and reject are acted on whatever it
            // returns. The method reports true even when handling throws.
            super.onMenuItemSelected(featureId, item);
            switch (item.getItemId())
            {
                case ACCEPT_ACTION_ID:
                    setResult(RESULT_OK);
                    finish();
                    break;
                case REJECT_ACTION_ID:
                    setResult(RESULT_CANCELED);
                    finish();
                    break;
            }
        }
        catch (Exception e)
        {
            error("Failed to handle menu action - " + featureId, e);
        }
        return true;
    }


    /**
     * Treats back the same as the reject button, and returning true marks the request as handled.
     */
    protected boolean onRequestBack()
    {
        setResult(RESULT_BACK);
        finish();
        return true;
    }
}
