/*
 * Plain holder pairing a Digest, stored under the name cipher, with a signing Key; setters keep
 * the references as given and getters return them.
 */
package com.lannotia.crypto;

import com.lannotia.core.crypto.api.Digest;
import com.lannotia.core.crypto.api.Key;

public class KeyPair
{
  private Digest cipher;
  private Key signingKey;

  public void setCipher(Digest cipher)
  {
    this.cipher = cipher;
  }
  public void setSigningKey(Key signingKey) {
    this.signingKey = signingKey;
  }

  public Digest getCipher() {
    return this.cipher;
  }
  public Key getSigningKey() {
    return this.signingKey;
  }
}
