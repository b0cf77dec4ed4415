/*
 * Result codes for the ValidationUtils checks, each carrying a fixed int that matches its
 * declaration order from 0 to 8, with VALID meaning the input passed.
 */
package com.telrovik.android.commons;

public enum SkypeValidCode
{
	VALID(0),
	SKYPENAME_TOO_SHORT(1),
	SKYPENAME_TOO_LONG(2),
	SKYPENAME_HAS_SPACES(3),
	SKYPENAME_FIRST_CHAR_ERROR(4),
	SKYPEPASSWORD_TOO_SHORT(5),
	SKYPEPASSWORD_TOO_LONG(6),
	PHONE_NUMBER_TOO_LONG(7),
	PHONE_NUMBER_TOO_SHORT(8);
	
	//code
	private int code;
	
	//constructor
	private SkypeValidCode(int code)
	{
		this.code = code;
	}
	
	//getter for code
	public int getCode()
	{
		return this.code;
	}
}
