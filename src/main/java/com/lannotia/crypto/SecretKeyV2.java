/*
 * Encrypts one payload in hybrid form under an RSA key held as RSAKeyParameters. update stores the
 * payload; finish draws a fresh 32-byte AES key and 16-byte IV, encrypts the payload with AES-CBC,
 * encrypts key and IV each with PKCS#1 RSA, and joins the three results. hashBytes decrypts one
 * RSA block with the same parameters, which SignerV2 uses to recover a signing secret. getLabel
 * and setLabel write and read the key as decimal modulus and exponent in tags, and the hex-encoded
 * MD5 of that text backs toBase64 and getAlgorithm.
 */
package com.lannotia.crypto;

import com.lannotia.core.crypto.api.Digest;
import com.lannotia.core.crypto.error.UnsupportedVersionException;
import com.lannotia.core.crypto.wipe.SecureWipe;
import com.lannotia.core.error.BaseException;
import com.lannotia.xml.TagExtractor;

import java.math.BigInteger;
import java.security.SecureRandom;

import org.bouncycastle.crypto.AsymmetricBlockCipher;
import org.bouncycastle.crypto.DataLengthException;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.crypto.encodings.PKCS1Encoding;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.AESLightEngine;
import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.util.encoders.Hex;

public class SecretKeyV2 extends AbstractRecord
   implements Digest
{
   /**
    * Set by the first constructor or by setLabel, and null otherwise and after clear; getLabel and
    * every RSA method need it.
    */
   private RSAKeyParameters keyParams;
   private byte[] payload;
   private SecureRandom random;

   public SecretKeyV2(RSAKeyParameters keyParams, SecureRandom random)
   {
      this.keyParams = keyParams;
      this.random = random;
   }

   /**
    * random may be null; getDigestValue then creates one, but generateIv does not.
    */
   public SecretKeyV2(SecureRandom random)
   {
      this.random = random;
   }

   public RSAKeyParameters getHashFunction()
   {
      return this.keyParams;
   }

   @Override
   public int getCount() {
      return 2; }

   public int getBlockSize() {
      // SignerV2.verify reads this as the length of the encrypted key at the start of a signature.
      return 257;
   }

   public String getLabel()
   {
      StringBuffer buf = new StringBuffer("<public-key>");
      buf.append("<modulus>");
      buf.append(this.keyParams.getModulus().toString());
      buf.append("</modulus>");
      buf.append("<exponent>");
      buf.append(this.keyParams.getExponent().toString());
      buf.append("</exponent>");
      buf.append("</public-key>");
      return buf.toString();
   }

   public void setLabel(String pubKey)
   {
      try {
         // Any failure to extract or parse either tag is rethrown as UnsupportedVersionException
         // through sneakyThrow, so callers can receive it though the method declares nothing.
         BigInteger mod = new BigInteger(TagExtractor.extractTag("modulus", pubKey));

         BigInteger exp = new BigInteger(TagExtractor.extractTag("exponent", pubKey));

         // false marks the parameters as a public key for the RSA engine.
         this.keyParams = new RSAKeyParameters(false, mod, exp);
      } catch (Exception e)
      {
         throw sneakyThrow(new UnsupportedVersionException("Public key corrupted: " + e.getMessage()));
      }
   }

   public void update(byte[] payload)
      throws BaseException
   {
      // Payloads above 1024000 bytes are refused; exactly 1024000 passes. The array is kept by
      // reference, so clear wipes the caller's copy.
      if (payload.length > 1024000) {
         throw new BaseException("input size [" + payload.length + "] exceeds maximum size [" + 1024000 + "]");
      }
      this.payload = payload;
   }

   public byte[] getDigestValue()
   {
      if (this.random == null) {
         System.out.println("getDigestValue() called, secureRandom == NULL!?!, instantiating new SecureRandom...");

         this.random = new SecureRandom();
      }
      // 32 random bytes make an AES-256 key.
      byte[] key = new byte[32];
      this.random.nextBytes(key);
      return key;
   }

   private byte[] generateIv()
   {
      AESLightEngine engine = new AESLightEngine();
      // The AES block size, 16 bytes, so the IV is one full block as CBC requires.
      byte[] rawIv = new byte[engine.getBlockSize()];
      this.random.nextBytes(rawIv);
      return rawIv;
   }

   private byte[] doEncryption(byte[] key, byte[] iv, byte[] payload)
      throws UnsupportedVersionException
   {
      long start = 0L;
      // strict comes from the superclass; when set, the method prints progress and the elapsed
      // milliseconds.
      if (strict) {
         System.out.println("");
         System.out.println("doEncryption() called...");
         start = System.currentTimeMillis();
      }

      byte[] returnBytes = new byte[0];
      try {
         ParametersWithIV params = new ParametersWithIV(new KeyParameter(key), iv);

         // PaddedBufferedBlockCipher pads with PKCS#7 by default, so a 20-byte payload becomes 32
         // bytes and a 32-byte payload 48, as a whole padding block is added when the length is
         // already a multiple of 16.
         PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(new AESEngine()));

         cipher.init(true, params);

         // An upper bound on the output; doFinal reports the bytes actually written, and the array
         // is trimmed below if fewer were.
         int size = cipher.getOutputSize(payload.length);

         returnBytes = new byte[size];

         int olen = cipher.processBytes(payload, 0, payload.length, returnBytes, 0);

         olen += cipher.doFinal(returnBytes, olen);

         if (olen < size) {
            if (strict) {
               System.out.println("olen < size: [" + olen + "] < [" + size + "]");
            }

            byte[] tmp = new byte[olen];
            System.arraycopy(returnBytes, 0, tmp, 0, olen);
            returnBytes = tmp;
         }
      } catch (InvalidCipherTextException e) {
         throw new UnsupportedVersionException(e.getMessage());
      }

      if (strict) {
         long finish = System.currentTimeMillis();
         System.out.println("");
         System.out.println("doEncryption() called... FINISHED [" + (finish - start) + "] ms");
      }

      return returnBytes;
   }

   public byte[] hashBytes(byte[] key)
      throws UnsupportedVersionException
   {
      byte[] tmpKey = new byte[0];
      try {
         AsymmetricBlockCipher tmpCipher = new PKCS1Encoding(new RSAEngine());

         // false selects decryption; PKCS1Encoding checks and strips the padding, so a block whose
         // padding does not check out raises InvalidCipherTextException, reported as
         // UnsupportedVersionException.
         tmpCipher.init(false, this.keyParams);

         tmpKey = tmpCipher.processBlock(key, 0, key.length);
      } catch (InvalidCipherTextException e) {
         throw new UnsupportedVersionException(e.getMessage());
      } catch (DataLengthException e) {
         throw new UnsupportedVersionException("input byte array too long to decrypt: " + e.getMessage());
      }

      return tmpKey;
   }

   public byte[] transformBlock(byte[] key)
      throws UnsupportedVersionException
   {
      try
      {
         AsymmetricBlockCipher tmpCipher = new PKCS1Encoding(new RSAEngine());

         tmpCipher.init(true, this.keyParams);

         return tmpCipher.processBlock(key, 0, key.length);
      } catch (InvalidCipherTextException e) {
         throw new UnsupportedVersionException(e.getMessage());
      } catch (DataLengthException e) {
         throw new UnsupportedVersionException("input byte array too long to encrypt: " + e.getMessage());
      }
   }

   // Output layout: encrypted IV, encrypted symmetric key, encrypted payload.
   public byte[] finish()
      throws UnsupportedVersionException
   {
      byte[] output = new byte[0];
      byte[] symmetricKey = new byte[0];
      byte[] sKey = new byte[0];
      byte[] encryptedPayload = new byte[0];
      byte[] iv = new byte[0];
      byte[] encryptedIv = new byte[0];
      try {
         // Must come before generateIv, because only getDigestValue replaces a null random. A
         // null payload from a missing update call fails inside doEncryption.
         symmetricKey = getDigestValue();
         iv = generateIv();
         // Every step runs before anything is assembled, so a failure in any of them throws and
         // the finally block still wipes what was produced.
         encryptedPayload = doEncryption(symmetricKey, iv, this.payload);
         sKey = transformBlock(symmetricKey);
         encryptedIv = transformBlock(iv);

         // Each RSA result is one modulus-length block, so with a 2048-bit key and a 20-byte
         // payload the output is 256 + 256 + 32 = 544 bytes.
         output = new byte[encryptedIv.length + sKey.length + encryptedPayload.length];

         System.arraycopy(encryptedIv, 0, output, 0, encryptedIv.length);
         System.arraycopy(sKey, 0, output, encryptedIv.length, sKey.length);
         System.arraycopy(encryptedPayload, 0, output, encryptedIv.length + sKey.length, encryptedPayload.length);
         return output;
      }
      finally
      {
         // output holds its own copies, so wiping these arrays after the return value is built
         // leaves the returned bytes intact.
         SecureWipe.wipeBytes(symmetricKey);
         SecureWipe.wipeBytes(sKey);
         SecureWipe.wipeBytes(iv);
         SecureWipe.wipeBytes(encryptedIv);
         SecureWipe.wipeBytes(encryptedPayload);
      }
   }

   public byte[] toCompressedXml()
   {
      byte[] xml = getLabel().getBytes();

      MD5Digest digest = new MD5Digest();

      digest.update(xml, 0, xml.length);

      byte[] compressed = new byte[digest.getDigestSize()];

      digest.doFinal(compressed, 0);

      return compressed;
   }

   public byte[] toBase64()
   {
      // Hex.encode turns the 16 MD5 bytes into 32 ASCII hex characters.
      return Hex.encode(toCompressedXml());
   }

   public String getAlgorithm()
   {
      return toSpacedString(toBase64(), 2);
   }

   @Override
   public void clear()
   {
      if (this.payload != null) {
         SecureWipe.wipeBytes(this.payload);
         this.payload = null;
      }
      // After this, getLabel and the RSA methods need setLabel first, and finish needs update
      // again.
      this.keyParams = null;
      System.gc();
   }

   // Rethrows a checked exception without declaring it.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
   {
      throw (T) thrown;
   }
}
