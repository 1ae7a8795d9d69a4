/*
 * CryptoException subtype the factories throw for a version number they do not map.
 */
package com.lannotia.core.crypto.error;

public class UnsupportedVersionException extends CryptoException {

  public UnsupportedVersionException() {
    super();
  }

  public UnsupportedVersionException(String message)
  {
    super(message);
  }

}
