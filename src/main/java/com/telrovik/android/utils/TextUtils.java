/*
 * String helpers for blank checks, taking the text after a character, and case-insensitive search.
 */
package com.telrovik.android.utils;

public class TextUtils {
	public static boolean isBlank(String text) {
		// Whitespace-only text counts as blank, because trim removes every character up to U+0020.
		return text == null || text.trim().length() == 0;
	}

	/**
	 * Returns true for an empty argument list and false as soon as any value is blank or null.
	 */
	public static boolean nonBlank(String... values) {
		for (String value : values) {
			if (isBlank(value)) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Returns null when the text is null, the character is absent, or it is the last character;
	 * for example ("a.b.c", '.') gives "c".
	 */
	public static String substringAfterLast(String text, char c) {
		if (text == null)
			return null;
		int index = text.lastIndexOf(c);
		if (index < 0 || index == text.length() - 1)
			return null;

		return text.substring(index + 1);
	}

	
	/**
	 * Follows the same steps as String.indexOf(String, int) but compares Character.toLowerCase of
	 * each character; for example ("Hello World", "WORLD", 0) returns 6.
	 */
	public static int indexOfIgnoreCase(String source, String target, int fromIndex) { 
		   int sourceCount = source.length(); 
		   int targetCount = target.length(); 
		        
		   // When the start is at or past the end, an empty target is found at sourceCount; any
		   // other target gives -1.
		   if (fromIndex >= sourceCount) { 
		       return (targetCount == 0 ? sourceCount : -1); 
		   } 
		            
		   if (fromIndex < 0) { 
		       fromIndex = 0; 
		   } 
		  
		   if (targetCount == 0) { 
		       return fromIndex; 
		   } 

		   int targetOffset = 0; 
		   char first  = Character.toLowerCase(target.charAt(targetOffset)); 
		   // Last start position at which the whole target still fits in source.
		   int max = sourceCount - targetCount; 

		   for (int i = fromIndex; i <= max; i++) { 
		       /* Look for first character. */ 
		       if (Character.toLowerCase(source.charAt(i)) != first) { 
		           while (++i <= max && Character.toLowerCase(source.charAt(i)) != first); 
		       } 

		       /* Found first character, now look at the rest of target */ 
		       if (i <= max) { 
		           int j = i + 1; 
		           // end is one past the candidate's last character, so j reaching end means every
		           // target character matched.
		           int end = j + targetCount - 1; 
		           for (int k = targetOffset + 1; j < end && Character.toLowerCase(source.charAt(j)) 
		                   == Character.toLowerCase(target.charAt(k)); j++, k++); 

		           if (j == end) { 
		               /* Found whole string. */ 
		               return i; 
		           } 
		       } 
		   } 

		   return -1; 
		}

}
