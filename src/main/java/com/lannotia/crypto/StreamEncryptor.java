/*
 * Implements a versioned hybrid encryption format over a DataInputStream and DataOutputStream pair
 * set by the caller. start draws a 32-byte AES key and a one-block IV and passes the key through
 * the public key's transformBlock. It writes a header (format version, public key count, id and
 * domain, signature version, signing key id and domain, IV, encrypted key), then the
 * AES-CBC-encrypted signature and the encrypted input. finish reads the same header in the same
 * order, rejects any version other than formatVersion, and decrypts the key with the private key.
 * It then decrypts the signature and the payload with that key. flush parses the header alone, up
 * to the signature length, into the metadata fields, and reset returns those fields to sentinel
 * values for reuse.
 */
package com.lannotia.crypto;

import com.lannotia.core.crypto.api.Digest;
import com.lannotia.core.crypto.api.Key;
import com.lannotia.core.crypto.api.Processor;
import com.lannotia.core.crypto.api.Signer;
import com.lannotia.core.crypto.error.UnsupportedVersionException;
import com.lannotia.core.crypto.factory.SignerFactory;
import com.lannotia.core.crypto.wipe.SecureWipe;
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

public abstract class StreamEncryptor implements Processor
{
    /**
     * Written first by start and required as an exact match by finish and flush. It is public and
     * mutable, so changing it changes both what is written and what is accepted.
     */
    public static int                    formatVersion        = 2;
    private static int                   keySize              = 257;
    /**
     * AES content key length in bytes; 32 bytes means AES-256.
     */
    private static int                   randomLength         = 32;

    /**
     * Set by setInput and setOutput and cleared by reset, so both must be set again after every
     * reset.
     */
    private DataInputStream              input                = null;
    private DataOutputStream             output               = null;
    /**
     * start writes its id and domain into the header; finish uses it to decrypt the content key.
     */
    private Key                          privateKey           = null;
    /**
     * Used only by start: transformBlock encrypts the content key, and getCount, getId and
     * getDomain fill the header.
     */
    private Digest            publicKey            = null;
    /**
     * Plain signature bytes that start encrypts into the header. After finish it holds the
     * decrypted signature; after flush, a zero-filled array of the stored encrypted length.
     */
    private byte[]                       signature            = new byte[0];             // no signature by default

    private int                          dataVersionId;                                  // format version of the data MUST equal format version of software or exception thrown
    private int                          publicKeyVersionId;
    private long                         publicKeyId;                                    //should be same as publicKey.getId()
    private String                       publicKeyDomain;                                //should be same as publicKey.getDomain()
    private int                          signatureVersionId;
    private long                         signingKeyId;                                   //should be same as privateKey.getId()
    private String                       signingKeyDomain;                               //should be same as privateKey.getDomain()
    /**
     * Set by flush on success and by finish once the signing key domain is read. flush clears it
     * on IOException, and reset clears it too.
     */
    private boolean                      metaDataLoaded       = false;

    /**
     * Filled by flush and finish from the stream; start uses a local IV of its own and leaves this
     * field alone.
     */
    private byte[]                       iv                   = null;
    private boolean                      debug;
    private SecureRandom        random               = null;

    public StreamEncryptor( SecureRandom random)
    {
        this.random = random;
    }

    public void setInput( DataInputStream input)
    {
        this.input = input;
    }

    public void setOutput( DataOutputStream output)
    {
        this.output = output;
    }

    /**
     * Needed only by start.
     */
    public void setKeySource( Digest publicKey)
    {
        this.publicKey = publicKey;
    }

    /**
     * Needed by start for the header and by finish to recover the content key.
     */
    public void setKey( Key key)
    {
        this.privateKey = key;
    }

    /**
     * Stored by reference. An empty array, the default, makes start write a zero signature length
     * and skip the cipher for it.
     */
    public void setData( byte[] data)
    {
        this.signature = data;
    }

    /**
     * Written into the header by start. finish overwrites it with the stored value and uses that
     * value to choose the signer.
     */
    public void setMode( int signatureVersionId)
    {
        this.signatureVersionId = signatureVersionId;

    }

    public void setVerbose( boolean verbose)
    {
        debug = verbose;
    }

