/*
 * Encrypts one buffer under an RSA public key. update stores the plaintext. finish encrypts it
 * with AES-CBC under a new random 32-byte key and a random IV, encrypts the key and IV with raw
 * RSA, and returns them ahead of the ciphertext. The public key is set and read as a small XML
 * document through setLabel and getLabel, and its MD5 fingerprint is available in hex. update and
 * setLabel must both run before finish.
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
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.AESLightEngine;
import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.util.encoders.Hex;

public class SecretKeyV1
extends AbstractRecord
implements Digest
{
	private SecureRandom random;
	private byte[] inputData;

	/**
	 * RSA public key used by finish, hashBytes, transformBlock and the XML methods; it stays null
	 * until setLabel runs and again after clear.
	 */
	private RSAKeyParameters publicKeyParams;

	
	public SecretKeyV1(SecureRandom random)
	{
		this.random = random;
	}


	public RSAKeyParameters getHashFunction()
	{
		return publicKeyParams;
	}


	@Override
	public int getCount()
	{
		return 1;
	}

    
	public int getBlockSize()
	{
		return 257;
	}
	
	
	/**
	 * Writes modulus and exponent as decimal strings, the same form setLabel reads back with
	 * BigInteger's string constructor.
	 */
	public String getLabel()
	{
		StringBuffer xmlBuffer = new StringBuffer();
		
		xmlBuffer.append("<public-key>");
		
		xmlBuffer.append("<modulus>");
		xmlBuffer.append(publicKeyParams.getModulus().toString());
		xmlBuffer.append("</modulus>");
		
		xmlBuffer.append("<exponent>");
		xmlBuffer.append(publicKeyParams.getExponent().toString());
		xmlBuffer.append("</exponent>");

		xmlBuffer.append("</public-key>");
		
		return xmlBuffer.toString();
	}
	
	
	/**
	 * Any failure while extracting or parsing either value, such as a non-numeric tag, leaves
	 * publicKeyParams unchanged and surfaces as UnsupportedVersionException.
	 */
	public void setLabel(String xml)
	{
		try
		{
			BigInteger modulus = new BigInteger(TagExtractor.extractTag("modulus",xml));
			BigInteger exponent = new BigInteger(TagExtractor.extractTag("exponent",xml));
			
			publicKeyParams = new RSAKeyParameters(false,modulus,exponent);
		}
		catch (Exception e)
		{
			// thrown without being declared by this method
			throw sneakyThrow(new UnsupportedVersionException("Public key corrupted: " + e.getMessage()));
		}
	}
	
	
	/**
	 * Keeps the caller's array by reference, so later changes to it, or a call to clear, affect
	 * what finish encrypts. 1024000 bytes is accepted; 1024001 is rejected.
	 */
	public void update(byte[] inputBytes)
	throws
		BaseException
	{
		if (inputBytes.length > 1024000)
		{
			throw new BaseException("input size [" + inputBytes.length + "] exceeds maximum size [" + 1024000 + "]");
		}
		
		inputData = inputBytes;
	}
	
	
	/**
	 * 32 new random bytes on each call. finish() uses them as the key for doEncryption.
	 */
	public byte[] getDigestValue()
	{
		byte[] randomBlock = null;

        randomBlock = new byte[32];

		random.nextBytes(randomBlock);

		return randomBlock;
	}
	
	
	private byte[] generateRandomPadding()
	{
		AESLightEngine cipher = new AESLightEngine();
		
		byte[] iv = new byte[cipher.getBlockSize()]; // one cipher block long

		random.nextBytes(iv);
		
		return iv;
	}


	/**
	 * AES in CBC mode with the buffered cipher's default PKCS#7 padding; the key length comes from
	 * keyBytes, so the 32 bytes passed by finish give AES-256.
	 */
	private byte[] doEncryption(
		byte[] keyBytes,
		byte[] iv,
		byte[] in)
	throws
		UnsupportedVersionException
	{
        long start = 0;

		if (strict)
		{
			System.out.println("");
			System.out.println("doEncryption() called...");
			start = System.currentTimeMillis();
		}
		
		PaddedBufferedBlockCipher cipher = null;

        ParametersWithIV encryptParamsWithIV = null;
		KeyParameter key = null;
		byte[] out = null;
		int olen = -1;
		
		try
		{
			key = new KeyParameter(keyBytes);

            encryptParamsWithIV = new ParametersWithIV(key, iv);

			cipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(new AESEngine()));

			cipher.init(true,encryptParamsWithIV);
			// out is sized from cipher.getOutputSize(in.length) before processing and trimmed below to the olen
			// bytes actually written.
			out = new byte[cipher.getOutputSize(in.length)];
			
			// Padding always adds 1 to 16 bytes: 20 input bytes give 32 output bytes, and 32 input
			// bytes give 48 because a full padding block is appended.
			olen = cipher.processBytes(in,0,in.length,out,0); // in, int inOff, int len, byte[] out, int outOff
			olen += cipher.doFinal(out,olen);
			
			if (olen  < out.length)
			{
				if  (strict)
				{
					System.out.println("olen < size: [" + olen + "] < [" + out.length + "]");
				}
				
				byte[] tmp = new byte[olen];
				
				System.arraycopy(out,0,tmp,0,olen);
				
				out = tmp;
			}
		}
		catch(InvalidCipherTextException covse)
		{
			throw new UnsupportedVersionException(covse.getMessage());
		}
		
		if  (strict)
		{
			long time = System.currentTimeMillis();
			long total = time - start;
			
			System.out.println("");
			System.out.println("doEncryption() called... FINISHED [" + total + "] ms");
		}

		return out;
	}
	
	
	/**
	 * Raw RSA public-key operation in the decrypt direction. Shorter results are right-aligned
	 * into 32 bytes, so 30 bytes land at offsets 2 to 31. A result over 32 bytes gives a negative
	 * destPos, and System.arraycopy throws IndexOutOfBoundsException.
	 */
	public byte[] hashBytes(byte[] inputBytes)
	throws
		UnsupportedVersionException
	{
		AsymmetricBlockCipher rsa = null;
		byte[] decryptedBytes = null;
		byte[] ret = null;
		int expectedOutputLength = 32; /* 32 Bytes = 256 Bits */
		
		try
		{
			rsa = new RSAEngine();
			rsa.init(false,publicKeyParams);

			decryptedBytes = rsa.processBlock(inputBytes,0,inputBytes.length);
			
			if (decryptedBytes.length == expectedOutputLength)
			{
				ret = decryptedBytes;
			}
			else
			{
				ret = new byte[expectedOutputLength];
				
				System.arraycopy(
					decryptedBytes,
					0, // srcPos
					ret,
					ret.length - decryptedBytes.length, // destPos
					decryptedBytes.length); // length
			}
		}
		catch(InvalidCipherTextException crece)
		{
			throw new UnsupportedVersionException(crece.getMessage());
		}
		catch(DataLengthException dlne)
		{
			throw new UnsupportedVersionException("input byte array too long to decrypt: " + dlne.getMessage());
		}

		return ret;
	}
	
	
	/**
	 * Raw RSA with the public key and no padding. The output is one modulus-length block; input
	 * too large for the modulus raises DataLengthException, rethrown as
	 * UnsupportedVersionException.
	 */
	public byte[] transformBlock(byte[] inputBytes)
	throws
		UnsupportedVersionException
	{
		AsymmetricBlockCipher rsa = null;
		byte[] ret = null;
		
		try
		{
			rsa = new RSAEngine();
			rsa.init(true,publicKeyParams);
			
			ret = rsa.processBlock(inputBytes,0,inputBytes.length);
		}
		catch(InvalidCipherTextException crece)
		{
			throw new UnsupportedVersionException(crece.getMessage());
		}
		catch(DataLengthException dlne)
		{
			throw new UnsupportedVersionException("input byte array too long to encrypt: " + dlne.getMessage());
		}
		
		return ret;
	}
	
    
	/**
	 * Requires update and setLabel first. Each call draws a new AES key and IV, so the same
	 * plaintext gives different output every time. The output length is two RSA blocks plus the
	 * padded ciphertext.
	 */
	public byte[] finish()
	throws
		UnsupportedVersionException
	{
        byte[] decryptedRandomXor = new byte[0];
		byte[] encryptedFile = new byte[0];
		byte[] cipherKeyBytes = new byte[0];
		
		byte[] encryptedRandomKey = new byte[0];
		byte[] cipherPadding = new byte[0];
		byte[] paddingIV = new byte[0];
		
		try
		{
			decryptedRandomXor = getDigestValue();
			paddingIV = generateRandomPadding();

			encryptedFile = doEncryption(
				decryptedRandomXor,
				paddingIV,
				inputData);

			// Each RSA result is one modulus-length block, so the two encrypted parts fill
			// fixed-size slots at the start of the output.
			cipherKeyBytes = transformBlock(decryptedRandomXor);
			
			cipherPadding = transformBlock(paddingIV);

			// layout: [cipherPadding][cipherKeyBytes][encryptedFile]
			byte[] ret = new byte[cipherPadding.length + cipherKeyBytes.length + encryptedFile.length];
			
			System.arraycopy(
				cipherPadding,
				0,
				ret,
				0,
				cipherPadding.length);
			
			System.arraycopy(
				cipherKeyBytes,
				0,
				ret,
				cipherPadding.length,
				cipherKeyBytes.length);
			
			System.arraycopy(
				encryptedFile,
				0,
				ret,
				cipherPadding.length + cipherKeyBytes.length,
				encryptedFile.length);

			return ret;
		}
		finally
		{
			// These arrays are wiped only after being copied into ret, so the returned array is
			// unaffected.
			SecureWipe.wipeBytes(decryptedRandomXor);
			SecureWipe.wipeBytes(cipherKeyBytes);
			SecureWipe.wipeBytes(paddingIV);
			SecureWipe.wipeBytes(cipherPadding);

			SecureWipe.wipeBytes(encryptedFile);
		}
	}
    

    /**
     * MD5 over getLabel's bytes, giving a 16-byte fingerprint that changes whenever the modulus or
     * exponent changes.
     */
    public byte[] compressXml()
    {
        byte[] xmlBytes = getLabel().getBytes();

        MD5Digest digest = new MD5Digest();
        
        digest.update(
            xmlBytes,
            0,
            xmlBytes.length);
        
        byte[] compressed = new byte[digest.getDigestSize()];
        digest.doFinal(compressed,0);
        
        return compressed;
    }

	
	public byte[] getEncodedXml()
	{
		return Hex.encode(compressXml());
	}


	public String getAlgorithm()
	{
		return toSpacedString(getEncodedXml(),2);
	}


	/**
	 * Wipes the stored input, which is the array the caller passed to update, and drops the public
	 * key; update and setLabel are both needed again before finish.
	 */
	@Override
	public void clear()
	{
		if (inputData != null)
		{
			SecureWipe.wipeBytes(inputData);
			
			inputData = null;
		}
		
		publicKeyParams = null;
		
		System.gc();
	}


	/**
	 * At the call site T is inferred as RuntimeException, so no throws clause is required. The
	 * unchecked cast is erased, so the checked exception passes through unchanged. The
	 * RuntimeException return type only lets callers write throw sneakyThrow(...); nothing is ever
	 * returned.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown)
	throws
		T
	{
		throw (T) thrown;
	}
}
