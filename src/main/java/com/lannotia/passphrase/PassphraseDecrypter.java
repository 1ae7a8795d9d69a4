package com.lannotia.passphrase;

import com.lannotia.core.crypto.error.EncryptionException;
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

/**
 * Reads a packet made by PassphraseEncrypter: IV, then saltLength bytes of salt, then the
 * encrypted data; the salt length, the stretch loop and the cipher classes must stay the same in
 * both classes or packets will not decrypt.
 */
public class PassphraseDecrypter {
  // Length in bytes of the salt that follows the IV in the input.
  public final int saltLength = 32;
  
  // Number of digest rounds used to stretch the passphrase into the key.
  public final int stretchRounds = 1000;
  
  // Largest accepted input, in bytes.
  public final int maxInputLength = 1000 * 1024;
  
  private byte[] iv;
  
  boolean verbose = false;
  
  private byte[] salt;
  private byte[] output;
  private byte[] input;
  private byte[] passphrase;
  private byte[] key;
  
  SecureRandom random = null;
  
  Digest digest;
  
  public PassphraseDecrypter() {
    this.random = new SecureRandom();
  }
  
  public PassphraseDecrypter( SecureRandom instance ) {
    this.random = instance;
  }
  
  public void setVerbose( boolean verbose ) {
    this.verbose = verbose;
  }
  
  /**
   * Throws on a null input before any size check; the limit is 1000 * 1024 = 1024000 bytes, the
   * same as the encrypter's.
   */
  public void setInput( byte[] input ) throws BaseException {
    if ( input.length > maxInputLength ) {
      throw new BaseException();
    } else {
      this.input = input;
    }
  }
  
  /**
   * No minimum length is checked here, unlike the encrypter, so a passphrase that could never have
   * been used for encryption is still accepted.
   */
  public void setPassphrase( byte[] passphrase ) {
    this.passphrase = passphrase;
  }
  
  /**
   * Wipes the IV, salt and key and clears all internal fields.
   * 
   * <p><b>After calling this method you 
   * <em>must</em> call {@link #setInput(byte[])} and 
   * {@link #setPassphrase(byte[])} again before calling
   * {@link #decrypt()}.</b></p>
   */
  public void clear() {
    if ( iv != null ) {
      SecureWipe.wipeBytes( iv );
    }
    if ( salt != null ) {
      SecureWipe.wipeBytes( salt );
    }
    if ( key != null ) {
      SecureWipe.wipeBytes( key );
    }
    
    // The arrays are replaced with empty ones rather than null, so a decrypt() after clear() reads
    // past an empty input and fails instead of dereferencing null.
    iv = new byte[0];
    salt = new byte[0];
    output = new byte[0];
    input = new byte[0];
    key = new byte[0];
    passphrase = new byte[0];
    
    if ( digest != null ) {
      digest.reset();
    }
    // Only a request to the JVM; the wiped arrays above are what actually remove the secrets.
    System.gc();
  }
  
  /**
   * Decrypts the input packet.  The packet starts with the IV
   * (initialization vector), followed by {@link #saltLength} bytes
   * of salt and then the encrypted data.  The key is derived from
   * the salt and the passphrase.
   */
  @SuppressWarnings( "unused" )
  // elapsedTime is recorded but never read.
  public byte[] decrypt() throws EncryptionException {
    BlockCipher myCipher = new AESEngine();
    CBCBlockCipher myCipherMode = null;
    PaddedBufferedBlockCipher cipher = null;
    try {
      // Separate the IV
      iv = new byte[myCipher.getBlockSize()];
      // An input shorter than the IV plus saltLength makes one of these copies or the array size
      // below throw before any decryption starts.
      System.arraycopy( input, 0, iv, 0, iv.length );
      
      // Separate the salt
      this.salt = new byte[ saltLength ];
      System.arraycopy( input, iv.length, this.salt, 0, saltLength );
      
      // Separate the encrypted data
      byte[] savedInput = new byte[ this.input.length - saltLength - iv.length ];
      System.arraycopy( input, saltLength + iv.length, savedInput, 0, this.input.length - saltLength - iv.length );
      // Replaces the whole packet with the encrypted data alone, so a second decrypt() without a
      // new setInput() would read the wrong bytes as IV and salt.
      this.input = savedInput;
      
      long elapsedTime = 0;
      
      // Must come after the salt is separated, since stretchKey() reads this.salt.
      key = stretchKey();
      
      if ( true == verbose ) {
        System.out.println( "doDecryption() called..." );
        elapsedTime = System.currentTimeMillis();
      }
      
      ParametersWithIV keyParameterSpec = new ParametersWithIV( new KeyParameter( key ), iv );
      myCipherMode = new CBCBlockCipher( myCipher );
      cipher = new PaddedBufferedBlockCipher( myCipherMode );
      // false selects decryption with the stretched key and the IV from the packet.
      cipher.init( false, keyParameterSpec );
      
      // Only an upper bound; the final call below may return fewer bytes.
      int size = cipher.getOutputSize( input.length );
      output = new byte[ size ];
      
      if ( true == verbose ) {
        System.out.println( "       size: " + size );
      }
      int olen = cipher.processBytes( input, 0, input.length, output, 0 );
      olen += cipher.doFinal( output, olen );
      // Trims the output to the bytes actually produced, so callers get no trailing zeros.
      if ( olen < size ) {
        if ( verbose ) {
          System.out.println( "olen < size: [" + olen + "] < [" + size + "]" );
        }
        byte[] tmpOut = new byte[ olen ];
        System.arraycopy( output, 0, tmpOut, 0, olen );
        output = tmpOut;
      }
      
      return output;
      
    } catch ( InvalidCipherTextException ex ) {
      // A wrong passphrase or a damaged packet surfaces here as an EncryptionException.
      throw new EncryptionException( ex.getMessage() );
      
    } finally {
      if ( cipher != null ) {
        cipher.reset();
      }
      if ( myCipherMode != null ) {
        myCipherMode.reset();
      }
      if ( myCipher != null ) {
        myCipher.reset();
      }
    }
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
    
    digest = new SHA256Digest();
    // Each round feeds salt, the round index as four little-endian bytes, then the passphrase;
    // e.g. round 258 adds 0x02, 0x01, 0x00, 0x00. The digest runs on across rounds and is finished
    // only once after the loop.
    for ( int idx = 0 ; idx < stretchRounds ; idx++ ) {
      digest.update( salt, 0, salt.length );
      digest.update( (byte) ( idx & 0xff ) );
      digest.update( (byte) ( ( idx >> 8 ) & 0xff ) );
      digest.update( (byte) ( ( idx >> 16 ) & 0xff ) );
      digest.update( (byte) ( ( idx >> 24 ) & 0xff ) );
      digest.update( passphrase, 0, passphrase.length );
    }
    byte[] hash = new byte[ digest.getDigestSize() ];
    digest.doFinal( hash, 0 );
    
    return hash;
  }
}
