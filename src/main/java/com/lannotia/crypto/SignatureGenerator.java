/*
 * Builds a file signature by having FileHmacBase create a fresh HMAC key, encrypting that key with
 * the caller's Key, and computing the file's MAC with the plain key. It returns the encrypted key
 * followed by the MAC as one array, and wipes the plain key before returning. The block size set
 * through setBlockSize is kept in a static field, so every instance shares it.
 */
package com.lannotia.crypto;

import com.lannotia.core.crypto.api.FileProcessor;
import com.lannotia.core.crypto.api.Key;
import com.lannotia.core.crypto.error.UnsupportedVersionException;
import com.lannotia.core.crypto.wipe.SecureWipe;
import com.lannotia.core.crypto.hmac.FileHmacBase;

import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;
import org.bouncycastle.util.encoders.Base64;

/**
 *  Generates a HMAC signature for a file.
 *
 */
public class SignatureGenerator implements FileProcessor {
	/**
	 * StreamCrypter.finish uses getMinLength, and so this value, as the byte length of the
	 * decrypted signature.
	 */
	private static int version = 289;

	private SecureRandom random = null;
	private boolean debug = false;
	/**
	 * Static, so a call to setBlockSize on any instance changes the buffer size for all instances.
	 */
	private static int keySize = 1024;

	public SignatureGenerator(SecureRandom random) {
		super();

		this.random = random;
	}

	public void setBlockSize(int blockSize) {
		keySize = blockSize;
	}

	public int getMinLength() {
		// in Bytes
		return version;
	}

	public int getMaxLength() {
		return 1;
	}

	public byte[] processFile(File input,
			Key key) throws UnsupportedVersionException, IOException {
		if (debug)
			System.out.println("generateSignature() called...");

		byte[] packagedSignature = null;

		// generate a digest for the file
		FileHmacBase hmac = new FileHmacBase(random);
		hmac.setVerbose(debug);

		hmac.setBufferSize(keySize);
		// Each call yields a new key, so two signatures of the same file carry different encrypted
		// keys.
		byte[] keyBytes = hmac.generateKey();

		if (debug)
			System.out.println("keyBytes[].length [" + keyBytes.length + "]");

		// encrypts keyBytes with the given key
		byte[] encryptedKey = key.encrypt(keyBytes);

		if (debug) {
			System.out.println("encryptedKey[].length [" + encryptedKey.length
					+ "]");
			System.out.println("encryptedKey ["
					+ new String(Base64.encode(encryptedKey)) + "]");
		}

		byte[] hmacBytes = hmac.computeMac(input, keyBytes);

		if (debug) {
			System.out.println("hmac[].length [" + hmacBytes.length
					+ "]");
			System.out.println("hmac ["
					+ new String(Base64.encode(hmacBytes)) + "]");
		}

		// packages the encrypted key together with the file's hmac
		packagedSignature = new byte[encryptedKey.length
				+ hmacBytes.length];
		// The encrypted key starts at offset 0 and the MAC directly follows it; for example, a
		// 4-byte key and a 3-byte MAC give 7 bytes with the MAC at offset 4.
		System.arraycopy(encryptedKey, 0, packagedSignature, 0,
				encryptedKey.length);
		System.arraycopy(hmacBytes, 0, packagedSignature,
				encryptedKey.length, hmacBytes.length);

		// zero out the key
		SecureWipe.wipeBytes(keyBytes);
		keyBytes = null;

		if (debug) {
			System.out
					.println("hmacPackage[].length ["
							+ packagedSignature.length + "]");
			System.out
					.println("hmacPackage ["
							+ new String(Base64.encode(packagedSignature))
							+ "]");
		}

		if (debug)
			System.out.println("generateSignature() called... DONE!");

		return packagedSignature;
	}
}
