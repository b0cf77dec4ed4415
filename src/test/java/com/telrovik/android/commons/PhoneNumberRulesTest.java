/*
 * Unit tests of the phone-number helpers: normalizing a typed number to a plus and digits, the
 * length checks, and swapping a country prefix.
 */
package com.telrovik.android.commons;

import static org.junit.Assert.assertEquals;

import com.telrovik.android.utils.CountryInfo;
import com.telrovik.android.utils.PhoneNumberUtils;

import org.junit.Test;

/** The phone-number rules behind calls, phone contacts and the forward number. */
public class PhoneNumberRulesTest {

    @Test
    public void numbersAreNormalizedToAPlusAndNineToThirtyDigits() throws Exception {
        // A leading 00 or +00 becomes a single plus, and spaces, dashes and parentheses are
        // dropped; a number with no prefix at all just gains the plus.
        assertEquals("+442012345678", ValidationUtils.normalizeNumber("00 44 20-1234 5678"));
        assertEquals("+442012345678", ValidationUtils.normalizeNumber("+0044 20 1234 5678"));
        assertEquals("+15551234567", ValidationUtils.normalizeNumber("1 (555) 123-4567"));
        // The limits count the digits after the plus: nine and thirty pass, eight is too short and
        // thirty-one too long.
        assertEquals(SkypeValidCode.VALID, ValidationUtils.validatePhoneNumber("+123456789"));
        assertEquals(SkypeValidCode.PHONE_NUMBER_TOO_SHORT, ValidationUtils.validatePhoneNumber("+12345678"));
        assertEquals(SkypeValidCode.VALID, ValidationUtils.validatePhoneNumber("+123456789012345678901234567890"));
        assertEquals(SkypeValidCode.PHONE_NUMBER_TOO_LONG, ValidationUtils.validatePhoneNumber("+1234567890123456789012345678901"));
    }

    @Test
    public void aCountryPrefixReplacesTheOldOne() {
        // With no old country the US prefix is put in front, so digits that look like another
        // country code stay part of the number; when old and new are both US the number is
        // unchanged, and an empty number becomes just the prefix.
        assertEquals("+15551234", PhoneNumberUtils.setCountryPrefix("15551234", null, CountryInfo.US));
        assertEquals("+15551234", PhoneNumberUtils.setCountryPrefix("+15551234", CountryInfo.US, CountryInfo.US));
        assertEquals("+1", PhoneNumberUtils.setCountryPrefix("", null, CountryInfo.US));
        assertEquals("+1445551234", PhoneNumberUtils.setCountryPrefix("445551234", null, CountryInfo.US));
    }
}
