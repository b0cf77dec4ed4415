/*
 * Collects a username to add as a contact and reports one of three outcomes to the caller. Done
 * returns RESULT_OK with the field text under "username", and Cancel returns RESULT_CANCELED. The
 * image button returns RESULT_REDIRECT_ADD_SKYPEOUT with an empty intent.
 */
package com.telrovik.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.telrovik.android.utils.FormUtils;

public class EnterContactToBeAddedActivity extends TelroVikActivity {
    /**
     * Result code 2 differs from Activity.RESULT_OK (-1) and RESULT_CANCELED (0), so the caller
     * can tell the redirect apart.
     */
    public static final int RESULT_REDIRECT_ADD_SKYPEOUT = 2;
    public EnterContactToBeAddedActivity() {
    }

    @Override
    public void onCreate(Bundle icicle) {
        try {
            super.onCreate(icicle);
            setContentView(R.layout.add_contact_screen);
            Button button = (Button) findViewById(R.id.add_contact_done);
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    handleDone();
                }
            });
            button = (Button) findViewById(R.id.add_contact_cancel);
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                }
            });
            ImageButton imageButton = (ImageButton) findViewById(R.id.add_skype_out_button);
            imageButton.setOnClickListener(new View.OnClickListener() {
               public void onClick(View v) {
                   setResult(RESULT_REDIRECT_ADD_SKYPEOUT, new Intent());
                   finish();
               }
            });
        } catch (RuntimeException e) {
            // Setup errors are logged rather than rethrown, so the activity stays open with
            // whatever listeners were attached before the failure.
            error("onCreate", e);
        }
    }

    private void handleDone() {
        // The untrimmed getter is used, so the value goes back as typed; empty input is not
        // rejected here.
        String username = FormUtils.getStringField(this, R.id.contact_to_add);
        Intent intent = new Intent();
        intent.putExtra("username", username);
        setResult(RESULT_OK, intent);
        finish();
    }
}
