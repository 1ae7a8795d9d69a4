/*
 * Builds and checks a signature made of an encrypted secret followed by an HMAC. sign takes the
 * secret from the Key, encrypts it through that Key, computes an HMAC of the payload under the
 * plain secret with KeyedHash, and returns the encrypted secret joined to the HMAC. verify splits
 * a signature by the Digest's block size and the MAC length, recovers the secret through the
 * Digest's hashBytes, recomputes the HMAC and compares.
 */
package com.lannotia.crypto;

import com.lannotia.core.crypto.api.Digest;
import com.lannotia.core.crypto.api.Key;
import com.lannotia.core.crypto.api.Signer;
import com.lannotia.core.crypto.error.UnsupportedVersionException;
import com.lannotia.core.crypto.hmac.KeyedHash;
import com.lannotia.core.crypto.wipe.SecureWipe;
import com.lannotia.core.error.BaseException;

import java.security.MessageDigest;
import java.security.SecureRandom;
import org.bouncycastle.util.encoders.Hex;

public class SignerV2 implements Signer
{
  /**
   * Static, so shared by every instance; getMinLength returns it.
   */
  private static int signatureSize = 289;
  private SecureRandom random = null;
  private boolean debug = false;
  /**
   * Built once per signer from the constructor's SecureRandom and used by both sign and verify, so
   * both compute HMACs the same way.
   */
  private KeyedHash hmacEngine = null;

  public SignerV2(SecureRandom random) {
    this.hmacEngine = new KeyedHash(random);
  }

  public int getMinLength() {
    return signatureSize;
  }

  public int getMaxLength() {
    return 2;
  }

  public byte[] sign(byte[] payload, Key encryption)
    throws UnsupportedVersionException, BaseException
  {
    if (this.debug) {
      System.out.println("generateSignature() called...");
    }
    byte[] encryptedSecretKey = new byte[0];
    byte[] plainSecretKey = new byte[0];
    byte[] hmac = new byte[0];
    byte[] hmacPackage = new byte[0];
    // Payloads above 1024000 bytes are refused before any key work; exactly 1024000 passes.
    if (payload.length > 1024000) {
      throw new BaseException("Input for hmac creation is too big [" + payload.length + "] bytes.  Maximum input is [" + 1024000 + "] bytes");
    }

    plainSecretKey = encryption.getSalt();

    encryptedSecretKey = encryption.encrypt(plainSecretKey);

    if (this.debug) {
      System.out.println("encryptedKey[].length [" + encryptedSecretKey.length + "]");
    }

    if (this.debug) {
      System.out.println("encryptedKey [" + new String(Hex.encode(encryptedSecretKey)) + "]");
    }

    hmac = this.hmacEngine.computeHmac(payload, plainSecretKey);

    if (this.debug) {
      System.out.println("hmac[].length [" + hmac.length + "]");
    }
    if (this.debug) {
      System.out.println("hmac [" + new String(Hex.encode(hmac)) + "]");
    }

    // Encrypted secret first, HMAC after, with no length fields, so verify must know both lengths
    // in advance from the Digest and the HMAC engine.
    hmacPackage = new byte[encryptedSecretKey.length + hmac.length];

    System.arraycopy(encryptedSecretKey, 0, hmacPackage, 0, encryptedSecretKey.length);

    System.arraycopy(hmac, 0, hmacPackage, encryptedSecretKey.length, hmac.length);

    // The plain secret is wiped only after both its uses, the encryption and the HMAC.
    SecureWipe.wipeBytes(plainSecretKey);
    plainSecretKey = null;

    if (this.debug) {
      System.out.println("hmacPackage[].length [" + hmacPackage.length + "]");
      System.out.println("hmacPackage [" + new String(Hex.encode(hmacPackage)) + "]");
    }
    return hmacPackage;
  }

  public boolean verify(Digest decryption, byte[] payload, byte[] signature)
    throws UnsupportedVersionException
  {
    if (this.debug) {
      System.out.println("isSignatureValid() called...");
    }
    // A signature shorter than block size plus MAC length is refused; extra trailing bytes are
    // ignored.
    byte[] encryptedSecretKey = new byte[decryption.getBlockSize()];
    byte[] recordedHmac = new byte[this.hmacEngine.getMacLength()];

    if (signature.length < encryptedSecretKey.length + recordedHmac.length) {
      return false;
    }

    // Example: with SecretKeyV2's block size of 257 and a MAC length m, bytes 0 to 256 are copied
    // here and bytes 257 to 256 + m below.
    System.arraycopy(signature, 0, encryptedSecretKey, 0, encryptedSecretKey.length);

    if (this.debug) {
      System.out.println("encryptedKey[].length [" + encryptedSecretKey.length + "]");
    }
    if (this.debug) {
      System.out.println("encryptedKey [" + new String(Hex.encode(encryptedSecretKey)) + "]");
    }

    System.arraycopy(signature, encryptedSecretKey.length, recordedHmac, 0, recordedHmac.length);

    if (this.debug) {
      System.out.println("hmac[].length [" + recordedHmac.length + "]");
    }
    if (this.debug) {
      System.out.println("hmac [" + new String(Hex.encode(recordedHmac)) + "]");
    }

    // For a SecretKeyV2 this is a PKCS#1 RSA decryption, and a block whose padding fails throws
    // UnsupportedVersionException instead of making verify return false.
    byte[] secretKey = decryption.hashBytes(encryptedSecretKey);

    if (this.debug) {
      System.out.println("decryptedKey[].length [" + secretKey.length + "]");
    }

    byte[] generatedHMac = this.hmacEngine.computeHmac(payload, secretKey);

    if (this.debug) {
      System.out.println("newHmac[].length [" + generatedHMac.length + "]");
    }
    if (this.debug) {
      System.out.println("newHmac [" + new String(Hex.encode(generatedHMac)) + "]");
    }

    // Compared in constant time; arrays of different lengths compare unequal, so a MAC length
    // mismatch yields false.
    return MessageDigest.isEqual(generatedHMac, recordedHmac);
  }
}
