package com.telrovik.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telrovik.android.commons.SkypeValidCode;
import com.telrovik.android.commons.ValidationUtils;
import com.telrovik.android.entities.Buddy;
import com.telrovik.android.entities.Invitation;
import com.telrovik.android.entities.InvitationList;
import com.telrovik.android.entities.SkypeStatus;
import com.telrovik.android.events.TelroVikServerMessage;
import com.telrovik.android.proxy.NotificationTypes;
import com.telrovik.android.store.SkypePreferences;
import com.telrovik.android.ui.views.buddies.BuddyListAdapter;
import com.telrovik.android.ui.views.buddies.BuddyListItemView;
import com.telrovik.android.ui.views.widgets.ShadowTextField;
import com.telrovik.android.utils.CountryInfo;
import com.telrovik.android.utils.Filter;
import com.telrovik.android.utils.FormUtils;
import com.telrovik.android.utils.ItemSelectionListener;
import com.telrovik.android.utils.PhoneNumberUtils;
import com.telrovik.android.utils.TextUtils;
import com.telrovik.android.utils.TouchUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Lists all the Skype contacts
 * 
 * @see {@link ChatRoomsActivity}
 */
public class ContactListActivity extends TelroVikActivity {
	
	/**
	 * The request codes must stay distinct because onActivityResult dispatches on them.
	 */
	private static final int REQUEST_START_CHAT = 1;
	private static final int REQUEST_PHONE_NUMBER = 2;
	private static final int REQUEST_CONTACT_TO_BE_ADDED = 3;
	private static final int REQUEST_SKYPEOUT_TO_BE_ADDED = 4;
	private static final int REQUEST_SELECT_STATUS = 5;
	private static final int REQUEST_START_CALL = 6;
	/**
	 * No case in onActivityResult handles this code, so its result only causes a refresh.
	 */
	private static final int REQUEST_ACTUAL_CALL = 7;
	
	private ListView list;
	
	private Buddy targetBuddy;

	private AlertDialog callChatDialog;
	
	/** whether or not external intent was handled */
	private boolean handledExternalInvocation;
    
    /** the filter box in the bottom */
    private ShadowTextField filterBox;
    private ContactsFilter filter;
    
    private View emptyView;
    private boolean firstRefresh;

