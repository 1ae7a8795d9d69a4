/*
 * Encrypts an input stream with a freshly generated 32-byte AES key in CBC mode with PKCS7
 * padding, writing a length-prefixed header in front of the ciphertext, and reads or decrypts
 * streams in that layout. start() writes the format version, the key source's count, id and UTF-8
 * domain, the signature version with the key's id and domain, the IV, the bytes transformBlock
 * returns for the AES key and an optionally encrypted signature, then encrypts the body in
 * 1024-byte chunks. finish() reads the same fields in the same order, recovers the AES key through
 * the key's decrypt, then decrypts the signature and the body. flush() parses the header only and
 * keeps the signature still encrypted. All three depend on the streams and keys set through the
 * setters beforehand, and they leave the parsed header in the instance fields until reset().
 */
package com.lannotia.crypto;

import com.lannotia.core.crypto.api.Digest;
import com.lannotia.core.crypto.api.Key;
import com.lannotia.core.crypto.api.Processor;
import com.lannotia.core.crypto.api.Signer;
import com.lannotia.core.crypto.error.UnsupportedVersionException;
import com.lannotia.core.crypto.wipe.SecureWipe;
import com.lannotia.io.IoUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.Arrays;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.util.encoders.Hex;

/**
 * AbstractRSAStream <br>
 * An abstract encryption class that encrypts a stream with a freshly generated
 * symmetric key. The key is encrypted with the public key and written, together
 * with the key ids, key domains, IV and an optional encrypted signature, in a
 * header in front of the encrypted data.
 */
public abstract class AbstractRsaEncryptor implements Processor {

	/**
	 * Written as the first int of every header; flush() and finish() both reject input whose first
	 * int differs, so changing it makes earlier output unreadable.
	 */
	public static int FORMAT_VERSION = 3; // Format version

	private static int DOMAIN_LIMIT = 257;
	/**
	 * Used as the byte length of the generated AES key (32 bytes, so AES-256), not of the IV,
	 * whose size comes from the AES block size in start().
	 */
	private static int IV_LENGTH = 32; // length in bytes of the generated key
	private SecureRandom random;
	private boolean debug;
	/**
	 * Set only after flush() or finish() has parsed the header fields; flush() clears it again
	 * when any read fails.
	 */
	private boolean metaDataRead = false;
	private DataInputStream input;
	private DataOutputStream output;
	private Key privateKey;
	private Digest publicKey;

	private int dataVersionId; // format version of the data being processed
								// (must match FORMAT_VERSION)

	// public key
	private int publicKeyVersionId;
	private long publicKeyId;
	private String publicKeyDomain;

	// signing key
	private int signatureVersionId;
	private long signingKeyId;
	private String signingKeyDomain;

	private byte[] iv;
	/**
	 * Starts empty so that start() writes a zero signature length when setData() was never called.
	 */
	private byte[] signature = new byte[0];

	/**
	 * @param random
	 *            A secure random generator that is already seeded
	 */
	public AbstractRsaEncryptor(SecureRandom random) {
		this.random = random;
	}

	/**
	 * read from
	 */
	public void setInput(DataInputStream input) {
		this.input = input;
	}

	/**
	 * write output to
	 */
	public void setOutput(DataOutputStream output) {
		this.output = output;
	}

	/**
	 * used for encryption
	 */
	public void setKeySource(Digest keySource) {
		// start() needs this set, since it produces both the encrypted key bytes and the first id
		// and domain fields of the header.
		this.publicKey = keySource;
	}

	/**
	 * used for decryption; its id and domain are also written when encrypting
	 */
	public void setKey(Key key) {
		// Needed by start() as well as finish(), because start() writes this key's id and domain
		// as the signing-key fields.
		this.privateKey = key;
	}

	/**
	 * Allows a data signature to be specified and encrypted/signed (does not
	 * sign, only encrypt)
	 */
	public void setData(byte[] signature) {
		// The array is stored as given; start() encrypts it with the body's AES key, and flush()
		// or finish() later overwrite it with the encrypted or decrypted bytes.
		this.signature = signature;
	}

