/*
 * Implements a hybrid encryption format. start() makes a random 32-byte AES key and a 16-byte IV,
 * wraps the key with the public key source, and writes a header of version, key ids and domains,
 * IV and wrapped key. It then writes an AES-CBC encrypted signature and the input, encrypted in
 * padded chunks. finish() reads the same header in the same order, unwraps the session key with
 * the private key, and decrypts the signature and chunks to the output, while flush() only parses
 * the header into fields. Streams, keys and signature are shared fields set through the setters
 * before these calls and cleared by reset() for reuse.
 */
package com.lannotia.crypto;

import com.lannotia.core.crypto.api.Digest;
import com.lannotia.core.crypto.api.Key;
import com.lannotia.core.crypto.api.Processor;
import com.lannotia.core.crypto.error.UnsupportedVersionException;
import com.lannotia.core.crypto.factory.SignerFactory;
import com.lannotia.io.IoUtils;

import java.io.ByteArrayOutputStream;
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
import org.bouncycastle.util.encoders.Hex;

/**
 * Encrypts all bytes with a random session key and IV; the session key
 * is encrypted with an RSA public key and written in front of the data.
 */
public abstract class AbstractGenEncryptor implements Processor {
    /**
     * Written first in every header; flush() and finish() reject any stream whose leading int
     * differs, so a change to the layout written by start() needs a new value here and matching
     * changes in both readers.
     */
    public static int SOFTWARE_VERSION = 4;
    private static int KEY_SIZE = 256 + 1;		// 257
    /**
     * Size of generateIv()'s output, 32 bytes; start() uses those bytes as the AES-256 session
     * key, while the CBC IV itself is sized from the AES block (16 bytes).
     */
    private static int IV_LENGTH = 256 / 8;		// 32 bytes (256 bits)
    /**
     * When true, header fields and progress are printed to standard output.
     */
    private boolean debug;
    private SecureRandom random;
    private DataInputStream input;
    private DataOutputStream output;
    /**
     * start() uses it only for the id and domain written as the signing-key fields, and finish()
     * uses it to decrypt the wrapped session key, so both methods need it set.
     */
    private Key privateKey;
    /**
     * Wraps the session key through transformBlock and supplies the public key version (getCount),
     * id and domain written to the header.
     */
    private Digest publicKey;

    /**
     * Set true by flush() after a complete header parse and by finish() once the domain fields are
     * read; flush() sets it back to false when parsing throws.
     */
    private boolean ready = false;
    /**
     * Header values as parsed by flush() or finish(); reset() sets the numbers to -1 and the
     * domains to empty strings.
     */
    private int dataVersionId;
    private int publicKeyVersionId;
    private long publicKeyId;
    private String publicKeyDomain;
    private int signatureVersionId;
    private long signingKeyId;
    private String signingKeyDomain;
    /**
     * Plaintext signature that start() encrypts ahead of the data; when it is empty, start()
     * writes a zero length instead. finish() replaces it with the decrypted signature.
     */
    private byte[] signature = new byte[0];
    /**
     * IV read from the header by flush() or finish(); start() uses a local iv and leaves this
     * field unchanged.
     */
    private byte[] iv;


    /**
     * Initializing the encryptor.
     */
    public AbstractGenEncryptor(SecureRandom random) {
        // Source for the session key, the IV and the signer that finish() creates to size the
        // signature.
        this.random = random;
    }

    /***
     * Sets the datasource to read data from to process
     * @param input datasource to pull bytes from
     */
    public void setInput(DataInputStream input) {
        this.input = input;
    }

    /***
     * Sets the datastream to write bytes to
     * @param output bytes will be written to this datastream
     */
    public void setOutput(DataOutputStream output) {
        this.output = output;
    }

    /***
     * Sets the public key used to encrypt the data
     * @param publicKey public key to use to encrypt data
     */
    public void setKeySource(Digest publicKey) {
        this.publicKey = publicKey;
    }

    /***
     * Sets the private key used to decrypt the key (session key
     * encrypted by the public key which encrypted the data)
     * @param privateKey key that decrypts the session key
     */
    public void setKey(Key privateKey) {
        this.privateKey = privateKey;
    }

    /***
     * Sets the signature bytes to encrypt ahead of the data
     * @param signature bytes that will be written encrypted
     */
    public void setData(byte[] signature) {
        this.signature = signature;
    }

