/*
 * Checks user input for phone numbers and Skype credentials. normalizeNumber rewrites a phone
 * number into '+' and digits and throws when its length is out of range. validatePhoneNumber turns
 * those exceptions into SkypeValidCode values, and the other validators return a code directly,
 * with VALID as success.
 */
package com.telrovik.android.commons;

import com.telrovik.android.utils.TokenizingUtils;

public class ValidationUtils 
{
	/**
	 * Keeps one leading '+', drops every non-digit including any later '+', turns a "00" or "+00"
	 * prefix into '+', and adds '+' if none is left; the result, '+' included, must be 10 to 31
	 * characters. Example: "0012 345-678 90" keeps "001234567890", becomes "+1234567890", 11
	 * characters, and is returned.
	 */
	public static String normalizeNumber(String i_phoneNumber)
		throws PhoneNumberTooLongException, PhoneNumberTooShortException
	{
		String l_number = "";

        int phoneNumberPos = 0; 
        if (i_phoneNumber.startsWith("+")) 
        { 
            l_number += "+"; 
            phoneNumberPos = 1; 
        }

        for (int i = phoneNumberPos; i < i_phoneNumber.length(); i++)
        {
            if (Character.isDigit(i_phoneNumber.charAt(i)))
            {
                l_number += i_phoneNumber.substring(i, i + 1); 
            }
        }

        // international prefix "00" becomes "+"
        if (l_number.startsWith("+00"))
        {
            l_number = "+" + l_number.substring(3);
        }
        else if (l_number.startsWith("00"))
        {
            l_number = "+" + l_number.substring(2);
        }
        
        if (!l_number.startsWith("+"))
        {
            l_number = "+" + l_number;
        }
        
        // Example: "12345678" becomes "+12345678", 9 characters, and is rejected here.
        if (l_number.length() <= 9)
        {
            throw new PhoneNumberTooShortException();
        }

        if (l_number.length() >= 32)
        {
            throw new PhoneNumberTooLongException();
        }
        
        return l_number;
	}
	
	public static SkypeValidCode validatePhoneNumber(String i_phoneNumber)
    {
		try
		{
			ValidationUtils.normalizeNumber(i_phoneNumber);
		}
		catch (PhoneNumberTooLongException e)
		{
			return SkypeValidCode.PHONE_NUMBER_TOO_LONG;
		}
		catch (PhoneNumberTooShortException e)
		{
			return SkypeValidCode.PHONE_NUMBER_TOO_SHORT;
		}
		
		return SkypeValidCode.VALID;
    }
	
	/**
	 * Only a minimum of 4 characters is checked; with no upper limit, SKYPEPASSWORD_TOO_LONG is
	 * never returned here.
	 */
	public static SkypeValidCode validateSkypePassword(String i_password)
	{
		if (i_password.length() < 4)
        {
            return SkypeValidCode.SKYPEPASSWORD_TOO_SHORT;
        }
        else
        {
            return SkypeValidCode.VALID;
        }
	}
	
	/**
	 * Checks run in order and the first failure wins: length 6 to 32, no space, then a first
	 * character that is an ASCII letter; later characters are only checked for spaces. Example:
	 * "1abcdef" passes the length and space checks and fails with SKYPENAME_FIRST_CHAR_ERROR.
	 */
	public static SkypeValidCode validateSkypeName(String i_name)
    {
        if (i_name.length() < 6)
        {
            return SkypeValidCode.SKYPENAME_TOO_SHORT;
        }        
		
		if (i_name.length() > 32)
        {
            return SkypeValidCode.SKYPENAME_TOO_LONG;
        }        
		
		if(TokenizingUtils.SafeIndexOf(i_name, " ")  != -1)
		{
			return SkypeValidCode.SKYPENAME_HAS_SPACES;
		}        
		
		if(Character.isDigit(i_name.charAt(0)))
		{
			return SkypeValidCode.SKYPENAME_FIRST_CHAR_ERROR;
		}
		
		int charValue = i_name.charAt(0);
        if((charValue < (int)'A') || (charValue > (int)'z'))
        {
            return SkypeValidCode.SKYPENAME_FIRST_CHAR_ERROR;
        }        
		
		// Rejects the six characters lying between 'Z' and 'a', which the range check above lets
		// through.
		if ((charValue > (int)'Z') && (charValue < (int)'a'))
        {
            return SkypeValidCode.SKYPENAME_FIRST_CHAR_ERROR;
        }

		return SkypeValidCode.VALID;
    }
    
    /**
     * Accepts ASCII letters, digits, '-' and '.'; nothing in this class calls it.
     */
    public static boolean isValidSkypeNameChar(int i_char)
    {
        return ((i_char >= (int)'A' && i_char <= (int)'Z') || //A-Z
				(i_char >= (int)'a' && i_char <= (int)'z') || //a-z
				(i_char >= (int)'0' && i_char <= (int)'9') || //0-9
				((i_char == (int)'-')) || // -
				((i_char == (int)'.')));  // .
    }
}