	/**
	 * sets the signature version id written to the header
	 */
	public void setMode(int mode) {
		// Written as an int in the header; finish() passes the value read back to the signer
		// factory to size the decrypted signature.
		this.signatureVersionId = mode;
	}

	public void setVerbose(boolean v) {
		this.debug = v;
	}

	/**
	 * Clears streams, keys, signature and parsed header fields so the instance can be reused;
	 * random, debug and iv are left as they are.
	 */
	public void reset() {
		metaDataRead = false;
		this.input = null;
		this.output = null;
		this.privateKey = null;
		this.publicKey = null;
		this.signature = new byte[0];

		// -1 and the empty domains mark header fields that have not been read from a stream.
		dataVersionId = -1;

		publicKeyVersionId = -1;
		publicKeyId = -1;
		publicKeyDomain = "";

		signatureVersionId = -1;
		signingKeyId = -1;
		signingKeyDomain = "";
	}

	/**
	 * Generates a 256 bit key using a secure random number generator
	 */
	private byte[] generateKey() {
		byte[] key = new byte[IV_LENGTH];
		// Fills all 32 bytes from the caller's generator, so the key is only as strong as that
		// generator's seeding.
		random.nextBytes(key);
		return key;
	}

	/**
	 * Reads a header field of the given length, growing the buffer only as
	 * bytes actually arrive from the input
	 */
	private byte[] readField(int length) throws IOException {
		// A negative length can only come from a corrupt or foreign header, so it is rejected
		// before any allocation.
		if (length < 0) {
			throw new IOException("Format error: invalid field length ["
					+ length + "]");
		}
		// Starts with at most 4096 bytes so that a huge length read from a damaged header does not
		// allocate that much memory before any data has arrived.
		byte[] data = new byte[Math.min(length, 4096)];
		int total = 0;
		while (total < length) {
			if (total == data.length) {
				// Doubles capacity but never past the requested length; for length 10000 the
				// buffer goes 4096, 8192, 10000, and the result always has exactly the requested
				// length. The long cast keeps the doubling from overflowing int.
				data = Arrays.copyOf(data,
						(int) Math.min((long) length, (long) data.length * 2));
			}
			// read may return fewer bytes than asked, so the loop keeps reading until the field is
			// complete; a zero length skips the loop and returns an empty array.
			int n = input.read(data, total, data.length - total);
			if (n == -1) {
				throw new EOFException(
						"Format error: field bytes not read completely");
			}
			total += n;
		}
		return data;
	}

