/*
 * Edits account settings kept in the shared SkypePreferences object. onStart fills the form from
 * preferences each time the screen becomes visible. Done runs validate and, only if it passes,
 * savePreferences and finish. Cancel just finishes. The country button changes the stored dial
 * code and rewrites the phone field's prefix. Saving also sends the forward number to the server
 * when the proxy is logged in.
 */
package com.telrovik.android;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;

import com.telrovik.android.commons.SkypeValidCode;
import com.telrovik.android.commons.ValidationUtils;
import com.telrovik.android.store.SkypePreferences;
import com.telrovik.android.utils.CountryInfo;
import com.telrovik.android.utils.FormUtils;
import com.telrovik.android.utils.ItemSelectionListener;
import com.telrovik.android.utils.PhoneNumberUtils;
import com.telrovik.android.utils.TextUtils;

public class SettingsActivity extends TelroVikActivity {

	private static final String ESTER_EGG_NUMBER = "0555550123";
	/**
	 * These are positions in R.array.sign_in_options. Index 1 maps to "sign in automatically" on
	 * save and back again on load, so the array's entry order must match.
	 */
	private static final int MANUAL_SIGN_IN = 0;
	private static final int AUTOMATIC_SIGN_IN = 1;
	
	@Override
	public void onCreate(final Bundle icicle) {
		try {
		
			super.onCreate(icicle);

			setContentView(R.layout.settings_screen);
		

		    
			 Spinner spinner = (Spinner) findViewById(R.id.sign_in_option_selector);
			 ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
		            this, R.array.sign_in_options, android.R.layout.simple_spinner_item);
		        
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(adapter);
		
			
			Button button = (Button)findViewById(R.id.settings_done);
			button.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					
					// save preferences
					if (validate()) {
						savePreferences();
					
						finish();
					}
					
					
				}
			});
			
			Button cancelButton = (Button)findViewById(R.id.settings_cancel);
			cancelButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					finish();
				}
			});
			
			ImageButton countryCodeButton = (ImageButton)findViewById(R.id.country_code_button);
			// The null check lets a layout without the country button still load.
			// handleSelectCountry is reachable only through this listener.
			if (countryCodeButton != null) {
				countryCodeButton.setOnClickListener(new View.OnClickListener() {
		
					public void onClick(View v) {
						handleSelectCountry();
					}
				});
			
			}
		
			
			// onStart runs after onCreate, and loadPreferences then sets the phone field again
			// from the stored forward number.
			FormUtils.initPhoneNumber(getPreferences().getDialCode(), countryCodeButton, (EditText)findViewById(R.id.settings_phone_number));

		} 
		catch (Exception e) {
			unexpectedError("SettingActivity.onCreate", e, false);
		}
	}
	
	
	private void handleSelectCountry() {
		try {
			// The dial code is set on the preferences object as soon as a country is picked.
			// Cancel does not revert it.
			AlertDialog d = createSelectCountryDialog(new ItemSelectionListener() {

					public void onItemSelected(Object item) {
						try {
							CountryInfo cinfo = (CountryInfo)item;
							if (cinfo != null) {
								SkypePreferences prefs = getPreferences();

								// The old country has to be looked up before setDialCode
								// overwrites the code, because the number is rebuilt from the old
								// and new country. A blank stored code gives a null old country.
								String currentDialCode = prefs.getDialCode();
								CountryInfo currentCountry = 
									TextUtils.isBlank(currentDialCode) ? 
											null : CountryInfo.findByDialCode(currentDialCode);
								
								prefs.setDialCode(cinfo.getDialCode());
								
								
								ImageButton countryCodeButton = (ImageButton)findViewById(R.id.country_code_button);
								countryCodeButton.setImageResource(cinfo.getSmallIcon());

								String number = FormUtils.getTrimmedStringField(SettingsActivity.this, R.id.settings_phone_number);
								String newPhoneNumber = PhoneNumberUtils.setCountryPrefix(number, currentCountry, cinfo);
								
								FormUtils.setStringField(SettingsActivity.this, R.id.settings_phone_number, newPhoneNumber);
								
							}
		
						} 
						catch (Exception e) {
							error("Failed in item selected", e);
						}
					}
				});
		
			d.show();

		} 
		catch (Exception e) {
			error("Failed on select country", e);
		}

	}
	
	private boolean advancedSettingsEsterEgg() {
		boolean ret = false;
		
		String phonenumber = FormUtils.getTrimmedStringField(SettingsActivity.this, R.id.settings_phone_number);
		if (ESTER_EGG_NUMBER.equals(phonenumber)) {
			ret = true;
			try {
				gotoActivity(AdvancedSettingsActivity.class);
			} 
			catch (Exception e) {
				// ignored
				error("Ester egg failed", e);
			}
			
		}
		
		return ret;
	}
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		resetMenuItemIndex();
		
		addMenuItem(menu, SETTINGS_ACTION_ID, R.string.settings_action, R.drawable.icon_settings_36x36);
		addMenuItem(menu, ABOUT_ACTION_ID, R.string.about_action, R.drawable.icon_about_36x36);
		addMenuItem(menu, HELP_ACTION_ID, R.string.help_action, R.drawable.icon_help_36x36);
		addMenuItem(menu, MINIMIZE_ACTION_ID, R.string.minimize_action, R.drawable.icon_minimize_36x36);
		addMenuItem(menu, EXIT_ACTION_ID, R.string.exit_action, R.drawable.icon_exit);

		return true;

	}

	/**
	 * The base class gets the item first. The advanced settings case is checked only when the base
	 * returns false, and true is returned either way.
	 */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		try {
			if (!super.onMenuItemSelected(featureId, item)) {
			
				switch (item.getItemId()) {
				
				
					case ADVANCED_SETTINGS_ACTION_ID:
						gotoActivity(AdvancedSettingsActivity.class);
				}
			}
			
		} 
		catch (Exception e) {
			error("Failed to handle menu action " + featureId, e);
		}

		return true;
	}

	/**
	 * Checks run in order: username, password, phone, then the automatic sign-in pair. The first
	 * failure shows its message, so at most one error appears. Blank fields skip the format
	 * checks. For example, automatic sign-in with username "bob" and a blank password passes the
	 * first three checks and fails the fourth.
	 */
	private boolean validate() {
		int signInMethodIndex = FormUtils.getChoiceIndex(this, R.id.sign_in_option_selector);
		String username = FormUtils.getTrimmedStringField(this, R.id.settings_username);
		String password = FormUtils.getTrimmedStringField(this, R.id.settings_password);
		String phoneNumber = FormUtils.getTrimmedStringField(this, R.id.settings_phone_number);
		
		boolean valid = true;
		
		if (TextUtils.nonBlank(username) && ValidationUtils.validateSkypeName(username) != SkypeValidCode.VALID) {
			showErrorMessage(R.string.invalid_username);
			valid = false;
		}
		else if (TextUtils.nonBlank(password) && ValidationUtils.validateSkypePassword(password) != SkypeValidCode.VALID) {
			showErrorMessage(R.string.invalid_password);
			valid = false;
		}
		else if (TextUtils.nonBlank(phoneNumber) && ValidationUtils.validatePhoneNumber(phoneNumber) != SkypeValidCode.VALID) {
			showErrorMessage(R.string.invalid_phone_number);
			valid = false;
		}
		else if (
			signInMethodIndex == AUTOMATIC_SIGN_IN && 
			(TextUtils.isBlank(username) || TextUtils.isBlank(password))) {
			
				showErrorMessage("When setting automatic sign-in, you must provide a username/password pair");
				valid = false; 
		}

		return valid;
	}

	/**
	 * All fields are read again here rather than reused from validate. Any exception is logged and
	 * not rethrown, so Done still finishes.
	 */
	private void savePreferences() {
		try {
			int signInMethodIndex = FormUtils.getChoiceIndex(this, R.id.sign_in_option_selector);
			
			String username = FormUtils.getTrimmedStringField(this, R.id.settings_username);
			String password = FormUtils.getTrimmedStringField(this, R.id.settings_password);
			String phoneNumber = FormUtils.getTrimmedStringField(this, R.id.settings_phone_number);
			boolean receiveCalls = FormUtils.getBooleanField(this, R.id.settings_receive_calls);
			boolean vibrate = FormUtils.getBooleanField(this, R.id.vibrate_checkbox);
			
			
			SkypePreferences prefs = getPreferences();
			prefs.setUsername(username);
			prefs.setPasssword(password);
			// rememberMe comes from TextUtils.nonBlank over the username and password.
			// loadPreferences blanks both fields when it is off.
			prefs.setRememberMe(TextUtils.nonBlank(username, password));
			prefs.setSignInAutomatically(signInMethodIndex == AUTOMATIC_SIGN_IN);
			prefs.setForwardNumber(phoneNumber);
			prefs.setReceiveCalls(receiveCalls);
			prefs.setAllowOverrideForwardNumber(false);
			prefs.setVibrate(vibrate);
			// Preferences are stored before the server call, so a failed setFwdNumber, which is
			// caught and logged on its own, does not undo the local save.
			prefs.store(this);
			
			if (getProxy().isLoggedIn()) {
				// update phone number on server if connected
				try {
					getProxy().setFwdNumber(phoneNumber, true);
				} 
				catch (Exception e) {
					error("Failed to set number", e);
				}
			}
			
			
		} 
		catch (Exception e) {
			error("Failed to save preferences", e);
		}
	}

	private void loadPreferences() {
		try {
			SkypePreferences prefs = getPreferences();
			
			String username = prefs.getUsername();
			String password = prefs.getPassword();
			// With rememberMe off, the form shows empty credentials even if values are stored.
			if (!prefs.isRememberMe()) {
				username = "";
				password = "";
			}
			
			int signInMethodIndex = prefs.isSignInAutomatically()? AUTOMATIC_SIGN_IN : MANUAL_SIGN_IN;
			
			String phoneNumber = prefs.getForwardNumber();
			boolean receiveCalls = prefs.isReceiveCalls();
			boolean vibrate = prefs.isVibrate();
			
			FormUtils.setStringField(this, R.id.settings_username, username);
			FormUtils.setStringField(this, R.id.settings_password, password);
			FormUtils.setChoiceIndex(this, R.id.sign_in_option_selector, signInMethodIndex);
			FormUtils.setBooleanField(this, R.id.settings_receive_calls, receiveCalls);
			FormUtils.setBooleanField(this, R.id.vibrate_checkbox, vibrate);
			FormUtils.setStringField(this, R.id.settings_phone_number, phoneNumber);
			
		} 
		catch (Exception e) {
			error("Failed to load preferences", e);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		// Because this runs on every start, edits not yet saved are replaced by stored values, for
		// example after returning from another activity.
		loadPreferences();
	}

	
	


}
