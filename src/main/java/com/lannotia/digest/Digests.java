/*
 * Computes digests of byte arrays with Bouncy Castle: MD5 of one array, or SHA-256 of one array or
 * of five arrays fed in order.
 */
package com.lannotia.digest;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;

public class Digests {
  /**
   * Private, so the class is used only through its static methods.
   */
  private Digests() {
    super();
  }
  
  /**
   * Returns the 16-byte MD5 digest of the whole array; a null array throws NullPointerException.
   */
  public static byte[] digest( byte[] bytes ) {
    Digest md = new MD5Digest();
    md.update( bytes, 0, bytes.length );
    byte[] result = new byte[md.getDigestSize()];
    md.doFinal( result, 0 );
    return result;
  }
  
  /**
   * The five arrays go into one SHA-256 state with nothing between them, so the 32-byte result
   * equals digestSingle of their concatenation.
   */
  public static byte[] digestAll( byte[] digest1, byte[] digest2, byte[] digest3, byte[] digest4, byte[] digest5 ) {
    Digest md = new SHA256Digest();
    
    md.update( digest1, 0, digest1.length );
    md.update( digest2, 0, digest2.length );
    md.update( digest3, 0, digest3.length );
    md.update( digest4, 0, digest4.length );
    md.update( digest5, 0, digest5.length );
    
    byte[] result = new byte[md.getDigestSize()];
    md.doFinal( result, 0 );
    return result;
  }
  
  /**
   * Digests the bytes with the same algorithm as {@link #digestAll}.
   * 
   * @param bytes
   * @return the digest
   */
  public static byte[] digestSingle( byte[] bytes ) {
    Digest md = new SHA256Digest();
    md.update( bytes, 0, bytes.length );
    byte[] result = new byte[md.getDigestSize()];
    md.doFinal( result, 0 );
    return result;
  }
}
