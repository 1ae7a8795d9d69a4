/*
 * CryptoException subtype declared by Key.load, with an optional message.
 */
package com.lannotia.core.crypto.error;

public class EncryptionException extends CryptoException {

  public EncryptionException()
  {
    super();
  }

  public EncryptionException(String message)
  {
    super(message);
  }

}
