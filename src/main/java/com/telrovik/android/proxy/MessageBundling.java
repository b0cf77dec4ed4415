/*
 * Converts a server message to an Android Bundle and back, storing each field under a fixed string
 * key. bundle URL-decodes the message text as UTF-8 and leaves out the text, item id and extra
 * data when they are null. unbundle reads the same keys back, so an absent key gives null for
 * strings and 0 or false for the number and flag fields.
 */
package com.telrovik.android.proxy;

import android.os.Bundle;

import com.telrovik.android.events.TelroVikServerMessage;
import com.telrovik.android.utils.TelroVikLogger;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class MessageBundling
{
	// Private constants -------------------------------------------

	private static final String NOTIFICATION_TYPE = "notificationType";
	private static final String SUCCESS = "success";
	private static final String MESSAGE = "message";
	private static final String RESPONSE_CODE = "code";
	private static final String ITEM_ID = "id";
	private static final String ADDITIONAL_DATA = "data";
	
	
	// Public static methods: -----------------------------------------
	
	public static Bundle bundle(TelroVikServerMessage i_message)
	{
		Bundle bundle = new Bundle();
		// The literal must stay equal to NOTIFICATION_TYPE, because unbundle reads this field
		// through that constant.
		bundle.putInt("notificationType", i_message.getNotificationType());
		bundle.putBoolean(SUCCESS, i_message.isSuccess());
		
		String message = i_message.getMessage();
		
		if( message != null ) 
		{										
			// URLDecoder turns "a%20b+c" into "a b c"; a malformed escape such as "%zz" throws
			// IllegalArgumentException.
			try {
				message = URLDecoder.decode(i_message.getMessage(), "UTF-8");
			} catch (UnsupportedEncodingException | IllegalArgumentException e) {				
				// On a decode failure the raw, undecoded text is kept and still stored below.
				TelroVikLogger.error("Failed to decode message", e);
			}
		
			bundle.putString(MESSAGE, message);
		}
	
		bundle.putInt(RESPONSE_CODE, i_message.getResponseCode());		
		
		if( i_message.getItemId() != null) 
		{
			bundle.putString(ITEM_ID, i_message.getItemId());
		}
		
		if( i_message.getAdditionalData() != null) 
		{
			bundle.putString(ADDITIONAL_DATA, i_message.getAdditionalData());
		}
		
		return bundle;
	}
	
	
	public static TelroVikServerMessage unbundle(Bundle i_bundle)
	{
		TelroVikServerMessage message = new TelroVikServerMessage();
		
		message.setNotificationType(getInt(i_bundle, NOTIFICATION_TYPE));
		message.setSuccess(getBoolean(i_bundle, SUCCESS));
		// The text was already decoded by bundle, so it is taken as stored, with no second decode.
		message.setMessage(i_bundle.getString(MESSAGE));					
		message.setResponseCode(i_bundle.getInt(RESPONSE_CODE));
		message.setItemId(i_bundle.getString(ITEM_ID));
		message.setAdditionalData(i_bundle.getString(ADDITIONAL_DATA));
		
		return message;
	}


	private static int getInt(Bundle bundle, String property)
	{
		// Bundle.getInt gives 0 for a missing key, so an absent type reads back as 0.
		Integer v = bundle.getInt(property);		
		return v == null ? 0 : v.intValue();
	}	
	
	
	private static boolean getBoolean(Bundle bundle, String property)
	{
		// Bundle.getBoolean gives false for a missing key.
		Boolean v = bundle.getBoolean(property);		
		return v == null ? false : v.booleanValue();
	}
}
