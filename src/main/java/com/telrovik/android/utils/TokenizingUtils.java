/*
 * Static helpers for parsing text made of '&'-separated key=value pairs and colon-separated
 * records. SafeEquals, safeCompareTo and SafeIndexOf accept null or empty strings and ignore case.
 * SafeIndexOf is the shared search behind the field extractors and ExtractTokensOnly. No state is
 * kept, so the methods can be called in any order.
 */
package com.telrovik.android.utils;

import java.util.Vector;

public class TokenizingUtils
{
	/**
	 * Null and "" each equal only themselves, so SafeEquals(null, "") is false, while
	 * SafeEquals("Bob", "bOB") is true.
	 */
	public static boolean SafeEquals(String i_firstString, String i_secondString)
	{
		if ( null == i_firstString && null == i_secondString ) {
			return true;
		} else if ( "".equals(i_firstString) && "".equals(i_secondString) ) {
			return true;
		} else if ( null == i_firstString || 0 == i_firstString.length() ) {
			return false;
		} else if ( null == i_secondString || 0 == i_secondString.length() ) {
			return false;
		} else {
			return i_firstString.equalsIgnoreCase(i_secondString);
		}
	}

	/**
	 * Null or empty strings sort first, and a null or empty first argument returns -1 without
	 * looking at the second. Other strings are compared lowercased.
	 */
	public static int safeCompareTo(String i_firstString, String i_secondString)
	{
		if ( null == i_firstString && null == i_secondString ) {
			return 0;
		} else if ( "".equals(i_firstString) && "".equals(i_secondString) ) {
			return 0;
		} else if ( null == i_firstString || 0 == i_firstString.length() ) {
			return -1;
		} else if ( null == i_secondString || 0 == i_secondString.length() ) {
			return 1;
		} else {
			return i_firstString.toLowerCase().compareTo(i_secondString.toLowerCase());
		}
	}

	/**
	 * Either string null or empty gives -1; SafeIndexOf("Name=Bob", "bob") is 5.
	 */
	public static int SafeIndexOf(String i_firstString, String i_secondString)
	{
		if ( null == i_firstString || 0 == i_firstString.length() ) {
			return -1;
		} else if ( null == i_secondString || 0 == i_secondString.length() ) {
			return -1;
		} else {
			return i_firstString.toLowerCase().indexOf(i_secondString.toLowerCase());
		}
	}

	/**
	 * Replace("a-b-c", "-", "+") copies "a", adds "+" and resumes at 2, then does the same again;
	 * the tail "c" is appended after the loop, giving "a+b+c". The loop ends only through the
	 * break.
	 */
	public static String Replace(String i_theString, String i_oldStr, String i_newStr)
	{
		int startPos    = 0;
		int lastStartPos = 0;
		String newStr  = "";
		while ( ( -1 != startPos ) || ( startPos < i_theString.length() ) ) {
			startPos = i_theString.indexOf(i_oldStr, lastStartPos);
			if ( -1 == startPos ) {
				break;
			}
			newStr = newStr + i_theString.substring(lastStartPos, startPos);
			newStr = newStr + i_newStr;
			lastStartPos = startPos + i_oldStr.length();
		}
		if ( lastStartPos < i_theString.length() ) {
			newStr = newStr + i_theString.substring(lastStartPos, i_theString.length());
		}
		return newStr;
	}
	
	public static String ExtractSingleField(String i_request, String i_searchStr)
	{
		if ( null == i_request ) {
			return "";
		}
		// Find the first string occurence
		int startPos = 0;
		// A key at the very start needs no '&', and that check is case-sensitive. Elsewhere '&' is
		// prepended so "id=" can't match inside "userid=". A missing key gives null.
		if ( i_request.startsWith(i_searchStr) ) {
			startPos = 0;
		} else {
			if ( ! i_searchStr.startsWith("&") ) {
				i_searchStr = "&" + i_searchStr;
			}
			startPos = SafeIndexOf(i_request, i_searchStr);
		}
		if ( -1 == startPos ) {
			return null;
		}
		// Extract the data until the next '&' char
		int endPos = i_request.indexOf("&", startPos + 1);
		String resultStr = "";
		if ( -1 != endPos ) {
			resultStr = i_request.substring(startPos+i_searchStr.length(), endPos);
		} else {
			resultStr = i_request.substring(startPos+i_searchStr.length(), i_request.length());
		}
		return resultStr;
	}

	/**
	 * Uses the caller's delimiter and adds no '&'; ("roomid:5;id:9", "id:", ";") rejects position
	 * 4, takes 9 and returns "9".
	 */
	public static String ExtractSingleField(String i_request, String i_searchStr, String i_delimeter)
	{
		if ( null == i_request || null == i_delimeter ) {
			return "";
		}
		// Find the first string occurence
		int startPos = SafeIndexOf(i_request, i_searchStr);
		// Only the first search ignores case; a retry that finds nothing returns -1 and ends the
		// loop.
		while ( (startPos > 0) && (isLetter(i_request.charAt(startPos-1))) ) {
			// The match is the tail of a longer key ("id:" in "roomid:"); the next match is tried.
			startPos = i_request.indexOf(i_searchStr, startPos + 1);
		}
		if ( -1 == startPos ) {
			return null;
		}
		// Extract the data until the next delimeter
		int endPos = i_request.indexOf(i_delimeter, startPos + 1);
		String resultStr = "";
		if ( -1 != endPos ) {
			resultStr = i_request.substring(startPos+i_searchStr.length(), endPos);
		} else {
			resultStr = i_request.substring(startPos+i_searchStr.length(), i_request.length());
		}
		return resultStr;
	}
	
