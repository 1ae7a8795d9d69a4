/*
 * Declares a boolean check taking a salt and a secret byte array.
 */
package com.lannotia.core.crypto.api;

import com.lannotia.core.crypto.error.UnsupportedVersionException;

public interface Verifier {

  public boolean verify(byte[] salt, byte[] secret)
  throws UnsupportedVersionException;
  
}
