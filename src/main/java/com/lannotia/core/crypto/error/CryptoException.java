/*
 * Checked base exception for the crypto errors, with an optional message.
 */
package com.lannotia.core.crypto.error;

public class CryptoException extends Exception {

  public CryptoException() {
    super();
  }

  public CryptoException(String message) {
    super(message);
  }

}
