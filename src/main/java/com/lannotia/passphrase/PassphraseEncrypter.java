/*
 * Encrypts a byte array under a passphrase with AES in CBC mode with padding and returns one
 * packet: a random IV, a random 32-byte salt, then the ciphertext. The key comes from stretchKey,
 * which feeds 1000 rounds of salt, round counter and passphrase into one SHA-256. Callers set the
 * input and passphrase, call encrypt, and may then call clear to wipe the IV, salt and key. Each
 * encrypt draws a new salt and IV from the shared SecureRandom.
 */
package com.lannotia.passphrase;

import com.lannotia.core.crypto.error.EncryptionException;
import com.lannotia.core.crypto.error.UnsupportedVersionException;
import com.lannotia.core.crypto.wipe.SecureWipe;
import com.lannotia.core.error.BaseException;

import java.security.SecureRandom;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

public class PassphraseEncrypter {
  SecureRandom random;
  
  boolean verbose = false;
  
  private byte[] iv;
  private byte[] salt;
  private byte[] input;
  private byte[] output;
  private byte[] passphrase;
  
  private byte[] key;
  
  private Digest digest;
  
  public PassphraseEncrypter() {
    this.random = new SecureRandom();
  }
  
  /**
   * The instance is used as given; null fails at the first nextBytes in encrypt.
   */
  public PassphraseEncrypter( SecureRandom instance ) {
    this.random = instance;
  }
  
  public void setVerbose( boolean verbose ) {
    this.verbose = verbose;
  }
  
  public void setInput( byte[] input ) throws BaseException {
    // Accepts at most 1024000 bytes; a larger array throws BaseException and leaves any earlier
    // input in place.
    if ( input.length > 1024000 ) {
      throw new BaseException();
    } else {
      this.input = input;
    }
  }
  
  public void setPassphrase( byte[] passphrase ) throws EncryptionException {
    // The minimum is counted in bytes of the given array, not in characters.
    if ( passphrase.length < 8 ) {
      throw new EncryptionException( "That passphrase is too short!  Minimum length is '8' characters" );
    } else {
      this.passphrase = passphrase;
    }
  }
  
  /**
   * Does nothing; see {@link #clear()} for wiping internal state.
   */
  public void reset() {
  }
  
  /**
   * Wipes the IV, salt and key and clears all internal fields.
   * 
   * <p><b>After calling this method you 
   * <em>must</em> call {@link #setInput(byte[])} and 
   * {@link #setPassphrase(byte[])} again before calling
   * {@link #encrypt()}.</b></p>
   */
  public void clear() {
    // Only iv, salt and key are overwritten in place; the input, output and passphrase arrays are
    // just replaced.
    if ( iv != null ) {
      SecureWipe.wipeBytes( iv );
    }
    if ( salt != null ) {
      SecureWipe.wipeBytes( salt );
    }
    if ( key != null ) {
      SecureWipe.wipeBytes( key );
    }
    
    // Empty arrays rather than null, so encrypt after clear with no new input runs on zero bytes
    // with an empty passphrase and returns 64 bytes: 16 IV, 32 salt and one padding block.
    iv = new byte[0];
    salt = new byte[0];
    input = new byte[0];
    output = new byte[0];
    key = new byte[0];
    passphrase = new byte[0];
    
    if ( digest != null ) {
      digest.reset();
    }
    System.gc();
  }
  
  /**
   * Derives the key from the passphrase and a fresh random salt,
   * encrypts the input with a fresh random IV and returns the IV,
   * the salt and the encrypted data joined in that order.
   */
  public byte[] encrypt() throws UnsupportedVersionException {
    // A new salt each call gives a different key for the same passphrase.
    salt = generateSalt();
    
    long elapsedTime = 0;
    
    // stretchKey reads the salt and passphrase fields, so the salt must be set before it runs.
    key = stretchKey();

    if ( true == verbose ) {
      System.out.println( "doEncryption() called..." );
      elapsedTime = System.currentTimeMillis();
    }
    
    BlockCipher engine = null;
    CBCBlockCipher cbcBlockCipher = null;
    PaddedBufferedBlockCipher cipher = null;
    try {
      engine = new AESEngine();
      iv = new byte[ engine.getBlockSize() ];
      random.nextBytes( iv );
      cbcBlockCipher = new CBCBlockCipher( engine );
      cipher = new PaddedBufferedBlockCipher( cbcBlockCipher );
      cipher.init( true, new ParametersWithIV( new KeyParameter( key ), iv ) );
      // PaddedBufferedBlockCipher pads with PKCS7 by default, adding 1 to 16 bytes, so 20 bytes of
      // input gives 32 and 32 gives 48.
      output = new byte[ cipher.getOutputSize( input.length ) ];
      int packetSize = cipher.processBytes( input, 0, input.length, output, 0 );
      packetSize += cipher.doFinal( output, packetSize );
      
      // Prepend the IV and the salt to the encrypted data
      byte[] result = new byte[ (iv.length + salt.length + output.length ) ];
      // Layout: IV at offsets 0 to 15, salt at 16 to 47, ciphertext from 48, the order in which
      // PassphraseDecrypter splits it.
      System.arraycopy( iv, 0, result, 0, iv.length );
      System.arraycopy( salt, 0, result, iv.length, salt.length );
      System.arraycopy( output, 0, result, iv.length + salt.length, output.length );
      output = result;
      
      return output;
    } catch ( InvalidCipherTextException ex ) {
      throw new UnsupportedVersionException( ex.getMessage() );
      
    } finally {
      // Resetting in finally clears cipher state whether or not encryption succeeded; the key
      // array stays until clear.
      if ( cipher != null ) {
        cipher.reset();
      }
      if ( cbcBlockCipher != null ) {
        cbcBlockCipher.reset();
      }
      if ( engine != null ) {
        engine.reset();
      }
    }
  }
  
  private byte[] generateSalt() {
    if ( true == verbose ) {
      System.out.println( "setSalt() called..." );
    }
    // 32 bytes, matching PassphraseDecrypter.saltLength, which the packet layout relies on.
    byte[] localSalt = new byte[ 32 ];
    random.nextBytes( localSalt );
    return localSalt;
  }
  
  @SuppressWarnings( "unused" )
  // elapsedTime and defaultElapsedTime are never read.
  private byte[] stretchKey() {
    long elapsedTime = 0;
    long defaultElapsedTime = 0;
    if ( true == verbose ) {
      System.out.println( "" );
      System.out.println( "saltAndStretch() called..." );
      elapsedTime = System.currentTimeMillis();
    }
    
    // A new digest each call. All 1000 rounds extend one running hash rather than rehashing the
    // previous output, with the counter fed as 4 little-endian bytes; round 258, for example, adds
    // 0x02, 0x01, 0x00, 0x00.
    digest = new SHA256Digest();
    for ( int idx = 0 ; idx < 1000 ; idx++ ) {
      digest.update( salt, 0, salt.length );
      digest.update( (byte) ( idx & 0xff ) );
      digest.update( (byte) ( ( idx >> 8 ) & 0xff ) );
      digest.update( (byte) ( ( idx >> 16 ) & 0xff ) );
      digest.update( (byte) ( ( idx >> 24 ) & 0xff ) );
      digest.update( passphrase, 0, passphrase.length );
    }
    byte[] hash = new byte[ digest.getDigestSize() ];
    // doFinal also resets the digest; the 32-byte result serves as an AES-256 key.
    digest.doFinal( hash, 0 );
    
    return hash;
  }
}
