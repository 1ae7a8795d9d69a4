/*
 * Declares a key that carries Buffer metadata along with raw key bytes, salt and nonce, load and
 * generate steps, byte-array encrypt and decrypt, an algorithm name and destroy; only load
 * declares EncryptionException besides the version error.
 */
package com.lannotia.core.crypto.api;

import com.lannotia.core.crypto.error.EncryptionException;
import com.lannotia.core.crypto.error.UnsupportedVersionException;

public interface Key extends Buffer {

  public byte[] getKeyBytes();

  public void setSalt(byte[] salt);
  public void setNonce(byte[] nonceBytes);

  public void load()
  throws EncryptionException, UnsupportedVersionException;
  
  public void generate()
  throws UnsupportedVersionException;
  
  public byte[] getSalt();

  public byte[] encrypt(byte[] plainText)
  throws UnsupportedVersionException;

  public byte[] decrypt(byte[] cipherText)
  throws UnsupportedVersionException;
  
  public String getAlgorithm();
  
  public void destroy();

}