	/**
	 * 
	 * Reads and parses the header: key ids and domains, the IV, the encrypted
	 * symmetric key and the length of the encrypted signature
	 */
	public void flush() throws IOException {
		// Reads the header fields but does not decrypt anything: the key and the signature stay as
		// the bytes read from the stream.
		try {

			// fields must be read in the exact order they are written by
			// start()
			if (debug) {
				System.out.println("RSAGenEncryptor: readMetaData() called");
			}
			int externalSoftwareVersion = input.readInt();
			if (debug) {
				System.out.println("RSAGenEncryptor: externalSoftwareVersion ["
						+ externalSoftwareVersion + "]");
			}
			// Checked first, so a stream in another format fails before any of its lengths are
			// trusted.
			if (externalSoftwareVersion != FORMAT_VERSION) {
				throw new IOException(
						"Format error: external file format doesn't match internal software version");
			}

			// Holds the value start() wrote from publicKey.getCount().
			this.publicKeyVersionId = input.readInt();
			if (debug) {
				System.out.println("RSAGenEncryptor: publicKeyVersionId ["
						+ publicKeyVersionId + "]");
			}

			this.publicKeyId = input.readLong();
			if (debug) {
				System.out.println("RSAGenEncryptor: publicKeyId [" + publicKeyId
						+ "]");
			}

			int publicKeyDomainLen = input.readInt();
			if (debug) {
				System.out.println("RSAGenEncryptor: publicKeyDomainLength ["
						+ publicKeyDomainLen + "]");
			}
			byte[] publicKeyDomainBytes = readField(publicKeyDomainLen);
			int bytesRead = publicKeyDomainBytes.length;
			if (bytesRead != publicKeyDomainLen) {
				throw new IOException(
						"Format error: publicKeyDomain bytes not read completely");
			}
			if (debug) {
				System.out.println("RSAGenEncryptor: publicKeyDomainBytes ["
						+ new String(publicKeyDomainBytes) + "]");
			}
			// The domain is decoded as UTF-8 because start() writes its length and bytes in UTF-8,
			// so the length counts bytes, not characters.
			this.publicKeyDomain = new String(publicKeyDomainBytes, "UTF-8");

			this.signatureVersionId = input.readInt();
			if (debug) {
				System.out.println("RSAGenEncryptor: signatureVersionId ["
						+ signatureVersionId + "]");
			}

			this.signingKeyId = input.readLong();
			if (debug) {
				System.out.println("RSAGenEncryptor: signingKeyId [" + signingKeyId
						+ "]");
			}

			int signingKeyDomainLen = input.readInt();
			if (debug) {
				System.out.println("RSAGenEncryptor: signingKeyDomainLength ["
						+ signingKeyDomainLen + "]");
			}
			byte[] signingKeyDomainBytes = readField(signingKeyDomainLen);
			bytesRead = signingKeyDomainBytes.length;
			if (debug) {
				System.out.println("RSAGenEncryptor: signingKeyDomainBytes ["
						+ new String(signingKeyDomainBytes) + "]");
			}
			if (bytesRead != signingKeyDomainLen) {
				throw new IOException(
						"Format error: signingKeyDomain bytes not read completely");
			}
			this.signingKeyDomain = new String(signingKeyDomainBytes, "UTF-8");

			int ivLen = input.readInt();
			if (debug) {
				System.out.println("RSAGenEncryptor: ivLength [" + ivLen + "]");
			}
			// Read with its own length prefix rather than a fixed size, matching start(), which
			// writes the AES block size as that length.
			this.iv = readField(ivLen);
			if (debug) {
				System.out.println("RSAGenEncryptor: iv ["
						+ new String(Hex.encode(iv)) + "]");
				System.out.println("RSAGenEncryptor: iv size [" + iv.length
						+ "] (iv)");
			}

			int encKeyLen = input.readInt();
			System.out.println("RSAGenEncryptor: encryptedKeyLength [" + encKeyLen
					+ "]");
			// Parsed only to move the stream past the field; flush() does not keep the encrypted
			// key.
			byte[] encryptedKey = readField(encKeyLen);
			if (debug) {
				System.out.println("RSAGenEncryptor: encryptedKey ["
						+ new String(Hex.encode(encryptedKey)) + "]");
				System.out.println("RSAGenEncryptor: encryptedKey size ["
						+ encryptedKey.length + "] (bytes)");
				System.out.println("RSAGenEncryptor: encryptedKey size ["
						+ encryptedKey.length * 8 + "] (bits)");
			}

			int encryptedPaddedSignatureLen = input.readInt();
			System.out.println("RSAGenEncryptor: encryptedPaddedSignatureLen ["
					+ encryptedPaddedSignatureLen + "]");
			// A zero length is how start() marks that no signature was supplied; no signature
			// bytes follow it.
			if (encryptedPaddedSignatureLen == 0) {
				if (debug) {
					System.out.println("RSAGenEncryptor: no signature to manage");
				}
				signature = new byte[0];
			} else {
				if (debug) {
					System.out
							.println("RSAGenEncryptor: a signature was used to sign these bytes");
				}
				// Keeps the still-encrypted signature; only finish() can decrypt it, because it
				// needs the AES key.
				signature = readField(encryptedPaddedSignatureLen);
			}

			metaDataRead = true;

		} catch (IOException e) {
			// Clears the flag so that a failed parse cannot leave an earlier success visible, then
			// rethrows the same exception.
			metaDataRead = false;
			throw e;
		}
	}

