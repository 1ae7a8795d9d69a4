/*
 * Keeps an RSA private key in CRT form (keyParams) and its passphrase-protected form
 * (encryptedKey), and converts between them. generate serializes keyParams to DER PrivateKeyInfo
 * bytes and encrypts them with passphraseKey. load reverses this: it decrypts encryptedKey and
 * parses the result back into keyParams. keyParams is assigned only in load, so load must succeed
 * before generate, encrypt or decrypt. The fingerprint methods hash encryptedKey, and destroy and
 * clear wipe the byte fields in place.
 */
package com.lannotia.crypto;

import com.lannotia.core.crypto.api.Key;
import com.lannotia.core.crypto.error.CryptoException;
import com.lannotia.core.crypto.error.EncryptionException;
import com.lannotia.core.crypto.error.UnsupportedVersionException;
import com.lannotia.core.crypto.wipe.SecureWipe;
import com.lannotia.passphrase.PassphraseDecrypter;
import com.lannotia.passphrase.PassphraseEncrypter;
import com.lannotia.core.error.BaseException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.SecureRandom;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OutputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.RSAPrivateKey;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.crypto.AsymmetricBlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.DataLengthException;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;
import org.bouncycastle.util.encoders.Hex;

public class HmacKeyV1
extends AbstractRecord
implements CipherParameters,Key
{
	/**
	 * Set true after a successful load; generate and clear set it back to false.
	 */
	private boolean decrypted = false;
	private RSAPrivateCrtKeyParameters keyParams;
	private byte[] secretBytes;
	private byte[] encryptedKey;	
	/**
	 * Passphrase handed to the passphrase encrypter and decrypter; it is held by reference, so
	 * destroy and clear wipe the caller's array.
	 */
	private byte[] passphraseKey;
	private SecureRandom random = null;
	
	
	private HmacKeyV1()
	{
	}


	public HmacKeyV1(SecureRandom random)
	{
		this.random = random;
	}


	@Override
	public int getCount()
	{
		return 1;
	}

	
	/**
	 * Builds a PKCS#8 PrivateKeyInfo: an rsaEncryption identifier with NULL parameters wrapping
	 * the PKCS#1 RSAPrivateKey with all eight CRT values, DER-encoded in memory. Requires
	 * keyParams; a writer IOException is rethrown as UnsupportedVersionException.
	 */
	private byte[] serialize()
	throws
		UnsupportedVersionException
	{
		ByteArrayOutputStream baos = null;
		ASN1OutputStream asn1Out = null;
		AlgorithmIdentifier algorithmDetails = null;
		RSAPrivateKey privateKeyStructure = null;
		PrivateKeyInfo keyInfo = null;

		try
		{
			baos = new ByteArrayOutputStream();
			asn1Out = ASN1OutputStream.create(baos, ASN1Encoding.DER);

            algorithmDetails = new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption,DERNull.INSTANCE);

			privateKeyStructure = new RSAPrivateKey(
				keyParams.getModulus(),
				keyParams.getPublicExponent(),
				keyParams.getExponent(),
                keyParams.getP(),
                keyParams.getQ(),
                keyParams.getDP(),
                keyParams.getDQ(),
                keyParams.getQInv());

			keyInfo = new PrivateKeyInfo(
				algorithmDetails,
				privateKeyStructure.toASN1Primitive());

			asn1Out.writeObject(keyInfo);

			return baos.toByteArray();
		}
		catch (IOException ioe)
		{
			throw new UnsupportedVersionException(ioe.getMessage());
		}
		finally
		{
			try { if (asn1Out != null) asn1Out.close(); } catch(IOException ioe) {}
			try { if (baos != null) baos.close(); } catch(IOException ioe) {}
			
			asn1Out = null;
			baos = null;

			algorithmDetails = null;
			privateKeyStructure = null;
			keyInfo = null;
		}
	}


	/**
	 * Reverses serialize: it reads one ASN.1 object as PrivateKeyInfo, parses the nested
	 * RSAPrivateKey and copies the values in the order serialize wrote them. If the first object
	 * is not a sequence, the cast fails with ClassCastException, which is not converted.
	 */
	private RSAPrivateCrtKeyParameters deserialize(byte[] keyBytes)
	throws
		UnsupportedVersionException
	{
		ByteArrayInputStream bais = null;
		ASN1InputStream asn1In = null;
		ASN1Sequence keyInfoDet = null;
		ASN1Sequence privateKeySequence = null;
        RSAPrivateKey deDetails = null;
		
		try
		{
			bais = new ByteArrayInputStream(keyBytes);
			asn1In = new ASN1InputStream(bais);
			keyInfoDet = (ASN1Sequence)asn1In.readObject();

			PrivateKeyInfo privateKeyInfo = PrivateKeyInfo.getInstance(keyInfoDet);
			privateKeySequence = ASN1Sequence.getInstance(privateKeyInfo.parsePrivateKey());
			
			deDetails = RSAPrivateKey.getInstance(privateKeySequence);

			return new RSAPrivateCrtKeyParameters(
				deDetails.getModulus(),
				deDetails.getPublicExponent(),
				deDetails.getPrivateExponent(),
				deDetails.getPrime1(),
				deDetails.getPrime2(),
				deDetails.getExponent1(),
				deDetails.getExponent2(),
				deDetails.getCoefficient());
		}
		catch (IOException ioe)
		{
			throw new UnsupportedVersionException(ioe.getMessage());
		}
		finally
		{
			try { if (asn1In != null) asn1In.close(); } catch(IOException ioe) {}
			try { if (bais != null) bais.close(); } catch(IOException ioe) {}

			bais = null;
			asn1In = null;
			keyInfoDet = null;
			privateKeySequence = null;
			deDetails = null;
		}
	}
	

	public byte[] getKeyBytes()
	{
		return encryptedKey;
	}
	
	
	/**
	 * Stores the encrypted key blob that load decrypts and the fingerprint methods hash; the array
	 * is kept by reference, so clear wipes the caller's array.
	 */
	public void setSalt(byte[] keyBytes)
	{
		this.encryptedKey = keyBytes;
	}
	
	
	public void setNonce(byte[] passphraseKey)
	{
		this.passphraseKey = passphraseKey;
	}
	

	/**
	 * Requires setSalt and setNonce first. On success keyParams is replaced. On any failure
	 * keyParams keeps its old value, and a BaseException from the decrypter becomes
	 * UnsupportedVersionException. The finally block clears the decrypter on both paths.
	 */
	public void load()
	throws
		EncryptionException,
		UnsupportedVersionException
	{
		PassphraseDecrypter decrypter = null;
		byte[] privKeyBytes = null;

		try
		{
			if (strict) System.out.println("decrypting privKeyBytes...");
			
			decrypter = new PassphraseDecrypter();
			decrypter.setVerbose(strict);
			decrypter.setInput(encryptedKey);
			decrypter.setPassphrase(passphraseKey);
			
			privKeyBytes = decrypter.decrypt();
			
			if (strict) System.out.println("decrypting privKeyBytes... FINISHED!");
			
			if (strict) System.out.println("deserializing privKeyBytes...");

			keyParams = deserialize(privKeyBytes);
			
			if (strict) System.out.println("deserializing privKeyBytes... FINISHED!");

			decrypted = true;
		}
		catch (BaseException be)
		{
			throw new UnsupportedVersionException(be.getMessage());
		}
		finally
		{
			if (decrypter != null)
			{
				decrypter.clear();
			}
		}
	}
	
    
	/**
	 * Requires keyParams and passphraseKey, and replaces encryptedKey with a new encryption of the
	 * serialized key. Failures in either step arrive as UnsupportedVersionException, and the
	 * encrypter is cleared either way.
	 */
	public void generate() throws UnsupportedVersionException
	{
		PassphraseEncrypter encrypter = null;

		encrypter = new PassphraseEncrypter();
		encrypter.setVerbose(strict);
		try
		{
			if (strict) System.out.println("encrypting privKeyBytes...");
			
			encrypter.setPassphrase(passphraseKey);
			encrypter.setInput(serialize());

			encryptedKey = encrypter.encrypt();
			decrypted = false;
			
			if (strict) System.out.println("encrypting privKeyBytes... FINISHED!");
		}
		catch (CryptoException ce)
		{
			throw new UnsupportedVersionException(ce.getMessage());
		}
		catch (BaseException be)
		{
			throw new UnsupportedVersionException(be.getMessage());
		}
		finally
		{
			if (encrypter != null)
			{
				encrypter.clear();
			}
		}
	}
	
	
	/**
	 * Returns 32 new bytes from random on every call and changes no field of this object.
	 */
	public byte[] getSalt()
	{
        byte[] salt = new byte[32];

		random.nextBytes(salt);

		return salt;
	}
	
	
	/**
	 * Raw RSA private-key operation on one block with no padding. The output is one modulus-length
	 * block; input too large for the modulus raises DataLengthException, rethrown as
	 * UnsupportedVersionException.
	 */
	public byte[] encrypt(byte[] inputBytes)
	throws
		UnsupportedVersionException
	{
		AsymmetricBlockCipher rsa = null;
		byte[] ret = null;
		
		try
		{
			rsa = new RSAEngine();
			rsa.init(true,keyParams);
			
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
	 * Raw RSA in the decrypt direction. The engine returns the value without leading zero bytes,
	 * so the result is normalized to exactly 32 bytes below.
	 */
	public byte[] decrypt(byte[] inputBytes)
	throws
		UnsupportedVersionException
	{
		AsymmetricBlockCipher rsa = null;
		byte[] decryptedBytes = null;
		byte[] ret = null;
		int expectedOutputLength = 32; /* 32 Bytes = 256 Bits */
		
if  (strict)
{
System.out.println("decryptRandomKey() called...");
}
		try
		{
			rsa = new RSAEngine();
			rsa.init(false,keyParams);

			decryptedBytes = rsa.processBlock(inputBytes,0,inputBytes.length);
			
			if (decryptedBytes.length == expectedOutputLength)
			{
				ret = decryptedBytes;
if (strict)
{
System.out.println("decryptedBytes.length == expectedOutputLength [" + decryptedBytes.length + "] == [" + expectedOutputLength + "]");
System.out.println("inputBytes.length [" + inputBytes.length + "]");
}				
			}
			else if (decryptedBytes.length > expectedOutputLength)
			{
if (strict)
{
System.out.println("UNCOMMON CASE WHEN DECRYPING RANDOM KEY: DECRYPTION LENGTH OVERFLOW!?!?!??!");
System.out.println("decryptedBytes.length != expectedOutputLength [" + decryptedBytes.length + "] > [" + expectedOutputLength + "]");
System.out.println("inputBytes.length [" + inputBytes.length + "]");
}				
				// A result over 32 bytes is rejected instead of truncated, so no bytes are
				// dropped.
				throw new UnsupportedVersionException("fatal.rsa.decryption.overflow.exception");
			}
			else
			{
				// Right-aligns the value: a 31-byte result is copied to offset 32 - 31 = 1, which
				// leaves ret[0] as the zero byte the engine omitted.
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
	 * MD5 over the whole encryptedKey, giving a 16-byte fingerprint; encryptedKey must already be
	 * set by setSalt or generate.
	 */
	public byte[] compressEncryptedKey()
	{
		MD5Digest digest = new MD5Digest();
		
		digest.update(
			encryptedKey,
			0,
			encryptedKey.length);
		
		byte[] compressed = new byte[digest.getDigestSize()];
		digest.doFinal(compressed,0);
		
		return compressed;
	}

	
	/**
	 * Hex form of the fingerprint: 16 digest bytes become 32 lowercase hex characters stored as
	 * ASCII bytes.
	 */
	public byte[] getEncodedKey()
	{
		return Hex.encode(compressEncryptedKey());
	}


	public String getAlgorithm()
	{
		return toSpacedString(getEncodedKey(),2);
	}


	/**
	 * Wipes only the passphrase and leaves keyParams and encryptedKey usable; clear does the full
	 * teardown.
	 */
	public void destroy()
	{
		if (passphraseKey != null)
		{
			SecureWipe.wipeBytes(passphraseKey);
		}
		
		passphraseKey = null;
		
		// System.gc only asks the JVM to collect; it does not force a collection.
		System.gc();
	}


	/**
	 * Each byte field is wiped in place before it is dropped, which also reaches the caller's
	 * arrays passed to setSalt and setNonce. keyParams holds BigIntegers rather than arrays and is
	 * only dropped.
	 */
	@Override
	public void clear()
	{
		if (secretBytes != null)
		{
			SecureWipe.wipeBytes(secretBytes);
		}
		
		if (passphraseKey != null)
		{
			SecureWipe.wipeBytes(passphraseKey);
		}
		
		if (encryptedKey != null)
		{
			SecureWipe.wipeBytes(encryptedKey);
		}
		
		secretBytes = null;
		passphraseKey = null;
		encryptedKey = null;

		keyParams = null;
		decrypted = false;
		
		System.gc();
	}
}
