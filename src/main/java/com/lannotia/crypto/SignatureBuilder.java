/*
 * Builds a byte signature for a file. processFile takes the key's salt, encrypts it with the same
 * key, and computes a FileHmac over the file keyed by that salt. The result is the encrypted salt
 * followed by the HMAC bytes, and the salt array is wiped afterwards. chunkSize is static, so
 * setBlockSize changes the HMAC buffer size for every instance. getMinLength returns
 * signatureVersion and getMaxLength the constant 2.
 */
package com.lannotia.crypto;

import com.lannotia.core.crypto.api.FileProcessor;
import com.lannotia.core.crypto.api.Key;
import com.lannotia.core.crypto.wipe.SecureWipe;
import com.lannotia.core.crypto.error.UnsupportedVersionException;
import com.lannotia.core.crypto.hmac.FileHmac;

import org.bouncycastle.util.encoders.Hex;

import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;

/**
 * Builds a signature made of the encrypted key bytes followed by an HMAC
 * of the file.
 */
public class SignatureBuilder implements FileProcessor {

  /**
   * Read only by getMinLength, which returns it unchanged.
   */
  private static int signatureVersion = 0x121;
  private SecureRandom random = null;
  
  private boolean debug = false;
  /**
   * Shared across all instances, so the last setBlockSize call on any builder sets the buffer size
   * for every later processFile.
   */
  private static int chunkSize = 1024;
  
  
  public SignatureBuilder(SecureRandom random) {
    this.random = random;
  }
  

  public void setBlockSize(int size) {
    chunkSize = size;
  }
  
  
  public int getMinLength() {
    return signatureVersion;
  }
  
  
  public int getMaxLength() {
    return 2;
  }
  

  public byte[] processFile(
      File file, 
      Key key
    ) throws UnsupportedVersionException, IOException {

    if (debug) System.out.println("generateSignature() called...");

    FileHmac hmac = new FileHmac(random);
    hmac.setVerbose(debug);    
    hmac.setBufferSize(chunkSize);

    // The salt is used twice: encrypted into the signature and as the HMAC key. It is wiped only
    // after both uses.
    byte[] challenge = key.getSalt();
    if (debug) System.out.println("keyBytes[].length ["+challenge.length+"]");
    byte[] eChallenge = key.encrypt(challenge);
    
    if (debug) {
      System.out.println("encryptedKey[].length ["+eChallenge.length+"]");
      System.out.println("encryptedKey ["+new String(Hex.encode(eChallenge))+"]");
    }
    
    byte[] hmacBytes = hmac.computeMac(file, challenge);
    if (debug) {
      System.out.println("hmac[].length ["+hmacBytes.length+"]");
      System.out.println("hmac ["+new String(Hex.encode(hmacBytes))+"]");
    }
    
    // Example: a 256-byte encrypted salt and a 32-byte HMAC give 288 bytes, with the HMAC starting
    // at offset 256.
    byte[] signature = new byte[eChallenge.length + hmacBytes.length];
    System.arraycopy(eChallenge, 0, signature, 0, eChallenge.length);
    System.arraycopy(hmacBytes, 0, signature, eChallenge.length, hmacBytes.length);

    SecureWipe.wipeBytes(challenge);
    challenge = null;
    
    if (debug) {
      System.out.println("hmacPackage[].length ["+signature.length+"]");
      System.out.println("hmacPackage ["+new String(Hex.encode(signature))+"]");
    }

    if (debug) System.out.println("generateSignature() called... DONE!");

    return signature;

  }


}
