/*
 * Replaces a number's country prefix. It removes a '+' and the code of currentCountry, or of the
 * first country that matches when currentCountry does not, then prepends '+' and newCountry's
 * code. For example, "5551234" with no match and US gives "+15551234".
 */
package com.telrovik.android.utils;

public class PhoneNumberUtils {
	public static String setCountryPrefix(String number, CountryInfo currentCountry, CountryInfo newCountry) {
		if (number.startsWith("+"))
			number = number.substring(1);
		
		if (currentCountry == null || !currentCountry.matches(number)) {
			currentCountry = CountryInfo.findFirstMatch(number);
		}
		
		if (currentCountry != null && currentCountry.matches(number)) {
			int dialCodeLength = currentCountry.getDialCode().length();
			number = number.substring(dialCodeLength);
		}
		
		return "+" + newCountry.getDialCode() + number;
	}
}
