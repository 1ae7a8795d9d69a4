/*
 * Static helpers that overwrite byte arrays, StringBuffers and char arrays in place with a fill
 * character, '*' by default; each wipe method delegates to its fill method, and null or empty
 * inputs are ignored.
 */
package com.lannotia.core.crypto.wipe;

public class SecureWipe {

  public static void wipeBytes(byte[] bytes)
  {
    fillBytes(bytes, '*');  
  }
  
  public static void fillBytes(byte[] bytes, char fillValue)
  {
    if (bytes == null || bytes.length == 0) return;
      // The byte cast keeps the char's low 8 bits, so '*' writes 0x2A.
      for (int i = 0; i < bytes.length; i++) 
        bytes[i] = (byte) fillValue;
  }
  
  public static void wipeBuffer(StringBuffer sb)
  {
    fillBuffer(sb, '*');
  }
  
  public static void fillBuffer(StringBuffer sb, char fillValue)
  {
    if (sb == null || sb.length() == 0) return;
    int length = sb.length();
    // setCharAt keeps the length, so the buffer is overwritten rather than shortened.
    for (int i = 0; i < length; i++)
      sb.setCharAt(i, fillValue);
  }
  
  public static void wipeChars(char[] characters)
  {
    fillChars(characters, '*');
  }
  
  public static void fillChars(char[] characters, char fillValue)
  {
    if (characters == null || characters.length == 0) return;
    for (int i = 0; i < characters.length; i++)
      characters[i] = fillValue;
  }
  
  /** 
   * Prevents instantiation of this exclusively static class. 
   */
  private SecureWipe()
  {
  }

}
