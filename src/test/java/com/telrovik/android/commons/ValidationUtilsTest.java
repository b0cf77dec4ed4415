/*
 * Unit tests of the account-name and password length and character rules, checked at each
 * boundary.
 */
package com.telrovik.android.commons;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The name and password rules the sign-in and create-account forms and the proxy apply. */
public class ValidationUtilsTest {

    @Test
    public void userNamesNeedSixToThirtyTwoCharactersNoSpaceAndALetterFirst() {
        // Six and thirty-two characters pass, five and thirty-three fail.
        assertEquals(SkypeValidCode.VALID, ValidationUtils.validateSkypeName("alice1"));
        assertEquals(SkypeValidCode.VALID, ValidationUtils.validateSkypeName("Z2345678901234567890123456789012"));
        assertEquals(SkypeValidCode.SKYPENAME_TOO_SHORT, ValidationUtils.validateSkypeName("alice"));
        assertEquals(SkypeValidCode.SKYPENAME_TOO_LONG, ValidationUtils.validateSkypeName("a23456789012345678901234567890123"));
        // A space anywhere fails, as does a first character that is a digit, an underscore or a
        // dot.
        assertEquals(SkypeValidCode.SKYPENAME_HAS_SPACES, ValidationUtils.validateSkypeName("alice smith"));
        assertEquals(SkypeValidCode.SKYPENAME_FIRST_CHAR_ERROR, ValidationUtils.validateSkypeName("1alice"));
        assertEquals(SkypeValidCode.SKYPENAME_FIRST_CHAR_ERROR, ValidationUtils.validateSkypeName("_alice"));
        assertEquals(SkypeValidCode.SKYPENAME_FIRST_CHAR_ERROR, ValidationUtils.validateSkypeName(".alice"));
    }

    @Test
    public void passwordsNeedFourCharacters() {
        // Four characters pass and three are too short.
        assertEquals(SkypeValidCode.VALID, ValidationUtils.validateSkypePassword("abcd"));
        assertEquals(SkypeValidCode.SKYPEPASSWORD_TOO_SHORT, ValidationUtils.validateSkypePassword("abc"));
    }
}
