package com.lannotia.digest;

import a.b.a.e.e;

/**
 * Static helpers only; the private constructor blocks instances.
 */
public class Digests {
  private Digests() {
    super();
  }
  
  /**
   * Uses a different digest class from digestAll() and digestSingle(), so its results are not
   * comparable with theirs.
   */
  public static byte[] digest( byte[] bytes ) {
    a.b.a.a_2 md = new a.b.a.e.a_2();
    md.a( bytes, 0, bytes.length );
    byte[] result = new byte[md.a()];
    md.a( result, 0 );
    return result;
  }
  
  /**
   * Order matters: swapping any two arguments changes the result. A null argument throws.
   */
  public static byte[] digestAll( byte[] digest1, byte[] digest2, byte[] digest3, byte[] digest4, byte[] digest5 ) {
    a.b.a.a_2 md = new e();
    
    md.a( digest1, 0, digest1.length );
    md.a( digest2, 0, digest2.length );
    md.a( digest3, 0, digest3.length );
    md.a( digest4, 0, digest4.length );
    md.a( digest5, 0, digest5.length );
    
    byte[] result = new byte[md.a()];
    md.a( result, 0 );
    return result;
  }
  
  /**
   * Digests the bytes with the same algorithm as {@link #digestAll}.
   * 
   * @param bytes
   * @return the digest
   */
  public static byte[] digestSingle( byte[] bytes ) {
    a.b.a.a_2 md = new a.b.a.e.e();
    md.a( bytes, 0, bytes.length );
    byte[] result = new byte[md.a()];
    md.a( result, 0 );
    return result;
  }
}