	/**
	 * Only ASCII letters count; && binds tighter than ||, so each range is tested as a pair.
	 */
	public static boolean isLetter(char i_ch)
	{
		return (  (i_ch <= 'Z') && (i_ch >= 'A') || 
				  (i_ch <= 'z') && (i_ch >= 'a') );
	}

	/**
	 * Empty pieces are kept: "a,,b" gives [a, "", b] and "a," gives [a, ""]. Null or empty input
	 * gives null.
	 */
	public static Vector ExtractFieldByToken(String i_request, String i_token)
	{
		if ( null == i_request || 0 == i_request.length() ) {
			return null;
		}
		Vector result = new Vector(10, 10);
		int startPos = 0;
		int endPos = 0;
		while ( -1 != endPos ) {
			endPos = i_request.indexOf(i_token, startPos);
			if ( -1 != endPos ) {
				result.addElement(i_request.substring(startPos, endPos));
			} else {
				result.addElement(i_request.substring(startPos, i_request.length()));
			}
			startPos = endPos + i_token.length();
		}
		return result;
	}
	
	// Collects the text following each token, up to the next token, then cuts each entry at the first '&'
	public static Vector ExtractTokensOnly(String i_request, String i_token)
	{
		if ( null == i_request || 0 == i_request.length() ) {
			return null;
		}
		Vector result = new Vector(10, 10);
		int startPos = 0;
		int endPos = 0;
		int nextPos = 0;

		// Text before the first token is dropped; for "k=1&a=2k=3" and "k=", this loop collects
		// "1&a=2" and "3".
		while ( -1 != endPos ) {
			endPos = i_request.indexOf(i_token, startPos);
			nextPos = i_request.indexOf(i_token, endPos+i_token.length());
			if ( -1 == endPos ) {
				break;
			}
			if ( (-1 != endPos) && (-1 != nextPos) && (nextPos < i_request.length()) ) {
				result.addElement(i_request.substring(endPos+i_token.length(), nextPos));
			} else {
				result.addElement(i_request.substring(endPos+i_token.length(), i_request.length()));
			}
			startPos = endPos+i_token.length();
		}
		// Each entry is cut at its first '&', giving [1, 3] above. Removing and then inserting at
		// i keeps the size, so i stays valid. An entry that starts with '&' would cut to "" and is
		// left whole.
		for ( int i = 0; i < result.size(); i++ ) {
			String str = (String)result.elementAt(i);
			String resultStr = str;
			int sep = SafeIndexOf(str, "&");
			if ( -1 != sep ) {
				resultStr = str.substring(0, sep);
			}
			if ( null != resultStr && resultStr.length() > 0 ) {
				result.removeElementAt(i);
				result.insertElementAt(resultStr, i);
			}
		}
		return result;
	}

	/**
	 * "12=alice:Alice:1" gives [12, alice, Alice, 1]. The result is null for null input, text
	 * containing "auth=", a first character that is not a digit, or a missing '=' or first ':'.
	 */
	public static String[] ExtractSingleBuddy(String i_request)
	{
		if ( null == i_request ) {
			return null;
		}
		String[] buddyData = {"", "", "", ""};

		//  Check for auth required
		int startPos = i_request.indexOf("auth=");
		if ( -1 != startPos ) {
			return null;
		}
		if ( ! isBuddy(i_request) ) {
			return null;
		}
		int equalsPos = i_request.indexOf("=");
		if ( -1 == equalsPos ) {
			return null;
		}
		buddyData[0] = i_request.substring(0, equalsPos);
		int firstColon = i_request.indexOf(":", equalsPos+1);
		if ( -1 == firstColon ) {
			return null;
		}
		buddyData[1] = i_request.substring(equalsPos+1, firstColon);

		// Without a second colon, [2] repeats [1], so "12=alice:1" gives [12, alice, alice, 1];
		// with one, [3] keeps any later colons.
		int secondColon = i_request.indexOf(":", firstColon+1);
		if ( -1 != secondColon ) {
			buddyData[2] = i_request.substring(firstColon+1, secondColon);
			buddyData[3] = i_request.substring(secondColon+1);
		} else {
			buddyData[2] = buddyData[1];
			buddyData[3] = i_request.substring(firstColon+1);
		}

		return buddyData;
	}
	
    protected static boolean isBuddy(String i_result)
    {
        return (i_result.length() > 0 && Character.isDigit(i_result.charAt(0)));
    }

	/**
	 * Splits like ExtractSingleBuddy, but the first field ends at ':' and there are no auth or
	 * digit checks; "5:bob:Bob:hi" gives [5, bob, Bob, hi].
	 */
	public static String[] ExtractSingleAuthRequest(String i_request)
	{
		if ( null == i_request ) {
			return null;
		}
		String[] buddyData = {"", "", "", ""};

		int colon = i_request.indexOf(":");
		if ( -1 == colon ) {
			return null;
		}
		buddyData[0] = i_request.substring(0, colon);
		int firstColon = i_request.indexOf(":", colon+1);
		if ( -1 == firstColon ) {
			return null;
		}
		buddyData[1] = i_request.substring(colon+1, firstColon);

		int secondColon = i_request.indexOf(":", firstColon+1);
		if ( -1 != secondColon ) {
			buddyData[2] = i_request.substring(firstColon+1, secondColon);
			buddyData[3] = i_request.substring(secondColon+1);
		} else {
			buddyData[2] = buddyData[1];
			buddyData[3] = i_request.substring(firstColon+1);
		}

		return buddyData;
    }
	
}
