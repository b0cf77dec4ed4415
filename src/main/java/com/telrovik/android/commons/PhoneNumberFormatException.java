/*
 * Common checked exception type for phone numbers rejected by ValidationUtils.normalizeNumber.
 */
package com.telrovik.android.commons;

public class PhoneNumberFormatException extends Exception
{
}
