package com.lannotia.crypto;

import com.lannotia.core.crypto.api.Digest;
import com.lannotia.core.crypto.api.Key;
import com.lannotia.core.crypto.error.UnsupportedVersionException;
import com.lannotia.core.crypto.wipe.SecureWipe;
import com.lannotia.io.IoUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.SecureRandom;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.util.encoders.Base64;

/**
 * Encrypts a stream with a random session key, writing the header, the iv,
 * the encrypted session key and the encrypted signature ahead of the data,
 * and decrypts streams written that way.
 */
public abstract class StreamCrypter {

	public static int formatVersion = 1;

	/**
	 * The decrypting side reads exactly this many bytes for the encrypted session key, so the key
	 * source used on the encrypting side must produce output of this length.
	 */
	private static int encryptedKeyLength = 257; // 257 (bytes)
	private static int keyLength = 32; // 256/8 (bytes)

	/**
	 * Set after a header has been read by flush() or finish(), and cleared when that read fails or
	 * on reset().
	 */
	private boolean headerRead = false;

	private SecureRandom random;

	private DataInputStream input;
	private DataOutputStream output;

	private Key keyCipher;
	private Digest keyInfo;

	private int headerVersion;
	private long headerTimestamp;

	private int headerFlags;

	/**
	 * Starts empty, so encrypting without setData writes the cipher output for zero signature
	 * bytes.
	 */
	private byte[] signature = new byte[0];

	private boolean debug;

	public StreamCrypter(SecureRandom random) {
		super();

		this.random = random;
	}

	public void setInput(DataInputStream input) {
		this.input = input;
	}

	public void setOutput(DataOutputStream output) {
		this.output = output;
	}

	public void setKeySource(Digest keyInfo) {
		this.keyInfo = keyInfo;
	}

	public void setKey(Key key) {
		this.keyCipher = key;
	}

	public void setData(byte[] hmac) {
		this.signature = hmac;
	}

	public void setMode(int mode) {
		headerFlags = mode;
	}

	public void setVerbose(boolean on) {
		debug = on;
	}

	public void reset() {
		headerRead = false;
		input = null;
		output = null;
		keyCipher = null;
		keyInfo = null;
		signature = new byte[0];
		headerVersion = -1;
		headerTimestamp = -1;
		headerFlags = -1;
	}

	/**
	 * Each call returns a fresh random session key of keyLength bytes, e.g. 32 bytes for a 256-bit
	 * key.
	 */
	private byte[] generateKey() {
		byte[] keyBytes = new byte[keyLength];
		random.nextBytes(keyBytes);
		return keyBytes;
	}

	/**
	 * Reads the header (version, timestamp and flags) from the input.
	 *
	 * @throws IOException
	 */
	public void flush() throws IOException {
		// Locks a new object that no other thread can hold, so this block does not serialise
		// anything.
		synchronized (new AESEngine()) {
			try {
				headerVersion = input.readInt();
				headerTimestamp = input.readLong();
				headerFlags = input.readInt();

				headerRead = true;
			} catch (IOException e) {
				headerRead = false;
				throw e;
			}
		}
	}

