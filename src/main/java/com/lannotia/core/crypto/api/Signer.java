/*
 * Declares signing of bytes with a Key and checking a signature against bytes with a Digest key,
 * plus the Sized length bounds.
 */
package com.lannotia.core.crypto.api;

import com.lannotia.core.error.BaseException;
import com.lannotia.core.crypto.error.UnsupportedVersionException;

public interface Signer extends Sized {

  public byte[] sign(byte[] ciphertext, Key key)
  throws UnsupportedVersionException, BaseException;

  public boolean verify(Digest verificationKey, byte[] ciphertext, byte[] signature)
  throws UnsupportedVersionException;
  
}
