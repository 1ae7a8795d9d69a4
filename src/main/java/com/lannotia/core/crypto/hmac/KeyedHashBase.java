package com.lannotia.core.crypto.hmac;

import org.bouncycastle.crypto.digests.SHA512Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import com.lannotia.core.crypto.wipe.SecureWipe;

import java.security.SecureRandom;

/**
 * The HMAC building blocks: key-block preparation, pads, concatenation and two digests.
 */
public class KeyedHashBase {
  
  
  // Fields
  
  protected boolean verbose;
  
  /**
   * Static, so every instance shares the SecureRandom from whichever constructor ran last.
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
  public KeyedHashBase(SecureRandom sr)
  {
    // Each construction replaces the shared random source for all existing instances.
    random = sr;
    
    // Prepare inner and outer pads once, re-use as necessary.
    innerPad = new byte[64];
    // 64-byte pads filled with 0x36 (inner) and 0x5C (outer), matching a 64-byte block size.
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

  public byte[] generateKey()
  {
    // Always 256 bytes, which matches getKeySize. Keys longer than 64 bytes are hashed down before
    // use.
    byte[] rvr = new byte[256];
    random.nextBytes(rvr);
    
    return rvr;
  }

  /**
   * Brings the key to block size: a 64-byte key is copied, a shorter one is zero-padded to 64, and
   * a longer one is hashed. The result is always a new array, which computeHmac wipes.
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
      // A copy, since computeHmac wipes the key block and the caller's key must stay intact.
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
    // The result has the length of digest d's output; callers xor it with the 64-byte pads, so
    // that output must be at least 64 bytes or indexing breaks.
    return hashBytes(keyBytes);
  }

  protected byte[] xorWithPad(byte[] bytesToBeXorred, byte[] pad)
  {
    byte[] rvr = new byte[bytesToBeXorred.length];
    for (int i = 0; i < bytesToBeXorred.length; i++)
    {
      // Reads pad[i] for every byte of the input, so the input must be no longer than 64 bytes.
      rvr[i] = (byte) (bytesToBeXorred[i] ^ pad[i]);
    }
    return rvr;
  }

  /**
   * Argument order is reversed: the result is a1 followed by a0. For example, concat([1], [2, 3])
   * gives [2, 3, 1].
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
    // Digest d is used only for shrinking keys; message hashing uses e.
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
    // Because of concat's ordering, the hashed input is the inner keyed pad followed by the
    // message.
    byte[] innerMessage = concat(message, innerKeyedPad);    
    byte[] innerHash = digest(innerMessage);

    // Step 2: Outer hash...
    byte[] outerKeyedPad = xorWithPad(keyBlock, outerPad);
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
    // Fixed at 32 bytes. This is not computed from digest e, so the two must agree.
    return 32;
  }
  
  /**
   * Returns the length of the key produced by <code>generateKey</code>.
   * 
   *@return  Key length in bytes
   */
  public int getKeySize() {
    return 256;
  }

}
