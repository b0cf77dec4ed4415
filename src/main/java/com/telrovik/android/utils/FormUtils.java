/*
 * Static helpers that find a view by id in an activity or container and read or write its value
 * according to its widget type: text for EditText and TextView, checked state for CheckBox, and
 * selection for Spinner. A missing view or a type a method does not handle raises
 * IllegalArgumentException rather than giving a default. Other helpers attach focus-driven image
 * swapping and click listeners to buttons, and fill a phone field with a country prefix taken from
 * CountryInfo through PhoneNumberUtils.
 */
package com.telrovik.android.utils;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

public class FormUtils {
  public static String getStringField(Activity activity, int id) {
    View view = activity.findViewById(id);

    if (view == null)
      throw new IllegalArgumentException("No such view " + id);

    // Only EditText can be read; a plain TextView throws here, although setStringField accepts it.
    if (view instanceof EditText) {
      return ((EditText) view).getText().toString();
    }
    
    throw new IllegalArgumentException("Don't know how to take text out of " + view);
  }
  
  public static String getTrimmedStringField(Activity activity, int id) {
    String value = getStringField(activity, id);
    // Trims leading and trailing whitespace; exceptions from getStringField pass through.
    return value == null ? null : value.trim();
  }

  public static void setStringField(Activity activity, int id, String text) {
    View view = activity.findViewById(id);

    if (view == null)
      throw new IllegalArgumentException("No such view " + id);

    // EditText is a TextView subclass, so both branches end in the same setText call.
    if (view instanceof EditText) {
      ((EditText) view).setText(text);
      return;
    }

    if (view instanceof TextView) {
      ((TextView) view).setText(text);
      return;
    }

    throw new IllegalArgumentException("Don't know how to take text out of " + view);
  }

  public static boolean getBooleanField(Activity activity, int id) {
    View view = activity.findViewById(id);

    if (view == null)
      throw new IllegalArgumentException("No such view " + id);

    if (view instanceof CheckBox) {
      return ((CheckBox) view).isChecked();
    }

    throw new IllegalArgumentException("Don't know how to take boolean out of " + view);
  }

  public static void setBooleanField(Activity activity, int id, boolean value) {
    View view = activity.findViewById(id);

    if (view == null)
      throw new IllegalArgumentException("No such view " + id);

    if (view instanceof CheckBox) {
      ((CheckBox) view).setChecked(value);
      return;
    }

    throw new IllegalArgumentException("Don't know how to take boolean out of " + view);
  }

  public static Object getChoice(Activity activity, int id) {
    View view = activity.findViewById(id);

    if (view == null) {
      throw new IllegalArgumentException("No such view " + id);
    }
    if (view instanceof Spinner) {
      Spinner spinner = (Spinner) view;
      // Spinner returns null here when nothing is selected.
      return spinner.getSelectedItem();
    }
    throw new IllegalArgumentException("Invalid view type " + view.getClass());
  }

  public static long getChoiceId(Activity activity, int id) {
    View view = activity.findViewById(id);

    if (view == null) {
      throw new IllegalArgumentException("No such view " + id);
    }
    if (view instanceof Spinner) {
      Spinner spinner = (Spinner) view;
      // Spinner returns AdapterView.INVALID_ROW_ID when nothing is selected.
      return spinner.getSelectedItemId();
    }
    throw new IllegalArgumentException("Invalid view type " + view.getClass());
  }

  public static int getChoiceIndex(Activity activity, int id) {
    View view = activity.findViewById(id);

    if (view == null) {
      throw new IllegalArgumentException("No such view " + id);
    }
    if (view instanceof Spinner) {
      Spinner spinner = (Spinner) view;
      // Spinner returns AdapterView.INVALID_POSITION (-1) when nothing is selected.
      return spinner.getSelectedItemPosition();
    }
    throw new IllegalArgumentException("Invalid view type " + view.getClass());
  }

  public static void setChoiceIndex(Activity activity, int id, int index) {
    View view = activity.findViewById(id);

    if (view == null) {
      throw new IllegalArgumentException("No such view " + id);
    }
    if (view instanceof Spinner) {
      Spinner spinner = (Spinner) view;
      spinner.setSelection(index);
      return;
    }
    throw new IllegalArgumentException("Invalid view type " + view.getClass());
  }
  
  /**
   * The id must resolve to an ImageButton or a Button, since any other view is cast to Button. For
   * an ImageButton, each focus change swaps the image between focusedResource and
   * unfocusedResource; the resting image is not set here, so the layout's image shows until the
   * first focus change.
   */
  public static void setupButton(Activity activity, int id, final int focusedResource, final int unfocusedResource, View.OnClickListener listener) {
	    View view = activity.findViewById(id);

	    if (view instanceof ImageButton) {
	    	ImageButton button = (ImageButton) view;
	    	
	    	button.setOnFocusChangeListener(new View.OnFocusChangeListener()
	    	{
	    		@Override
	    		public void onFocusChange(View view, boolean focused)
	    		{
	    			((ImageButton) view).setImageResource(focused ? focusedResource
	    					: unfocusedResource);
	    		}
	    	});
	    // A click listener is set only when one is given, so a null argument leaves any existing
	    // click listener in place.
	    if (listener != null)
	      button.setOnClickListener(listener);
	    } else {
	    	Button button = (Button) view;
	    	 if (listener != null)
	 	      button.setOnClickListener(listener);
	    }
	  }

  /**
   * Works like the activity version but searches the container's subtree, with the same
   * ImageButton-or-Button precondition.
   */
  public static void setupButton(View container, int id, final int focusedResource, final int unfocusedResource, View.OnClickListener listener) {
	    View view = container.findViewById(id);

	    if (view instanceof ImageButton) {
	    	ImageButton button = (ImageButton) view;
	    	
	    	button.setOnFocusChangeListener(new View.OnFocusChangeListener()
	    	{
	    		@Override
	    		public void onFocusChange(View view, boolean focused)
	    		{
	    			((ImageButton) view).setImageResource(focused ? focusedResource
	    					: unfocusedResource);
	    		}
	    	});
	    if (listener != null)
	      button.setOnClickListener(listener);
	    } else {
	    	Button button = (Button) view;
	    	 if (listener != null)
	 	      button.setOnClickListener(listener);
	    }
	  }

  /**
   * The view must exist; a missing id ends in a NullPointerException.
   */
  public static void requestFocus(Activity activity, int id) {
    View view = activity.findViewById(id);
    view.requestFocus();
  }
  
  /**
   * A blank code selects US; any other code must be a known dial code, because the result of
   * findByDialCode is dereferenced. The text field is changed only when it is blank. For example,
   * an empty field with code "1" finds no current country and becomes "+1". The button is
   * optional.
   */
  public static void initPhoneNumber(String currentCode, ImageButton button, EditText textfield) {
    CountryInfo info;
	if (TextUtils.isBlank(currentCode)) {
  	  info = CountryInfo.US;
  	} else {
  	  info = CountryInfo.findByDialCode(currentCode);
  	}
    if (button != null) {
      button.setImageResource(info.getSmallIcon());
    }
    
    String currentNumber = textfield.getText().toString();
	if (TextUtils.isBlank(currentNumber)) {
    	String number = PhoneNumberUtils.setCountryPrefix(currentNumber, null, info);
    	textfield.setText("");
    	textfield.append(number);
    }
  }
}
