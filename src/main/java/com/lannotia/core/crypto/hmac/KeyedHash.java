package com.lannotia.core.crypto.hmac;

import org.bouncycastle.crypto.digests.SHA512Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import com.lannotia.core.crypto.wipe.SecureWipe;

import java.security.SecureRandom;

/**
 * HMAC helpers equivalent to KeyedHashBase, but with no generateKey or getKeySize.
 */
public class KeyedHash {
  
  
  // Fields
  
  protected boolean verbose;
  
  /**
   * Static and shared across instances; every constructor call overwrites it.
   */
  private static SecureRandom random = null;  
  
  byte[] innerPad = null; 
  
  byte[] outerPad = null;

  // Constructors

  /**
   * Ctor.
   *  
   *@param sr Source of entropy
   */
  public KeyedHash(SecureRandom sr)
  {
    random = sr;
    
    // Prepare inner and outer pads once, re-use as necessary.
    innerPad = new byte[64];
    // Fixed at 64 bytes, so every key block must also be 64 bytes for xorWithPad.
    outerPad = new byte[64];

    for (int i = 0; i < 64; i++) 
    {
      innerPad[i] = 0x36;
      outerPad[i] = 0x5C;
    }
  }
    
  // Public Methods
  
  public void setVerbose(boolean verbose)
  {
    this.verbose = verbose;
  }

  /**
   * A 64-byte key is copied, a shorter key is zero-padded to 64 bytes, and a longer key is hashed
   * with digest d; the result is always a new array.
   */
  protected byte[] prepareKeyBlock(byte[] keyBytes)
  {
    byte[] rvr = null;
    
    if (verbose) 
    {
      System.out.println("prepareKeyBlock() called...");
      System.out.println("keyBytes.length [" + keyBytes.length + "]");
    }
    
    if (keyBytes.length == 64) // 512-bits : nothing to do
    {
      if (verbose) System.out.println("Returning key w/o padding or hashing, it's a perfect fit...");
      // A copy, since computeHmac later wipes the key block and the caller's key must stay intact.
      return keyBytes.clone();
    }

    if (keyBytes.length < 64) // less than 512 bits : pad it out.
    {
      if (verbose) System.out.println("Padding undersized key...");
      rvr = new byte[64];
      
      for (int i = 0; i < 64; i++)
      {
        if (i < keyBytes.length)
          rvr[i] = keyBytes[i];
        else
          rvr[i] = 0;
      }
      return rvr;
    }

    // greater than 512 bits : hash it down
    if (verbose) System.out.println("Hashing over-sized key...");
    return hashBytes(keyBytes);
  }

  protected byte[] xorWithPad(byte[] bytesToBeXorred, byte[] pad)
  {
    // The output is as long as the input, and each index also reads the pad, so inputs over 64
    // bytes throw.
    byte[] rvr = new byte[bytesToBeXorred.length];
    for (int i = 0; i < bytesToBeXorred.length; i++)
    {
      rvr[i] = (byte) (bytesToBeXorred[i] ^ pad[i]);
    }
    return rvr;
  }

  /**
   * Puts a1 before a0.
   */
  protected byte[] concat(byte[] a0, byte[] a1)
  {
    byte[] rvr = new byte[a0.length + a1.length];
    
    int counter = 0;
    for (int i = 0; i < a1.length; i++) rvr[counter++] = a1[i];
    for (int i = 0; i < a0.length; i++) rvr[counter++] = a0[i];
    
    return rvr;
  }
  
  /**
   * Hashes over-sized key material with the key digest.
   * 
   *@param bytesToBeHashed  Bytes to which a hash value is to be computed
   *@return  resulting hash value
   */
  protected byte[] hashBytes(byte[] bytesToBeHashed) {
    SHA512Digest digest = new SHA512Digest();
    digest.update(bytesToBeHashed, 0, bytesToBeHashed.length);
    
    byte[] rvr = new byte[digest.getDigestSize()];
    digest.doFinal(rvr, 0);
    
    return rvr;
  }
  
  /**
   * Computes the MAC digest of the given bytes.
   * 
   *@param bytes  Bytes to which a hash value is to be computed
   *@return  resulting hash value
   */
  protected byte[] digest(byte[] bytes) {
    SHA256Digest digest = new SHA256Digest();
    digest.update(bytes, 0, bytes.length);
    
    byte[] rvr = new byte[digest.getDigestSize()];
    digest.doFinal(rvr, 0);
    
    return rvr;
  }

  
  public byte[] computeHmac(byte[] message, byte[] keyBytes) {
    // Prepare 64-byte key block.
    byte[] keyBlock = prepareKeyBlock(keyBytes);
    
    // Step 1: Inner hash...
    byte[] innerKeyedPad = xorWithPad(keyBlock, innerPad);
    // The inner keyed pad comes first, then the message.
    byte[] innerMessage = concat(message, innerKeyedPad);    
    byte[] innerHash = digest(innerMessage);

    // Step 2: Outer hash...
    byte[] outerKeyedPad = xorWithPad(keyBlock, outerPad);
    // The outer keyed pad comes first, then the inner hash.
    byte[] outerMessage = concat(innerHash, outerKeyedPad);
    byte[] macBytes = digest(outerMessage);
    
    // Wipe intermediate key material.
    SecureWipe.wipeBytes(keyBlock);
    keyBlock = null;
    SecureWipe.wipeBytes(innerKeyedPad);
    innerKeyedPad = null;
    SecureWipe.wipeBytes(innerMessage);
    innerMessage = null;
    SecureWipe.wipeBytes(innerHash);
    innerHash = null;
    SecureWipe.wipeBytes(outerKeyedPad);
    outerKeyedPad = null;
    SecureWipe.wipeBytes(outerMessage);
    outerMessage = null;
    
    System.gc();
    
    return macBytes;
  }
  
  /**
   * Returns the length of the MAC.
   * 
   *@return  MAC length in bytes
   */
  public int getMacLength() {
    // Fixed at 32; it must match the output size of digest e.
    return 32;
  }

}
