/*
 * Maps a numeric version to a signer or a file verifier and passes each new object the
 * SecureRandom given to the constructor. Only versions 2 and 1 are accepted by either method; any
 * other value raises UnsupportedVersionException with the value in its message.
 */
package com.lannotia.core.crypto.factory;

import com.lannotia.crypto.HmacSigner;
import com.lannotia.crypto.SignatureBuilder;
import com.lannotia.crypto.SignatureGenerator;
import com.lannotia.crypto.SignerV2;
import com.lannotia.core.crypto.api.FileProcessor;
import com.lannotia.core.crypto.api.Signer;
import com.lannotia.core.crypto.error.UnsupportedVersionException;

import java.security.SecureRandom;

public class SignerFactory {
  
  /**
   * A zero-length array has no elements, so sharing this one instance can never expose changed
   * contents.
   */
  public final static byte[] EMPTY = new byte[0];

  
  // Contents
  
  private SecureRandom random;
  
  
  // Constructors

  /**
   * Ctor.
   * 
   *@param random  Source of entropy
   */
  public SignerFactory(SecureRandom random)
  {
    // Every object this factory creates receives this same instance.
    this.random = random;
  }

  
  // Public Methods
  
  public Signer createSigner(int version)
  throws UnsupportedVersionException
  {
    // Version 2 gives SignerV2 and 1 gives HmacSigner; for example createSigner(3) throws with the
    // message naming 3.
    if (version == 2) 
      return new SignerV2(random);
    else
    if (version == 1)
      return new HmacSigner(random);
    else
      throw new UnsupportedVersionException("No such signer version [" + version + "]");  
  }
  
  /**
   * Uses the same numbering as createSigner: 2 gives SignatureBuilder and 1 gives
   * SignatureGenerator, both returned as FileProcessor.
   */
  public FileProcessor createVerifier(int version)
  throws UnsupportedVersionException
  {
    if (version == 2) 
      return new SignatureBuilder(random);
    else
    if (version == 1)
      return new SignatureGenerator(random);
    else
      throw new UnsupportedVersionException("No such signer version [" + version + "]");  
  }

}