	/**
	 * Encrypts the input stream to the output stream.
	 *
	 * @throws IOException
	 */
	public void start() throws UnsupportedVersionException, IOException {
		if (debug)
			System.out.println("encrypt() called...");

		AESEngine blockCipher = new AESEngine();
		CBCBlockCipher cbcBlockCipher = new CBCBlockCipher(
				blockCipher);

		PaddedBufferedBlockCipher aesCipher = new PaddedBufferedBlockCipher(cbcBlockCipher);

		byte[] keyBytes = null;

		try {

			keyBytes = generateKey();

			byte[] encryptedKey = keyInfo.transformBlock(keyBytes);

			// gets the required block size from the cipher
			byte[] iv = new byte[blockCipher.getBlockSize()];

			// sets the cipher to encrypt mode
			random.nextBytes(iv);
			// The key and iv are fixed before any output, because the iv written next must be the
			// one the cipher was set up with.
			aesCipher.init(true, new ParametersWithIV(
					new KeyParameter(keyBytes), iv));

			// seeds the output stream with the version, timestamp and flags
			output.writeInt(keyInfo.getCount());
			output.writeLong(keyInfo.getId());
			output.writeInt(headerFlags);

			if (debug) {
				System.out.println("iv ["
						+ new String(Base64.encode(iv)) + "]");
				System.out.println("iv size [" + iv.length + "] (iv)");
			}
			// writes out iv and encryptedKey, upfront
			output.write(iv);

			if (debug) {
				System.out.println("encryptedKey ["
						+ new String(Base64.encode(encryptedKey)) + "]");
				System.out.println("encryptedKey size ["
						+ encryptedKey.length + "] (bytes)");
				System.out.println("encryptedKey size ["
						+ encryptedKey.length * 8 + "] (bits)");
			}

			output.write(encryptedKey);

			// Only counted for the debug trace, so the read loop does not depend on it.
			int totalBytesRead = 0;

			int inputChunkSize = 1024;
			byte[] inputBytes = new byte[inputChunkSize];

			int bytesRead;

			// encrypt the signature
			int outputPlusBufferingLen;
			int outputLen;
			byte[] outputBytes;

			if (debug) {
				System.out.println("signature ["
						+ new String(Base64.encode(signature)) + "]");
				System.out.println("signature size [" + signature.length
						+ "] (bytes)");
				System.out.println("signature size ["
						+ signature.length * 8 + "] (bits)");

			}

			// writes out the encrypted signature ahead of the data
			outputPlusBufferingLen = aesCipher.getOutputSize(signature.length);

			// The buffer is sized by the cipher's output estimate for this length, and it is
			// written out whole even if fewer bytes were produced.
			outputBytes = new byte[outputPlusBufferingLen];

			outputLen = aesCipher.processBytes(signature, 0,
					signature.length, outputBytes, 0);

			// When the cipher holds back part of a block, the call below produces those bytes at
			// the offset where the update output ended.
			if (outputPlusBufferingLen > outputLen) {
				if (debug)
					System.out
							.println("signature buffer's not completely flushed.  outputPlusBufferingLen [" + outputPlusBufferingLen + "] outputLen [" + outputLen + "]");

				// add the remaining bytes to the output
				int stragglerBytesLen = aesCipher.doFinal(
						outputBytes, outputLen);

				if (debug) {
					System.out
							.println("signature straggler bytes flushed by doFinal() [" + stragglerBytesLen + "]");
				}
			}

			if (debug) {
				System.out.println("outputBytes.length ["
						+ outputBytes.length + "]");
				System.out.println("SIGNATURE outputPlusBufferingLen ["
						+ outputPlusBufferingLen + "]");
			}

			// The signature goes ahead of the data and is finished on its own, so a reader must
			// decrypt it as a separate piece before the chunks that follow.
			output.write(outputBytes);

			// encrypt the input chunk by chunk
			while ((bytesRead = IoUtils.readChunk(input, inputBytes,
					inputChunkSize)) != -1) {
				totalBytesRead += bytesRead;

				if (debug) {
					System.out.println("bytesRead from dataInputStream ["
							+ bytesRead + "]");
					System.out.println("inputBytes.length ["
							+ inputBytes.length + "]");
				}

				// encrypt synchronously and write out to output,
				// so that it can be filled with the next chunk.

				outputPlusBufferingLen = aesCipher.getOutputSize(bytesRead);
				// Each chunk gets a fresh buffer sized by the cipher's estimate, and the whole
				// buffer is written, not just outputLen bytes.
				outputBytes = new byte[outputPlusBufferingLen];

				outputLen = aesCipher.processBytes(inputBytes, 0,
						bytesRead, outputBytes, 0);

				if (outputPlusBufferingLen > outputLen) {
					if (debug)
						System.out
								.println("buffer's not completely flushed.  outputPlusBufferingLen [" + outputPlusBufferingLen + "] outputLen [" + outputLen + "]");

					// add the remaining bytes to the output
					int stragglerBytesLen = aesCipher.doFinal(
							outputBytes, outputLen);

					if (debug) {
						System.out
								.println("straggler bytes flushed by doFinal() [" + stragglerBytesLen + "]");
					}
				}

				if (debug) {
					System.out.println("outputBytes.length ["
							+ outputBytes.length + "]");
					System.out.println("outputPlusBufferingLen ["
							+ outputPlusBufferingLen + "]");
				}

				// write out the bytes to the output
				output.write(outputBytes);
			}

			if (debug)
				System.out
						.println("totalBytesRead bytes read from dataInputStream ["
								+ totalBytesRead + "]");

			output.flush();
		} catch (InvalidCipherTextException e) {
			throw new UnsupportedVersionException(e.getMessage());
		} finally {
			// Runs on every exit path, so the cipher is cleared and the session key wiped even
			// when writing fails partway.
			aesCipher.reset();
			aesCipher = null;

			SecureWipe.wipeBytes(keyBytes);
			keyBytes = null;
		}
	}

