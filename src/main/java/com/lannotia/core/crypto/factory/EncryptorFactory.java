package com.lannotia.core.crypto.factory;

import com.lannotia.crypto.ArrayStreamEncryptor;
import com.lannotia.crypto.BufferedFileEncryptor;
import com.lannotia.crypto.ByteArrayEncryptor;
import com.lannotia.crypto.EncryptorV1;
import com.lannotia.crypto.FileEncryptor;
import com.lannotia.crypto.FileEncryptorV2;
import com.lannotia.crypto.FileRsaEncryptor;
import com.lannotia.crypto.MemoryRecordStream;
import com.lannotia.core.crypto.api.FileCipher;
import com.lannotia.core.crypto.api.IvCipher;
import com.lannotia.core.crypto.error.UnsupportedVersionException;
import com.lannotia.io.IoUtils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.security.SecureRandom;

/**
 * Maps an encryptor version number to its implementation, using each class's own VERSION constant
 * as the key.
 */
public class EncryptorFactory {
  
  
  // Contents
  
  private SecureRandom random;
  
  /**
   * Never set in this class, so it stays false and the trace in readEncryptor does not print.
   */
  private boolean debug;

  
  // Constructors

  /**
   * Ctor.
   * 
   *@param random  Source of entropy
   */
  public EncryptorFactory(SecureRandom random) {
    this.random = random;
  }

  
  // Public Methods
  
  public IvCipher createEncryptor(int version)
  throws UnsupportedVersionException
  {
    // Checks run in order, so if two classes share a version value, the earlier branch
    // always wins.
    if (version == EncryptorV1.SOFTWARE_VERSION) 
      return new EncryptorV1(random);
    else
    if (version == MemoryRecordStream.FORMAT_VERSION)
    {
      return new MemoryRecordStream(random);
    }
    else
    if (version == ByteArrayEncryptor.formatVersion)
    {
      return new ByteArrayEncryptor(random);
    }
    else
    if (version == ArrayStreamEncryptor.formatVersion)
    {
      return new ArrayStreamEncryptor(random);
    }
    else
      throw new UnsupportedVersionException("No such encryptor version [" + version + "]");  
  }
  
  /**
   * File ciphers have their own version space, separate from createEncryptor; the same number may
   * select different classes in each.
   */
  public FileCipher createCipher(int version)
  throws UnsupportedVersionException
  {
    if (version == FileEncryptor.SOFTWARE_VERSION) 
      return new FileEncryptor(random);
    else
    if (version == FileEncryptorV2.FORMAT_VERSION)
    {
      return new FileEncryptorV2(random);
    }
    else
    if (version == BufferedFileEncryptor.formatVersion)
    {
      return new BufferedFileEncryptor(random);
    }
    else 
    if (version == FileRsaEncryptor.formatVersion)
    {
      return new FileRsaEncryptor(random);
    }
    else
      throw new UnsupportedVersionException("No such encryptor version [" + version + "]");  
  }

  /**
   * Reads enough of the supplied <code>encryptorBytes</code> to
   * encapsulate the appropriate <code>Encryptor</code>.
   * 
   *@param  encryptorBytes  Raw byte sequence from which to build encryptor object  
   *@return  Encryptor for the version read from the supplied bytes
   *@throws  UnsupportedVersionException  If the encryptor has not been 
   *          qualified for this version of the software
   *@throws  IOException  If there are any I/O error with supplied byte array
   */
  public IvCipher readEncryptor(byte[] encryptorBytes)
  throws UnsupportedVersionException, IOException
  {
    // Only the first four bytes are read, as a big-endian int naming the version; the remaining
    // bytes are ignored here.
    ByteArrayInputStream bais = null;
    DataInputStream dis = null;
    try
    {
      bais = new ByteArrayInputStream(encryptorBytes);
      dis = new DataInputStream(bais);
      // Fewer than four bytes makes readInt throw EOFException, which reaches the caller as
      // IOException.
      int externalSoftwareVersion = dis.readInt();
      
      if (debug) System.out.println("RSASignedEncryptorFactory: externalSoftwareVersion [" 
          + externalSoftwareVersion + "]" );
      
      return createEncryptor(externalSoftwareVersion);
    }
    catch (IOException e)
    {
      throw e;
    }
    finally
    {
      // Closes in reverse order of opening; closing a byte-array stream has no effect, so these
      // calls are harmless.
      IoUtils.closeQuietly(dis);
      IoUtils.closeQuietly(bais);
    }
  }

}
