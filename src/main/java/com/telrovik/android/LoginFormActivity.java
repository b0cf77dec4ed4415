/*
 * Shows the sign-in form and ends it with RESULT_OK only after the entered username and password
 * pass validation, or with RESULT_CANCELED from the cancel button. onCreate wires the buttons, the
 * Tab key and the checkboxes. onResume fills the fields from stored preferences. A successful
 * sign-in and onSaveInstanceState both write the fields back through storePreferences. Every
 * lifecycle and click handler catches Throwable and hands it to unexpectedError, so no failure
 * leaves the handler.
 */
package com.telrovik.android;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.telrovik.android.commons.SkypeValidCode;
import com.telrovik.android.commons.ValidationUtils;
import com.telrovik.android.store.SkypePreferences;
import com.telrovik.android.utils.FormUtils;
import com.telrovik.android.utils.TextUtils;

public class LoginFormActivity extends TelroVikActivity {
	
	@Override
	public void onCreate(Bundle icicle) {
		try {
			super.onCreate(icicle);
			setContentView(R.layout.login_form);
			
			Button signInButton = (Button) findViewById(R.id.login_form_sign_in);
			signInButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					handleSignInRequest();
				}
			});
	
			Button cancelButton = (Button) findViewById(R.id.login_form_cancel);
			cancelButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					setResult(RESULT_CANCELED);
					finish();
				}
			});
	
			EditText usernameBox = (EditText)findViewById(R.id.login_form_username);
			// Tab jumps from the username box straight to the password box, and returning true
			// consumes the key. Other keys return false, so normal editing goes on.
			usernameBox.setOnKeyListener(new EditText.OnKeyListener(){
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					boolean processed;
					switch(event.getKeyCode()) {
					case KeyEvent.KEYCODE_TAB:
						View passwordBox = findViewById(R.id.login_form_password);
						passwordBox.requestFocus();
						processed = true;
						break;
					default:
						processed = false;
					}
					return processed;
				}
			});
			
			// The checkboxes are set here and again by loadPreferences on every resume.
			SkypePreferences preferences = getPreferences();
			
			CheckBox signInAutomaticallyBox = (CheckBox) findViewById(R.id.login_form_sign_in_automatically);
			CheckBox rememberMeBox = (CheckBox) findViewById(R.id.remember_me);
			signInAutomaticallyBox.setChecked(preferences.isSignInAutomatically());
			rememberMeBox.setChecked(preferences.isRememberMe());
		} catch(Throwable e) {
			unexpectedError("Unexpected error in onCreate", e, false);
		}
	}
	
	@Override
	protected void onResume() {
		try {
			super.onResume();
			
			// This runs on every resume, so coming back to the form reloads the stored values over
			// what is on screen. Focus then goes to the username box.
			loadPreferences();
			EditText usernameBox = (EditText)findViewById(R.id.login_form_username);
			usernameBox.requestFocus();
		} catch(Throwable e) {
			unexpectedError("Unexpected error in onResume", e, false);
		}
	}
	
	private void handleSignInRequest() {
		try {
			String username = FormUtils.getTrimmedStringField(this,R.id.login_form_username);
			String password = FormUtils.getTrimmedStringField(this,R.id.login_form_password);
			// Preferences are stored only after validation passes. An invalid entry shows one
			// message and leaves the form open.
			if (validateInput(username, password)) {
				storePreferences();
				setResult(RESULT_OK);
				finish();
			}
		} catch(Throwable e) {
			unexpectedError("Unexpected error in handleSignInRequest",e,false);
		}
	}

	/**
	 * Checks run in a fixed order and stop at the first failure, so only one message appears:
	 * blank username, then blank password, then the ValidationUtils name and password checks.
	 * Example: a blank username with a bad password reports only the missing username.
	 */
	private boolean validateInput(String username, String password) {
		boolean valid;
		if (TextUtils.isBlank(username)) {
			showErrorMessage(R.string.username_must_be_specified);
			valid = false;
		} else if (TextUtils.isBlank(password)) {
			showErrorMessage(R.string.password_must_be_specified);
			valid = false;
		} else if (ValidationUtils.validateSkypeName(username) != SkypeValidCode.VALID) {
			showErrorMessage(R.string.invalid_username);
			valid = false;
		} else if (ValidationUtils.validateSkypePassword(password) != SkypeValidCode.VALID) {
			showErrorMessage(R.string.invalid_password);
			valid = false;
		} else {
			valid = true;
		}
		return valid;
	}

	private void loadPreferences() {
		// A load failure is only logged, so the form stays usable with whatever fields were set
		// before it.
		try {		
			SkypePreferences preferences = getPreferences();
			
			String username = preferences.getUsername();
			String password = preferences.getPassword();
			// The saved username and password are copied into the form only when remember-me is
			// set; otherwise the text fields keep their current contents.
			if (preferences.isRememberMe()) {
				FormUtils.setStringField(this, R.id.login_form_username, username);
				FormUtils.setStringField(this, R.id.login_form_password, password);
			}
			FormUtils.setBooleanField(this, R.id.login_form_sign_in_automatically, preferences.isSignInAutomatically());
			FormUtils.setBooleanField(this, R.id.remember_me, preferences.isRememberMe());
		} catch(Exception e) {
			error("Failed to load preferences",e);
		}
	}
	
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		try {
			super.onSaveInstanceState(outState);
			// The current form state is written to preferences whenever instance state is saved,
			// not only on sign-in.
			storePreferences();
		} catch(Throwable e) {
			unexpectedError("Unexpected error in onSaveInstanceState",e,false);
		}
	}
	
	/**
	 * All four fields are read and set before one store(this) call, which persists them together.
	 */
	private void storePreferences() {
		try {
			SkypePreferences preferences = getPreferences();
	
			boolean rememberMe = FormUtils.getBooleanField(this,R.id.remember_me);
			String username = FormUtils.getTrimmedStringField(this,R.id.login_form_username);
			String password = FormUtils.getTrimmedStringField(this,R.id.login_form_password);
			
			preferences.setUsername(username); //TODO: Why remember even if not remember me ???
			preferences.setPasssword(password);
			preferences.setRememberMe(rememberMe);
			preferences.setSignInAutomatically(FormUtils.getBooleanField(this,R.id.login_form_sign_in_automatically));	
	
			preferences.store(this);
		} catch(Exception e) {
			error("Failed to save preferences",e);
		}
	}
}
