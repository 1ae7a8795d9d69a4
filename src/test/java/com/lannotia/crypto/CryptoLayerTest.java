/*
 * Runs the crypto layer end to end on one key pair that makeKeyPair builds before any test and
 * that every test shares. The tests cover passphrase sealing and opening, sealing a content key to
 * the public key, reloading the private key under a passphrase, signing and verifying, and file
 * and stream encryption. The static generator, publicKey and privateKey are only read by the
 * tests, except that keyPairEncryptsToPublicDecryptsWithPrivateAndReloads also calls setNonce and
 * generate on the shared private key. Each wrong-input case expects EncryptionException.
 */
package com.lannotia.crypto;

import static org.junit.Assert.*;

import com.lannotia.core.crypto.api.Digest;
import com.lannotia.core.crypto.api.FileCipher;
import com.lannotia.core.crypto.api.Key;
import com.lannotia.core.crypto.api.Signer;
import com.lannotia.core.crypto.error.EncryptionException;
import com.lannotia.core.crypto.factory.EncryptorFactory;
import com.lannotia.core.crypto.factory.KeyFactory;
import com.lannotia.core.crypto.factory.SignerFactory;
import com.lannotia.passphrase.PassphraseDecrypter;
import com.lannotia.passphrase.PassphraseEncrypter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The crypto layer as the program joins it: a key pair made as KeyGenerationThread makes it. */
public class CryptoLayerTest {
	static final SecureRandom random = new SecureRandom();
	/**
	 * Set once in makeKeyPair. In every test publicKey seals and verifies, and privateKey opens
	 * and signs.
	 */
	static RsaKeyPairGenerator generator;
	static Digest publicKey;
	static Key privateKey;

	@Rule public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass public static void makeKeyPair() throws Exception {
		generator = new RsaKeyPairGenerator(random);
		generator.generateKeyPair();
		KeyFactory keyFactory = new KeyFactory();
		// Both keys come from the one generated pair, which is why content sealed with publicKey
		// opens with privateKey in the tests below.
		privateKey = keyFactory.deriveHmacKey(generator, random);
		publicKey = keyFactory.deriveKey(generator, random);
	}

	static byte[] passphraseDecrypt(byte[] sealed, String passphrase) throws Exception {
		// A fresh decrypter is made on each call, so the right-passphrase and wrong-passphrase
		// checks share no decrypter state.
		PassphraseDecrypter decrypter = new PassphraseDecrypter();
		decrypter.setInput(sealed);
		decrypter.setPassphrase(passphrase.getBytes("UTF-8"));
		return decrypter.decrypt();
	}

	@Test public void passphraseRoundTripAndWrongPassphraseRefused() throws Exception {
		byte[] secret = "the private key bytes".getBytes("UTF-8");
		PassphraseEncrypter encrypter = new PassphraseEncrypter();
		encrypter.setInput(secret);
		encrypter.setPassphrase("open sesame".getBytes("UTF-8"));
		byte[] sealed = encrypter.encrypt();

		assertArrayEquals(secret, passphraseDecrypt(sealed, "open sesame"));
		try {
			// This passphrase differs only by a trailing "!" and must throw EncryptionException.
			// The AssertionError from fail() is not caught here, because the catch takes only
			// EncryptionException.
			passphraseDecrypt(sealed, "open sesame!");
			fail("a wrong passphrase must be refused");
		} catch (EncryptionException expected) {
		}
	}

	@Test public void keyPairEncryptsToPublicDecryptsWithPrivateAndReloads() throws Exception {
		// The test pins the exact modulus length that the generator gives.
		assertEquals(2055, generator.getPublicKey().getModulus().bitLength());
		// 32 random bytes stand for a content key: publicKey.transformBlock seals it and
		// privateKey.decrypt must give the same 32 bytes back.
		byte[] contentKey = new byte[32];
		random.nextBytes(contentKey);
		byte[] sealed = publicKey.transformBlock(contentKey);
		assertArrayEquals(contentKey, privateKey.decrypt(sealed));

		// Stored as the account keeps it: encrypted under the passphrase, then loaded again.
		privateKey.setNonce("passphrase".getBytes("UTF-8"));
		// generate() produces the passphrase-sealed form that getKeyBytes() returns. A new key
		// built with the same getCount() takes those bytes through setSalt and the same passphrase
		// through setNonce. load() must then restore a key that opens the content key sealed
		// above.
		privateKey.generate();
		Key reloaded = new KeyFactory().createHmacKey(random, privateKey.getCount());
		reloaded.setSalt(privateKey.getKeyBytes());
		reloaded.setNonce("passphrase".getBytes("UTF-8"));
		reloaded.load();
		assertArrayEquals(contentKey, reloaded.decrypt(sealed));

		// The same sealed bytes with the passphrase "guess" must make load() throw
		// EncryptionException rather than yield a key.
		Key wrong = new KeyFactory().createHmacKey(random, privateKey.getCount());
		wrong.setSalt(privateKey.getKeyBytes());
		wrong.setNonce("guess".getBytes("UTF-8"));
		try {
			wrong.load();
			fail("a wrong passphrase must not unlock the private key");
		} catch (EncryptionException expected) {
		}
	}