	public void start() throws UnsupportedVersionException, IOException {

		if (debug) {
			System.out.println("encrypt() called...");
		}

		AESEngine aesEngine = new AESEngine();
		CBCBlockCipher cbcBlockCipher = new CBCBlockCipher(aesEngine);
		// The single-argument PaddedBufferedBlockCipher uses PKCS7 padding, so every encryption
		// adds between 1 and 16 bytes.
		PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(cbcBlockCipher);

		byte[] aesKey = null;
		try {

			aesKey = generateKey();

			// The AES key is written to the stream only as the bytes returned by transformBlock;
			// finish() reverses this with the key's decrypt.
			byte[] encryptedKey = publicKey.transformBlock(aesKey);

			// The IV is sized from aesEngine.getBlockSize(), and its length is written to the header, so the
			// reader never needs to know that size in advance.
			byte[] iv = new byte[aesEngine.getBlockSize()];
			random.nextBytes(iv);

			ParametersWithIV aesKeyParam = new ParametersWithIV(
					new KeyParameter(aesKey), iv);
			// One cipher and IV cover the signature and every body chunk; doFinal resets the
			// cipher to this IV, so each piece is encrypted as if from the start.
			cipher.init(true, aesKeyParam);

			// fields must be written in the exact order they are read by
			// flush() and finish()
			output.writeInt(FORMAT_VERSION); // the format version is recorded
												// for this file/bytes
			if (debug) {
				System.out.println("RSAGenEncryptor: SOFTWARE_VERSION ["
						+ FORMAT_VERSION + "]");
			}
			// Read back as publicKeyVersionId by flush() and finish().
			output.writeInt(publicKey.getCount());
			if (debug) {
				System.out.println("RSAGenEncryptor: publicKey.getCount() ["
						+ publicKey.getCount() + "]");
			}
			output.writeLong(publicKey.getId());
			if (debug) {
				System.out.println("RSAGenEncryptor: publicKey.getId() ["
						+ publicKey.getId() + "]");
			}
			output.writeInt((publicKey.getDomain().getBytes("UTF-8").length));
			if (debug) {
				System.out
						.println("RSAGenEncryptor: publicKey.getDomain().getBytes().length ["
								+ publicKey.getDomain().getBytes("UTF-8").length + "]");
			}
			output.write((publicKey.getDomain().getBytes("UTF-8")));
			if (debug) {
				System.out.println("RSAGenEncryptor: publicKey.getDomain() ["
						+ publicKey.getDomain() + "]");
			}
			output.writeInt(signatureVersionId);
			if (debug) {
				System.out.println("RSAGenEncryptor: signatureVersionId ["
						+ signatureVersionId + "]");
			}
			// Encryption requires setKey() as well, because this key's id and domain fill the
			// signing-key fields of the header.
			output.writeLong(privateKey.getId());
			if (debug) {
				System.out.println("RSAGenEncryptor: privateKey.getId() ["
						+ privateKey.getId() + "]");
			}
			output.writeInt((privateKey.getDomain().getBytes("UTF-8").length));
			if (debug) {
				System.out
						.println("RSAGenEncryptor: privateKey.getDomain().getBytes().length ["
								+ privateKey.getDomain().getBytes("UTF-8").length + "]");
			}
			output.write((privateKey.getDomain().getBytes("UTF-8")));
			if (debug) {
				System.out.println("RSAGenEncryptor: privateKey.getDomain() ["
						+ privateKey.getDomain() + "]");
			}
			// Length-prefixed like every variable field, so readers pick up the IV size from the
			// data.
			output.writeInt(iv.length);
			if (debug) {
				System.out.println("RSAGenEncryptor: iv ["
						+ new String(Hex.encode(iv)) + "]");
				System.out.println("RSAGenEncryptor: iv.length [" + iv.length
						+ "] (iv)");
			}
			output.write(iv);
			output.writeInt(encryptedKey.length);
			if (debug) {
				System.out.println("RSAGenEncryptor: encryptedKey ["
						+ new String(Hex.encode(encryptedKey)) + "]");
				System.out.println("RSAGenEncryptor: encryptedKey size ["
						+ encryptedKey.length + "] (bytes)");
				System.out.println("RSAGenEncryptor: encryptedKey size ["
						+ encryptedKey.length * 8 + "] (bits)");
			}
			output.write(encryptedKey);

			int bytesRead = 0;
			int totalBytesRead = 0;

			int bufferLen = 1024;
			byte[] buffer = new byte[bufferLen];

			// An empty signature writes only a zero length, which flush() and finish() treat as no
			// signature.
			if (this.signature.length > 0) {

				if (debug) {
					System.out.println("RSAGenEncryptor: signature ["
							+ new String(Hex.encode(signature)) + "]");
					System.out.println("RSAGenEncryptor: signature size ["
							+ signature.length + "] (bytes)");
					System.out.println("RSAGenEncryptor: signature size ["
							+ signature.length * 8 + "] (bits)");
				}

				// cipher.getOutputSize(int) gives the room needed for this input plus anything already
				// buffered, so outputBytes is big enough for the update and the final flush.
				int outputPlusBufferingLen = cipher.getOutputSize(this.signature.length);
				byte[] outputBytes = new byte[outputPlusBufferingLen];

				// For a 64-byte signature getOutputSize gives 80, because PKCS7 adds a whole block
				// when the input is a block multiple; doFinal below writes whatever processBytes
				// left buffered plus the padding.
				int outputLen = cipher.processBytes(this.signature, 0,
						this.signature.length, outputBytes, 0);

				if (outputPlusBufferingLen > outputLen) {
					if (debug) {
						System.out
								.println("signature buffer's not completely flushed.  outputPlusBufferingLen ["
										+ outputPlusBufferingLen
										+ "] outputLen [" + outputLen + "]");
					}
					int moreBytesFlushed = cipher.doFinal(outputBytes, outputLen);
					if (debug) {
						System.out
								.println("signature straggler bytes flushed by doFinal() ["
										+ moreBytesFlushed + "]");
					}
				}
				if (debug) {
					System.out.println("RSAGenEncryptor: outputBytes.length ["
							+ outputBytes.length + "]");
					System.out
							.println("RSAGenEncryptor: SIGNATURE outputPlusBufferingLen ["
									+ outputPlusBufferingLen + "]");
				}

				// The full output array length is written, which is the padded ciphertext length
				// finish() later reads as encryptedSignatureLen.
				output.writeInt(outputBytes.length); // write length of the
														// signature for
														// finish()
				output.write(outputBytes);

			} else {
				if (debug) {
					System.out.println("RSAGenEncryptor: No signature to encrypt");
				}
				output.writeInt(0); // write 0's as the encrypted signature
									// length
				output.write(new byte[0]);
			}

			// Each chunk of up to 1024 bytes is finished with its own padding: a full chunk
			// becomes 16 + 1024 = 1040 bytes, and a 100-byte last chunk becomes 112.
			while ((bytesRead = IoUtils.readChunk(input, buffer, buffer.length)) != -1) {

				totalBytesRead += bytesRead;

				int outputPlusBufferingLen = cipher.getOutputSize(bytesRead);
				byte[] outputBytes = new byte[outputPlusBufferingLen];

				int outputLen = cipher.processBytes(buffer, 0, bytesRead, outputBytes,
						0);

				// doFinal here pads and closes the chunk and resets the cipher, which is why
				// finish() can decrypt the body one chunk at a time.
				if (outputPlusBufferingLen > outputLen) {
					cipher.doFinal(outputBytes, outputLen);
				}

				// output bytes
				output.write(outputBytes);
			}

			if (debug) {
				System.out.println("totalBytesRead bytes read from dataInputStream ["
						+ totalBytesRead + "]");
			}

			// put any lingering buffered bytes to output stream
			output.flush();

		} catch (InvalidCipherTextException e) {
			// Padding errors from the cipher reach callers as UnsupportedVersionException, not as
			// a BouncyCastle exception.
			throw new UnsupportedVersionException(e.getMessage());
		} finally {
			// Runs on success and failure alike, so the cipher state and the AES key bytes do not
			// outlive this call.
			cipher.reset();
			SecureWipe.wipeBytes(aesKey);
			aesKey = null;
		}

	}

