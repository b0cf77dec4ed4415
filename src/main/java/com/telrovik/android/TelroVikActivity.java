package com.telrovik.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.telrovik.android.entities.SkypeStatus;
import com.telrovik.android.events.TelroVikEvent;
import com.telrovik.android.events.TelroVikListener;
import com.telrovik.android.events.TelroVikServerMessage;
import com.telrovik.android.proxy.NotificationTypes;
import com.telrovik.android.proxy.TelroVikProxy;
import com.telrovik.android.store.TelroVikDataModel;
import com.telrovik.android.store.SkypePreferences;
import com.telrovik.android.store.provider.TelroVikDAO;
import com.telrovik.android.ui.views.CountrySelectionView;
import com.telrovik.android.utils.TelroVikLogger;
import com.telrovik.android.utils.ItemSelectionListener;

/**
 * The root class of the application's activities.
 * Contains some helper methods shared between all
 * activities 
 */
public abstract class TelroVikActivity extends Activity implements
		MenuActionsIds {
	/**
	 * Denotes that there was no icon associated with menu item
	 */
	protected static final int NO_ICON = 0;

	/**
	 * Shared by every activity because it is static. It is set while unexpectedError runs, so an
	 * error raised inside that handling (showing the dialog, logging out) returns at once instead
	 * of recursing.
	 */
	private static boolean duringUnexpectedException = false;

	private static final boolean LOGOUT_ON_UNEXPECTED_ERROR = true;
	
	private static final boolean PROMPT_ON_UNEXPECTED_ERROR = true;
	
	
	private TelroVikListener notificationHandler;

	/**
	 * The active dialog (if any) 
	 */
	private Dialog activeDialog;

	/**
	 * Activity name - used for logging
	 */
	private String activityName;
	
	private TelroVikDAO contentProviderHelper;

	private int nextMenuItemIndex;

	private CountrySelectionView selectCountryView;

	/**
	 * Keeps only the simple class name for log prefixes. For example,
	 * "com.telrovik.android.MainActivity" becomes "MainActivity", and a name without a dot is kept
	 * whole.
	 */
	protected TelroVikActivity() {
		String classname = getClass().getName();
		int index = classname.lastIndexOf('.');
		activityName = (index < 0) ? classname : classname.substring(index+1);
	}

	/**
	 * Created lazily. Synchronized so concurrent callers share one instance.
	 */
	synchronized protected TelroVikDAO getDAO() {
		if (contentProviderHelper == null) {
			contentProviderHelper = new TelroVikDAO(this); 
		}
		return contentProviderHelper;
	}
	
	protected TelroVikProxy getProxy() {
		return getFacade().getProxy();
	}
	
	protected SkypePreferences getPreferences() {
		return getFacade().getSkypePreferences();
	}
	
	public ClientFacade getFacade() {
		return ((TelroVikApplication)getApplication()).getFacade();
	}
	
	protected TelroVikApplication getTelroVikApplication() {
		return ((TelroVikApplication)getApplication());
	}
	
	public TelroVikDataModel getDataModel() {
		return getFacade().getDataModel();
	}
	
	public void setExternalInvocation(ApplicationInvocationParameters invocationParameters) {
		((TelroVikApplication)getApplication()).setExternalInvocation(invocationParameters);
	}
	
	public ApplicationInvocationParameters getExternalInvocation() {
		return ((TelroVikApplication)getApplication()).getExternalInvocationParameters();
	}
	
	/**
	 * Returns whether this activity was invoked as a result of another application
	 * @return
	 */
	public boolean isInvokedExternally() {
		return getExternalInvocation() != null;
	}
	
	/**
	 * When invoked externally, informs system that we are about to resume normal activity
	 */
	public void finishExternalInvocation() {
		((TelroVikApplication)getApplication()).finishExternalInvocation();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		try {
			// The index is reset before every build, so the order values repeat the same way each
			// time the menu is created.
			resetMenuItemIndex();
	
			addMenuItem(menu, SETTINGS_ACTION_ID, R.string.settings_action, R.drawable.icon_settings_36x36);
			addMenuItem(menu, ABOUT_ACTION_ID, R.string.about_action, R.drawable.icon_about_36x36);
			addMenuItem(menu, HELP_ACTION_ID, R.string.help_action, R.drawable.icon_help_36x36);
			addMenuItem(menu, MINIMIZE_ACTION_ID, R.string.minimize_action, R.drawable.icon_minimize_48x48);
			addMenuItem(menu, EXIT_ACTION_ID, R.string.exit_action, R.drawable.icon_exit);
		} catch (Throwable e) {
			// Passing false makes a menu build failure prompt the user and log out.
			unexpectedError("Unexpected error when building menu", e, false);
		}
		// Returns true even after an error, so the items added so far are still shown.
		return true;
	}

	/**
	 * Returns the short class name of this activity, used for logging
	 * @return the activity name
	 */
	public String getActivityName(){
		return activityName;
	}

	/**
	 * Install listeners for the left and right buttons, if the layout has them
	 */
	protected void installLeftRightButtons() {
		ImageView rightButton = (ImageView) findViewById(R.id.right);
		if (rightButton != null) {
			rightButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
		            try {
		            	handleNavigateRight();
		            } catch (Throwable e) {
		            	// Passing true means a failure while navigating is only logged.
		            	unexpectedError("Unexpected error when moving right", e, true);
		            }
				}
			});
		}
		
		ImageView leftButton = (ImageView) findViewById(R.id.left);
		if (leftButton != null) {
			leftButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
		            try {
		            	handleNavigateLeft();
		            } catch (Throwable e) {
		            	unexpectedError("Unexpected error when moving left", e, true);
		            }
				}
			});
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent e) {
		try {
			// The switch reads the code from the event, not the keyCode parameter. HOME minimizes
			// and consumes the key. BACK is debounced and may be consumed by a subclass.
			switch(e.getKeyCode()) {
			case KeyEvent.KEYCODE_HOME:
				handleMinimize();
				return true;
				
			case KeyEvent.KEYCODE_BACK:
				// hitBackTime starts at 0, so the first press always passes. With presses at
				// 1000ms and 1150ms, the second is consumed because the gap is under 200ms.
				long now = System.currentTimeMillis();
				// ignore repeated back presses within 200ms
				if ((now-hitBackTime) < 200)
					return true;
				
				hitBackTime = now;
				// Only when no subclass handles back does the press reach super.onKeyDown and the
				// default back behaviour.
				if (onRequestBack()) {
					return true; //consume
				}
				break;
			}
		} catch (Throwable e2) {
			// After a handled error the key still falls through to super.onKeyDown.
			unexpectedError("Unexpected error when handling key press", e2, true);
		}		
		return super.onKeyDown(keyCode, e);
	}
    
    /**
     * Handles the action of moving through to the left
     */
    protected void handleNavigateLeft() {
    	//no op
    }
    
    /**
     * Handles the action of moving through to the right
     */
    protected void handleNavigateRight() {
    	//no op
    }
    
    /**
     * Allows derived classes to handle a 'back' press.
     * If a derived class handles such event, implementation
     * must return 'true'.
     * @return true if request was handled (no other action will take place)
     */
    protected boolean onRequestBack() {
    	return false;
    }
    
	private long hitBackTime;


	/**
	 * TelroVik notification received.
	 * It is possible to check this here, or register to the TelroVikListener.
	 * @param notification
	 */
	protected void onTelroVikServerMessage(TelroVikServerMessage notification) {
		try {
			// Only CHAT_NOTIFICATION is handled here, and other types are ignored unless a
			// subclass overrides this.
			switch (notification.getNotificationType()) {
			case NotificationTypes.CHAT_NOTIFICATION: // chat message received in the background
				handleBackgroundChatMessage(notification);
				break;			
			}
		} catch (Throwable e) {
			unexpectedError("Error on onTelroVikServerMessage(" + notification + ")", e, false);
		}		
	}

	/**
	 * Sign out the user
	 * @param beforeMinimize only true when triggering the derived call
	 * when minimizing (after saving the state). This is because minimize
	 * uses regular signout to log user out.
	 */
	protected void handleSignOut(boolean beforeMinimize) {
		// The leave reason is recorded with the application before the proxy is logged out.
		getTelroVikApplication().leaveRequest(LeaveRequestType.LOGOUT);
		doSignOut(beforeMinimize);
	}
	
	/**
	 * Sign out the user
	 * @param beforeMinimize only true when triggering the derived call
	 * when minimizing (after saving the state). This is because minimize
	 * uses regular signout to log user out.
	 */
	protected void doSignOut(boolean beforeMinimize) {
		// Logout is sent before the proxy is stopped.
		getProxy().logout();
		getProxy().stop();

		Intent intent = new Intent(this, MainActivity.class);		
		// MainActivity reads "logout", and "minimize" only when signing out on the way to the
		// background. The after-sign-out preference is set before the activity starts.
		intent.putExtra("logout", true);
		if (beforeMinimize)
			intent.putExtra("minimize", true);
		getPreferences().setAfterSignOut(true);
		startActivity(intent);
	}
	
	
	/**
	 * Exit the application
	 */
	protected void handleExit() {
		// Exit is recorded as a MINIMIZE leave. It signs out with beforeMinimize true, then sends
		// the task to the back.
		getTelroVikApplication().leaveRequest(LeaveRequestType.MINIMIZE);
		doSignOut(true);
		
		getPreferences();

		moveTaskToBack(true);
		getProxy().setInBackground(true);
	}

	/**
	 * Minimizes the application
	 */
	protected void handleMinimize() {
		getTelroVikApplication().leaveRequest(LeaveRequestType.MINIMIZE);
		// Passing true moves the whole task back even when this activity is not the task root.
		moveTaskToBack(true);
		getProxy().setInBackground(true);
	}
	
	/**
	 * Refresh all data display for the logged in user.
	 * The assumption is that any activity that derives
	 * from this must have the following IDs in the main
	 * panel:
	 * 
	 * my_username_text - will contain the user's name, 
	 * to be obtained from preferences
	 * my_status_icon - ImageView of the user's status
	 * my_credit - textfield that contains the actual credit and currency
	 */
	protected void refreshMyStatus() {
		SkypePreferences pref = getPreferences();
		String myUsername = pref.getUsername();
		

		TextView headingTextfield = (TextView) findViewById(R.id.my_username_text);
		if (headingTextfield != null) {
			headingTextfield.setText(myUsername);
		}
		
		// A missing status is shown as online.
		SkypeStatus status = getDataModel().getMyStatus();
		if (status == null)
			status = SkypeStatus.ONLINE;
		
		ImageView iconImage = (ImageView) findViewById(R.id.my_status_icon);
		if (iconImage != null) {
			iconImage.setImageResource(status.getIconId());
		}

		String credit = getDataModel().getSkypeCreditAsString();
		String currency = getDataModel().getSkypeCurrency();
		
		// For example, credit "12.50" and currency "EUR" give "12.50 EUR".
		String fullCredit = credit + " " + currency;
		TextView creditTextfield = (TextView) findViewById(R.id.my_credit);
		if (creditTextfield != null) {
			creditTextfield.setText(fullCredit);
		}		
	}
	
	/**
	 * Handle the arrival of a chat message in the background.
	 * @param notification
	 */
	protected void handleBackgroundChatMessage(TelroVikServerMessage notification) {	
		((TelroVikApplication)getApplication()).handleBackgroundChatMessage(notification);
	}

	protected void handleUpgrageAvailable() {
		showMessageDialog(R.string.dialog_title_upgrade_available,
				R.string.message_upgrade_available, R.drawable.popup_notification);
		
	}
	
	protected void cancelChatNotification() {
		((TelroVikApplication)getApplication()).cancelChatNotification();
	}
	
	protected String getAlertForRoomId() {
		return ((TelroVikApplication)getApplication()).getAlertForRoomId();
	}
	
	/**
	 * We received the selection of a menu item.
	 * First check if this is a common action, and handle it.
	 * If not, let it propagate to others.
	 * Return true when the command has been handled - so no further handling takes place
	 */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		try {
			// Common actions are tried first. If an error is caught the selection is reported as
			// consumed, so it is not handled again.
			if (handleCommonAction(item) || (super.onMenuItemSelected(featureId, item)))
				return true; //no need to propagate any further
		} catch (Throwable e) {
			unexpectedError("Unexpected handling selection", e, true);
			return true;
		}
		return false;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			debug("****** Entered " + activityName + ".onCreate() ******");
			super.onCreate(savedInstanceState);
		} catch (RuntimeException e) {
			// The exception is logged and rethrown unchanged, so lifecycle failures still reach
			// the framework.
			rethrow("base onCreate", e);
		}
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		debug("****** Entered " + activityName + ".onPostCreate() ******");
		
		try {
			super.onPostCreate(savedInstanceState);
		} catch (RuntimeException e) {
			rethrow("base onCreate", e);
		}
	}
	
	@Override
	protected void onStart() {
		debug("****** Entered " + activityName + ".onStart() ******");

		try {
			super.onStart();
		} catch (RuntimeException e) {
			rethrow("base onCreate", e);
		}
	}

	@Override
	protected void onRestart() {
		debug("****** Entered " + activityName + ".onRestart() ******");
		
		try {
			super.onRestart();
		} catch (RuntimeException e) {
			rethrow("base onCreate", e);
		}
	}
	
	@Override
    protected void onResume() {
    	debug("****** Entered " + activityName + ".onResume() ******");
		try {
			// Paired with onPause. The listener is created once per instance and is registered
			// only while the activity is in the foreground. setInBackground(false) undoes the true
			// set by minimize or exit.
			getProxy().setInBackground(false);		
			if (notificationHandler == null)
				notificationHandler = new NotificationHandler();		
			getFacade().addTelroVikListener(notificationHandler);
	
			super.onResume();
		} catch (RuntimeException e) {
			rethrow("base onCreate", e);
		}
    }
    
	@Override
    protected void onPostResume() {
    	debug("****** Entered " + activityName + ".onPostResume() ******");
		try {
			super.onPostResume();
		} catch (RuntimeException e) {
			rethrow("base onCreate", e);
		}
    }

	@Override
    protected void onNewIntent(Intent intent) {
    	debug("****** Entered " + activityName + ".onNewIntent() ******");
		try {
			super.onNewIntent(intent);
		} catch (RuntimeException e) {
			rethrow("base onCreate", e);
		}
    }
    
	@Override
    protected void onPause() {
    	debug("****** Entered " + activityName + ".onPause() ******");
		try {
			// Removing the listener here stops server notifications from reaching a paused
			// activity.
			if (notificationHandler != null)
				getFacade().removeTelroVikListener(notificationHandler);
	
			// A failed dismiss is only logged, so super.onPause is still reached.
			try {
				if ((activeDialog != null) && (activeDialog.isShowing()))
					activeDialog.dismiss();
			} catch (Exception e) {
				error("Failed to close dialog in onPause", e);
			}
			
			super.onPause();
		} catch (RuntimeException e) {
			rethrow("base onCreate", e);
		}
    }
	
	@Override
	public boolean onCreateThumbnail(Bitmap outBitmap, Canvas canvas) {
		debug("****** Entered " + activityName + ".onCreateThumbnail() ******");
		return super.onCreateThumbnail(outBitmap, canvas);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		debug("****** onActivityResult(" + requestCode + ", " + resultCode + ", bundle ******");
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public CharSequence onCreateDescription() {
		return super.onCreateDescription();
	}

    @Override
    protected void onStop() {
        super.onStop();
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
		debug("**** configuration changed " + newConfig.orientation);
		
    	super.onConfigurationChanged(newConfig);
    }
	
	/**
	 * Provides default handling for menu actions that are
	 * common to all pages.
	 * Not all TelroVikActivity derived pages will have those in their layout,
	 * but they are available
	 * @param item the selected menu item
	 * @return true if action was handled
	 */
	protected boolean handleCommonAction(MenuItem item) {
		try {
		// Every entry that acts reports true, so a screen that tries the common actions first
		// doesn't act on the same item again.
		switch(item.getItemId()) {
		case GOTO_CHAT_ROOMS_ACTION_ID:
			gotoActivity(ChatRoomsActivity.class);
			return true;
			
		case HELP_ACTION_ID:
			showHelp();
			return true;
			
		case SETTINGS_ACTION_ID:
			Intent intent = new Intent(this, SettingsActivity.class);
			// Request code 0, and any result comes back through onActivityResult.
			startActivityForResult(intent, 0);
			return true;
		
		case ABOUT_ACTION_ID:
			gotoActivity(AboutActivity.class);
			return true;
			
		case MINIMIZE_ACTION_ID:
			handleMinimize();
			return true;
			
		case SIGN_OUT_ACTION_ID:
			handleSignOut(false);
			return true;
			
		case EXIT_ACTION_ID:
			handleExit();
			return true;
			
		case GOTO_CONTACTS_ACTION_ID:
			gotoActivity(ContactListActivity.class);
			return true;
			
		case GOTO_CHAT_ROOM_LIST_ACTION_ID:
			gotoActivity(ChatRoomsActivity.class);
			return true;
		}
		
		} catch (Exception e) {
			error("Failed to handle menu item: " + item.getTitle(), e);
		}
		return false;
	}
	
	protected void showHelp() {
		// A failure to launch the help page, such as no handler for the intent, is only logged.
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://help.example"));
			startActivity(intent);
		} catch (Exception e) {
			error("Failed to show help", e);
		}		
	}

	protected void gotoActivity(Class activityClass) {
		debug("Attempting to go to activity - " + activityClass);
		// Start failures are logged and not shown to the user.
		try {
			Intent intent = new Intent(this, activityClass);
			startActivity(intent);
		} catch (Exception e) {
			error("Failed going to activity " + activityClass, e);
		}
	}	
	
	/**
	 * Displays a common dialog that shows the error message
	 * represented by the parameter
	 * @param errorMessage the error message, also loggged
	 */
	protected void showErrorMessage(String errorMessage) {
		debug("******** ERROR: " + errorMessage);
		
		showMessageDialog("Error", errorMessage, R.drawable.popup_error);
	}

	/**
	 * Displays a common dialog that shows the error message
	 * represented by the parameter
	 * @param errorMessageResourceId the id of the resource message to display
	 */
	protected void showErrorMessage(int errorMessageResourceId) {
		String msg = getResources().getString(errorMessageResourceId);
		showErrorMessage(msg);
	}
	
	protected void showMessageDialog(int titleKey, int messageKey, int iconId) {
		String title = getResources().getString(titleKey);
		String message = getResources().getString(messageKey);
		
		showMessageDialog(title, message, iconId);
	}

	protected void showMessageDialog(String title, String message, int iconId) {
		showMessageDialog(title, message, iconId, null);
	}
	
	/**
	 * Only the latest dialog is kept. onPause dismisses it, and handleSevereCommunicationProblem
	 * checks it.
	 */
	protected void showMessageDialog(String title, String message, int iconId, DialogInterface.OnDismissListener onDismiss) {
		activeDialog = createMessageDialog(iconId, title, message);
		if (onDismiss != null)
			activeDialog.setOnDismissListener(onDismiss);		
		activeDialog.show();
	}
	
	private AlertDialog createMessageDialog(int icon, String title, String message) {
		return new AlertDialog.Builder(this)
		.setIcon(icon)
		.setTitle(title)
		.setMessage(message)
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
			dialog.dismiss();
		}
		})
		.create();
	}

	protected void showYesNoDialog(String title, String message, int icon, Runnable onYes, Runnable onNo) {
		showYesNoDialog(title, message, icon, "Yes", onYes, "No", onNo);
	}
	
	/**
	 * Requires the message_dialog layout with the dialog_message, dialog_icon and dialog_button1/2
	 * ids. This dialog is not stored in activeDialog.
	 */
	protected void showYesNoDialog(String title, String message, int icon, String yesLabel, Runnable onYes, String noLabel, Runnable onNo) {
		final Dialog dialog = new Dialog(this);
		
		dialog.setTitle(title);
		dialog.setContentView(R.layout.message_dialog);
		
		TextView label = (TextView)dialog.findViewById(R.id.dialog_message);
		label.setText(message);
		
		ImageView imageView = (ImageView)dialog.findViewById(R.id.dialog_icon);
		imageView.setImageResource(icon);

		Button btnYes = (Button)dialog.findViewById(R.id.dialog_button1);
		btnYes.setText(yesLabel);
		
		Button btnNo = (Button)dialog.findViewById(R.id.dialog_button2);
		btnNo.setText(noLabel);
		btnNo.setVisibility(View.VISIBLE);
		btnNo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A failing task is logged, and the dialog is still dismissed.
				if (onNo != null) {
					try {
						onNo.run();
					} catch (Exception e) {
			        	TelroVikActivity.this.error("Failed to execute No task", e);
					}
				}	
				dialog.dismiss();
			}
		});
		
		btnYes.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (onYes != null) {
					try {
						onYes.run();
					} catch (Exception e) {
			        	TelroVikActivity.this.error("Failed to execute Yes task", e);
					}
				}
				dialog.dismiss();
			}
		});
		
		dialog.show();
	}

	/**
	 * A null label omits its button. Each button dismisses the dialog before running its task.
	 */
	protected void showYesNoAlertDialog(String title, String message, int icon, final String yesLabel, final Runnable onYes, final String noLabel, final Runnable onNo) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
		.setIcon(icon)
		.setTitle(title)
		.setMessage(message);
		
		if (yesLabel != null) {
			builder.setPositiveButton(yesLabel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
					if (onYes != null) {
						try {
							onYes.run();
						} catch (Exception e) {
				        	error("Failed to handle - " + yesLabel, e);
						}
					}					
				}
			});
		}
		
		if (noLabel != null) {
			builder.setNegativeButton(noLabel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
					if (onNo != null) {
						try {
							onNo.run();
						} catch (Exception e) {
				        	error("Failed to handle - " + noLabel, e);
						}
					}					
				}
			});
		}
		
		activeDialog = builder.create();
		activeDialog.show();
	}
	
	protected AlertDialog createSelectCountryDialog(final ItemSelectionListener listener) {
		// Requires a focused view. Compact layout is used when that view is narrower than 400
		// pixels.
		boolean compact = getCurrentFocus().getWidth() < 400;
		selectCountryView = new CountrySelectionView(this, compact);
		
		final ScrollView scroll = new ScrollView(this);
		scroll.addView(selectCountryView);
		
		final AlertDialog dialog = new AlertDialog.Builder(this)
		.setView(scroll)
		.setTitle("Select a Country")
		.create();
		
		// The dialog is dismissed before the listener receives the selection from the
		// CountrySelectionView.
		selectCountryView.setListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				listener.onItemSelected(((CountrySelectionView)v).getSelected());
			}
		});
		
		// The dialog is returned unshown, and the caller decides when to show it.
		activeDialog = dialog;
		return dialog;
	}
	
	/**
	 * Log a message in debug mode
	 * @param message The message to log
	 */
	protected void debug(String message) {
		TelroVikLogger.debug(format(message));
	}

	/**
	 * Log a message in error mode
	 * @param message The message to log
	 * @param e the exception
	 */
	protected void error(String message, Throwable e) {
		TelroVikLogger.error(format(message), e);
	}
	
	/**
	 * When an unexpected error is caught, log it and, unless ignored, bring up a dialog
	 * to explain this to the user and log out.
	 * @param internalError the error description to log
	 * @param ignore true to only log the error
	 */
	protected void unexpectedError(String internalError, Throwable e, boolean ignore) {
		// A nested call made while an earlier unexpected error is still being handled is dropped
		// without being logged.
		if (duringUnexpectedException) {
			return;

		}
		
		duringUnexpectedException = true;
		try {
			TelroVikLogger.error("Unexpected error: " + format(internalError), e);
			// Both constants are true, so only the ignore flag decides. A true value only logs,
			// and a false value also prompts, logs out and returns to MainActivity.
			if (PROMPT_ON_UNEXPECTED_ERROR && !ignore) {
				try {
					showErrorMessage("An unexpected error has occured.\nConsult the log for further details");
				} catch (Throwable e2) {
					//ignore
				}
				
				if (LOGOUT_ON_UNEXPECTED_ERROR) {
					try {
						getProxy().logout();
						Intent intent = new Intent(this, MainActivity.class);
						startActivity(intent);
					} catch (Throwable e2) {
						//ignore
					}
				}
			}
		} finally {
			// Cleared in finally, so a throw from the logger cannot leave all later errors
			// silenced.
			duringUnexpectedException = false;
		}
	}

	/**
	 * Logs the runtime exception and throws it again.
	 * @param methodName the name of the method that detected this error
	 * @param e the runtime exception (or descendent) that caused this error
	 * @throws RuntimeException
	 */
	protected void rethrow(String methodName, RuntimeException e)
			throws RuntimeException {
		// Throws the same instance, which keeps the original stack trace.
		error("runtime exception in " + methodName, e);
		throw e;
	}

	/**
	 * Format the message to include activity name and message
	 * @param message the message
	 * @return formatted message
	 */
	private String format(String message) {
		// For example, "MainActivity: Received null message".
		StringBuffer result = new StringBuffer();
		result.append(activityName).append(": ").append(message);
		return result.toString();
	}
	
	/**
	 * Called when we receive a message from the TelroVik server.
	 * We provide default handling for messages, if derived classes
	 * want to provide extra functionality, this method should be overriden
	 * by them
	 */
	class NotificationHandler implements TelroVikListener {
		@Override
		public void onChange(TelroVikEvent event) {
			TelroVikServerMessage notification = event.getMessage();
			if (notification == null) {
				debug("Received null message");
				return;
			} else {
				debug("Recieved notification " + notification.getNotificationType());
			}
						
			//handle common messages
			if (notification.getNotificationType() == NotificationTypes.COMMUNICATION_ERROR) {
				// severe communication problem
				handleSevereCommunicationProblem(notification.getMessage());
			} else {
				onTelroVikServerMessage(event.getMessage());
			}
		}
		
	}
	protected void displayNotSupportedMessage() {
		showMessageDialog(R.string.not_supported_title, R.string.not_supported_message, R.drawable.popup_notification);
	}

	protected void resetMenuItemIndex() {
		// Orders start in the secondary category, and addMenuItem increments them. Items then sort
		// in the order they are added, after items with lower category orders.
		nextMenuItemIndex = Menu.FIRST + Menu.CATEGORY_SECONDARY;		
	}

	protected MenuItem addMenuItem(Menu menu, int itemId, int textResourceId,
			int iconResourceId) {
		// Every item goes in group 0. The order value is consumed even if setting the icon later
		// fails.
		MenuItem item = menu.add(0, itemId, nextMenuItemIndex, textResourceId);
		nextMenuItemIndex++;
	
		//set icon if there is one
		if (iconResourceId != NO_ICON)
			item.setIcon(iconResourceId);
		return item;
	}

	protected MenuItem addMenuItem(Menu menu, int itemId, String text,
			int iconResourceId) {
		MenuItem item = menu.add(0, itemId, nextMenuItemIndex, text);
		nextMenuItemIndex++;
	
		//set icon if there is one
		if (iconResourceId != NO_ICON)
			item.setIcon(iconResourceId);
		return item;
	}
	
	/**
	 * Locking on the shared preferences object serializes concurrent calls. The check skips a new
	 * dialog while one is visible, so repeated failures do not stack dialogs.
	 */
	protected void handleSevereCommunicationProblem(String errorMessage) {
		//if a dialog is already showing, ignore
		SkypePreferences pref = getPreferences();
		synchronized (pref) {
			if ((activeDialog == null) || !(activeDialog.isShowing())) {
				String title = "Communication Problem";
				// A null message falls back to a generic connectivity text.
				String message = (errorMessage != null) ? errorMessage :
								"Connection failed. Please ensure you have good network coverage.";		
						
				showMessageDialog(title, message, R.drawable.popup_error);
			}
		}
	}
}