	/**
	 * Decrypts the input stream to the output stream, reading the header, the
	 * iv, the encrypted key and the signature ahead of the data.
	 * 
	 * @throws IOException
	 */
	public void finish() throws UnsupportedVersionException, IOException {
		if (debug)
			System.out.println("decrypt() called...");

		AESEngine blockCipher = new AESEngine();
		CBCBlockCipher cbcBlockCipher = new CBCBlockCipher(
				blockCipher);
		PaddedBufferedBlockCipher aesCipher = new PaddedBufferedBlockCipher(cbcBlockCipher);

		byte[] keyBytes = null;

		int outputLen;

		try {
			// The header is read again here, so a caller does not need to call flush() first.
			headerVersion = input.readInt();
			headerTimestamp = input.readLong();
			headerFlags = input.readInt();

			headerRead = true;

			// The iv length must match what the encrypting side wrote, which here is the cipher's
			// block size.
			byte[] iv = new byte[blockCipher.getBlockSize()];

			// read off iv from the beginning of the inputstream
			input.readFully(iv);
			if (debug) {
				System.out.println("iv ["
						+ new String(Base64.encode(iv)) + "]");
				System.out.println("iv size [" + iv.length + "] (iv)");
			}

			// Fixed length; a key source that produces any other size would shift every later
			// read.
			byte[] encryptedKey = new byte[encryptedKeyLength];

			// read off encrypted key from the beginning of the input stream
			input.readFully(encryptedKey);

			if (debug) {
				System.out.println("encryptedKey ["
						+ new String(Base64.encode(encryptedKey)) + "]");
				System.out.println("encryptedKey size ["
						+ encryptedKey.length + "] (bytes)");
				System.out.println("encryptedKey size ["
						+ encryptedKey.length * 8 + "] (bits)");
			}

			keyBytes = keyCipher.decrypt(encryptedKey);

			// sets the cipher to decrypt mode, along with the decrypted key
			// and the iv
			aesCipher.init(false,
					new ParametersWithIV(
							new KeyParameter(keyBytes), iv));

			int totalBytesRead = 0;

			// 1040 is the 1024-byte encrypt chunk plus 16 bytes, so the reader takes slightly more
			// per read than the encrypting side writes per chunk.
			int inputChunkSizeBytes = 1040;
			byte[] inputBytes = new byte[inputChunkSizeBytes];
			int bytesRead;

			// decrypt the signature
			int outputPlusBufferingLen;
			byte[] outputBytes;

			SignatureGenerator sig = new SignatureGenerator(random);

			// The expected signature length comes from SignatureGenerator's getMinLength(), so
			// both classes must agree on it.
			outputPlusBufferingLen = aesCipher.getOutputSize(sig
					.getMinLength());
			byte[] encryptedPaddedSignatureBytes = new byte[outputPlusBufferingLen];
			// Sized to the plaintext length, and any bytes produced by the finishing call are also
			// placed in this array.
			signature = new byte[sig.getMinLength()];

			// read the encrypted signature off the top of the inputStream
			input.readFully(encryptedPaddedSignatureBytes);
			bytesRead = encryptedPaddedSignatureBytes.length;

			// decrypt the bytes
			outputLen = aesCipher.processBytes(
					encryptedPaddedSignatureBytes, 0, bytesRead, signature, 0);

			int stragglerBytesLen = 0;

			if (outputPlusBufferingLen > outputLen) {
				if (debug)
					System.out
							.println("signature buffer's not completely flushed.  encryptedPaddedSignatureLen [" + outputPlusBufferingLen + "] outputLen [" + outputLen + "]");

				// add the remaining bytes to the output
				stragglerBytesLen = aesCipher.doFinal(signature,
						outputLen);

				if (debug) {
					System.out
							.println("signature stragglerBytesLen flushed by doFinal() [" + stragglerBytesLen + "]");
				}
			}

			// outputLen becomes the total number of signature bytes recovered by the update call
			// and the finishing call together.
			outputLen += stragglerBytesLen;

			if (debug) {
				System.out.println("signature.length ["
						+ signature.length * 8 + "] (bits)");
				System.out.println("signature.length [" + signature.length
						+ "] (bytes)");
			}

			// decrypt the rest of the input chunk by chunk
			while ((bytesRead = IoUtils.readChunk(input, inputBytes,
					inputChunkSizeBytes)) != -1) {
				totalBytesRead += bytesRead;

				if (debug) {
					System.out.println("bytesRead from dataInputStream ["
							+ bytesRead + "]");
					System.out.println("inputBytes.length ["
							+ inputBytes.length + "]");
				}

				// instanciate a buffer to hold the output
				outputPlusBufferingLen = aesCipher.getOutputSize(bytesRead);
				outputBytes = new byte[outputPlusBufferingLen];

				// decrypt synchronously and write out to output,
				// so that it can be filled with the next chunk.
				outputLen = aesCipher.processBytes(inputBytes, 0, bytesRead,
						outputBytes, 0);

				if (outputPlusBufferingLen > outputLen) {
					if (debug)
						System.out
								.println("buffer's not completely flushed.  outputPlusBufferingLen [" + outputPlusBufferingLen + "] outputLen [" + outputLen + "]");

					stragglerBytesLen = aesCipher.doFinal(outputBytes,
							outputLen);

					// Only outputLen bytes are written below, so any unused tail of the estimated
					// buffer is left out of the output.
					outputLen += stragglerBytesLen;

					if (debug) {
						System.out
								.println("stragglerBytesLen flushed by doFinal() [" + stragglerBytesLen + "]");
					}
				}

				if (debug) {
					System.out.println("outputBytes.length ["
							+ outputBytes.length + "]");
					System.out.println("outputPlusBufferingLen ["
							+ outputPlusBufferingLen + "]");
					System.out.println("outputLen ["
							+ outputLen + "]");
				}

				// write out the bytes to the output
				output.write(outputBytes, 0, outputLen);
			}

			if (debug)
				System.out
						.println("totalBytesRead bytes read from dataInputStream ["
								+ totalBytesRead + "]");

			output.flush();
		} catch (InvalidCipherTextException e) {
			throw new UnsupportedVersionException(e.getMessage());
		} finally {
			// Runs on every exit path, so the cipher is cleared and the decrypted session key
			// wiped even when reading or decryption fails.
			aesCipher.reset();
			aesCipher = null;

			SecureWipe.wipeBytes(keyBytes);
			keyBytes = null;
		}
	}

}