    /**
     * Uses -1 and empty strings as the not-loaded sentinels; iv, debug and random are left as they
     * are.
     */
    public void reset()
    {
        metaDataLoaded = false;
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

    /**
     * This is a simple method of generating symmetric keys.
     * 
     * @return - generated key
     */
    private byte[] newSymmetricKey()
    {
        byte[] key = new byte[randomLength];
        // Fills the whole key from the caller's random source, so key quality depends entirely on
        // that source.
        random.nextBytes( key);
        return key;
    }

    /**
     * Reads exactly length bytes in pieces of at most 4096, growing the buffer as data arrives, so
     * a large declared length only costs memory for bytes that are actually present. For example,
     * with full reads, length 10000 arrives as 4096, 4096 and 1808. Length 0 returns an empty
     * array, and a stream that ends early raises IOException.
     */
    private static byte[] readField( DataInputStream in, int length, String name) throws IOException
    {
        if ( length < 0)
        {
            throw new IOException( "Format error: negative " + name + " length [" + length + "]");
        }
        ByteArrayOutputStream buffer = new ByteArrayOutputStream( Math.min( length, 4096));
        byte[] chunk = new byte[Math.min( length, 4096)];
        int remaining = length;
        while ( remaining > 0)
        {
            int n = in.read( chunk, 0, Math.min( remaining, chunk.length));
            if ( n == -1)
            {
                break;
            }
            buffer.write( chunk, 0, n);
            remaining -= n;
        }
        if ( remaining > 0)
        {
            throw new IOException( "Format error: " + name + " bytes not read completely");
        }
        return buffer.toByteArray();
    }

    /**
     * Parses the header in the order start writes it and keeps the values in the fields. The
     * encrypted key is read and discarded, and the payload is left unread. Any IOException,
     * including EOFException from a short stream, leaves metaDataLoaded false.
     */
    public void flush() throws IOException
    {
        try
        {
            if ( debug)
            {
                System.out.println( "RSAGenEncryptor: readMetaData() called");
            }

            int externalSoftwareVersion = input.readInt();
            if ( debug)
            {
                System.out.println( "RSAGenEncryptor: externalSoftwareVersion [" + externalSoftwareVersion + "]");
            }

            // Only the exact current format is accepted; a mismatch fails before any other field
            // is read.
            if ( externalSoftwareVersion != formatVersion)
            {
                throw new IOException( "Format error: external file format doesn't match internal software version");
            }

            publicKeyVersionId = input.readInt();
            if ( debug)
            {
                System.out.println( "RSAGenEncryptor: publicKeyVersionId [" + publicKeyVersionId + "]");
            }

            publicKeyId = input.readLong();
            if ( debug)
            {
                System.out.println( "RSAGenEncryptor: publicKeyId [" + publicKeyId + "]");
            }

            int publicKeyDomainLength = input.readInt();
            if ( debug)
            {
                System.out.println( "RSAGenEncryptor: publicKeyDomainLength [" + publicKeyDomainLength + "]");
            }

            byte publicKeyDomainBytes[] = readField( input, publicKeyDomainLength, "publicKeyDomain");

            if ( debug)
            {
                System.out.println( "RSAGenEncryptor: publicKeyDomainBytes [" + new String( publicKeyDomainBytes) + "]");
            }
            // new String uses the platform default charset, as getBytes does in start, so domains
            // round-trip only when both sides share that default.
            publicKeyDomain = new String( publicKeyDomainBytes);

            signatureVersionId = input.readInt();
            if ( debug)
            {
                System.out.println( "RSAGenEncryptor: signatureVersionId [" + signatureVersionId + "]");
            }

            signingKeyId = input.readLong();
            if ( debug)
            {
                System.out.println( "RSAGenEncryptor: signingKeyId [" + signingKeyId + "]");
            }

            int signingKeyDomainLength = input.readInt();
            if ( debug)
            {
                System.out.println( "RSAGenEncryptor: signingKeyDomainLength [" + signingKeyDomainLength + "]");
            }

            byte signingKeyDomainBytes[] = readField( input, signingKeyDomainLength, "signingKeyDomain");
            if ( debug)
            {
                System.out.println( "RSAGenEncryptor: signingKeyDomainBytes [" + new String( signingKeyDomainBytes) + "]");
            }


            signingKeyDomain = new String( signingKeyDomainBytes);

            // The IV length comes from the stream and is not checked against the AES block size
            // here.
            int ivLength = input.readInt();
            if ( debug)
            {
                System.out.println( "RSAGenEncryptor: ivLength [" + ivLength + "]");
            }

            iv = readField( input, ivLength, "iv");
            if ( debug)
            {
                System.out.println( "RSAGenEncryptor: iv [" + new String( Hex.encode( iv)) + "]");
                System.out.println( "RSAGenEncryptor: iv size [" + iv.length + "] (iv)");
            }

            int keyLength = input.readInt();
            System.out.println( "RSAGenEncryptor: encryptedKeyLength [" + keyLength + "]");

            // Read only to move past it; the encrypted key is not kept.
            byte encryptedKeyBytes[] = readField( input, keyLength, "encryptedKey");

            if ( debug)
            {
                System.out.println( "RSAGenEncryptor: encryptedKey [" + new String( Hex.encode( encryptedKeyBytes))
                            + "]");
                System.out.println( "RSAGenEncryptor: encryptedKey size [" + encryptedKeyBytes.length + "] (bytes)");
                System.out.println( "RSAGenEncryptor: encryptedKey size [" + (encryptedKeyBytes.length * 8) + "] (bits)");
            }

            int signatureByteCount = input.readInt();
            System.out.println( "RSAGenEncryptor: encryptedPaddedSignatureLen [" + signatureByteCount + "]");

            // Checked here because this length sizes the placeholder array directly rather than
            // going through readField.
            if ( signatureByteCount < 0)
            {
                throw new IOException( "Format error: negative signature length [" + signatureByteCount + "]");
            }

            if ( signatureByteCount == 0)
            {
                if ( debug)
                {
                    System.out.println( "RSAGenEncryptor: no signature to manage");
                }
                signature = new byte[0];
            }
            else
            {
                if ( debug)
                {
                    System.out.println( "RSAGenEncryptor: a signature was used to sign these bytes");
                }
                // Only the length is known here. The signature bytes are not read, so the array
                // holds zeros of the stored encrypted length.
                signature = new byte[signatureByteCount];
            }

            metaDataLoaded = true;
        }
        catch ( IOException ioe)
        {
            metaDataLoaded = false;
            throw ioe;
        }
    }

    /**
     * Needs output, publicKey and privateKey set, and reads input to its end. The cipher is
     * initialised once; each doFinal resets it to that same key and IV. That is why the signature
     * and every chunk are encrypted as independent padded messages.
     */
    public void start() throws UnsupportedVersionException, IOException
    {
        if ( debug)
        {
            System.out.println( "encrypt() called...");
        }
        
        AESEngine engine = new AESEngine();

        CBCBlockCipher bc = new CBCBlockCipher( engine);

        // encrypt the input while writing the output
        PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher( bc);

        byte[] key = null;
        try
        {
            key = newSymmetricKey();
            // Only this transformed key is stored; the plain key is wiped in finally.
            byte[] encryptedKey = publicKey.transformBlock( key);

            // The IV is one AES block, 16 bytes, drawn fresh for every call.
            byte[] iv = new byte[engine.getBlockSize()];
            random.nextBytes( iv);

            ParametersWithIV params = new ParametersWithIV( new KeyParameter( key), iv);
            cipher.init( true, params);

            // Every write from here through the signature must keep the same order and widths as
            // the reads in flush and finish.
            output.writeInt( formatVersion);

            if ( debug)
            {
                System.out.println( "RSAGenEncryptor: SOFTWARE_VERSION [" + formatVersion + "]");
            }

            // The count goes into the slot that flush and finish read back as publicKeyVersionId.
            output.writeInt( publicKey.getCount());

            if ( debug)
            {
                System.out.println( "RSAGenEncryptor: publicKey.getCount() [" + publicKey.getCount() + "]");
            }

            output.writeLong( publicKey.getId());

            if ( debug)
            {
                System.out.println( "RSAGenEncryptor: publicKey.getId() [" + publicKey.getId() + "]");
            }

            // getBytes uses the platform default charset; the value written is the byte count, not
            // the character count.
            output.writeInt( publicKey.getDomain().getBytes().length);

            if ( debug)
            {
                System.out.println( "RSAGenEncryptor: publicKey.getDomain().getBytes().length ["
                            + publicKey.getDomain().getBytes().length + "]");
            }


            output.write( publicKey.getDomain().getBytes());

            if ( debug)
            {
                System.out.println( "RSAGenEncryptor: publicKey.getDomain().getBytes() ["
                            + new String( publicKey.getDomain().getBytes()) + "]");
            }

            output.writeInt( signatureVersionId);

            if ( debug)
            {
                System.out.println( "RSAGenEncryptor: signatureVersionId [" + signatureVersionId + "]");
            }


            // The signing key id and domain come from privateKey, so start needs it set even
            // though it reads only these two values.
            output.writeLong( privateKey.getId());

            if ( debug)
            {
                System.out.println( "RSAGenEncryptor: privateKey.getId() [" + privateKey.getId() + "]");
            }


            output.writeInt( privateKey.getDomain().getBytes().length);

            if ( debug)
            {
                System.out.println( "RSAGenEncryptor: privateKey.getDomain().getBytes().length ["
                            + privateKey.getDomain().getBytes().length + "]");
            }


            output.write( privateKey.getDomain().getBytes());

            if ( debug)
            {
                System.out.println( "RSAGenEncryptor: privateKey.getDomain().getBytes() ["
                            + new String( privateKey.getDomain().getBytes()) + "]");
            }


            output.writeInt( iv.length);

            if ( debug)
            {
                System.out.println( "RSAGenEncryptor: iv [" + new String( Hex.encode( iv)) + "]");
                System.out.println( "RSAGenEncryptor: iv.length [" + iv.length + "] (iv)");
            }

            output.write( iv);

            output.writeInt( encryptedKey.length);

            if ( debug)
            {
                System.out.println( "RSAGenEncryptor: encryptedKey [" + new String( Hex.encode( encryptedKey))
                            + "]");
                System.out.println( "RSAGenEncryptor: encryptedKey size [" + encryptedKey.length + "] (bytes)");
                System.out.println( "RSAGenEncryptor: encryptedKey size [" + (encryptedKey.length * 8) + "] (bits)");
            }


            output.write( encryptedKey);

            byte[] readBytes;
            byte[] writeBytes;


            int blockSize      = 1024;
            int bytesRead      = 0;
            int totalBytesRead = 0;
            byte[] dataBuffer  = new byte[blockSize];

            // An empty signature skips the cipher entirely, so the payload then starts with the
            // cipher in its fresh state, exactly as finish expects.
            if ( signature.length > 0)
            {
                if ( debug)
                {
                    System.out.println( "RSAGenEncryptor: signature [" + new String( Hex.encode( signature))
                                + "]");
                    System.out.println( "RSAGenEncryptor: signature size [" + signature.length + "] (bytes)");
                    System.out.println( "RSAGenEncryptor: signature size ["
                                + (signature.length * 8) + "] (bits)");
                }
                // Worked example: a 289-byte signature gives getOutputSize 304 (288 in full blocks
                // plus one padded block of 16). processBytes emits 288 and doFinal the last 16.
                int outputPlusBufferingLen = cipher.getOutputSize( signature.length);
                byte[] outputBytes         = new byte[outputPlusBufferingLen];
                int outputLen              = cipher.processBytes( signature, 0, signature.length, outputBytes, 0);

                // Padding makes getOutputSize larger than what processBytes emits, so doFinal runs
                // here. It finishes the signature as its own message and returns the cipher to its
                // initial key and IV.
                if ( outputPlusBufferingLen > outputLen)
                {
                    if ( debug)
                    {
                        System.out.println( "signature buffer's not completely flushed.  outputPlusBufferingLen ["
                                    + outputPlusBufferingLen + "] outputLen [" + outputLen + "]");
                    }
                    int stragglerBytesFlushedLen = cipher.doFinal( outputBytes, outputLen);

                    if ( debug)
                    {
                        System.out.println( "signature straggler bytes flushed by doFinal() ["
                                    + stragglerBytesFlushedLen + "]");
                    }
                }

                if ( debug)
                {
                    System.out.println( "RSAGenEncryptor: outputBytes.length [" + outputBytes.length + "]");
                    System.out.println( "RSAGenEncryptor: SIGNATURE outputPlusBufferingLen [" + outputPlusBufferingLen
                                + "]");
                }

                //write out the length of our signature
                output.writeInt( outputBytes.length);

                output.write( outputBytes);
            }
            else
            {
                if ( debug)
                {
                    System.out.println( "RSAGenEncryptor: No signature to encrypt");
                }
                // A zero length tells finish and flush that no signature follows.
                output.writeInt( 0);
                output.write( new byte[0]);
            }


            // every chunk is padded and finished on its own
            while ( (bytesRead = IoUtils.readChunk( input, dataBuffer, blockSize)) != -1)
            {
                totalBytesRead += bytesRead;
                readBytes       = dataBuffer;

                // Worked example: a full 1024-byte chunk gives 1040 output bytes, 64 blocks plus
                // one whole padding block. finish reads 1040-byte chunks to match, so boundaries
                // line up when readChunk returns full chunks on both sides.
                int outputPlusBufferingLen = cipher.getOutputSize( bytesRead);
                writeBytes                 = new byte[outputPlusBufferingLen];
                int outputLen              = cipher.processBytes( readBytes, 0, bytesRead, writeBytes, 0);

                if ( outputPlusBufferingLen > outputLen)
                {
                    outputLen = cipher.doFinal( writeBytes, outputLen);
                }

                // The whole array is written; for encryption its length equals what processBytes
                // and doFinal together produced.
                output.write( writeBytes);
            }

            if ( debug)
            {
                System.out.println( "totalBytesRead bytes read from dataInputStream [" + totalBytesRead + "]");
            }

            output.flush();
        }
        catch ( InvalidCipherTextException iae)
        {
            throw new UnsupportedVersionException( iae.getMessage());
        }
        finally
        {
            // Runs on every exit: clears any bytes the cipher still buffers and wipes the plain
            // AES key.
            cipher.reset();
            engine   = null;
            bc       = null;
            SecureWipe.wipeBytes( key);
            key      = null;
        }
    }

    /**
     * Needs input, output and privateKey set; publicKey is not used. Reads the header in the order
     * start writes it, fails with IOException on a version mismatch, and writes only unpadded
     * plaintext to output.
     */
    public void finish() throws UnsupportedVersionException, IOException
    {
        if ( debug)
        {
            System.out.println( "decrypt() called...");
        }

        AESEngine engine = new AESEngine();

        CBCBlockCipher bc = new CBCBlockCipher( engine);

        PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher( bc);

        // Starts as an empty array so the wipe in finally has an array even when the version check
        // fails.
        byte[] key       = new byte[0];
        try
        {
            dataVersionId = input.readInt();

            if ( debug)
            {
                System.out.println( "RSAGenEncryptor: dataVersionId [" + dataVersionId + "]");
            }

            if ( dataVersionId == formatVersion)
            {
                publicKeyVersionId = input.readInt();

                if ( debug)
                {
                    System.out.println( "RSAGenEncryptor: publicKeyVersionId [" + publicKeyVersionId + "]");
                }

                publicKeyId = input.readLong();

                if ( debug)
                {
                    System.out.println( "RSAGenEncryptor: publicKeyId [" + publicKeyId + "]");
                }

                int publicKeyDomainLength = input.readInt();
                if ( debug)
                {
                    System.out.println( "RSAGenEncryptor: publicKeyDomainLength [" + publicKeyDomainLength + "]");
                }

                byte publicKeyDomainBytes[] = readField( input, publicKeyDomainLength, "publicKeyDomain");

                if ( debug)
                {
                    System.out.println( "RSAGenEncryptor: publicKeyDomainBytes [" + new String( publicKeyDomainBytes)
                                + "]");
                }
                publicKeyDomain = new String( publicKeyDomainBytes);

                signatureVersionId = input.readInt();
                if ( debug)
                {
                    System.out.println( "RSAGenEncryptor: signatureVersionId [" + signatureVersionId + "]");
                }

                signingKeyId = input.readLong();
                if ( debug)
                {
                    System.out.println( "RSAGenEncryptor: signingKeyId [" + signingKeyId + "]");
                }

                int signingKeyDomainLength = input.readInt();
                if ( debug)
                {
                    System.out.println( "RSAGenEncryptor: signingKeyDomainLength [" + signingKeyDomainLength + "]");
                }

                byte signingKeyDomainBytes[] = readField( input, signingKeyDomainLength, "signingKeyDomain");

                if ( debug)
                {
                    System.out.println( "RSAGenEncryptor: signingKeyDomainBytes [" + new String( signingKeyDomainBytes)
                                + "]");
                }
                signingKeyDomain = new String( signingKeyDomainBytes);

                // all the metadata has been read
                metaDataLoaded = true;

                // metaDataLoaded stays true from here even if reading the IV, the key or the
                // payload fails later.
                int ivLength = input.readInt();

                iv = readField( input, ivLength, "iv");

                if ( debug)
                {
                    System.out.println( "RSAGenEncryptor: iv [" + new String( Hex.encode( iv)) + "]");
                    System.out.println( "RSAGenEncryptor: iv size [" + iv.length + "] (iv)");
                }

                int keyLength = input.readInt();

                byte encryptedKeyBytes[] = readField( input, keyLength, "encryptedKey");

                if ( debug)
                {
                    System.out.println( "RSAGenEncryptor: encryptedKey ["
                                + new String( Hex.encode( encryptedKeyBytes)) + "]");
                    System.out.println( "RSAGenEncryptor: encryptedKey size [" + encryptedKeyBytes.length + "] (bytes)");
                    System.out.println( "RSAGenEncryptor: encryptedKey size [" + (encryptedKeyBytes.length * 8)
                                + "] (bits)");
                }

                // The content key comes from privateKey.decrypt over the stored encrypted key
                // bytes.
                key = privateKey.decrypt( encryptedKeyBytes);

                if ( debug)
                {
                    System.out.println( "RSAGenEncryptor: key size [" + key.length + "] (bytes)");
                    System.out.println( "RSAGenEncryptor: key size [" + (key.length * 8) + "] (bits)");
                }

                byte[] readBytes;
                byte[] writeBytes;
                int    bytesRead;

                // Matches the 1040-byte ciphertext of each full chunk that start writes, so each
                // read normally holds one whole padded message for doFinal to strip.
                int blockSize      = 1040;
                int totalBytesRead = 0;
                byte[] dataBuffer  = new byte[blockSize];

                ParametersWithIV params = new ParametersWithIV( new KeyParameter( key), iv);
                cipher.init( false, params);

                // A negative length is rejected by readField with IOException; zero means no
                // signature, and the cipher stays fresh for the payload.
                int signatureByteCount = input.readInt();

                if ( signatureByteCount == 0)
                {
                    if ( debug)
                    {
                        System.out.println( "RSAGenEncryptor: no signature to manage");
                    }
                    signature = new byte[0];
                }
                else
                {
                    byte encryptedPaddedSignature[] = readField( input, signatureByteCount, "signature");

                    // The signer chosen by the stored signature version fixes the plaintext size
                    // through getMinLength. The buffer must hold the whole unpadded signature, or
                    // the cipher throws.
                    Signer s            = (new SignerFactory( random)).createSigner( signatureVersionId);
                    int signatureLength = s.getMinLength();

                    signature = new byte[signatureLength];

                    // Worked example: 304 encrypted bytes into a 289-byte buffer. processBytes
                    // holds back the last block and emits 288; doFinal checks and strips the
                    // padding and adds 1, giving 289.
                    int flushLength = cipher.processBytes( encryptedPaddedSignature, 0, signatureByteCount, signature, 0);

                    // flush what the cipher still buffers into the signature
                    if ( signatureByteCount > flushLength)
                    {
                        // This doFinal also resets the cipher, so the first payload chunk is
                        // decrypted from the initial IV, mirroring start.
                        flushLength += cipher.doFinal( signature, flushLength);
                    }
                    if ( debug)
                    {
                        System.out.println( "RSAGenEncryptorsignature: signature.length [" + (signature.length * 8)
                                    + "] (bits)");
                        System.out.println( "RSAGenEncryptorsignature: signature.length [" + signature.length
                                    + "] (bytes)");
                        System.out.println( "RSAGenEncryptor:  signature [" + new String( Hex.encode( signature))
                                    + "]");
                    }
                }

                // Each chunk ends with doFinal, which checks and removes its padding and resets
                // the cipher for the next chunk. Bad padding raises InvalidCipherTextException,
                // which is rethrown as UnsupportedVersionException.
                while ( (bytesRead = IoUtils.readChunk( input, dataBuffer, blockSize)) != -1)
                {
                    totalBytesRead += bytesRead;
                    readBytes       = dataBuffer;

                    int outputPlusBufferingLen = cipher.getOutputSize( bytesRead);
                    writeBytes                 = new byte[outputPlusBufferingLen];
                    int outputLen  = cipher.processBytes( readBytes, 0, bytesRead, writeBytes, 0);

                    if ( outputPlusBufferingLen > outputLen)
                    {
                        outputLen += cipher.doFinal( writeBytes, outputLen);
                    }

                    // Only outputLen bytes are written, so the slack that getOutputSize reserved
                    // for padding is dropped.
                    output.write( writeBytes, 0, outputLen);
                }

                if ( debug)
                {
                    System.out.println( "totalBytesRead bytes read from dataInputStream [" + totalBytesRead + "]");
                }
            }
            else
            {
                // No field past the version is read when the version differs.
                throw new IOException( "Format error: data format version does not equal the software version");
            }
        }
        catch ( InvalidCipherTextException iae)
        {
            throw new UnsupportedVersionException( iae.getMessage());
        }
        finally
        {
            // Reset and wipe run on every exit, including a version mismatch and bad padding.
            cipher.reset();
            cipher   = null;
            engine   = null;
            bc       = null;
            SecureWipe.wipeBytes(key);
            key      = null;
        }
    }
}