    /***
     * Sets the signing mechanism the processor will use
     * @param signatureVersion signature version id
     */
    public void setMode(int signatureVersion) {
        this.signatureVersionId = signatureVersion;
    }

    /***
     * Turns debugging on and off
     * @param verbose turns debugging on (true) or off (false)
     */
    public void setVerbose(boolean verbose) {
        debug = verbose;
    }

    /**
     * Clears out processor object
     */
    public void reset() {
        // Returns the object to its unconfigured state for reuse; random and debug are kept, so
        // streams, keys and signature must be set again before the next call.
        ready = false;
        input = null;
        output = null;
        privateKey = null;
        publicKey = null;
        signature = new byte[0];
        dataVersionId = -1;
        publicKeyVersionId = -1;
        publicKeyId = -1;
        publicKeyDomain = "";
        signatureVersionId = -1;
        signingKeyId = -1;
        signingKeyDomain = "";
    }

    // PRIVATE METHODS
    private byte[] generateIv() {
        // Returns IV_LENGTH (32) fresh random bytes; the caller owns the array, and start() wipes
        // it in its finally block.
        byte[] initialVector = new byte[IV_LENGTH];
        random.nextBytes(initialVector);
        return initialVector;
    }

    /**
     * Reads length bytes unless the stream ends first, in which case the shorter array is
     * returned; each caller compares the result's length with the header value and throws a format
     * error on a mismatch.
     */
    private byte[] readHeaderBytes(int length) throws IOException {
        // A negative length can only come from a corrupt header; without this check the array
        // allocation below would fail with a runtime exception.
        if (length < 0) {
            throw new IOException("Format error: negative field length [" + length + "]");
        }
        // The working buffer is capped at 4096 bytes, so a huge length from a damaged header
        // allocates nothing large before data arrives. For length 10 the buffer is 10 bytes; for
        // length 0 it is empty and the loop never runs.
        byte[] chunk = new byte[Math.min(length, 4096)];
        ByteArrayOutputStream collected = new ByteArrayOutputStream(chunk.length);
        int remaining = length;
        while (remaining > 0) {
            int count = input.read(chunk, 0, Math.min(remaining, chunk.length));
            // At end of stream the loop stops, and the caller detects the shortfall from the
            // returned length.
            if (count == -1) {
                break;
            }
            collected.write(chunk, 0, count);
            remaining -= count;
        }
        return collected.toByteArray();
    }

