/*
 * Extends Processor with an IV setter and a method returning generated key bytes.
 */
package com.lannotia.core.crypto.api;

public interface IvCipher extends Processor {

  public void setIv(byte[] address);
  
  public byte[] generateKey();

}
