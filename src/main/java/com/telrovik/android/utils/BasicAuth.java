/*
 * Builds the Base64 text of "name:passwd" for HTTP Basic authentication, using the standard
 * alphabet in cvtTable and '=' padding. Input is read in 3-byte groups, each packed into a 24-bit
 * value and split into four 6-bit table indexes. A final group of one or two bytes yields two or
 * three characters plus padding. The bytes come from getBytes(), so the platform default charset
 * applies.
 */
package com.telrovik.android.utils;

public class BasicAuth {

  private BasicAuth() {}

  // Encode table
  private static byte[] cvtTable = { (byte) 'A', (byte) 'B', (byte) 'C', (byte) 'D', (byte) 'E',
      (byte) 'F', (byte) 'G', (byte) 'H', (byte) 'I', (byte) 'J', (byte) 'K', (byte) 'L',
      (byte) 'M', (byte) 'N', (byte) 'O', (byte) 'P', (byte) 'Q', (byte) 'R', (byte) 'S',
      (byte) 'T', (byte) 'U', (byte) 'V', (byte) 'W', (byte) 'X', (byte) 'Y', (byte) 'Z',
      (byte) 'a', (byte) 'b', (byte) 'c', (byte) 'd', (byte) 'e', (byte) 'f', (byte) 'g',
      (byte) 'h', (byte) 'i', (byte) 'j', (byte) 'k', (byte) 'l', (byte) 'm', (byte) 'n',
      (byte) 'o', (byte) 'p', (byte) 'q', (byte) 'r', (byte) 's', (byte) 't', (byte) 'u',
      (byte) 'v', (byte) 'w', (byte) 'x', (byte) 'y', (byte) 'z', (byte) '0', (byte) '1',
      (byte) '2', (byte) '3', (byte) '4', (byte) '5', (byte) '6', (byte) '7', (byte) '8',
      (byte) '9', (byte) '+', (byte) '/' };

  public static String encode(String name, String passwd) {
    byte[] data = (name + ":" + passwd).getBytes();
    // Reserves one group more than needed when the length is a multiple of 3; for example 6 bytes
    // reserve 12 characters but only 8 are written, so the result is cut at eidx.
    byte[] encdata = new byte[(data.length / 3 + 1) * 4];
    int tmp, ridx, eidx;

    // ridx steps by 3 and the bytes left pick the case; default covers three or more.
    for (eidx = 0, ridx = 0; ridx < data.length; ridx += 3) {
      // Scale into a 24bit word
      switch (data.length - ridx) {
        // A lone byte 0x41 gives tmp 0x410000; both 6-bit indexes are 16, so the group encodes as
        // "QQ==".
        case 1:
          tmp = (data[ridx] & 0xff) << 16;
          encdata[eidx++] = cvtTable[(tmp & 0xfc0000) >> 18];
          encdata[eidx++] = cvtTable[(tmp & 0x3f000) >> 12];
          encdata[eidx++] = (byte) '=';
          encdata[eidx++] = (byte) '=';
          break;

        case 2:
          tmp = ((data[ridx] & 0xff) << 16) | ((data[ridx + 1] & 0xff) << 8);
          encdata[eidx++] = cvtTable[(tmp & 0xfc0000) >> 18];
          encdata[eidx++] = cvtTable[(tmp & 0x3f000) >> 12];
          encdata[eidx++] = cvtTable[(tmp & 0xfc0) >> 6];
          encdata[eidx++] = (byte) '=';
          break;

        default:
          tmp = ((data[ridx] & 0xff) << 16) | ((data[ridx + 1] & 0xff) << 8) | (data[ridx + 2] & 0xff);
          encdata[eidx++] = cvtTable[(tmp & 0xfc0000) >> 18];
          encdata[eidx++] = cvtTable[(tmp & 0x3f000) >> 12];
          encdata[eidx++] = cvtTable[(tmp & 0xfc0) >> 6];
          encdata[eidx++] = cvtTable[tmp & 0x3f];
      }
    }
    // Only the written part; the buffer may be one block longer than needed
    return new String(encdata, 0, eidx);
  }
}