    /**
     * Reads the metadata header from the datastream without decrypting the data
     * @throws IOException if the header cannot be read or has the wrong format
     */
    public void flush() throws IOException {
        if (debug) {
            System.out.println("RSAGenEncryptor: readMetaData() called");
        }
        try {
            // Fields are parsed in exactly the order start() writes them; a layout change must be
            // made in start(), here and in finish() together.
            int externalSoftwareVersion = input.readInt();

            if (debug) {
                System.out.println("RSAGenEncryptor: externalSoftwareVersion [" + externalSoftwareVersion + "]");
            }

            // Other format versions are rejected before any further field is trusted.
            if (externalSoftwareVersion != SOFTWARE_VERSION) {
                throw new IOException("Format error: external file format doesn't match internal software version");
            }

            publicKeyVersionId = input.readInt();

            if (debug) {
                System.out.println("RSAGenEncryptor: publicKeyVersionId [" + publicKeyVersionId + "]");
            }

            publicKeyId = input.readLong();

            if (debug) {
                System.out.println("RSAGenEncryptor: publicKeyId [" + publicKeyId + "]");
            }

            int publicKeyDomainLength = input.readInt();

            if (debug) {
                System.out.println("RSAGenEncryptor: publicKeyDomainLength [" + publicKeyDomainLength + "]");
            }

            byte[] publicKeyDomainBytes = readHeaderBytes(publicKeyDomainLength);

            // A short read means the stream ended inside the header.
            if (publicKeyDomainBytes.length != publicKeyDomainLength) {
                throw new IOException("Format error: publicKeyDomain bytes not read completely");
            }

            if (debug) {
                System.out.println("RSAGenEncryptor: publicKeyDomainBytes [" + new String(publicKeyDomainBytes) + "]");
            }
            // Decoded as UTF-8 because start() writes the domain's UTF-8 bytes preceded by their
            // byte count, not the character count.
            publicKeyDomain = new String(publicKeyDomainBytes, "UTF-8");

            signatureVersionId = input.readInt();

            if (debug) {
                System.out.println("RSAGenEncryptor: signatureVersionId [" + signatureVersionId + "]");
            }

            signingKeyId = input.readLong();

            if (debug) {
                System.out.println("RSAGenEncryptor: signingKeyId [" + signingKeyId + "]");
            }

            int signingKeyDomainLength = input.readInt();

            if (debug) {
                System.out.println("RSAGenEncryptor: signingKeyDomainLength [" + signingKeyDomainLength + "]");
            }

            byte[] signingKeyDomainBytes = readHeaderBytes(signingKeyDomainLength);

            int signingKeyDomainBytesLen = signingKeyDomainBytes.length;

            if (debug) {
                System.out.println("RSAGenEncryptor: signingKeyDomainBytes [" + new String(signingKeyDomainBytes) + "]");
            }

            if (signingKeyDomainBytesLen != signingKeyDomainLength) {
                throw new IOException("Format error: signingKeyDomain bytes not read completely");
            }

            signingKeyDomain = new String(signingKeyDomainBytes, "UTF-8");

            int ivLength = input.readInt();

            if (debug) {
                System.out.println("RSAGenEncryptor: ivLength [" + ivLength + "]");
            }

            // No cipher is set up here, so the IV and wrapped key are read to move the stream past
            // them and to check that they are complete.
            iv = readHeaderBytes(ivLength);

            if (iv.length != ivLength) {
                throw new IOException("Format error: iv bytes not read completely");
            }

            if (debug) {
                System.out.println("RSAGenEncryptor: iv [" + new String(Hex.encode(iv)) + "]");
                System.out.println("RSAGenEncryptor: iv size [" + iv.length + "] (iv)");
            }

            int encryptedKeyLength = input.readInt();

            System.out.println("RSAGenEncryptor: encryptedKeyLength [" + encryptedKeyLength + "]");

            // The wrapped key is not decrypted; flush() never uses privateKey.
            byte[] encryptedKey = readHeaderBytes(encryptedKeyLength);

            if (encryptedKey.length != encryptedKeyLength) {
                throw new IOException("Format error: encryptedKey bytes not read completely");
            }

            if (debug) {
                System.out.println("RSAGenEncryptor: encryptedKey [" + new String(Hex.encode(encryptedKey)) + "]");
                System.out.println("RSAGenEncryptor: encryptedKey size [" + encryptedKey.length + "] (bytes)");
                System.out.println("RSAGenEncryptor: encryptedKey size [" + encryptedKey.length * 8 + "] (bits)");
            }

            int encryptedPaddedSignatureLen = input.readInt();

            System.out.println("RSAGenEncryptor: encryptedPaddedSignatureLen [" + encryptedPaddedSignatureLen + "]");

            // Zero is the length start() writes when there is no signature.
            if (encryptedPaddedSignatureLen == 0) {
                if (debug) {
                    System.out.println("RSAGenEncryptor: no signature to manage");
                }
                signature = new byte[0];
            } else {
                if (debug) {
                    System.out.println("RSAGenEncryptor: a signature was used to sign these bytes");
                }
                // Read so that the stream ends up past the header, and checked for a complete
                // read.
                byte[] encryptedPaddedSigBytes = readHeaderBytes(encryptedPaddedSignatureLen);
                if (encryptedPaddedSigBytes.length != encryptedPaddedSignatureLen) {
                    throw new IOException("Format error: signature bytes not read completely");
                }
                signature = new byte[encryptedPaddedSigBytes.length];
            }

            // Reached only when every field was read in full.
            ready = true;
        } catch (IOException e) {
            // A failed parse leaves ready false, even if an earlier call had set it, before the
            // exception is rethrown.
            ready = false;
            throw e;
        }
    }

