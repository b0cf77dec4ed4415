/*
 * Lists countries with a name, two drawable ids and an international dial code, and finds a
 * country from an exact dial code or from a phone number's leading digits. A static map built at
 * class load serves exact lookups; prefix lookups scan values() in declaration order.
 */
package com.telrovik.android.utils;

import com.telrovik.android.R;

import java.util.HashMap;
import java.util.Map;

public enum CountryInfo {
  US ("US", R.drawable.flag_us, R.drawable.bflag_us, "1"),
  ;
	
	private static Map<String, CountryInfo> countryByDialCode = new HashMap<String, CountryInfo>();
	
	static {
		for (CountryInfo country : CountryInfo.values()) {
			// If two entries share a dial code, the first declared one keeps the map slot.
			if (!countryByDialCode.containsKey(country.dialCode))
				countryByDialCode.put(country.dialCode, country);
		}
	}

	private String name;
  private int mediumIcon;
  private int smallIcon;
  private String dialCode;

  /**
   * Parameter order is small icon then medium icon.
   */
  CountryInfo(String name, int smallIcon, int mediumIcon, String dialCode) {
    this.name = name;
    this.smallIcon = smallIcon;
    this.mediumIcon = mediumIcon;
    this.dialCode = dialCode;
  }

  public String getName() {
    return name;
  }

  public int getMediumIcon() {
    return mediumIcon;
  }

  public int getSmallIcon() {
    return smallIcon;
  }

  public String getDialCode() {
    return dialCode;
  }
  
	/**
	 * Drops one leading '+' and then tests the prefix, so "+15551234" and "15551234" both match
	 * dial code "1".
	 */
	public boolean matches(String phone) {
		if (phone.startsWith("+")) {
			phone = phone.substring(1);
		}

		return phone.startsWith(dialCode);
	}
  
	public static CountryInfo findByDialCode(String code) {
		// Returns null for a code that no entry has.
		return countryByDialCode.get(code);
	}

  public static CountryInfo findFirstMatch(String phone) {
  	if (phone.startsWith("+")) {
  		phone = phone.substring(1);
  	}

  	for (CountryInfo country : CountryInfo.values()) {
      if (country.matches(phone))
          return country;
    }
    return null;
  }
}