	public void finish() throws UnsupportedVersionException, IOException {

		if (debug) {
			System.out.println("decrypt() called...");
		}

		AESEngine aesEngine = new AESEngine();
		CBCBlockCipher cbcBlockCipher = new CBCBlockCipher(aesEngine);
		PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(cbcBlockCipher);
		// Starts as an empty array so the wipe in finally always has an array, even if header
		// parsing fails before the key is decrypted.
		byte[] key = new byte[0];

		try {

			// ////////////// read metadata begin /////////////
			// fields must be read in the exact order they are written by
			// start()
			this.dataVersionId = input.readInt();
			if (debug) {
				System.out.println("RSAGenEncryptor: dataVersionId ["
						+ dataVersionId + "]");
			}
			// The version check comes before any length field is read, as in flush().
			if (dataVersionId != FORMAT_VERSION) {
				throw new IOException(
						"Format error: data format version does not equal the software version");
			}

			this.publicKeyVersionId = input.readInt();
			if (debug) {
				System.out.println("RSAGenEncryptor: publicKeyVersionId ["
						+ publicKeyVersionId + "]");
			}

			this.publicKeyId = input.readLong();
			if (debug) {
				System.out.println("RSAGenEncryptor: publicKeyId [" + publicKeyId
						+ "]");
			}

			int publicKeyDomainLen = input.readInt();
			if (debug) {
				System.out.println("RSAGenEncryptor: publicKeyDomainLength ["
						+ publicKeyDomainLen + "]");
			}
			byte[] publicKeyDomainBytes = readField(publicKeyDomainLen);
			int bytesRead = publicKeyDomainBytes.length;
			if (bytesRead != publicKeyDomainLen) {
				throw new IOException(
						"Format error: publicKeyDomain bytes not read completely");
			}
			if (debug) {
				System.out.println("RSAGenEncryptor: publicKeyDomainBytes ["
						+ new String(publicKeyDomainBytes, "UTF-8") + "]");
			}
			this.publicKeyDomain = new String(publicKeyDomainBytes, "UTF-8");

			this.signatureVersionId = input.readInt();
			if (debug) {
				System.out.println("RSAGenEncryptor: signatureVersionId ["
						+ signatureVersionId + "]");
			}
			this.signingKeyId = input.readLong();
			if (debug) {
				System.out.println("RSAGenEncryptor: signingKeyId [" + signingKeyId
						+ "]");
			}
			int signingKeyDomainLen = input.readInt();
			if (debug) {
				System.out.println("RSAGenEncryptor: signingKeyDomainLength ["
						+ signingKeyDomainLen + "]");
			}
			byte[] signingKeyDomainBytes = readField(signingKeyDomainLen);
			bytesRead = signingKeyDomainBytes.length;
			if (bytesRead != signingKeyDomainLen) {
				throw new IOException(
						"Format error: signingKeyDomain bytes not read completely");
			}
			if (debug) {
				System.out.println("RSAGenEncryptor: signingKeyDomainBytes ["
						+ new String(signingKeyDomainBytes) + "]");
			}
			this.signingKeyDomain = new String(signingKeyDomainBytes, "UTF-8");

			// Set once the key ids and domains are parsed, before the IV and key fields, so those
			// later fields can still fail after this flag is true.
			this.metaDataRead = true;
			// ////////////// read metadata complete /////////////

			int ivLen = input.readInt();
			this.iv = readField(ivLen);
			if (debug) {
				System.out.println("RSAGenEncryptor: iv ["
						+ new String(Hex.encode(iv)) + "]");
				System.out.println("RSAGenEncryptor: iv size [" + iv.length
						+ "] (iv)");
			}

			int encryptedKeyLen = input.readInt();
			byte[] encryptedKeyBytes = readField(encryptedKeyLen);
			if (debug) {
				System.out.println("RSAGenEncryptor: encryptedKey ["
						+ new String(Hex.encode(encryptedKeyBytes)) + "]");
				System.out.println("RSAGenEncryptor: encryptedKey size ["
						+ encryptedKeyBytes.length + "] (bytes)");
				System.out.println("RSAGenEncryptor: encryptedKey size ["
						+ encryptedKeyBytes.length * 8 + "] (bits)");
			}

			// Gives back the AES key that start() passed to transformBlock; a wrong key usually
			// surfaces later as a padding failure in doFinal.
			key = privateKey.decrypt(encryptedKeyBytes);

			if (debug) {
				System.out.println("RSAGenEncryptor: key size [" + key.length
						+ "] (bytes)");
				System.out.println("RSAGenEncryptor: key size [" + key.length * 8
						+ "] (bits)");
			}

			int totalBytesRead = 0;

			// 1040 is one full 1024-byte plaintext chunk from start() plus its 16-byte padding
			// block, so a full read lines up with one encrypted chunk.
			int bufferLen = 1040;
			byte[] buffer = new byte[bufferLen];

			ParametersWithIV aesKeyParam = new ParametersWithIV(
					new KeyParameter(key), iv);

			cipher.init(false, aesKeyParam);

			byte[] outputBytes;
			int outputLen;

			// decrypt signature bytes
			int encryptedSignatureLen = input.readInt();

			// Zero means start() had no signature; the field stays empty and the body follows at
			// once.
			if (encryptedSignatureLen == 0) {
				if (debug) {
					System.out.println("RSAGenEncryptor: no signature to manage");
				}
				// set a new blank signature
				this.signature = new byte[0];
			} else {
				byte[] signatureCarrier = readField(encryptedSignatureLen);

				// the signature length depends on the signature version read
				// from the header
				com.lannotia.core.crypto.factory.SignerFactory abstractSignerFactory = new com.lannotia.core.crypto.factory.SignerFactory(
						random);
				Signer signer = abstractSignerFactory
						.createSigner(signatureVersionId);
				// Sized from the signer for the signature version read from the header rather than
				// from the carrier length, since the carrier also holds the padding block.
				this.signature = new byte[signer.getMinLength()];

				outputLen = cipher.processBytes(signatureCarrier, 0,
						signatureCarrier.length, signature, 0);

				// Decryption holds back the last block until doFinal, which removes the PKCS7
				// padding and resets the cipher to the IV for the body.
				if (signatureCarrier.length > outputLen) {
					cipher.doFinal(signature, outputLen);
				}

				if (debug) {
					System.out.println("RSAGenEncryptorsignature: signature.length ["
							+ signature.length * 8 + "] (bits)");
					System.out.println("RSAGenEncryptorsignature: signature.length ["
							+ signature.length + "] (bytes)");
					System.out.println("RSAGenEncryptor: " + " signature ["
							+ new String(Hex.encode(signature)) + "]");
				}
			}

			// decrypt rest of message (the body of the message)

			while ((bytesRead = IoUtils.readChunk(input, buffer, buffer.length)) != -1) {

				totalBytesRead += bytesRead;

				// getOutputSize gives room for the whole chunk, but after padding is stripped
				// fewer bytes remain: 1040 ciphertext bytes yield 1024.
				outputBytes = new byte[cipher.getOutputSize(bytesRead)];

				outputLen = cipher.processBytes(buffer, 0, bytesRead, outputBytes,
						0);
				if (outputBytes.length > outputLen) {
					// doFinal's return is added so only real plaintext is written; the padding
					// bytes left at the end of outputBytes are skipped.
					outputLen += cipher.doFinal(outputBytes, outputLen);
				}
				output.write(outputBytes, 0, outputLen);
			}

			if (debug) {
				System.out.println("totalBytesRead bytes read from dataInputStream ["
						+ totalBytesRead + "]");
			}
		} catch (InvalidCipherTextException e) {
			// A wrong key or damaged ciphertext shows up as bad padding and is rethrown as
			// UnsupportedVersionException.
			throw new UnsupportedVersionException(e.getMessage());
		} finally {
			cipher.reset();
			// The decrypted AES key is wiped whether decryption succeeded or threw.
			SecureWipe.wipeBytes(key);
			key = null;
		}
	}
}
