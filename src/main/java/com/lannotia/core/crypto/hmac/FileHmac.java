/*
 * Computes the HMAC construction with SHA-256 over a file by streaming its contents, using the
 * key-block, pad, concat and digest helpers inherited from KeyedHash. computeMac builds the inner
 * hash through digestFile, hashes the outer keyed pad followed by that result, then overwrites
 * every intermediate array and returns the 32-byte MAC.
 */
package com.lannotia.core.crypto.hmac;

import org.bouncycastle.crypto.digests.SHA256Digest;
import com.lannotia.core.crypto.wipe.SecureWipe;
import com.lannotia.io.IoUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.SecureRandom;

public class FileHmac extends KeyedHash {
  
  
  // Fields - Configuration
  
  private int bufferSize;
  

  // Constructors

  /**
   * Ctor.
   *  
   *@param random Source of entropy
   */
  public FileHmac(SecureRandom random)
  {
    super(random);
    
    // Read size in bytes until setBufferSize changes it.
    bufferSize = 1024;
  }
  
    
  // Public Methods
  
  public void setBufferSize(int bufferSize) {
    // Must be positive: the read loop ends only when read returns -1.
    this.bufferSize = bufferSize;
  }

  /**
   * Feeds keyBytes and then the whole file into one SHA-256 instance, giving SHA-256(keyBytes
   * followed by file); only the count actually read is added, so a final short read of 100 bytes
   * adds just those 100.
   */
  private byte[] digestFile(File file, byte[] keyBytes)
  throws IOException
  {
    byte[] rvr = null;
    FileInputStream fis = null;
    try
    {
      fis = new FileInputStream(file);

      SHA256Digest digest = new SHA256Digest();
      digest.update(keyBytes, 0, keyBytes.length);

      byte[] buffer = new byte[bufferSize];
      int count = -1;
      while ((count = fis.read(buffer, 0, bufferSize)) != -1)
      {
        digest.update(buffer, 0, count);
      }

      rvr = new byte[digest.getDigestSize()];
      digest.doFinal(rvr, 0);
    }
    catch (IOException e)
    {
      throw e;
    }
    finally
    {
      // Runs on success and on IOException alike, since the catch only rethrows.
      IoUtils.closeQuietly(fis);
    }
    
    return rvr;
  }

  public byte[] computeMac(File file, byte[] keyBytes)
  throws IOException 
  {
    // Always a new 64-byte array: a 20-byte key is zero-padded, a 100-byte key is replaced by its
    // 64-byte SHA-512 hash, so wiping it leaves keyBytes untouched.
    byte[] keyBlock = prepareKeyBlock(keyBytes);
    
    // Stage 1:
    byte[] innerKeyedPad = xorWithPad(keyBlock, innerPad);
    byte[] innerDigest = digestFile(file, innerKeyedPad);
    
    // Stage 2:
    byte[] outerKeyedPad = xorWithPad(keyBlock, outerPad);
    // concat puts its second argument first, so this is the 64-byte outer keyed pad followed by
    // the 32-byte inner digest, 96 bytes in all.
    byte[] outerMessage = concat(innerDigest, outerKeyedPad);
    byte[] macBytes = digest(outerMessage);
    
    // Wipe intermediate key material.
    SecureWipe.wipeBytes(keyBlock);
    keyBlock = null;
    SecureWipe.wipeBytes(innerKeyedPad);
    innerKeyedPad = null;
    SecureWipe.wipeBytes(innerDigest);
    innerDigest = null;
    SecureWipe.wipeBytes(outerKeyedPad);
    outerKeyedPad = null;
    SecureWipe.wipeBytes(outerMessage);
    outerMessage = null;

    // System.gc is only a request that the JVM may ignore.
    System.gc();
    
    // The result itself is not wiped, as it belongs to the caller.
    return macBytes;
  }
  

}
