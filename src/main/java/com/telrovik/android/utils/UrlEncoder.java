package com.telrovik.android.utils;

import java.io.UnsupportedEncodingException;

public class UrlEncoder
{

    private static boolean[] dontNeedEncoding = new boolean[256];
    static {
      // a-z
      for (int i = 97; i <= 122; ++i)
        dontNeedEncoding[i] = true;

      // A-Z
      for (int i = 65; i <= 90; ++i)
        dontNeedEncoding[i] = true;

      // 0-9
      for (int i = 48; i <= 57; ++i)
        dontNeedEncoding[i] = true;

      dontNeedEncoding[(int)' '] = true;   
      dontNeedEncoding[(int)'-'] = true;   
      dontNeedEncoding[(int)'_'] = true;   
      dontNeedEncoding[(int)'.'] = true;  
      dontNeedEncoding[(int)'*'] = true;  
    }

	/**
	 * The pass-through set is ASCII letters, digits, space, '-', '_', '.' and '*'. Every other
	 * char is escaped.
	 */
	private static boolean needToEncode(char i_char)
	{
		if ( i_char >= 'a' && i_char <= 'z' ) {
			return false;
		} else if ( i_char >= 'A' && i_char <= 'Z' ) {
			return false;
		} else if ( i_char >= '0' && i_char <= '9' ) {
			return false;
		} else if ( i_char == ' ' ) {
			return false;
		} else if ( i_char == '-' ) {
			return false;
		} else if ( i_char == '_' ) {
			return false;
		} else if ( i_char == '.' ) {
			return false;
		} else if ( i_char == '*' ) {
			return false;
		} else {
			return true;
		}
	}

	// Utility class, no instances
	private UrlEncoder()                        
	{
	}

	public static String encode(String original)
	{
		if (original == null)  {
			return "";
		}
		StringBuffer result = new StringBuffer(original.length() * 2);

		for (int i = 0; i < original.length(); i++) {
			// Each char is escaped by its low byte only; see Encode.
			result.append(Encode(original.charAt(i)));
		}
		return result.toString();
	}
	
	public static String UTF8Decode(String i_utfEncoded)
	{
		if ( null == i_utfEncoded ) {
			return "";
		}
		// A single space is treated like empty input and yields "".
		if ( null == i_utfEncoded || 0 == i_utfEncoded.length() || 0 == i_utfEncoded.compareTo(" ")) {
			return "";
		} else {
			return DecodeWithUTF8(i_utfEncoded);
		}
	}

