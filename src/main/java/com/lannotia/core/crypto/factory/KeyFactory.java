package com.lannotia.core.crypto.factory;

import com.lannotia.crypto.HmacKeyV1;
import com.lannotia.crypto.HmacKeyV2;
import com.lannotia.crypto.RsaKeyPairGenerator;
import com.lannotia.crypto.SecretKeyV1;
import com.lannotia.crypto.SecretKeyV2;
import com.lannotia.core.crypto.api.Digest;
import com.lannotia.core.crypto.api.Key;
import com.lannotia.core.crypto.error.UnsupportedVersionException;

import java.security.SecureRandom;

/**
 * Builds keys by version number or from an RSA key pair; all entropy comes from the SecureRandom
 * passed in by the caller.
 */
public class KeyFactory {


  /**
   * Derives a key using asymmetric keys.  
   * 
   *@param keys    Asymmetric keys used to derive symmetric key
   *@param random  Source of entropy
   *@return  Symmetric key
   */
  public Digest deriveKey(RsaKeyPairGenerator keys, SecureRandom random) {
    // Only the public half of the key pair is used to derive this key.
    return new SecretKeyV2(keys.getPublicKey(), random);  
  }  
  

  /**
   * Derives a keyed-hash (HMAC) key using asymmetric keys.  
   * 
   *@param keys    Asymmetric keys used to derive symmetric key
   *@param random  Source of entropy
   *@return  Symmetric key
   */
  public Key deriveHmacKey(RsaKeyPairGenerator keys, SecureRandom random) {
    // Only the private half of the key pair is used to derive the HMAC key.
    return new HmacKeyV2(keys.getPrivateKey(), random);  
  }  
  
  

  /**
   * Creates a symmetric key
   * 
   *@param random   Source of entropy
   *@param version  External software version
   *@return  Encryption key
   *@throws UnsupportedVersionException
   */
  public Digest createKey(SecureRandom random, int version)  
  {
    // Stays null only if a branch throws, in which case the method never reaches its return.
    Digest rvr = null;
    try
    {
      if (version == 2) 
      {
        rvr = new SecretKeyV2(random);
      }
      else
      if (version == 1) 
      { 
        rvr =  new SecretKeyV1(random);
      }
      else
      {
        // This checked exception escapes through rethrow even though the method declares no throws
        // clause.
        throw new UnsupportedVersionException("No such key version [" + version + "]");          
      }
    }
    catch (Throwable t)
    {
      // Rethrown unchanged, although this method declares no checked exception.
      throw KeyFactory.<RuntimeException>rethrow(t);
    }
    
    return rvr;
  }
  
  /**
   * Creates a symmetric key used for keyed-hash message authentication codes
   * (HMAC).
   * 
   *@param random   Source of entropy
   *@param version  External software version
   *@return  Encryption key used in HMAC
   *@throws UnsupportedVersionException
   */
  public Key createHmacKey(SecureRandom random, int version)  
  throws UnsupportedVersionException
  {
    if (version == 2) 
    {
      return new HmacKeyV2(random);
    }
    else
    if (version == 1) 
    { 
      return new HmacKeyV1(random);
    }
      else
    {
      throw new UnsupportedVersionException("No such key version [" + version + "]");          
    }
  }

  /**
   * The cast to T is unchecked and erased, so the original Throwable is thrown unchanged, with no
   * wrapping.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
  {
    // The declared RuntimeException return value is never produced; the method always throws.
    throw (T) thrown;
  }

}
