/*
 * Runs the app's entry screen, taking the user through licence acceptance, sign-in and account
 * creation. onCreate wires the sign-in and create-account buttons and starts the proxy unless the
 * launch intent carries an "exit" extra set to true. onStart reacts to a leave request made within
 * 800 of the current time as counted by timeSinceLastLeaveRequest. Otherwise it shows the licence
 * dialog or attempts automatic sign-in. Each step that opens another screen uses
 * startActivityForResult with one of the request codes below. onActivityResult switches on that
 * code to pick the next step, and credentials move between steps through the shared preferences
 * rather than through intents.
 */
package com.telrovik.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;

import com.telrovik.android.store.SkypePreferences;
import com.telrovik.android.utils.TelroVikLogger;
import com.telrovik.android.utils.TextUtils;

public class MainActivity extends TelroVikActivity {

	/**
	 * Each startActivityForResult call in this class passes one of these codes, and
	 * onActivityResult switches on them, so the four values must stay distinct.
	 */
	private static final int REQUEST_USERNAME_PASSWORD = 1;
	private static final int REQUEST_SIGN_IN = 2;
	private static final int REQUEST_CREATE_ACCOUNT_FORM = 3;
	private static final int REQUEST_CREATE_ACCOUNT_TERMS = 4;

	// determine if the user entered this activity after leaving from the signout screen
	private boolean enteredAfterSignout;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle icicle) {
		// Every lifecycle, click and menu handler here catches Throwable and passes it to
		// unexpectedError, so a failure is reported instead of propagating out of the callback.
		try {
			super.onCreate(icicle);

			setContentView(R.layout.main_screen);

			// reload the preferences incase something have changed
			// for example it can occur if you come back from the
			// settings screen
			((TelroVikApplication) getApplication()).reloadPreferernces();
	
			ImageButton signInButton = (ImageButton) findViewById(R.id.sign_in);
			signInButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						// A click before the licence is confirmed does nothing; the only way to
						// confirm is the dialog that onStart shows.
						if (getPreferences().isConfirmedEula()) {
							// Passing true lets the sign-in-automatically preference skip the
							// login form.
							handleSignInRequest(true); // request sign-in in one go
						}
					} catch (Throwable e) {
						unexpectedError("Unexpected error upon clicking sign-in", e, false);
					}
				}
			});

			ImageButton createAccountButton = (ImageButton) findViewById(R.id.create_account);
			createAccountButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					try {
						if (getPreferences().isConfirmedEula()) {
							// in the create account scenario, we wish to allow setting of the username and password on the login form
							// rather than performing auto-login (sign-in in only one step)
							handleCreateAccountRequest(false);
						}
					} catch (Throwable e) {
						unexpectedError("Unexpected error when clicking create account", e, false);
					}
				}
			});
			
			// start the facade unless the intent asks to exit
			Intent intent = getIntent();
			// The proxy start is skipped only when extras exist and "exit" is true; a missing
			// intent, missing extras or exit=false all start it.
			if (intent != null && intent.getExtras() != null) {
				if (intent.getExtras().getBoolean("exit")) { // do not start the facade
				} else { // start the facade now
					getProxy().startIfNeeded();
				}
			} else {
				getProxy().startIfNeeded();
			}
			signInButton.requestFocus();
		} catch (Throwable e) {
			unexpectedError("Unexpected error in onCreate", e, false);
		}
	}

	/**
	 * True only when the last leave request is at most 800 old and is EXIT or LOGOUT; for example,
	 * 900 gives false, and 500 with MINIMIZE gives false.
	 */
	private boolean justLeft() {
		TelroVikApplication applicaiton = getTelroVikApplication();
		boolean justLeft = false;
		
		if (applicaiton.timeSinceLastLeaveRequest() > 800) { // we did not just left - 
			justLeft = false;
		} else {
			LeaveRequestType leaveRequestType = applicaiton.getLeaveRequestType();
			justLeft = leaveRequestType == LeaveRequestType.EXIT 
				|| leaveRequestType == LeaveRequestType.LOGOUT;
		}
		return justLeft;
	}

	@Override
	protected void onStart() {
		super.onStart();
		try {
			boolean leaveIntentWasProcessed = false;

			// A leave request younger than 800 is handled here and suppresses the normal start
			// path. LOGOUT and MINIMIZE stop automatic sign-in from re-running, and EXIT also
			// closes this screen.
			if (getTelroVikApplication().timeSinceLastLeaveRequest() < 800) {
				LeaveRequestType leaveRequestType = getTelroVikApplication()
						.getLeaveRequestType();
				switch (leaveRequestType) {
				case LOGOUT:
				case MINIMIZE: {// ignore leave request
					leaveIntentWasProcessed = true;
					break;
				}
				case EXIT: { // finish on exit
					leaveIntentWasProcessed = true;
					finish();
					break;
				}
				}
			}

			// Only when no recent leave request was handled does the proxy start and the licence
			// and sign-in checks run.
			if (!leaveIntentWasProcessed) {
				
				getProxy().startIfNeeded();

				SkypePreferences preferences = getPreferences();
				// While the licence is unconfirmed, no sign-in is tried on this pass; accepting
				// stores the flag, so a later onStart takes the else branch.
				if (!preferences.isConfirmedEula()) {
					presentEula();
				} else {
					Intent intent = getIntent();
					if (intent != null) {
						debug("Resuming main activity: "
								+ intent.getExtras());
						debug("Urii: " + intent.getData());
						// A launch carrying a data URI goes to the external-invocation path, which
						// currently only shows an error message.
						if (intent.getData() != null) {
							Uri uri = intent.getData();
							if (uri != null) {
								handleExternalInvocation(uri);
							}
						} else {
							// Automatic sign-in needs the preference to be on and both the stored
							// username and the stored password to be non-blank.
							getProxy().setInBackground(false);
							if (preferences.isSignInAutomatically()
									&& TextUtils.nonBlank(
											preferences.getUsername(),
											preferences.getPassword())) {
								handleSignInRequest(true);
							}
						}
					}
				}
			}
		} catch (Throwable e) {
			unexpectedError("Unexpected error in onResume", e, false);
		}
	}

	
	private void presentEula() {
		AlertDialog eulaDialog = createEulaDialog();
		eulaDialog.show();
	}

	private void handleExternalInvocation(Uri uri) {
		debug("Handling external invocation!!");
		
		// presented until we starting supporting it
		showErrorMessage("Sorry, external invocation is currently disabled");
	}

	/**
	 * Produce the application's menus
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		try {
			// The item index is reset first on every build, then eight items are added; of these
			// IDs, only sign-in, sign-in-as and create-account get handling in onMenuItemSelected
			// in this class.
			resetMenuItemIndex();
			
			addMenuItem(menu, MenuActionsIds.SIGN_IN_ACTION_ID, R.string.sign_in, R.drawable.icon_signin_36x36);
			addMenuItem(menu, MenuActionsIds.SIGN_IN_AS_ACTION_ID, R.string.sign_in_as_action, R.drawable.icon_signin_36x36);
			addMenuItem(menu, MenuActionsIds.CREATE_ACCOUNT_ACTION_ID, R.string.create_account, R.drawable.icon_create_account_36x36);
			addMenuItem(menu, MenuActionsIds.SETTINGS_ACTION_ID, R.string.settings_action, R.drawable.icon_settings_36x36);
			addMenuItem(menu, MenuActionsIds.ABOUT_ACTION_ID, R.string.about_action, R.drawable.icon_about_36x36);
			addMenuItem(menu, MenuActionsIds.HELP_ACTION_ID, R.string.help_action, R.drawable.icon_help_36x36);
			addMenuItem(menu, MenuActionsIds.MINIMIZE_ACTION_ID, R.string.minimize_action, R.drawable.icon_minimize_36x36);
			addMenuItem(menu, MenuActionsIds.EXIT_ACTION_ID, R.string.exit_action, R.drawable.icon_exit);
			
		} catch (Throwable e) {
			unexpectedError("Unexpected error onCreateOptionMenu", e, false);
		}

		// Returns true even after an error, so the menu is still displayed.
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		try {
			
			super.onActivityResult(requestCode, resultCode, intent);
			switch (requestCode) {
			case REQUEST_SIGN_IN:
				switch (resultCode) {
				case RESULT_OK:
					handleSignInSuccessful();
					break;
				case RESULT_CANCELED:
					// A cancelled sign-in only matters for an external invocation, which ends it
					// and exits; otherwise the user simply stays on this screen.
					if (isInvokedExternally()) {
						// in external invocation, canceling sign-in aborts the process
						finishExternalInvocation();
						// simply exiting
						handleExit();
					}
					break;
				case ProcessInitiationActivity.RESULT_FAILURE:
					// RESULT_FAILURE is the code that ProcessInitiationActivity sets together with
					// a "message" extra, which becomes the text shown.
					handleSignInFailure(intent.getStringExtra("message"));
					break;
				}
				break;
			case REQUEST_USERNAME_PASSWORD:
				switch (resultCode) {
				case RESULT_OK:
					// request proaceding with sign-in
					doSignIn();
					break;
				}
				break;
			case REQUEST_CREATE_ACCOUNT_FORM:
				switch (resultCode) {
				case RESULT_OK:
					// Once the account form is done, the terms screen is shown; accepting those
					// terms leads to handleDoCreateAccount.
					handleCreateAccountDetails();
					break;
				}
				break;
			case REQUEST_CREATE_ACCOUNT_TERMS:
				switch (resultCode) {
				case RESULT_OK:
					handleDoCreateAccount();
					break;
				// RESULT_BACK from the terms screen reopens the account form with the "restore"
				// extra set.
				case AcceptTermsActivity.RESULT_BACK:
					// back to details screen
					handleCreateAccountRequest(true);
					break;
				}
				break;
			}
			
		} catch (Throwable e) {
			unexpectedError("Failed to handle activity response: request=" + requestCode + " response=" + resultCode, e, false);
		}
	}
	
	
	
	/**
	 * Handle user's actions from the menu
	 */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		try {
			// The superclass handles the shared actions and returns true for them; only unhandled
			// IDs reach the switch.
			if (super.onMenuItemSelected(featureId,  item))
				return true; // a common action, already handled
			switch (item.getItemId()) {
			case MenuActionsIds.SIGN_IN_ACTION_ID:
				handleSignInRequest(true);
				break;
			case MenuActionsIds.SIGN_IN_AS_ACTION_ID:
				handleSignInRequest(false);
				break;
			case MenuActionsIds.CREATE_ACCOUNT_ACTION_ID:
				handleCreateAccountRequest(false);
				break;
			}
		} catch (Throwable e) {
			unexpectedError("Failed to handle menu action - " + featureId, e, false);
		}
		// Always reports the selection as consumed, including for unknown IDs and after errors.
		return true;
	}

	/**
	 * User pressed the device's Back button - simply exit the application
	 */
	protected boolean onRequestBack() {
		// Back on this screen exits the whole application rather than just closing the activity.
		handleExit();
		return true;
	}

	/**
	 * With restore set to true, the form receives a "restore" extra; this path is used when coming
	 * back from the terms screen.
	 */
	private void handleCreateAccountRequest(boolean restore) {
		Intent intent = new Intent(this, CreateAccountFormActivity.class);
		if (restore) {
			Bundle bundle = new Bundle();
			bundle.putBoolean("restore", true);
			intent.putExtras(bundle);
		}
		startActivityForResult(intent, REQUEST_CREATE_ACCOUNT_FORM);
	}

	private void handleCreateAccountDetails() {
		Intent intent = new Intent(this, AcceptTermsActivity.class);
		startActivityForResult(intent, REQUEST_CREATE_ACCOUNT_TERMS);
	}

	
	/**
	 * Reads the username and password from the facade's preferences and asks the proxy to create
	 * the account. It then opens the sign-in progress screen under REQUEST_SIGN_IN, so the outcome
	 * goes through the same success and failure branches as a normal sign-in.
	 */
	private void handleDoCreateAccount() {
		debug("creating account");
		SkypePreferences preferences = getFacade().getSkypePreferences();
		
		String username = preferences.getUsername();
		String password = preferences.getPassword();
		
		debug("creating account " + username);
		
		getProxy().createAccount(username, password);
		
		// now initiation login to confrm and enter
		Intent intent = new Intent(this, SignInActivity.class);
		intent.putExtra("createAccount", Boolean.TRUE);
		// NO_HISTORY keeps the progress screen out of the back stack once the user leaves it.
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		startActivityForResult(intent, REQUEST_SIGN_IN);
	}

	/**
	 * Goes straight to doSignIn only when both the argument and the preference are true. For
	 * example, allow=false with the preference on still opens the login form, and allow=true with
	 * the preference off also opens it.
	 */
	private void handleSignInRequest(boolean allowAutomaticLogin) {
		SkypePreferences preferences = getPreferences();
		
		boolean automaticLogin = preferences.isSignInAutomatically();
		if (!allowAutomaticLogin) automaticLogin = false; // disable automatic login
		
		if (!automaticLogin) {
			Intent intent = new Intent(this, LoginFormActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			startActivityForResult(intent, REQUEST_USERNAME_PASSWORD);
		} else {
			doSignIn();
		}
	}
	
	/**
	 * Builds the licence dialog: Accept sets the confirmed flag and stores the preferences, while
	 * Reject and cancelling the dialog both exit the application.
	 */
	private AlertDialog createEulaDialog() {
		LayoutInflater factory = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View eulaLayout = factory.inflate(R.layout.eula_dialog, null);
		eulaLayout.setMinimumHeight(320);
		
		AlertDialog dialog = new AlertDialog.Builder(this)
			.setIcon(R.drawable.popup_question)
			.setView(eulaLayout)
			.setPositiveButton("Accept",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
							getPreferences()
									.setConfirmedEula(true);
							getPreferences().store(
									MainActivity.this);
						}
					})
			.setNegativeButton("Reject",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						handleExit();
					}
				})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					dialog.dismiss();
					handleExit();
				}
			})
			.create();
		return dialog;
	}
	
	
	/**
	 * Started without a request code, so its result never reaches onActivityResult; the "signin"
	 * extra marks a fresh sign-in.
	 */
	private void handleSignInSuccessful() {
		
		Intent intent = new Intent(this, ContactListActivity.class);
		intent.putExtra("signin", true);
		startActivity(intent);
	}

	/**
	 * Handle scenario when sign-in has failed
	 * @param message the message to show
	 */
	private void handleSignInFailure(String message) {
		
		// When the preferences hold a pending message, it replaces the failure text. Dismissing
		// that dialog exits the application; otherwise the given message, or "Login Failed" when
		// it is null, is shown as an error.
		SkypePreferences preferences = getPreferences();
		if (TextUtils.nonBlank(preferences.getMessageToShow())) { // got special message , is it is update available
			
			message = preferences.getMessageToShow();
			
			String title = preferences.getMessageTitle();
			preferences.getUpgradeUrl();
			
			if (TextUtils.isBlank(message)) {
				message = "A new version of telroVik for Skype is available! Please go to the Android Market to upgrade.";
			}
			
			// A null title falls back to the fixed upgrade title; an empty title is kept as is.
			if (title == null) {
				title = "Upgrade Required";
			}
			
			// Cleared before showing, so a later failure takes the plain error branch unless a new
			// message is set.
			preferences.setMessageToShow(null);
			
			showMessageDialog(title, message, R.drawable.popup_notification, 
				new DialogInterface.OnDismissListener() {
					
					@Override
					public void onDismiss(DialogInterface dialog) {
						handleExit();
					}
				});
		} else {
			showErrorMessage(message == null ? "Login Failed" : message);
		}
	}
	
	/**
	 * Request actual sign-in to take place
	 */
	private void doSignIn() {
		debug("requesting sign-in");

		SkypePreferences preferences = getPreferences();
		String username = preferences.getUsername();
		String password = preferences.getPassword();
		debug("signing in " + username);
		
		// The login request is sent before the progress screen opens, and that screen's result
		// drives the REQUEST_SIGN_IN branch; the third argument is passed as null.
		getProxy().login(username, password, null);
		
		Intent intent = new Intent(this, SignInActivity.class);
		// prevent activity from keeping its history
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		startActivityForResult(intent, REQUEST_SIGN_IN);
	}
	
	protected void updateContactList() {
		// Starts an activity for the "UpdateContacts" action string.
		TelroVikLogger.debug("SignInActivity - updateing contact list");
		Intent broadcastIntent = new Intent("UpdateContacts");
		startActivity(broadcastIntent);
	}
}