    /**
     * Generates an iv and session key, symmetrically
     * encrypts all input source bytes, asymmetrically
     * encrypts session key, and writes cipher key to
     * front of bytes
     * @throws UnsupportedVersionException if the cipher fails
     * @throws IOException
     */
    public void start() throws UnsupportedVersionException, IOException {
        if (debug) {
            System.out.println("encrypt() called...");
        }

        // AES in CBC mode with the padded cipher's default PKCS7 padding, which adds a full
        // 16-byte block when the input is already a multiple of 16.
        AESEngine aesEngine = new AESEngine();
        CBCBlockCipher cbcBlockCipher = new CBCBlockCipher(aesEngine);
        PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(cbcBlockCipher);

        // Declared outside the try so that the finally block can wipe it whether encryption
        // succeeds or fails.
        byte[] key = null;

        try {
            // generateIv() supplies 32 random bytes that serve as an AES-256 key; the public key
            // source then wraps them for the header.
            key = generateIv();
            byte[] encryptedKey = publicKey.transformBlock(key);
            // The CBC IV is one AES block, 16 bytes, and is written to the header in the clear for
            // finish() to read back.
            byte[] iv = new byte[aesEngine.getBlockSize()];
            random.nextBytes(iv);
            ParametersWithIV params = new ParametersWithIV(new KeyParameter(key), iv);

            // Encrypt!
            cipher.init(true, params);
            // Header order: int version, int public key version, long public key id, int length
            // plus UTF-8 public domain, int signature version, long signing key id, int length
            // plus UTF-8 signing domain, int length plus IV, int length plus wrapped key, int
            // length plus encrypted signature.
            output.writeInt(SOFTWARE_VERSION);
            if (debug) {
                System.out.println("RSAGenEncryptor: SOFTWARE_VERSION [" + SOFTWARE_VERSION + "]");
            }
            output.writeInt(publicKey.getCount());	// publicKeyVersionId
            if (debug) {
                System.out.println("RSAGenEncryptor: publicKey.getCount() [" + publicKey.getCount() + "]");
            }
            output.writeLong(publicKey.getId());	// publicKeyId
            if (debug) {
                System.out.println("RSAGenEncryptor: publicKey.getId() [" + publicKey.getId() + "]");
            }
            // The byte count, not the character count, is written so that readers can size
            // readHeaderBytes exactly; a domain with non-ASCII characters has more bytes than
            // characters.
            output.writeInt(publicKey.getDomain().getBytes("UTF-8").length);	// publicKeyDomain length
            if (debug) {
                System.out.println("RSAGenEncryptor: publicKey.getDomain().getBytes().length [" + publicKey.getDomain().getBytes("UTF-8").length + "]");
            }
            output.write(publicKey.getDomain().getBytes("UTF-8"));	// publicKeyDomain
            if (debug) {
                System.out.println("RSAGenEncryptor: publicKey.getDomain() [" + publicKey.getDomain() + "]");
            }
            output.writeInt(signatureVersionId);
            if (debug) {
                System.out.println("RSAGenEncryptor: signatureVersionId [" + signatureVersionId + "]");
            }
            // The signing-key fields come from privateKey, so start() throws NullPointerException
            // if setKey was not called.
            output.writeLong(privateKey.getId());	// signingKeyId
            if (debug) {
                System.out.println("RSAGenEncryptor: privateKey.getId() [" + privateKey.getId() + "]");
            }
            output.writeInt(privateKey.getDomain().getBytes("UTF-8").length);	// signingKeyDomain length
            if (debug) {
                System.out.println("RSAGenEncryptor: privateKey.getDomain().getBytes().length [" + privateKey.getDomain().getBytes("UTF-8").length + "]");
            }
            output.write(privateKey.getDomain().getBytes("UTF-8"));	// signingKeyDomain
            if (debug) {
                System.out.println("RSAGenEncryptor: privateKey.getDomain() [" + privateKey.getDomain() + "]");
            }
            output.writeInt(iv.length);
            if (debug) {
                System.out.println("RSAGenEncryptor: iv [" + new String(Hex.encode(iv)) + "]");
                System.out.println("RSAGenEncryptor: iv.length [" + iv.length + "] (iv)");
            }
            output.write(iv);
            output.writeInt(encryptedKey.length);
            if (debug) {
                System.out.println("RSAGenEncryptor: encryptedKey [" + new String(Hex.encode(encryptedKey)) + "]");
                System.out.println("RSAGenEncryptor: encryptedKey size [" + encryptedKey.length + "] (bytes)");
                System.out.println("RSAGenEncryptor: encryptedKey size [" + encryptedKey.length * 8 + "] (bits)");
            }
            output.write(encryptedKey);
            int bytesRead = 0;
            int totalBytesRead = 0;
            // Plaintext chunk size; finish() reads 32016-byte chunks to match one padded
            // 32000-byte chunk.
            final int BUFFER_SIZE = 32000;
            byte[] inBuffer = new byte[BUFFER_SIZE];
            byte[] noPadOutputBuffer = null;
            byte[] outBuffer = null;
            int outputPlusBufferingLen = 0;
            int outputLen = 0;
            // The signature is encrypted as its own padded message with the same key and IV,
            // before any data chunk.
            if (signature.length > 0) {
                if (debug) {
                    System.out.println("RSAGenEncryptor: signature [" + new String(Hex.encode(signature)) + "]");
                    System.out.println("RSAGenEncryptor: signature size [" + signature.length + "] (bytes)");
                    System.out.println("RSAGenEncryptor: signature size [" + signature.length * 8 + "] (bits)");
                }
                // Example: a 100-byte signature gives an output size of 112; processBytes emits 96
                // and keeps 4 bytes buffered, and doFinal pads them and emits the last 16, which
                // fills outBuffer exactly.
                outputPlusBufferingLen = cipher.getOutputSize(signature.length);
                outBuffer = new byte[outputPlusBufferingLen];
                outputLen = cipher.processBytes(signature, 0, signature.length, outBuffer, 0);
                if (outputPlusBufferingLen > outputLen) {
                    if (debug) {
                        System.out.println("signature buffer's not completely flushed.  outputPlusBufferingLen [" + outputPlusBufferingLen + "] outputLen [" + outputLen + "]");
                    }
                    // After doFinal the cipher is back in its initialised state, which lets
                    // finish() decrypt the signature and each later chunk as separate padded
                    // units.
                    int doFinalOutputLen = cipher.doFinal(outBuffer, outputLen);
                    if (debug) {
                        System.out.println("signature straggler bytes flushed by doFinal() [" + doFinalOutputLen + "]");
                    }
                }
                if (debug) {
                    System.out.println("RSAGenEncryptor: outputBytes.length [" + outBuffer.length + "]");
                    System.out.println("RSAGenEncryptor: SIGNATURE outputPlusBufferingLen [" + outputPlusBufferingLen + "]");
                }
                // The full padded size is written, and finish() reads it back as the encrypted
                // signature length.
                output.writeInt(outBuffer.length);
                output.write(outBuffer);
            } else {
                if (debug) {
                    System.out.println("RSAGenEncryptor: No signature to encrypt");
                }
                // A zero length followed by no bytes marks the absence of a signature for flush()
                // and finish().
                output.writeInt(0);
                output.write(new byte[0]);
            }
            // every chunk read is finalized on its own, padding included
            while ((bytesRead = IoUtils.readChunk(input, inBuffer, BUFFER_SIZE)) != -1) {
                totalBytesRead += bytesRead;
                // Example: a 32000-byte chunk gives an output size of 32016; processBytes emits
                // 31984, and doFinal emits the last data block plus a full 16-byte pad block, so
                // each full chunk grows by exactly 16 bytes.
                outputPlusBufferingLen = cipher.getOutputSize(bytesRead);
                noPadOutputBuffer = new byte[outputPlusBufferingLen];
                outputLen = cipher.processBytes(inBuffer, 0, bytesRead, noPadOutputBuffer, 0);
                if (outputPlusBufferingLen > outputLen) {
                    cipher.doFinal(noPadOutputBuffer, outputLen);
                }
                // The whole buffer is written, because during encryption getOutputSize equals what
                // processBytes and doFinal produce together.
                output.write(noPadOutputBuffer);
            }
            if (debug) {
                System.out.println("totalBytesRead bytes read from dataInputStream [" + totalBytesRead + "]");
            }
            output.flush();
        } catch (InvalidCipherTextException e) {
            // A cipher padding failure reaches callers as UnsupportedVersionException.
            throw new UnsupportedVersionException(e.getMessage());
        } finally {
            // Runs on success and on failure: the cipher state is cleared and the session key
            // bytes are wiped.
            cipher.reset();
            cbcBlockCipher = null;
            aesEngine = null;
            com.lannotia.core.crypto.wipe.SecureWipe.wipeBytes(key);
            key = null;
        }
    }

