/*
 * Collects a phone number typed by the user and returns it to the calling activity as a "phone"
 * extra with RESULT_OK, or RESULT_CANCELED when the user cancels. onCreate wires the done, cancel
 * and pick buttons, and onResume fills an empty field with "+1" and focuses it again. The pick
 * button starts the contacts picker with startActivityForResult under REQUEST_PICKUP_NUMBER.
 * onActivityResult passes the result to handleNumberPicked only for that request code with
 * RESULT_OK. Runtime failures during setup go to unexpectedError instead of crashing the screen.
 */
package com.telrovik.android;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.telrovik.android.utils.FormUtils;
import com.telrovik.android.utils.TextUtils;

public class EnterPhoneNumberActivity extends TelroVikActivity {

    /**
     * Request code that links the contacts pick launch to its result in onActivityResult; results
     * arriving with any other code are ignored there.
     */
    private static final int REQUEST_PICKUP_NUMBER = 1;

    /** Called when the activity is first created. */
	@Override
    public void onCreate(Bundle icicle) {
        try {
            super.onCreate(icicle);

            setContentView(R.layout.call_phone_screen);
            
            FormUtils.setupButton(this, R.id.enter_phone_done, R.drawable.button_call_64x64_hilite, R.drawable.button_call_64x64,
                    new View.OnClickListener() {
                        public void onClick(View v) {
                            handleDone();
                        }
                    });

            FormUtils.setupButton(this, R.id.enter_phone_cancel, R.drawable.button_cancel_64x64_hilite, R.drawable.button_cancel_64x64,
                    new View.OnClickListener() {
                        public void onClick(View v) {
                            setResult(RESULT_CANCELED);
                            finish();
                        }
                    });
            
            Button button = (Button)findViewById(R.id.pick_phone_number);
            button.setOnClickListener(new View.OnClickListener() {
            	public void onClick(View v) {
            		handlePickPhoneNumber();
            	}            	
            });

            // Pop up the keypad and set focus to the phone number field:
            FormUtils.requestFocus(this, R.id.phone_number);

        } catch (RuntimeException e) {
            // A missing view, for example a null from findViewById for the pick button, throws
            // here and is reported rather than crashing.
            unexpectedError("EnterPhoneNumberActivity.onCreate", e, false);
        }
    }

    @Override
    protected void onResume() {
    	try {
    		super.onResume();
    		// Because the value is trimmed, a field holding only spaces counts as blank and is
    		// reset to "+1", while a number the user already typed, such as "+44 20", is kept
    		// across the resume.
    		String phoneNumber = FormUtils.getTrimmedStringField(this, R.id.phone_number);
    		if (TextUtils.isBlank(phoneNumber))
    			FormUtils.setStringField(this, R.id.phone_number, "+1");
    		
    		FormUtils.requestFocus(this, R.id.phone_number);
    	} catch (RuntimeException e) {
            unexpectedError("EnterPhoneNumberActivity.onCreate", e, false);
    	}
    }
    
    private void handleDone() {
        // The value is taken through getStringField, not the trimmed read used in onResume.
        String phoneNumber = FormUtils.getStringField(this, R.id.phone_number);
        Intent intent = new Intent();
        intent.putExtra("phone", phoneNumber);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	try {
    		super.onActivityResult(requestCode, resultCode, data);
    		switch (requestCode) {
    		case REQUEST_PICKUP_NUMBER:
    			switch (resultCode) {
    			case RESULT_OK:
    				// This is reached only for a RESULT_OK pick; a null data intent would throw
    				// here and be caught below as a failed result.
    				String dataString = data.getDataString();
    				handleNumberPicked(dataString);
    				break;
    			}
    			break;
    		}
    	} catch (Exception e) {
        	error("Failed to handle activity result: requestCode=" + requestCode + " resultCode=" + resultCode, e);
        	showErrorMessage("Failed to open address book to pick the phone number");
    	}
    }
    
    private void handleNumberPicked(String dataString) {
	}

	private void handlePickPhoneNumber() {
		try {
    		// Asks for a phone entry from the contacts list; if no activity can handle the intent,
    		// the exception is logged and shown as a message.
    		Intent intent = new Intent("android.intent.action.PICK", Uri.parse("content://contacts/phones/"));
        	startActivityForResult(intent, REQUEST_PICKUP_NUMBER);
		} catch (Exception e) {
        	error("Failed to send pickup intent", e);
        	showErrorMessage("Failed to open address book to pick the phone number");
		}		
	}
}