	private static String DecodeWithUTF8(String original)
	{
		if (original == null)  {
			return "";
		}
		// Each input character yields at most one byte, so the input length bounds the buffer.
		byte[] result = new byte[original.length()];
		int length = 0;
		try {
			char ch = ' ';
			String chars;
			for (int i = 0; i < original.length(); ) { 
				ch = original.charAt(i);
				if (ch == '%')  {
					// We need to get the next 2 chars and change them to HEX
					chars = "";
					if ( ++i < original.length() ) {
						chars = chars + original.charAt(i);
						if ( ++i < original.length() ) {
							chars = chars + original.charAt(i);
						}
					} else {
						chars = "" + ch;
					}
					// NOW WE have the char, in chars
					int ascii = 32;
					try {
						// A malformed or cut-short escape leaves ascii at 32, so "%zz" or a
						// trailing "%" decodes to a space.
						ascii = Integer.parseInt(chars, 16);
					} catch ( NumberFormatException ex ) {
					}
					if ( ascii < 128 ) {
						ch = (char)ascii;
						result[length] = (byte)ch;
					} else {
						// Non-ASCII byte of a UTF-8 sequence: keep its raw value
						try {
							result[length] = (byte)Integer.parseInt(chars, 16);
						} catch ( NumberFormatException ex ) {
						}
					}
				} else {
					result[length] = (byte)ch;
				}
				length++;
				i++;
			}
		} catch (NumberFormatException e)  {
		} catch (StringIndexOutOfBoundsException e1)  {
		}
		String finalResult = "";
		try {
			// Bytes are collected first and decoded as UTF-8 together, so multi-byte escapes
			// reassemble: "%C3%A9" becomes "é". Unlike Decode, '+' is not turned into a space.
			finalResult = new String( result, 0, length, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
		}
		return finalResult;
	}

	public static String Decode(String original)
	{
		if (original == null)  {
			return "";
		}
		StringBuffer result = new StringBuffer(original.length() * 2);
		try {
			char ch = ' ';
			String chars = "";
			for (int i = 0; i < original.length(); i++) { 
				ch = original.charAt(i);
				if (ch == '+')  {
					chars = " ";
				} else if (ch == '%')  {
					// We need to get the next 2 chars and change them to HEX
					chars = "";
					if ( ++i < original.length() ) {
						chars = chars + original.charAt(i);
						if ( ++i < original.length() ) {
							chars = chars + original.charAt(i);
						}
					} else {
						chars = "" + ch;
					}
					// NOW WE have the char, in chars
					int ascii = 32;
					try {
						ascii = Integer.parseInt(chars, 16);
					} catch ( NumberFormatException ex ) {
					}
					// Escapes of 128 or more stay as "%XY" text. Example: "a+b%41%E9" gives "a
					// bA%E9".
					if ( ascii < 128 ) {
						ch = (char)ascii;
						chars = "" + ch;
					} else {
						// Non-ASCII byte: keep the escape sequence as it is in the string
						chars = "%" + chars;
					}
				} else {
					chars = "" + ch;
				}
				result.append(chars);
			}
		} catch (NumberFormatException e)  {
		} catch (StringIndexOutOfBoundsException e1)  {
		}
		return result.toString();
	}	
	
	public static String Encode(char ch)
	{
		String chars;
		
		if (!needToEncode(ch)) {
			if ( ch == ' ' ) {
				chars = "+";
			} else {
				chars = "" + ch;
			}
		} else {
			ch = (char)(ch << 8);
			ch = (char) (ch>>> 8); // keep only the low byte of the char
			chars = Integer.toHexString(ch).toUpperCase();
			String sPercentage = "%";
			// This pads to two hex digits, so '\n' (0x0A) gives "%0A".
			if (chars.length() < 2) {
				chars = sPercentage + "0" + chars;
			} else {
				chars = sPercentage + chars;
			}
		}
		return chars;	
	}


	// UTF8 Variant of Encoding
	public static String encodeUTF8(String original)
	{
		if (original == null) {
			return "";
		}
		StringBuffer result = new StringBuffer(original.length() * 2);

		for (int i = 0; i < original.length(); i++) {
			// A space is escaped too (as %20): a URL can't hold a literal space.
			if (!needToEncode(original.charAt(i)) && original.charAt(i) != ' ')  {
				result.append(original.charAt(i));
			} else {
				// A surrogate pair is one character of four bytes.
				int c = original.codePointAt(i);
				result.append(UTF8EncodeChar(c));
				i += Character.charCount(c) - 1;
			}
		}
		return result.toString();
	}

	private static String UTF8EncodeChar(int c)
	{
		int CurrentByte;
		// The result starts with '%', and each later byte is preceded by another '%'.
		String result = "%";

		if ( (c & ~0x7F) == 0 ) {
			// ASCII is its own single byte, e.g. '+' gives "%2B".
			result = result + (c < 0x10 ? "0" : "") + Integer.toHexString(c).toUpperCase();
		} else if ( (c & ~0x7FF) == 0 ) {
			// 		copy 110xxxxx byte 1 from first 5 bits from (short)
			CurrentByte = c >> 6;
			// This is the two-byte form for values up to 0x7FF. Example: 0xE9 gives C3 then A9, so
			// "%C3%A9".
			CurrentByte = CurrentByte | 0xC0;
			// Every byte written here is 0x80 or more, so toHexString gives two digits and no
			// padding is needed.
			result = result + Integer.toHexString(CurrentByte).toUpperCase() + "%";
			//      copy 10xxxxxx byte 2 from last 6 bits of (short)
			CurrentByte = c & 0x3F ;
			CurrentByte = CurrentByte | 0x80;
			result = result + Integer.toHexString(CurrentByte).toUpperCase();
		} else if ( (c & ~0xFFFF) == 0 ) {
			//       copy 1110xxxx byte 1 from first 4 bits from (int)	 
			CurrentByte = c >> 12;
			// This is the three-byte form for values up to 0xFFFF. Example: 0x20AC gives E2, 82,
			// AC, so "%E2%82%AC".
			CurrentByte = CurrentByte | 0xE0;
			result = result + Integer.toHexString(CurrentByte).toUpperCase() + "%";
			//      copy 10xxxxxx byte 2 from the 2nd six-bit grouping
			CurrentByte = c >> 6;
			CurrentByte = CurrentByte & 0x3F;
			CurrentByte = CurrentByte | 0x80;
			result = result + Integer.toHexString(CurrentByte).toUpperCase() + "%";
			//      copy 10xxxxxx byte 3 from the 3rd six-bit grouping
			CurrentByte = c & 0x3F;
			CurrentByte = CurrentByte | 0x80;
			result = result + Integer.toHexString(CurrentByte).toUpperCase();
		} else if ( (c & ~0xDFFFFF) == 0 ) {
			//      copy 11110xxx byte 1 from first 3 bits from (int)
			CurrentByte = c >> 18;
			CurrentByte = CurrentByte | 0xF0;
			result = result + Integer.toHexString(CurrentByte).toUpperCase() + "%";
			//      copy 10xxxxxx byte 2 from the 2nd six-bit grouping
			CurrentByte = c >> 12;
			CurrentByte = CurrentByte & 0x3F;
			CurrentByte = CurrentByte | 0x80;
			result = result + Integer.toHexString(CurrentByte).toUpperCase() + "%";
			//      copy 10xxxxxx byte 3 from the 3rd six-bit grouping
			CurrentByte = c >> 6;
			CurrentByte = CurrentByte & 0x3F;
			CurrentByte = CurrentByte | 0x80;
			result = result + Integer.toHexString(CurrentByte).toUpperCase() + "%";
			//      copy 10xxxxxx byte 4 from the 4th six-bit grouping
			CurrentByte = c & 0x3F;
			CurrentByte = CurrentByte | 0x80;
			result = result + Integer.toHexString(CurrentByte).toUpperCase();
		} else if ( (c & 0xF4000000) == 0 ) {
			//      copy 111110xx byte 1 from the first 2 bits from (int)
			CurrentByte = c>>24;
			CurrentByte = CurrentByte | 0xF8;
			result = result + Integer.toHexString(CurrentByte).toUpperCase() + "%";
			//      copy 10xxxxxx byte 2 from the 2nd six-bit grouping
			CurrentByte = c >> 18;
			CurrentByte = CurrentByte & 0x3F;
			CurrentByte = CurrentByte | 0x80;
			result = result + Integer.toHexString(CurrentByte).toUpperCase() + "%";
			//      copy 10xxxxxx byte 3 from the 3rd six-bit grouping
			CurrentByte = c >> 12;
			CurrentByte = CurrentByte & 0x3F;
			CurrentByte = CurrentByte | 0x80;
			result = result + Integer.toHexString(CurrentByte).toUpperCase() + "%";
			//      copy 10xxxxxx byte 4 from the 4th six-bit grouping
			CurrentByte = c >> 6;
			CurrentByte = CurrentByte & 0x3F;
			CurrentByte = CurrentByte | 0x80;
			result = result + Integer.toHexString(CurrentByte).toUpperCase() + "%";
			//  copy 10xxxxxx byte 5 from the 5th six-bit grouping
			CurrentByte = c & 0x3F;
			CurrentByte = CurrentByte | 0x80;
			result = result + Integer.toHexString(CurrentByte).toUpperCase();
		} else if ( (c & 0x80000000) == 0 ) {
			//      copy 1111110x byte 1 (the last bit from (int)c)
			CurrentByte = c>>30;
			CurrentByte = CurrentByte | 0xFC;
			result = result + Integer.toHexString(CurrentByte).toUpperCase() + "%";
			//      copy 10xxxxxx byte 2 from the 2nd six-bit grouping
			CurrentByte = c >> 24;
			CurrentByte = CurrentByte & 0x3F;
			CurrentByte = CurrentByte | 0x80;
			result = result + Integer.toHexString(CurrentByte).toUpperCase() + "%";
			//      copy 10xxxxxx byte 3 from the 3rd six-bit grouping
			CurrentByte = c >> 18;
			CurrentByte = CurrentByte & 0x3F;
			CurrentByte = CurrentByte | 0x80;
			result = result + Integer.toHexString(CurrentByte).toUpperCase() + "%";
			//      copy 10xxxxxx byte 4 from the 4th six-bit grouping
			CurrentByte = c >> 12;
			CurrentByte = CurrentByte & 0x3F;
			CurrentByte = CurrentByte | 0x80;
			result = result + Integer.toHexString(CurrentByte).toUpperCase() + "%";
			//  copy 10xxxxxx byte 5 from the 5th six-bit grouping
			CurrentByte = c >> 6;
			CurrentByte = CurrentByte & 0x3F;
			CurrentByte = CurrentByte | 0x80;
			result = result + Integer.toHexString(CurrentByte).toUpperCase() + "%";
			//      copy 10xxxxxx byte 6 from the 6th six-bit grouping
			CurrentByte = c & 0x3F;
			CurrentByte = CurrentByte | 0x80;
			result = result + Integer.toHexString(CurrentByte).toUpperCase();
		}
		return result;
	}
}
