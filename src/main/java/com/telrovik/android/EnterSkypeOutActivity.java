/*
 * Collects a SkypeOut number and an optional name and returns them to the caller as "phone" and
 * "name" extras with RESULT_OK; cancel returns RESULT_CANCELED. Both buttons finish the activity.
 */
package com.telrovik.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.telrovik.android.utils.FormUtils;

public class EnterSkypeOutActivity extends TelroVikActivity {

	public void onCreate(Bundle icicle) {
    	try {
	    	super.onCreate(icicle);

	        setContentView(R.layout.add_skype_out_screen);
	        
	        Button button = (Button) findViewById(R.id.add_skypeout_cancel);
	        button.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View view) {
	            	setResult(RESULT_CANCELED);
	            	finish();
	            }
	        });

	        button = (Button) findViewById(R.id.add_skypeout_done);
	        button.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View view) {
	            	handleDone();
	            }
	        });
        } catch (Throwable t) {
            // Catches any Throwable, not only runtime exceptions, so a layout or lookup failure is
            // reported instead of crashing.
            unexpectedError("Failed to create EnterSkypeOutActivity", t, false);
        }
    }

	private void handleDone() {
		try {
			Intent intent = new Intent();
			// Both fields are trimmed; "phone" is always put, even when null, but "name" is added
			// only when the trimmed value is non-null.
			String phoneNumber = FormUtils.getTrimmedStringField(this, R.id.skypeout_number);
			String skypename = FormUtils.getTrimmedStringField(this, R.id.skypeout_name);
			
			intent.putExtra("phone", phoneNumber);
			if (skypename != null)
				intent.putExtra("name", skypename);
			
			setResult(RESULT_OK, intent);
        	finish();
		} catch (Throwable t) {
            unexpectedError("EnterSkypeOutActivity.handleDone", t, false);
		}
	}
	
}
