package com.telrovik.android.commons;

/**
 * Thrown when a normalized number is 32 characters or longer.
 */
public class PhoneNumberTooLongException extends PhoneNumberFormatException
{
}