    /**
     * Reads the metadata header, decrypts the session key with the RSA
     * private key, then symmetrically decrypts the signature and the
     * remaining bytes to the output stream.
     * @throws UnsupportedVersionException if the cipher fails
     * @throws IOException
     */
    public void finish() throws UnsupportedVersionException, IOException {
        if (debug) {
            System.out.println("decrypt() called...");
        }

        AESEngine aesEngine = new AESEngine();
        CBCBlockCipher cbcBlockCipher = new CBCBlockCipher(aesEngine);
        PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(cbcBlockCipher);
        // Starts as an empty array so that the finally block has something to wipe if the header
        // fails before the key is decrypted.
        byte[] key = new byte[0];
        try {
            // READ METADATA IN FROM INPUT BUFFER!
            dataVersionId = input.readInt();
            if (debug) {
                System.out.println("RSAGenEncryptor: dataVersionId [" + dataVersionId + "]");
            }
            if (dataVersionId != SOFTWARE_VERSION) {
                throw new IOException("Format error: data format version does not equal the software version");
            }
            publicKeyVersionId = input.readInt();
            if (debug) {
                System.out.println("RSAGenEncryptor: publicKeyVersionId [" + publicKeyVersionId + "]");
            }
            publicKeyId = input.readLong();
            if (debug) {
                System.out.println("RSAGenEncryptor: publicKeyId [" + publicKeyId + "]");
            }
            int publicKeyDomainLength = input.readInt();
            if (debug) {
                System.out.println("RSAGenEncryptor: publicKeyDomainLength [" + publicKeyDomainLength + "]");
            }
            byte[] publicKeyDomainBytes = readHeaderBytes(publicKeyDomainLength);
            if (publicKeyDomainBytes.length != publicKeyDomainLength) {
                throw new IOException("Format error: publicKeyDomain bytes not read completely");
            }
            if (debug) {
                System.out.println("RSAGenEncryptor: publicKeyDomainBytes [" + new String(publicKeyDomainBytes, "UTF-8") + "]");
            }
            publicKeyDomain = new String(publicKeyDomainBytes, "UTF-8");
            signatureVersionId = input.readInt();
            if (debug) {
                System.out.println("RSAGenEncryptor: signatureVersionId [" + signatureVersionId + "]");
            }
            signingKeyId = input.readLong();
            if (debug) {
                System.out.println("RSAGenEncryptor: signingKeyId [" + signingKeyId + "]");
            }
            int signingKeyDomainLength = input.readInt();
            if (debug) {
                System.out.println("RSAGenEncryptor: signingKeyDomainLength [" + signingKeyDomainLength + "]");
            }
            byte[] signingKeyDomainBytes = readHeaderBytes(signingKeyDomainLength);
            if (signingKeyDomainBytes.length != signingKeyDomainLength) {
                throw new IOException("Format error: signingKeyDomain bytes not read completely");
            }
            if (debug) {
                System.out.println("RSAGenEncryptor: signingKeyDomainBytes [" + new String(signingKeyDomainBytes) + "]");
            }
            signingKeyDomain = new String(signingKeyDomainBytes, "UTF-8");
            // ready is set once the key and domain fields are parsed, before the IV and wrapped
            // key are read.
            ready = true;
            int ivLength = input.readInt();
            iv = readHeaderBytes(ivLength);
            if (iv.length != ivLength) {
                throw new IOException("Format error: iv bytes not read completely");
            }
            if (debug) {
                System.out.println("RSAGenEncryptor: iv [" + new String(Hex.encode(iv)) + "]");
                System.out.println("RSAGenEncryptor: iv size [" + iv.length + "] (iv)");
            }
            int encryptedKeyLength = input.readInt();
            byte[] encryptedKey = readHeaderBytes(encryptedKeyLength);
            if (encryptedKey.length != encryptedKeyLength) {
                throw new IOException("Format error: encryptedKey bytes not read completely");
            }
            if (debug) {
                System.out.println("RSAGenEncryptor: encryptedKey [" + new String(Hex.encode(encryptedKey)) + "]");
                System.out.println("RSAGenEncryptor: encryptedKey size [" + encryptedKey.length + "] (bytes)");
                System.out.println("RSAGenEncryptor: encryptedKey size [" + encryptedKey.length * 8 + "] (bits)");
            }
            // The session key is recovered with the private key; its length sets the AES key size,
            // which is 32 bytes for data written by start().
            key = privateKey.decrypt(encryptedKey);
            if (debug) {
                System.out.println("RSAGenEncryptor: key size [" + key.length + "] (bytes)");
                System.out.println("RSAGenEncryptor: key size [" + key.length * 8 + "] (bits)");
            }

            int bytesRead = 0;
            int totalBytesRead = 0;
            // size of one padded chunk written by start()
            final int BUFFER_SIZE = 32000 + 16;
            // Each chunk written by start() was padded and finalized on its own and must be
            // decrypted as one unit; a shorter last chunk, such as 100 plaintext bytes stored as
            // 112, ends the stream.
            byte[] inBuffer = new byte[BUFFER_SIZE];
            int outputLen = 0;
            int outputPlusBufferingLen = 0;
            byte[] noPadOutputBuffer = null;
            // Uses the IV from the header, not a new one, together with the recovered key.
            ParametersWithIV params = new ParametersWithIV(new KeyParameter(key), iv);
            cipher.init(false, params);
            int encryptedPaddedSignatureLen = input.readInt();
            if (encryptedPaddedSignatureLen == 0) {
                if (debug) {
                    System.out.println("RSAGenEncryptor: no signature to manage");
                }
                signature = new byte[0];
            } else {
                byte[] encryptedPaddedSigBytes = readHeaderBytes(encryptedPaddedSignatureLen);
                if (encryptedPaddedSigBytes.length != encryptedPaddedSignatureLen) {
                    throw new IOException("Format error: signature bytes not read completely");
                }
                outputLen = 0;
                // The output array is sized from the signer chosen by the header's signature
                // version, and it keeps that length rather than the count of decrypted bytes.
                signature = new byte[new SignerFactory(random).createSigner(signatureVersionId).getMinLength()];
                outputLen = cipher.processBytes(encryptedPaddedSigBytes, 0, encryptedPaddedSignatureLen, signature, 0);
                // doFinal releases the last buffered block and strips its padding, so outputLen
                // ends up counting the real signature bytes; it also returns the cipher to its
                // initial state for the chunks.
                if (encryptedPaddedSignatureLen > outputLen) {
                    outputLen += cipher.doFinal(signature, outputLen);
                }
                if (debug) {
                    System.out.println("RSAGenEncryptorsignature: signature.length [" + signature.length * 8 + "] (bits)");
                    System.out.println("RSAGenEncryptorsignature: signature.length [" + signature.length + "] (bytes)");
                    System.out.println("RSAGenEncryptor:  signature [" + new String(Hex.encode(signature)) + "]");
                }
            }
            while ((bytesRead = IoUtils.readChunk(input, inBuffer, BUFFER_SIZE)) != -1) {
                totalBytesRead += bytesRead;
                outputLen = 0;
                // Example: a 32016-byte chunk gives an output size of 32016; processBytes emits
                // 32000, and doFinal strips a full pad block and adds 0, so 32000 bytes are
                // written.
                outputPlusBufferingLen = cipher.getOutputSize(bytesRead);
                noPadOutputBuffer = new byte[outputPlusBufferingLen];
                outputLen = cipher.processBytes(inBuffer, 0, bytesRead, noPadOutputBuffer, 0);
                if (outputPlusBufferingLen > outputLen) {
                    outputLen += cipher.doFinal(noPadOutputBuffer, outputLen);
                }
                // Only outputLen bytes are written, because during decryption getOutputSize still
                // counts the padding that doFinal strips.
                output.write(noPadOutputBuffer, 0, outputLen);
            }
            if (debug) {
                System.out.println("totalBytesRead bytes read from dataInputStream [" + totalBytesRead + "]");
            }
        } catch (InvalidCipherTextException e) {
            // Bad padding in the signature or in any chunk is reported as
            // UnsupportedVersionException.
            throw new UnsupportedVersionException(e.getMessage());
        } finally {
            cipher.reset();
            cbcBlockCipher = null;
            aesEngine = null;
            com.lannotia.core.crypto.wipe.SecureWipe.wipeBytes(key);
            key = null;
        }
    }
}
