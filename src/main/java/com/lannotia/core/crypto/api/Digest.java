/*
 * Declares a digest object that adds to the Buffer id, owner and domain metadata an RSA parameter
 * set, a label, a block size, one-shot hashByteArray-style hashing, incremental update,
 * transformBlock and finish steps, and getters for the digest value and algorithm name.
 */
package com.lannotia.core.crypto.api;

import com.lannotia.core.error.BaseException;
import com.lannotia.core.crypto.error.UnsupportedVersionException;

import org.bouncycastle.crypto.params.RSAKeyParameters;

public interface Digest extends Buffer {

  public RSAKeyParameters getHashFunction();
  
  public String getLabel();
  public void setLabel(String label);

  public int getBlockSize();

  public byte[] hashBytes(byte[] plaintextBytes)
  throws UnsupportedVersionException;

  public void update(byte[] iv)
  throws BaseException;

  public byte[] transformBlock(byte[] plainText)
  throws UnsupportedVersionException;

  public byte[] finish()
  throws UnsupportedVersionException;

  public byte[] getDigestValue();

  public String getAlgorithm();

  /**
   * clear is already declared by Buffer, so this redeclaration adds no new contract.
   */
  public void clear();

}