	@Test public void signThenVerifyAndChangedMessageRefused() throws Exception {
		byte[] message = "a sealed mail".getBytes("UTF-8");
		// A version-2 signer signs with the private key and checks with the public key, so this
		// test fails if the pair does not match.
		Signer signer = new SignerFactory(random).createSigner(2);
		byte[] signature = signer.sign(message, privateKey);
		assertTrue(signer.verify(publicKey, message, signature));
		byte[] changed = message.clone();
		// Flipping the low bit of the first byte turns 'a' (0x61) into '`' (0x60). One changed bit
		// must be enough for verify to return false.
		changed[0] ^= 1;
		assertFalse(signer.verify(publicKey, changed, signature));
	}

	@Test public void fileEncryptorChosenByVersionRoundTrips() throws Exception {
		// With 70000 random bytes, a sealed file equal to the plain one cannot happen by chance,
		// so the assertFalse below has meaning.
		byte[] content = new byte[70000];
		random.nextBytes(content);
		File plain = folder.newFile("plain"), sealed = folder.newFile("sealed"), opened = folder.newFile("opened");
		Files.write(plain.toPath(), content);
		EncryptorFactory factory = new EncryptorFactory(random);

		// Going by the assertions, the file passed to encryptFile is read and the file passed to
		// decryptFile is written. start() seals and finish() opens. Both ciphers come from version
		// 4 with the same keys and mode 2.
		FileCipher encryptor = factory.createCipher(4);
		encryptor.setKeySource(publicKey);
		encryptor.setKey(privateKey);
		encryptor.setMode(2);
		encryptor.encryptFile(plain);
		encryptor.decryptFile(sealed);
		encryptor.start();
		assertFalse(Arrays.equals(content, Files.readAllBytes(sealed.toPath())));

		FileCipher decryptor = factory.createCipher(4);
		decryptor.setKeySource(publicKey);
		decryptor.setKey(privateKey);
		decryptor.setMode(2);
		decryptor.encryptFile(sealed);
		decryptor.decryptFile(opened);
		decryptor.finish();
		assertArrayEquals(content, Files.readAllBytes(opened.toPath()));
	}

	/**
	 * The stream setters the chunked encryptors share; the program's file and array encryptors
	 * (FileEncryptor, EncryptorV1, ...) hand their streams to the same start() and finish().
	 */
	interface Streamed extends com.lannotia.core.crypto.api.Processor {
		void setInput(DataInputStream input);
		void setOutput(DataOutputStream output);
	}
	/**
	 * Each subclass only adds the Streamed interface, so the test compiles only if its superclass
	 * already has public setInput(DataInputStream) and setOutput(DataOutputStream) methods.
	 */
	static class V1 extends StreamCrypter implements Streamed { V1() { super(random); } }
	static class V2 extends StreamEncryptor implements Streamed { V2() { super(random); } }
	static class V3 extends AbstractRsaEncryptor implements Streamed { V3() { super(random); } }
	static class V4 extends AbstractGenEncryptor implements Streamed { V4() { super(random); } }

	/** A stream that hands out at most seven bytes a read, as a pipe or a socket may. */
	static DataInputStream shortReads(byte[] bytes) {
		// Only the bulk read is capped. With 70000 bytes and at most 7 per call, the code under
		// test meets 10000 short reads and must loop until it has what it needs.
		return new DataInputStream(new FilterInputStream(new ByteArrayInputStream(bytes)) {
			@Override public int read(byte[] b, int off, int len) throws IOException {
				return super.read(b, off, Math.min(len, 7));
			}
		});
	}

	/**
	 * The encryptor gets the public key source, the private key, the signature and mode 2. The
	 * decryptor gets only the private key, so everything else it needs must come from the sealed
	 * bytes. Both ends read through shortReads.
	 */
	static byte[] roundTripThroughShortReads(Streamed encryptor, Streamed decryptor, byte[] content, byte[] signature) throws Exception {
		ByteArrayOutputStream sealed = new ByteArrayOutputStream(), opened = new ByteArrayOutputStream();
		encryptor.setKeySource(publicKey);
		encryptor.setKey(privateKey);
		encryptor.setData(signature);
		encryptor.setMode(2);
		encryptor.setInput(shortReads(content));
		encryptor.setOutput(new DataOutputStream(sealed));
		encryptor.start();
		decryptor.setKey(privateKey);
		decryptor.setInput(shortReads(sealed.toByteArray()));
		decryptor.setOutput(new DataOutputStream(opened));
		decryptor.finish();
		return opened.toByteArray();
	}

	@Test public void chunkedEncryptorsRoundTripThroughShortReads() throws Exception {
		byte[] content = new byte[70000];
		random.nextBytes(content);
		// One signature over the content is made and passed to each encryptor through setData. The
		// round trip must still return the content unchanged.
		byte[] signature = new SignerFactory(random).createSigner(2).sign(content, privateKey);
		assertArrayEquals(content, roundTripThroughShortReads(new V1(), new V1(), content, signature));
		assertArrayEquals(content, roundTripThroughShortReads(new V2(), new V2(), content, signature));
		assertArrayEquals(content, roundTripThroughShortReads(new V3(), new V3(), content, signature));
		assertArrayEquals(content, roundTripThroughShortReads(new V4(), new V4(), content, signature));
	}
}
