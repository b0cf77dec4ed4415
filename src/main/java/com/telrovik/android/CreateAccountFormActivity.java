/*
 * Collects a username, a password and a repeated password, and on success stores the first two in
 * the preferences and returns RESULT_OK. validate checks the fields in a fixed order and stops at
 * the first failure, showing that one message. The typed text is kept in static fields across
 * pauses. onPause saves the raw fields, and onResume writes them back only when the intent carries
 * a true "restore" extra; otherwise it blanks the form and the saved values.
 */
package com.telrovik.android;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.telrovik.android.commons.SkypeValidCode;
import com.telrovik.android.commons.ValidationUtils;
import com.telrovik.android.store.SkypePreferences;
import com.telrovik.android.utils.FormUtils;
import com.telrovik.android.utils.TextUtils;

public class CreateAccountFormActivity extends TelroVikActivity {
    /**
     * These fields are static, so they outlive this activity instance and are shared by every
     * instance; they are written in onPause, and read or cleared in onResume.
     */
    private static String enteredUsername;
    private static String enteredPassword;
    private static String enteredRepeatPassword;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.create_acount_form);
        Button button = (Button) findViewById(R.id.create_account_done);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                handleCreateAccountRequest();
            }
        });
        button = (Button) findViewById(R.id.create_account_cancel);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });
    }

    @Override
    public boolean onMenuItemSelected(final int featureId, final MenuItem item) {
        // The menu holds only common actions, which the superclass handles. Every item is
        // reported as consumed.
        super.onMenuItemSelected(featureId, item);
        return true;
    }


    private void handleCreateAccountRequest() {
        // Values are trimmed before validation and storage, so " bob " is checked and saved as
        // "bob"; when validation fails the form stays open.
        String username = FormUtils.getTrimmedStringField(this, R.id.create_account_username);
        String password = FormUtils.getTrimmedStringField(this, R.id.create_account_password);
        String repeatedPassword = FormUtils.getTrimmedStringField(this, R.id.create_account_repeat_password);
        if (validate(username, password, repeatedPassword)) {
            SkypePreferences prefs = getPreferences();
            prefs.setUsername(username);
            prefs.setPasssword(password);
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    /**
     * The order is: blank username, then the name code, then blank password, then mismatch, then
     * the password code. Example: a valid name with password "x1" and repeat "x2" reports
     * passwords_do_not_match, and the password length rules are never reached.
     */
    private boolean validate(String username, String password, String repeatedPassword) {
        boolean rc;
        if (TextUtils.isBlank(username)) {
            showErrorMessage(R.string.username_must_be_specified);
            rc = false;
        } else {
            SkypeValidCode validateCode = ValidationUtils.validateSkypeName(username);
            switch(validateCode) {
                case SKYPENAME_TOO_SHORT:
                    showErrorMessage(R.string.skypename_too_short);
                    rc = false;
                    break;
                case SKYPENAME_TOO_LONG:
                    showErrorMessage(R.string.skypename_too_long);
                    rc = false;
                    break;
                case SKYPENAME_HAS_SPACES:
                    showErrorMessage(R.string.skypename_has_spaces);
                    rc = false;
                    break;
                case SKYPENAME_FIRST_CHAR_ERROR:
                    showErrorMessage(R.string.skypename_first_char_error);
                    rc = false;
                    break;
                // Any name code other than the four listed is treated as a valid name, and the
                // password checks follow.
                default:
                    if (TextUtils.isBlank(password)) {
                        showErrorMessage(R.string.password_must_be_specified);
                        rc = false;
                    } else if (!password.equals(repeatedPassword)) {
                        showErrorMessage(R.string.passwords_do_not_match);
                        rc = false;
                    } else {
                        // The password rules run only after both entries match, so a short but
                        // mismatched pair reports the mismatch first.
                        validateCode = ValidationUtils.validateSkypePassword(password);
                        switch (validateCode) {
                            case SKYPEPASSWORD_TOO_LONG:
                                showErrorMessage(R.string.password_too_long);
                                rc = false;
                                break;
                            case SKYPEPASSWORD_TOO_SHORT:
                                showErrorMessage(R.string.password_too_short);
                                rc = false;
                                break;
                            // Any other password code counts as valid, which is the only path that
                            // returns true.
                            default:
                                rc = true;
                                break;
                        }

                    }

            }
        }
        return rc;
    }


    @Override
    protected void onResume() {
        super.onResume();
        Bundle extras = getIntent().getExtras();
        boolean rc = false;
        // getBoolean yields false when the key is absent, so a plain launch takes the clearing
        // branch below.
        if (extras != null && extras.getBoolean("restore")) {
            // Only nonblank saved values are written back, so a field saved as blank keeps the
            // text it already shows.
            if (TextUtils.nonBlank(enteredUsername)) {
                FormUtils.setStringField(this, R.id.create_account_username, enteredUsername);
            }
            if (TextUtils.nonBlank(enteredPassword)) {
                FormUtils.setStringField(this, R.id.create_account_password, enteredPassword);
            }
            if (TextUtils.nonBlank(enteredRepeatPassword)) {
                FormUtils.setStringField(this, R.id.create_account_repeat_password, enteredRepeatPassword);
            }
            rc = true;
        }
        // Without a restore, the form and the static copies are both reset, so a later restore
        // cannot bring back text from an earlier session.
        if (!rc) {
            FormUtils.setStringField(this, R.id.create_account_username, "");
            FormUtils.setStringField(this, R.id.create_account_password, "");
            FormUtils.setStringField(this, R.id.create_account_repeat_password, "");
            enteredUsername = null;
            enteredPassword = null;
            enteredRepeatPassword = null;
        }
        if (TextUtils.nonBlank(enteredUsername)) {
            FormUtils.setStringField(this, R.id.create_account_username, enteredUsername);
        }
        if (TextUtils.nonBlank(enteredPassword)) {
            FormUtils.setStringField(this, R.id.create_account_password, enteredPassword);
        }
    }

    protected void onPause() {
        debug("****** Pausing create account form ");
        super.onPause();
        // The raw, untrimmed text is saved after super.onPause, so a restored form shows exactly
        // what was typed.
        enteredUsername = FormUtils.getStringField(this, R.id.create_account_username);
        enteredPassword = FormUtils.getStringField(this, R.id.create_account_password);
        enteredRepeatPassword = FormUtils.getStringField(this, R.id.create_account_repeat_password);
    }
}