    @Override
    public void onCreate(Bundle icicle) {
    	// The finally block below clears the after-sign-in flag even when setup throws, so the
    	// sign-in prompts run at most once per sign-in.
    	try {
	        super.onCreate(icicle);
	        setContentView(R.layout.contact_list);
	        
	        View screen = findViewById(R.id.contact_list_screen);
	        list = (ListView) findViewById(R.id.contact_list);
	        emptyView = findViewById(R.id.contacts_empty);
	        // The list stays hidden until a refresh finds contacts.
	        list.setVisibility(View.INVISIBLE);
	        emptyView.setVisibility(View.VISIBLE); // -> view empty message
	        
	        // The list starts with an empty adapter, and refreshListView later fills it.
	        BuddyListAdapter adapter = new BuddyListAdapter(this, new ArrayList<Buddy>());
	        list.setAdapter(adapter);
	        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView adapterview, View view, int position, long id) {
					try {
						BuddyListItemView buddyView = (BuddyListItemView) view;
						handleBuddySelected(buddyView, position, true);
					} catch(Throwable e) {
						unexpectedError("Error when item click", e, false);
					}
				}
	        });
	        list.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView parent, View view, int position, long id) {
					try {
						handleBuddySelected((BuddyListItemView) view, position, false);
					} catch(Throwable e) {
						unexpectedError("Error when buddy selection change", e, false);
					}
				}

				@Override
				public void onNothingSelected(AdapterView parent) {
				}
	        });
	        
	        installLeftRightButtons();
	        
	        /* find and configure the filter box */
	        TextView filterLabel = (TextView)findViewById(R.id.filter_box);
	        filterBox = new ShadowTextField(filterLabel);
	        filterBox.setOnChangeListener(new ShadowTextField.OnChangeListener() {
				@Override
				public void onChange(String text) {
					try {
						handleFilterChanged();
					}  catch(Throwable e) {
						unexpectedError("Error when filter box changed", e, false);
					}
				}
	        });
	        
	        /* the filter */
	        filter = new ContactsFilter();
	        
	        ImageView filterIcon = (ImageView)findViewById(R.id.filter_icon);
	        filterIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					try {
						filterBox.reset();
					}  catch(Throwable e) {
						unexpectedError("Error when clicking filter box", e, true);
					}
				}
	        });
	        
	        // customize background of items
	        list.setSelector(R.drawable.contacts_background);
	        
	        Resources resources = getResources();
	        Drawable separator = resources.getDrawable(R.drawable.contact_list_separator);
	        
	        // customize look of list
	        list.setDivider(separator);
	        // Zero height suppresses the separator drawable set just above.
	        list.setDividerHeight(0); // no height - cancel divider
	        
	        ImageView statusIcon = (ImageView) findViewById(R.id.my_status_icon);
	        if(statusIcon != null) {
	 	        statusIcon.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
					    try {
					    	handleChangeStatus();
					    }  catch(Throwable e) {
					    	unexpectedError("Error when changing status", e, false);
					    }
					}
				});
			}
	        
			Runnable onRight = new Runnable() { 
				@Override
				public void run() { 
					handleNavigateRight(); 
				} 
			};
			
			// setup left-right gesture
			TouchUtils.setupLeftRightGesture(list, null, onRight);
			TouchUtils.setupLeftRightGesture(screen, null, onRight);
			
			// just signed in, or the phone number is still missing
			SkypePreferences preferences = getPreferences();
			boolean myRepeatAfterSigninPrompt = preferences.isAfterSignin();
			boolean phoneNumberNotSet = !isPhoneNumberSet();
			// This runs only right after sign-in or while the phone number is unset. A pending
			// server message takes precedence over the phone and credit checks.
			if(myRepeatAfterSigninPrompt || phoneNumberNotSet) {
				// check to see if there is a message to show
				String pending = preferences.getMessageToShow();
				if (pending != null) {
					notifyForUpgrade();
				} else {
					verifyReadyForIncommingCalls(null);
				}
			}
    	} catch(Throwable e) {
    		unexpectedError("Failed to init ContactListActivity", e, false);
    	} finally {
    		// this must be reset right away!!!
			getPreferences().setAfterSignin(false);
    	}
    }
	
	private void notifyForUpgrade() {
		final SkypePreferences preferences = getPreferences();
		
		boolean forced = preferences.isForcedUpgrade();
		
		String title = preferences.getMessageTitle();
		String message = preferences.getMessageToShow();
		preferences.getUpgradeUrl();
		// Only a blank message gets the default text. The title falls back only when it is null,
		// not when it is blank.
		if(TextUtils.isBlank(message)) {
			message = "A new version of Voxbridge for Skype is available! Please go to the Android Market to upgrade.";
		}
		
		if(title == null) {
			title = forced ? "Upgrade Required" : "Upgrade Available";
		}

		// reset it, do no show every time!
		preferences.setMessageToShow(null);
		
		// a forced upgrade exits once the message is dismissed
		if(forced) {
			// For a forced upgrade, dismissing the dialog is the only way out, and it always
			// exits.
			showMessageDialog(title, message, R.drawable.popup_notification, 
					new OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							handleExit();
						}
			});
		} else {
			// For an optional upgrade, Continue goes on to the phone and credit checks that a
			// pending message had held back.
			showYesNoAlertDialog(title, message, R.drawable.popup_notification, 
				"Exit", 
				new Runnable() {
					@Override
					public void run() {
						handleExit();
					}
				},
				"Continue", 
				new Runnable() {
					@Override
					public void run() {
						preferences.setMessageToShow(null);
						verifyReadyForIncommingCalls(null);
					}
				});
		}
		
	}
	
	@Override
	protected void onPause() {
		try {
			// The call/chat dialog is dismissed on pause so it does not stay attached to an
			// activity that is no longer in front.
			if(callChatDialog != null && callChatDialog.isShowing()) {
				callChatDialog.dismiss();
			}
			super.onPause();
		} catch(Throwable e) {
			unexpectedError("Unexpected error in onPause", e, false);
		}
		
	}
	
	/** Invoked when any buddy list item is selected and if triggered by click */
	private void handleBuddySelected(BuddyListItemView buddyView, int index, boolean byClick) {
		if(buddyView == null) {
			debug("Null buddy selected " + byClick);
		} else {
			buddyView.setSelected(true);
			if(byClick) {
				debug("Buddy selected " + buddyView.getBuddy() + " by-click " + 
						byClick + " index=" + index);
				promptToCallChat(buddyView.getBuddy());
			}
		}
	}
	
	private void promptToCallChat(Buddy buddy) {
		if(buddy != null) {
			// createCallChatDialog reads targetBuddy, so it must be set first. The button handlers
			// read the field when clicked, so a later prompt replaces the target.
			this.targetBuddy = buddy;
			
			// create the dialog
			callChatDialog = createCallChatDialog();
			
			String title = "Call or Chat?";
			String name = buddy.getFullName();
			// A blank full name falls back to the buddy id.
			if(TextUtils.isBlank(name)) {
				name = buddy.getId();
			}

			String message = "Do you want to call or chat with " + name + "?";
			callChatDialog.setTitle(title);
			callChatDialog.setMessage(message);
			callChatDialog.show();
		}
	}
	
	@Override
	protected void onStart() {
		try {
			super.onStart();
			// no longer during sign in where after-sign-in may happen!
			getProxy().setDuringSignIn(false);
			
			refreshListView();
			refreshMyStatus();
			
			this.handledExternalInvocation = false;
		}  catch(Throwable e) {
			unexpectedError("Error in onStart", e, false);
		}
	}
	
	@Override
	protected void onResume() {
		try {
			super.onResume();
			refreshListView();
			refreshMyStatus();
			selectFirst();
			
			this.handledExternalInvocation = false;
			this.firstRefresh = true;
		}  catch(Throwable e) {
			unexpectedError("Error on onResume", e, false);
		}
	}
	
	private void verifyReadyForIncommingCalls(String errorMessage) {
		if(errorMessage != null) {
			// After the error is dismissed, the check runs again with no error. An invalid number
			// therefore keeps prompting until a valid number is saved or the user signs out.
			showMessageDialog("Error", errorMessage, R.drawable.popup_error, new OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					verifyReadyForIncommingCalls(null);
				}
			});
		} else {
			boolean phoneSet = isPhoneNumberSet();
			// A credit of exactly 0.0 counts as no credit.
			boolean creditExists = getDataModel().getSkypeCredit() > 0.0F; 
		
			/*
			 * If not all is well, either ask the user to set the phone number
			 * or alert of the fact the credit might first need to be filled
			 */
			if(!phoneSet || !creditExists) {
				// A missing phone number takes precedence. The credit warning is considered only
				// once the number is set.
				if(!isPhoneNumberSet()) {
					AlertDialog dialog = createAlertDialog();
					dialog.show();
				} else if (!creditExists) {
					// The warning flag is cleared before the dialog shows, so the no-credit
					// warning appears at most once while the flag stays off. It also requires
					// receive-calls to be on.
					if(getPreferences().isEnabledCreditWarning() && phoneSet && 
							getPreferences().isReceiveCalls()) {
						getPreferences().setEnabledCreditWarning(false);
						AlertDialog dialog = createNoCreditDialog();
						dialog.show();
					}
				}
			}
		}
	}
	
	private boolean isPhoneNumberSet() {
		String phoneNumber = getPreferences().getForwardNumber();
		// Null or blank counts as unset, and so does any trimmed value of 8 characters or fewer. A
		// 9-character number counts as set.
		return TextUtils.nonBlank(phoneNumber) && phoneNumber.trim().length() > 8;
	}
	
	private AlertDialog createAlertDialog() {
		LayoutInflater factory = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View textEntryView = factory.inflate(R.layout.enter_phone_dialog, null);
		final EditText phoneTextField = (EditText) textEntryView.findViewById(R.id.phone_box);

		final ImageButton countryCodeButton = (ImageButton) textEntryView.findViewById(R.id.country_code_button);
		if(phoneTextField != null && countryCodeButton != null) {
            FormUtils.initPhoneNumber(getPreferences().getDialCode(), countryCodeButton, phoneTextField);
		}
		
		AlertDialog dialog = new AlertDialog.Builder(ContactListActivity.this)
		.setIcon(R.drawable.popup_notification)
		.setView(textEntryView)
		.setTitle(R.string.dialog_title_enter_phone_number)
		.setMessage(R.string.message_phone_number_required)
		.setNegativeButton(R.string.save, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String phoneNumber = phoneTextField.getText().toString();
				dialog.dismiss();
				
				boolean valid = setPhoneNumber(phoneNumber);
				if(!valid) {
					verifyReadyForIncommingCalls("Invalid phone number");
				} else {
					showMessageDialog("Enter Phone Number", "Thanks! We have your number set as " + phoneNumber + 
									". If this is incorrect, please edit it in the 'Settings' page.", 
								R.drawable.popup_notification, new OnDismissListener() {
									@Override
									public void onDismiss(DialogInterface dialog) {
										verifyReadyForIncommingCalls(null);
									}
							
					});
				}
			}
		})
		.setPositiveButton(R.string.button_sign_out, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				handleSignOut(false);
			}
		})
		.create();
		
		if(countryCodeButton != null) {
			countryCodeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					AlertDialog dialog = createSelectCountryDialog(new ItemSelectionListener() {
						@Override
						public void onItemSelected(Object item) {
							CountryInfo country = (CountryInfo)item;
							if(country != null) {
								SkypePreferences preferences = getPreferences();
								
								String currentCode = preferences.getDialCode();
								// The current country must be read before setDialCode overwrites
								// it, because setCountryPrefix needs both the old and the new
								// country to rewrite the prefix. A blank stored code gives a null
								// old country.
								CountryInfo current = (TextUtils.isBlank(currentCode)) ? null : 
										CountryInfo.findByDialCode(currentCode);
										
								preferences.setDialCode(country.getDialCode());
								
								countryCodeButton.setImageResource(country.getSmallIcon());

								String phoneNumber = phoneTextField.getText().toString();
								String newNumber = PhoneNumberUtils.setCountryPrefix(phoneNumber, current, country);
								// Clears the field, then appends the rewritten number, so the
								// field holds only the new text.
								phoneTextField.setText("");
								phoneTextField.append(newNumber);
							}
						}
					});
					dialog.show();
				}
			});
		}
		
		return dialog;
	}
	
	private AlertDialog createNoCreditDialog() {
		LayoutInflater factory = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View dialogView = factory.inflate(R.layout.skype_credit_dialog, null);
		final CheckBox checkBox = (CheckBox) dialogView.findViewById(R.id.receive_calls_box);
		
		boolean receiveCalls = getPreferences().isReceiveCalls();
		checkBox.setChecked(receiveCalls);
		AlertDialog dialog = new AlertDialog.Builder(ContactListActivity.this)
		.setIcon(R.drawable.popup_notification)
		.setView(dialogView)
		.setTitle(R.string.dialog_title_notice)
		.setMessage(R.string.message_credit_required)
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			
				boolean receiveCalls = checkBox.isChecked();
				if(!receiveCalls) {
					setIgnoreIncommingCallsWarning();
				}
				
				SkypePreferences preferences = getPreferences();
				preferences.setReceiveCalls(receiveCalls);
				preferences.store(ContactListActivity.this);
			}
		}).create();
		
		return dialog;
	}

	private AlertDialog createCallChatDialog() {
		LayoutInflater factory = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = factory.inflate(R.layout.call_chat_dialog, null);
		ImageButton callButton = (ImageButton) layout.findViewById(R.id.call);
        final View chatButton = layout.findViewById(R.id.chat_button_wrapper);
        
        // Contacts with SKYPEPHONE status get only the call and back buttons.
        if(targetBuddy.getStatus() == SkypeStatus.SKYPEPHONE) {
        	chatButton.setVisibility(View.GONE);
        } else {
        	chatButton.setVisibility(View.VISIBLE);
        }

		final AlertDialog dialog = new AlertDialog.Builder(ContactListActivity.this)
		.setIcon(R.drawable.popup_question)
		.setView(layout)
		.create();
		
		FormUtils.setupButton(layout, R.id.call, 
				R.drawable.button_call_64x64_hilite, 
				R.drawable.button_call_64x64, 
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						debug("Requested to start call");
						handleStartVoiceCall(targetBuddy);
						dialog.dismiss();
					}
		});
		
		FormUtils.setupButton(layout, R.id.chat, 
				R.drawable.button_chat_64x64_hilite, 
				R.drawable.button_chat_64x64, 
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						debug("Requested to start chat");
						handleStartChat(targetBuddy);
						dialog.dismiss();
					}
		});
		
		FormUtils.setupButton(layout, R.id.back, 
				R.drawable.button_cancel_64x64_hilite, 
				R.drawable.button_cancel_64x64, 
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						dialog.dismiss();
					}
		});
		
		callButton.requestFocus();
		
		return dialog;
	}
	
	private void setIgnoreIncommingCallsWarning() {
		getPreferences().setEnabledCreditWarning(false);
	}
	
	private boolean setPhoneNumber(String phoneNumber) {
		boolean success = false;
		if(!TextUtils.isBlank(phoneNumber)) {
			SkypeValidCode validCode = ValidationUtils.validatePhoneNumber(phoneNumber);
			// Only a VALID code is accepted. The number is stored locally, then sent to the proxy.
			if(validCode == SkypeValidCode.VALID) {
				debug("setting phone number to '" + phoneNumber + "'");
				SkypePreferences preferences = getPreferences();
				preferences.setForwardNumber(phoneNumber);
				preferences.store(this);
				getProxy().setFwdNumber(phoneNumber, true);
				success = true;
			}
		}
		
		return success;
	}

	private void selectFirst() {
		// Does nothing on an empty list.
		if(list.getCount() > 0) {
			list.requestFocus();
			list.setSelection(0);
			list.refreshDrawableState();
		}
	}
	
	private void handleExternalInvocation() {
		try {
			String buddyName = getExternalInvocation().getBuddyName();
			
			Buddy buddy = getDataModel().findBuddyByName(buddyName);
			// An unknown buddy name reports an error and exits. The finally block always marks the
			// invocation finished.
			if(buddy == null) {
				showErrorMessage("Cannot find buddy " + buddyName);
				handleExit();
			} else {
				// The name comes from the invocation, not from the buddy that was found.
				doStartVoiceCall(buddy.getId(), buddyName);
			}
		} finally {
			super.finishExternalInvocation();
		}
	}
	
	@Override
	protected void onTelroVikServerMessage(TelroVikServerMessage message) {
		try {
			switch(message.getNotificationType()) {
			case NotificationTypes.MY_STATUS: // status change
				updateMyStatus(message.getItemId());
				break;
				
			case NotificationTypes.PRESENCE_NOTIFICATION: // refresh
				refreshListView();
				
				// select the first contact on the first refresh
				if(this.firstRefresh) {
					this.firstRefresh = false;
					debug("****** selecting first");
					selectFirst();
				}
				
				// The external call is handled once per start or resume, since both reset the
				// flag. A refresh that handles it skips the authorization check.
				if(!handledExternalInvocation && isInvokedExternally()) {
					// handle the external request to call
					this.handledExternalInvocation = true;
					handleExternalInvocation();
				} else {
					checkForAuthorizationRequests();
				}
				break;
				
			case NotificationTypes.ADD_CONTACT: // contact added
				if(!message.isSuccess()) {
					String text = message.getMessage();
					showErrorMessage(TextUtils.isBlank(text) ? getString(R.string.message_add_contact_failed) : text);
				}
				break;
				
			case NotificationTypes.REMOVE_CONTACT: // contact removed
				showMessageDialog("Contact Removed", "Contact has been removed!", R.drawable.popup_removecontact);
				break;
						
			case NotificationTypes.CHAT_NOTIFICATION: // background chat message
				handleBackgroundChatMessage(message);
				break;
				
			}
		}  catch(Throwable e) {
			unexpectedError("Error upon telrovik server message", e, false);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		try {
			// A result with no intent skips the superclass call and the list refresh below.
			if(intent == null) {
				debug("No intent in onActivityResult");
			} else {
				Bundle data = intent.getExtras();
				
				super.onActivityResult(requestCode, resultCode, intent);
				switch(requestCode) {
				case REQUEST_START_CALL: // request to actually start the call
					// RESULT_CANCELED is ignored. RESULT_FAILURE is the error code, and any other
					// code is ignored.
					if(resultCode != RESULT_CANCELED) {
						switch(resultCode) {
						case Activity.RESULT_OK:
							debug("Starting call returned ok");
							doCall(data.getString("roomId"), data.getString("buddyName"), 
										data.getString("numberToCall"));
							break;
						case ProcessInitiationActivity.RESULT_FAILURE: // error
							String message = data.getString("message");
							if(TextUtils.isBlank(message)) {
								message = "Failed to initiate call"; 
							}
							showErrorMessage(message);
							break;
						}
					}
					break;
					
				case REQUEST_START_CHAT:
					if(resultCode != RESULT_CANCELED) {
						switch(resultCode) {
						case Activity.RESULT_OK:
							debug("Starting chat returned ok");
							openChatActivity(
									data.getString("roomId"), 
									data.getString("buddyName"),
									data.getBoolean("enabled"));
							break;
						case ProcessInitiationActivity.RESULT_FAILURE: // error
							showErrorMessage("Failed to initiate chat");
							break;
						}
					}
					break;
				case REQUEST_PHONE_NUMBER: // return from phone number activity
					if(resultCode != RESULT_CANCELED) {
						switch(resultCode) {
						case Activity.RESULT_OK:
							String phoneNumber = data.getString("phone");
							doPhoneCall(phoneNumber);
							break;
						}
					}
					break;
					
				case REQUEST_CONTACT_TO_BE_ADDED: // return from contact to be added activity
					if(resultCode != RESULT_CANCELED) {
						switch(resultCode) {
						case Activity.RESULT_OK: // ok button 
							handleAddContact(data.getString("username"));
							break;
						case EnterContactToBeAddedActivity.RESULT_REDIRECT_ADD_SKYPEOUT: // add skypeout button
							handleRequestAddSkypeOut();
							break;
						}
					}
					break;
					
				case REQUEST_SKYPEOUT_TO_BE_ADDED:
					if(resultCode != RESULT_CANCELED) {
						switch(resultCode) {
						case Activity.RESULT_OK: // ok button 
							handleAddSkypeOutContact(data.getString("phone"), 
									data.getString("name"));
							break;
						}
					}
					break;

				case REQUEST_SELECT_STATUS:
					if(resultCode != RESULT_CANCELED) {
						switch(resultCode) {
						case Activity.RESULT_OK: // ok button 
							doChangeStatus(data.getString("status"));
							break;
						}
					}
					break;
				}
				
				// The list is refreshed after every result that carries an intent, including
				// request codes that have no case here.
				refreshListView();
			}
		} catch(Throwable e) {
			unexpectedError("Failed to handle activity result: requestCode=" + requestCode + 
					" resultCode=" + resultCode, e, false);
		}
	}
	
	private void doChangeStatus(String sStatus) {
		try {
			debug("changing status to " + sStatus);
			// valueOf needs the exact constant name and is case-sensitive. An unknown name is
			// logged below. A null name throws NullPointerException, which is not caught here.
			SkypeStatus status = SkypeStatus.valueOf(sStatus);
			getProxy().changeStatus(status);
		} catch(IllegalArgumentException e) {
			error("Failed to change status to '" + sStatus + "'", e);
		}
	}
	
	private void doPhoneCall(final String phoneNumber) {
		debug("~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
		debug("~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
		debug("~~~~                                                                 ~~~~~");
		debug("                         SKYPE OUT C A L L                                ");
		debug("~~~~                                                                 ~~~~~");
		debug("~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
		debug("~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
		
		if(!isPhoneNumberSet()) {
			showMessageDialog(R.string.dialog_title_phone_number_not_set, 
					R.string.message_phone_number_required_when_call, 
					R.drawable.popup_error);
		} else {
			String existingFwdNumber = getPreferences().getForwardNumber();
			// The current forward number is saved as the original before the SkypeOut call is
			// placed.
			getPreferences().setOriginalPhoneNumber(existingFwdNumber);
			try {
				debug("SkypeOut Call to " + phoneNumber);
				getProxy().call(phoneNumber);
				Intent intent = new Intent(this, StartCallActivity.class);
		        startActivityForResult(intent, REQUEST_ACTUAL_CALL);
			} catch(Exception e) {
				error("Failed to initiate voice call", e);
				showErrorMessage("Failed to initiate call");
			}
		}

	}
	
	private void restoreOriginalNumber() {
		String number = getPreferences().getOriginalPhoneNumber();
		// A blank saved number leaves the forward number as it is and only logs.
		if(TextUtils.isBlank(number)) {
			error("Cannot restore orignal number to empty (how could make phone calls", null);
		} else {
			getPreferences().setForwardNumber(number);
			getProxy().setFwdNumber(number, true);
		}
	}
	
	private void doCall(String roomId, String buddyName, String numberToCall) {
		try {
			Intent intent = new Intent(Intent.ACTION_CALL);
			
			// standard parsing
			StringTokenizer tokenizer = new StringTokenizer(numberToCall, "/");
			// The number must have the form "number/dtmf", for example "5551234/99", which dials
			// "tel:5551234,99". If there is no slash, or numberToCall is null, an exception is
			// thrown here and reported by the catch below. Empty tokens are skipped, so
			// "5551234//99" parses the same way.
			String number = tokenizer.nextToken();
			String dtmf = tokenizer.nextToken();
			
			// always use DTMF
			String numberDtmf = number + "," + dtmf;

			debug(">>> Calling: " + numberDtmf);
			
			// In a tel URI, the comma makes the dialer pause before it sends the DTMF digits.
			Uri uri = Uri.parse("tel:" + numberDtmf);
			intent.setData(uri);
			
			startActivity(intent);
		} catch(Throwable e) {
			error("Failed to call " + numberToCall, e);
			showErrorMessage("Failed to initiate call");
		}
	}
	
	private void openChatActivity(String roomId, String buddyName, boolean enabled) {
		debug("opening chat activity " + buddyName);
		try {
			Intent intent = new Intent(this, ChatActivity.class);
			if(roomId != null) {
				intent.putExtra("roomId", roomId);
			}
			intent.putExtra("buddyName", buddyName);
			intent.putExtra("enabled", enabled);
			startActivity(intent);
		}  catch(Throwable e) {
			error("Failed to open chat", e);
		}
	}
	
	private void updateMyStatus(String currentStatus) {
		refreshMyStatus();
	}
		
	private void refreshListView() {
		try {
			List<Buddy> contacts = getBuddies(true);
			// A null or empty list hides the list and shows the empty message. Exactly one of the
			// two is visible.
			boolean listExists = contacts != null && contacts.size() > 0;
			
			list.setVisibility(listExists ? View.VISIBLE : View.INVISIBLE);
			emptyView.setVisibility(listExists ? View.INVISIBLE : View.VISIBLE);
	
			int size = (contacts == null) ? 0 : contacts.size();
			debug("Refreshing list " + size);
			
			ListAdapter current = list.getAdapter();
			// The existing adapter is given the new model rather than being replaced.
			if(current instanceof BuddyListAdapter) {
				BuddyListAdapter adapter = (BuddyListAdapter) current;
				adapter.setModel(contacts);
			} else {
				BuddyListAdapter adapter = new BuddyListAdapter(this, contacts);
				list.setAdapter(adapter);
			}
			
			
			list.requestFocus();
		} catch(Exception e) {
			error("Failed to refresh contact list", e);
		}
	}
	
	private void checkForAuthorizationRequests() {
		InvitationList invitationList = getDataModel().GetAuthorizationRequests();
		debug("**> Checking authurization requests: " + invitationList);
		
		if(invitationList != null) {
			final Invitation request = invitationList.getInvitation(); 
			debug("Found request " + request);
			// Only one invitation is taken per check, and only when it is dirty.
			if(request != null && request.isDirty()) {
				String from = request.getMessage();
				final String username = request.getBuddyName();
				String name = request.GetBuddyFullName();
				if(TextUtils.isBlank(name)) {
					name = username;
				}
				if(TextUtils.isBlank(from)) {
					// A request with no message gets a greeting that uses the signed-in username.
					from = "Hi " + getPreferences().getUsername();
				}

				StringBuffer buffer = new StringBuffer();
				buffer.append(name).append(" (").append(username).append(") wants to add you to his/her Contact List:\n\n");
				buffer.append(from);
				
				String title = "Contact Details Request";
				
				String acceptAction = "Accept"; 
				String denyAction = "Deny";
				
				showYesNoDialog(title, buffer.toString(), R.drawable.popup_notification, acceptAction, 
					new Runnable() {
						@Override
						public void run() {
							respondToAuthorizationRequest(request, true);
						}
					}, 
					denyAction, 
					new Runnable() {
						@Override
						public void run() {
							respondToAuthorizationRequest(request, false);
						}
					}
				);
			}
		}
	}
	
	private void respondToAuthorizationRequest(Invitation request, boolean accept) {
		try {
			getProxy().authRequest(request, accept);
			refreshListView();
		} catch(Exception e) {
			error("Failed to respond to authorization request", e);
		}
	}
	
	private List<Buddy> getBuddies(boolean direct) {
		List<Buddy> entries = null;
		if(direct) {
			entries = getDataModel().getBuddyList().getMembers();
		} else {
			entries = getDAO().findAllBuddies();
		}
		
		List<Buddy> combined = null;
		// The filter may still be null if this runs before onCreate assigns it. In that case
		// nothing is filtered.
		if(this.filter == null || this.filter.acceptsAll()) {
			combined = entries;
		} else {
			combined = new ArrayList<Buddy>();
			for(Buddy b : entries) {
				if(filter.accepts(b)) {
					combined.add(b);
				}
			}
		}
		
		return combined;
	}
	
	/**
	 * These IDs must match the switch in onMenuItemSelected. Items are shown in the order added,
	 * so 14 comes before 10.
	 */
	@Override
	public synchronized boolean onCreateOptionsMenu(Menu menu) {
		try {
			resetMenuItemIndex();
			addMenuItem(menu, GOTO_CHAT_ROOMS_ACTION_ID, R.string.goto_chat_rooms, R.drawable.icon_enter_chat_room);
			addMenuItem(menu, REFRESH_NOW_ACTION_ID, R.string.refresh_now_action, R.drawable.icon_refresh);
			addMenuItem(menu, CHANGE_STATUS_ACTION_ID, R.string.change_status_action, R.drawable.icon_change_status);
			addMenuItem(menu, ADD_CONTACT_ACTION_ID, R.string.add_contact_action, R.drawable.icon_add_contact);
			addMenuItem(menu, REMOVE_CONTACT_ACTION_ID, R.string.remove_contact_action, R.drawable.icon_remove_contact);
			addMenuItem(menu, SKYPE_CREDIT_ACTION_ID, R.string.skype_credit_action, R.drawable.icon_credit);
			addMenuItem(menu, CALL_PHONE_ACTION_ID, R.string.call_phone_action, R.drawable.icon_skype_out);
			addMenuItem(menu, SIGN_OUT_ACTION_ID, R.string.sign_out_action, R.drawable.icon_sign_out_36x36);
			addMenuItem(menu, SETTINGS_ACTION_ID, R.string.settings_action, R.drawable.icon_settings);
			addMenuItem(menu, ABOUT_ACTION_ID, R.string.about_action, R.drawable.icon_about_36x36);
			addMenuItem(menu, HELP_ACTION_ID, R.string.help_action, R.drawable.icon_help_36x36);
			addMenuItem(menu, MINIMIZE_ACTION_ID, R.string.minimize_action, R.drawable.icon_minimize_36x36);
			addMenuItem(menu, EXIT_ACTION_ID, R.string.exit_action, R.drawable.icon_exit);
		} catch(Throwable e) {
			unexpectedError("Unexpected error while building menu", e, false);
		}
		
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		try {
			// The superclass gets the item first, then handleCommonAction, then the switch.
			// SETTINGS_ACTION_ID to EXIT_ACTION_ID have no case in the switch. The method always
			// reports the item as handled.
			boolean processed = super.onMenuItemSelected(featureId, item);
			if(!processed) {
				debug("menu action - " + item.getItemId() + " feature: " + featureId);
				if(!handleCommonAction(item)) {
					// ok, now continue with other actions
					switch (item.getItemId()) {
					case GOTO_CHAT_ROOMS_ACTION_ID: // go to chat rooms
						gotoActivity(ChatRoomsActivity.class);
						break;
					case REFRESH_NOW_ACTION_ID: // refresh now
						handleRefreshNow();
						break;
					case CHANGE_STATUS_ACTION_ID: // change status
						handleChangeStatus();
						break;
					case ADD_CONTACT_ACTION_ID: // add contact
						handleRequestAddContact();
						break;
					case REMOVE_CONTACT_ACTION_ID: // remove contact
						handleRemoveContactRequest();
						break;
					case SKYPE_CREDIT_ACTION_ID: // skype credit
						handleSkypeCredit();
						break;
					case CALL_PHONE_ACTION_ID: // call phone
						handleCallPhone();
						break;
					}
				}
			}
		} catch(Throwable e) {
			unexpectedError("Unexpected error on menu selection", e, false);
		}
		
		return true;
	}
	
	/**
	 * Back minimizes instead of finishing the activity.
	 */
	@Override
	protected boolean onRequestBack() {
		// want to minimze on "back"
		handleMinimize();
		
		// back is handled here
		return true;
	}
	
	private void handleStartVoiceCall(Buddy buddy) {
		try {
			if(buddy == null) {
				showErrorMessage(R.string.message_no_contact_selected);
			} else {
				doStartVoiceCall(buddy.getId(), buddy.getName());
			}
		} catch(Exception e) {
			error("Failed to initiate voice call", e);
			showErrorMessage("Failed to initiate call");
		}
	}
	
	private void doStartVoiceCall(final String buddyId, final String buddyName) {
		debug("~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
		debug("~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
		debug("~~~~                                                                 ~~~~~");
		debug("                         C A L L                                          ");
		debug("~~~~                                                                 ~~~~~");
		debug("~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
		debug("~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
		if(!isPhoneNumberSet()) {
			showMessageDialog(R.string.dialog_title_phone_number_not_set, 
					R.string.message_phone_number_required_when_call, 
					R.drawable.popup_error);
		} else {
			// setup the phone number
			String phoneNumber = getPreferences().getForwardNumber();
			// The stored forward number is pushed to the proxy again before every call.
			getProxy().setFwdNumber(phoneNumber, true);
			
			// start the call activity
			try {
				debug("CALL String skype call with " + buddyName);
				getProxy().call(buddyName, buddyId);
				Intent intent = new Intent(this, StartCallActivity.class);
				// NO_HISTORY keeps the call screen out of the back stack once the user leaves it.
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		        intent.putExtra("buddyName", buddyName);
		        intent.putExtra("buddyId", buddyId);
		        startActivity(intent);
			} catch(Exception e) {
				error("Failed to initiate voice call", e);
				showErrorMessage("Failed to initiate call");
			}
		}
	}
	
	private void handleStartChat(Buddy buddy) {
		try {
			if(buddy == null) {
				showErrorMessage(R.string.message_no_contact_selected);
			} else {
				// The chat room is requested from the proxy before the waiting screen opens.
				getProxy().startChatRoom(buddy.getName());
				
				Intent intent = new Intent(this, StartChatActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		        intent.putExtra("buddyName", buddy.getName());
		        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		        startActivity(intent);
			}
		} catch(Exception e) {
			error("Failed to initiate chat", e);
			showErrorMessage("Failed to initiate chat");
		}
	}
	
	private void handleRefreshNow() {
		try {
			getProxy().refresh();
		} catch(Exception e) {
			error("Failed to refresh buddy list", e);
		}
	}

	private void handleChangeStatus() {
		try {
			Intent indent = new Intent(this, SelectStatusActivity.class);
			startActivityForResult(indent, REQUEST_SELECT_STATUS);
		} catch(Exception e) {
			error("Failed to init change status", e);
		}
	}
	
	private void handleRequestAddContact() {
		Intent intent = new Intent(this, EnterContactToBeAddedActivity.class);
        startActivityForResult(intent, REQUEST_CONTACT_TO_BE_ADDED);  
	}

	private void handleAddContact(String contact) {
		try {
			debug("adding contact - " + contact);
			// The add request carries the greeting "Hi " followed by the contact name.
			String from = "Hi " + contact;
			getProxy().addBuddy(contact, from);
			
			showMessageDialog("Contact Added", "Request to add " + contact + " has been sent", R.drawable.popup_addcontact);
		}
		catch(Exception e) {
			error("error in handleAddContact", e);
		}
	}

	private void handleAddSkypeOutContact(String phone, String skypename) {
		try {
			debug("adding skypeout - " + phone);
			// The confirmation shows the phone number when the name is blank, and a null name is
			// sent as "".
			String displayName = TextUtils.nonBlank(skypename) ? skypename : phone; 
			skypename = skypename == null ? "" : skypename;
			getProxy().addSkypeoutBuddy(phone, skypename);
			showMessageDialog("SkypeOut Contact Added", "SkypeOut " + displayName + " has been added to your buddy list", R.drawable.popup_addcontact);
		} catch(Exception e) {
			showErrorMessage("Failed to add skype out contact");
			error("error in handleAddSkypeOutContact", e);
		}
	}

	private void handleRequestAddSkypeOut() {
		debug("Requested to add skype out");
		Intent intent = new Intent(this, EnterSkypeOutActivity.class);
        startActivityForResult(intent, REQUEST_SKYPEOUT_TO_BE_ADDED);  
	}

	private void handleRemoveContactRequest() {
		// This uses the list's focus selection, not the last click. It is null when nothing is
		// selected. Cancelling does nothing.
		final Buddy buddy = (Buddy)list.getSelectedItem();
		if(buddy == null) {
			showMessageDialog("Invalid request", "You should first select a buddy", R.drawable.popup_notification);
		}
		else {
			showYesNoDialog("Remove contact?", "Are you sure you want to remove " + buddy.getName() + "?", R.drawable.popup_removecontact, new Runnable() {
				@Override
				public void run() {
					doRemoveContact(buddy);
				}
			}, 
			null 
			);
		}
	}
	
	private void doRemoveContact(Buddy buddy) {
		getProxy().removeBuddy(buddy);
		refreshListView();
	}
	
	private void handleSkypeCredit() {
		try {			
			// In an English locale, 1234.5 becomes "1,234.50EUR" and -3 becomes "-3.00EUR".
			DecimalFormat format = new DecimalFormat("#,##0.00");
			format.setPositiveSuffix("EUR");
			format.setNegativeSuffix("EUR");
			
			float credit = getDataModel().getSkypeCredit();
			StringBuffer buffer = new StringBuffer();
			buffer.append("Your Skype Credit is ").append(format.format(credit)).append("\n");
			buffer.append("Please top-up your Skype Credit at www.skype.com");
	
			String message = buffer.toString();
			showMessageDialog("Skype Credit", message, R.drawable.popup_credit); 
		} catch(Exception e) {
			error("Error while presenting skype credit", e);
		}
	}

	private void handleCallPhone() {
		Intent intent = new Intent(this, EnterPhoneNumberActivity.class);
        startActivityForResult(intent, REQUEST_PHONE_NUMBER);  
	}
	
	@Override
	protected void handleNavigateRight() {
		debug("Navigating right");
		gotoActivity(ChatRoomsActivity.class);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The filter box gets keys first, so typing filters the list. Other keys go to the
		// superclass.
		boolean handled = filterBox.processKey(keyCode, event);
		if(handled) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void handleFilterChanged() {
		try {
			refreshListView();
		} catch(Exception e) {
			error("Error while filter change", e);
		}
	}

	class ContactsFilter implements Filter<Buddy> {
		@Override
		public boolean accepts(Buddy item) {
			boolean accepted = true;
			try {
				String filterText = filterBox.getText();
				
				String username = item.getName();
				String fullName = item.getFullName();

				// An item is rejected only if neither the username nor the full name contains the
				// filter text, ignoring case. A null name counts as no match. If anything throws,
				// accepted stays true and the item is shown.
				if((username == null || TextUtils.indexOfIgnoreCase(username, filterText, 0) < 0) && 
						(fullName == null || TextUtils.indexOfIgnoreCase(fullName, filterText, 0) < 0)) {
					accepted = false;
				} else {
					accepted = true;
				}
			} catch(Throwable e) {
			}
			return accepted;
		}
		@Override
		public boolean acceptsAll() {	
			// An empty box accepts everything, so getBuddies skips the per-item check and returns
			// the source list as it is.
			return filterBox.isEmpty();
		}
	}
}
