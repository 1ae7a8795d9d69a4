/*
 * Streams a file through the same two-stage HMAC as FileHmac but builds on KeyedHashBase, whose
 * generateKey supplies 256 random bytes as a key. Such a key is longer than 64 bytes, so
 * prepareKeyBlock hashes it with SHA-512 down to a 64-byte block before the pads are applied.
 * super(random) stores the SecureRandom in a static field of KeyedHashBase, so the most recently
 * constructed instance's source serves every instance's generateKey.
 */
package com.lannotia.core.crypto.hmac;

import org.bouncycastle.crypto.digests.SHA256Digest;
import com.lannotia.core.crypto.wipe.SecureWipe;
import com.lannotia.io.IoUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.SecureRandom;

public class FileHmacBase extends KeyedHashBase {
  
  
  // Fields - Configuration
  
  private int bufferSize;
  

  // Constructors

  /**
   * Ctor.
   *  
   *@param random Source of entropy
   */
  public FileHmacBase(SecureRandom random)
  {
    super(random);
    
    // Default of 1024 bytes per read.
    bufferSize = 1024;
  }
  
    
  // Public Methods
  
  public void setBufferSize(int bufferSize) {
    // Expected to be positive, since the loop below stops only when read returns -1.
    this.bufferSize = bufferSize;
  }

  /**
   * One SHA-256 absorbs the keyed pad first and then every chunk read, so the digest equals
   * hashing the pad followed by the file bytes.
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
      // Closes the stream whether hashing finished or an IOException was rethrown.
      IoUtils.closeQuietly(fis);
    }
    
    return rvr;
  }

  public byte[] computeMac(File file, byte[] keyBytes)
  throws IOException 
  {
    // A 64-byte key is copied, so the wipe below leaves the caller's array intact.
    byte[] keyBlock = prepareKeyBlock(keyBytes);
    
    // Stage 1:
    byte[] innerKeyedPad = xorWithPad(keyBlock, innerPad);
    // The inner keyed pad is the key block with each byte XORed with 0x36.
    byte[] innerDigest = digestFile(file, innerKeyedPad);
    
    // Stage 2:
    byte[] outerKeyedPad = xorWithPad(keyBlock, outerPad);
    // Arguments are stored in reverse order by concat, placing the outer keyed pad ahead of the
    // 32-byte inner digest.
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

    // A hint to the JVM, not a guaranteed collection.
    System.gc();
    
    // The 32-byte MAC is returned unwiped for the caller to keep.
    return macBytes;
  }
  

}
