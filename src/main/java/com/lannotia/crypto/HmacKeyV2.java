/*
 * Stores an RSA private key in CRT form and converts it to and from a passphrase-encrypted PKCS#8
 * blob. generate serializes keyParams and encrypts it with passphraseKey into encryptedKey; load
 * decrypts encryptedKey and parses it back into keyParams. keyParams can also come from the
 * two-argument constructor, so generate can run without a prior load. encrypt and decrypt use the
 * key for one-block RSA operations, and clear and destroy wipe the byte fields in place.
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
import org.bouncycastle.crypto.encodings.PKCS1Encoding;
import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;
import org.bouncycastle.util.encoders.Hex;

/**
 * Holds key parameters in keyParams and their passphrase-encrypted form in encryptedKey. getCount
 * reports 2. encrypt and decrypt wrap the engine in PKCS1Encoding, where HmacKeyV1 uses it directly.
 */
public class HmacKeyV2
extends AbstractRecord
implements CipherParameters,Key
{
	/**
	 * True after load succeeds; generate and clear set it back to false.
	 */
	private boolean decrypted = false;
	private RSAPrivateCrtKeyParameters keyParams;
	private byte[] secretBytes;
	private byte[] encryptedKey;	
	private byte[] passphraseKey;
	private SecureRandom random = null;
	
	
	private HmacKeyV2()
	{
	}


	public HmacKeyV2(SecureRandom random)
	{
		this.random = random;
	}


	/**
	 * Supplies keyParams directly, so generate can produce encryptedKey without a load first.
	 */
	public HmacKeyV2(RSAPrivateCrtKeyParameters keyParams, SecureRandom random)
	{
		this.keyParams = keyParams;
		this.random = random;
	}


	@Override
	public int getCount()
	{
		return 2;
	}

	
	/**
	 * DER-encodes keyParams as PrivateKeyInfo: an rsaEncryption identifier with NULL parameters
	 * around the PKCS#1 RSAPrivateKey. That structure holds the modulus, both exponents, both
	 * primes, both CRT exponents and the coefficient. Writer IOExceptions come back as
	 * UnsupportedVersionException.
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
	 * Inverse of serialize. Input whose first object is not an ASN1Sequence fails with
	 * ClassCastException, which is not converted.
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
			// PrivateKeyInfo carries the private key as encoded bytes inside an octet string, so
			// those bytes are parsed again to reach the RSAPrivateKey sequence.
			privateKeySequence = ASN1Sequence.getInstance(privateKeyInfo.parsePrivateKey());
			
			deDetails = RSAPrivateKey.getInstance(privateKeySequence);

			// The field order matches the RSAPrivateKey constructor call in serialize, so a round
			// trip gives equal parameters.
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
	 * Stores the encrypted key blob, by reference, for load and the fingerprint methods.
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
	 * Requires encryptedKey and passphraseKey. On success keyParams is replaced. A BaseException
	 * from the decrypter is rethrown as UnsupportedVersionException, and the finally block clears
	 * the decrypter whether or not decryption succeeded.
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
	 * serialized key. The encrypter is cleared afterwards, including on failure.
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
	 * Allocates and fills a new 32-byte array from random on each call; it needs the random passed
	 * to a constructor.
	 */
	public byte[] getSalt()
	{
        byte[] salt = new byte[32];

		random.nextBytes(salt);

		return salt;
	}
	
	
	/**
	 * With a private key, PKCS1Encoding uses block type 1 padding, so the input is limited to the
	 * modulus length minus 11 bytes. For example, a 256-byte modulus allows 245 bytes.
	 */
	public byte[] encrypt(byte[] inputBytes)
	throws
		UnsupportedVersionException
	{
		AsymmetricBlockCipher rsa = null;
		byte[] ret = null;
		
		try
		{
			rsa = new PKCS1Encoding(new RSAEngine());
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
	 * PKCS1Encoding checks and strips the padding, so the result has the original message length
	 * and needs none of the 32-byte normalization in HmacKeyV1.decrypt. Bad padding raises
	 * InvalidCipherTextException, rethrown as UnsupportedVersionException.
	 */
	public byte[] decrypt(byte[] inputBytes)
	throws
		UnsupportedVersionException
	{
		AsymmetricBlockCipher rsa = null;
		byte[] ret = null;
		
if  (strict)
{
System.out.println("decryptRandomKey() called...");
}
		try
		{
			rsa = new PKCS1Encoding(new RSAEngine());
			rsa.init(false,keyParams);

			ret = rsa.processBlock(inputBytes,0,inputBytes.length);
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
	 * Requires encryptedKey. All input is fed before digest.getDigestSize() is asked for the output size.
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
	 * Hex-encodes the 16-byte MD5 fingerprint into 32 ASCII characters.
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
	 * Wipes and drops only passphraseKey; keyParams and encryptedKey stay, so encrypt, decrypt and
	 * the fingerprint methods keep working.
	 */
	public void destroy()
	{
		if (passphraseKey != null)
		{
			SecureWipe.wipeBytes(passphraseKey);
		}
		
		passphraseKey = null;
		
		System.gc();
	}


	/**
	 * Wipes secretBytes, passphraseKey and encryptedKey in place. Because setNonce and setSalt
	 * keep references, this reaches the caller's arrays. It then drops keyParams and resets
	 * decrypted.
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
		
		// System.gc is only a request to the JVM to collect the dropped references.
		System.gc();
	}
}
