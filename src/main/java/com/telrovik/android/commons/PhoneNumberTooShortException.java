package com.telrovik.android.commons;

/**
 * Thrown when a normalized number is 9 characters or shorter.
 */
public class PhoneNumberTooShortException extends PhoneNumberFormatException
{
}
