/*
 * Builds a secured mail as two message objects. The inner message holds the body, subject, names
 * and inline attachments; it is Base64-encoded, optionally signed, serialized to XML,
 * gzip-compressed and encrypted with a passphrase taken from the sender key's digest value. The
 * outer message carries that ciphertext inside a square-bracket-tagged envelope, with one wrapped
 * key entry per recipient and an encrypted locator block. Setters fill shared fields, and
 * initKeys() fills the key arrays that both working methods check. encryptSerializedAttachments()
 * writes the spooled attachment parts and a key attachment into the inner message's body-part
 * list, and buildSpecialDeliveryMessage() serializes that list, so only parts present before the
 * build reach the inner XML.
 */
package com.lannotia.vaultletsuite.vaultletmail;

import com.lannotia.crypto.KeyPair;
import com.lannotia.crypto.RsaKeyPairGenerator;
import com.lannotia.crypto.RsaKeyQueue;
import com.lannotia.digest.Digests;
import com.lannotia.core.crypto.error.EncryptionException;
import com.lannotia.core.crypto.error.UnsupportedVersionException;
import com.lannotia.core.crypto.factory.KeyFactory;
import com.lannotia.core.crypto.api.Digest;
import com.lannotia.core.crypto.api.FileCipher;
import com.lannotia.core.crypto.api.Key;
import com.lannotia.passphrase.PassphraseEncrypter;
import com.lannotia.core.crypto.wipe.SecureWipe;
import com.lannotia.core.crypto.wipe.StringWiper;
import com.lannotia.io.GzipCodec;
import com.lannotia.io.IoUtils;
import com.lannotia.vaultletsuite.EncryptorFactory;
import com.lannotia.vaultletsuite.ejb.interfaces.VaultletMailData;

import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Properties;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;

/**
 * Builds the two messages of a SpecialDelivery mail: the inner message, which is compressed and
 * encrypted, and the outer message that carries it. Call the setters first, then initKeys(), then
 * encryptSerializedAttachments() and buildSpecialDeliveryMessage(), and finally wipeKeys() to
 * clear the key material.
 */
public class SpecialDeliveryEncoder {

    /**
     * Gates the progress lines printed to standard output; it does not change any result.
     */
    private boolean verbose;
    /**
     * Adds the per-attachment listings and locator details, but only when verbose is also on.
     */
    private boolean veryVerbose;
    private boolean compressAttachments;
    /**
     * Stored by its setter but not read by any method shown here.
     */
    private boolean charsetStrict;
    
    /**
     * The subject and body are trimmed before use, so a null value fails inside
     * buildSpecialDeliveryMessage and is reported as an IOException.
     */
    private String subject;
    private String bodyText;
    /**
     * The three key arrays start empty rather than null, so the length checks in the encrypt and
     * build methods reject an encoder whose initKeys() has not run.
     */
    private byte[] ibePlainTextKey = new byte[0];
    private byte[] ibeEncryptedKey = new byte[0];
    private byte[] keyCopy = new byte[0];
    /**
     * Source of both key arrays in initKeys(); when signing is on, its algorithm also becomes the
     * inner message's signing key signature.
     */
    private Digest senderPublicKey;
    /**
     * Its id becomes the signing key pair id on the inner message when signing, and on the outer
     * message during attachment encryption; the file cipher also receives it as its key.
     */
    private Key signingKeyPair;
    /**
     * One entry per recipient key. Index i lines up with recipientEntries[i] and keyPassphrases[i]
     * in the build loop, so those two arrays need at least as many entries.
     */
    private Digest[] encryptingKeys;
    /**
     * Compared by reference against each encrypting key, not with equals(), to choose the key type
     * written for that recipient.
     */
    private Digest ibeKey;
    /**
     * One encrypter is shared by the inner message, passphrase-wrapped keys and the locator block,
     * so every use sets the passphrase and input again before encrypt().
     */
    private PassphraseEncrypter cipher;
    private SignatureGenerator signer;
    /**
     * Required before encryptSerializedAttachments() whenever large attachments exist, because
     * createCipher is called on it.
     */
    private EncryptorFactory fileFactory = null;
    /**
     * Supplies the name and email address written into each recipient's key entry, matched to
     * encryptingKeys by index.
     */
    private MailContact[] recipientEntries;
    /**
     * Display names are encoded onto both messages. The first outer from-name is read back and
     * hex-encoded into the envelope's name element.
     */
    private String[] fromNames;
    private String[] fromAddresses;
    private String[] toNames;
    private String[] toAddresses;
    private String[] ccNames;
    private String[] ccAddresses;
    /**
     * Per-recipient passphrase. An empty string writes the transformed key as is; a non-empty one
     * paired with the IBE key wraps it again. Entries must not be null, because length() is called
     * on each.
     */
    private String[] keyPassphrases;
    /**
     * Large attachments, each spooled to an encrypted file. encryptSerializedAttachments()
     * tolerates null, but buildSpecialDeliveryMessage() reads its length unconditionally.
     */
    private AttachmentFile[] specialDeliveryAttachments;
    /**
     * Embedded as Base64 in the inner message. It must be non-null for the build, where the total
     * file length also sizes the envelope buffer.
     */
    private AttachmentFile[] inlineAttachments;
    /**
     * Replaced with UTF-8 during the build, so any value set earlier only appears in a verbose log
     * line.
     */
    private String suggestedCharset;
    /**
     * When true, the inner message gets zero ids and an empty signing key signature instead of a
     * signature.
     */
    private boolean skipSigning;
    /**
     * Copied to the outer message only for types other than 10, and only when the message has
     * neither a self-destruct time nor an expiration time of its own.
     */
    private long expirationMillis;
    /**
     * Passed to buildContentType for every plain and spooled attachment.
     */
    private Properties mimeProperties;
    /**
     * Feeds RSA generation and key derivation, and produces the 32 challenge bytes. nextBytes is
     * called on it during every build.
     */
    private SecureRandom random;
    /**
     * Required for envelopes other than type 10; a null value raises IllegalArgumentException,
     * which the build reports as IOException.
     */
    private String retainingServiceName;
    private String retainingServiceUrl;
    /**
     * Appended into the locator whenever spooled attachments exist; a null value is appended as
     * the text null by StringBuffer.
     */
    private String downloaderUrl;
    
    /**
     * When set, a prepared key pair is taken from it instead of generating an RSA pair inline.
     */
    private RsaKeyQueue keyGeneratorQueue;
    /**
     * Both message objects are changed in place; callers read the finished content, parts and ids
     * back from them.
     */
    private VaultletMailData outerMessage;
    private VaultletMailData innerMessage;

    /**
     * Holds the line-wrapped SpecialDelivery xml String
     */
    private String wrappedContent;

    
    
    /////////////////////
    // Private Methods //
    /////////////////////

    private void addPlainAttachments(VaultletMailData msg, AttachmentFile[] attachmentsToAdd) throws IOException {
        // The existing body-part list is extended rather than replaced, so parts added earlier,
        // such as the serialized ones, stay ahead of the inline files.
        ArrayList<Attachment> attachments = msg.getBodyParts();
        if (attachments == null) {
            // A new list is sized exactly for the incoming files when the message had none.
            attachments = new ArrayList<Attachment>(attachmentsToAdd.length);
        }
        else {
            // Grows the backing array once instead of letting each add() resize it.
            attachments.ensureCapacity(attachments.size() + attachmentsToAdd.length);
        }
        for (int i = 0; i < attachmentsToAdd.length; i++) {
            Attachment attachment = new Attachment();
            // Type 0 is also used for the key attachment; both kinds carry their bytes inside the
            // message as Base64 text.
            attachment.setAttachmentSerializationType(0);
            // intValue() keeps only the low 32 bits of the size. A 3221225472-byte file is
            // therefore recorded as -1073741824.
            attachment.setAttachmentFileSize(Long.valueOf(attachmentsToAdd[i].getSize()).intValue());
            attachment.setAttachmentContentType(VaultletMailUtils.buildContentType(attachmentsToAdd[i], mimeProperties));
            // Reads the whole file into memory. Base64 yields 4 characters per 3 bytes, so a
            // 3000-byte file becomes 4000 characters.
            attachment.setAttachment(new String(Base64.encode(IoUtils.readFile(attachmentsToAdd[i]))));
            attachment.setAttachmentFileName(attachmentsToAdd[i].getName());
            attachments.add(attachment);
        }
        // Set back explicitly because the list may have been created fresh above.
        msg.setBodyParts(attachments);
    }

    
    ////////////////////
    // Public Methods // 
    ////////////////////

    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }
    
    public void setVeryVerbose(boolean veryVerbose) {
        this.veryVerbose = veryVerbose;
    }

    public void setDebug(boolean debug) {
        // Only the verbose flag is set; veryVerbose keeps its previous value.
        this.verbose = debug;
    }

    /**
     * The envelope is always written in UTF-8 (buildSpecialDeliveryMessage), so the flag is only
     * kept.
     */
    public void setCharsetStrict(boolean charsetStrict) {
        this.charsetStrict = charsetStrict;
    }

    public void setCompressAttachments(boolean compressAttachments) {
        this.compressAttachments = compressAttachments;
    }

    public void setRandom(SecureRandom random) {
        this.random = random;
    }

    public void setRetainingServiceName(String retainingServiceName) {
        this.retainingServiceName = retainingServiceName;
    }
    
    public void setRetainingServiceUrl(String retainingServiceUrl) {
        this.retainingServiceUrl = retainingServiceUrl;
    }

    public void setDownloaderUrl(String downloaderUrl) {
        this.downloaderUrl = downloaderUrl;
    }

    /**
     * No copies are made. Both arguments are mutated by the later calls, so the same objects must
     * be passed to nothing else meanwhile.
     */
    public void setMessages(VaultletMailData outerMessage, VaultletMailData innerMessage) {
        this.outerMessage = outerMessage;
        this.innerMessage = innerMessage;
    }
    
    public void setSubjectAndBody(String subject, String bodyText) {
        this.subject = subject;
        this.bodyText = bodyText;
    }
    
    /**
     * The sender key must be set before initKeys(), and the signing key before either working
     * method.
     */
    public void setKeyPairs(Digest senderPublicKey, Key signingKeyPair) {
        this.senderPublicKey = senderPublicKey;
        this.signingKeyPair = signingKeyPair;
    }
    
    /**
     * Its length becomes the key-count element and the upper bound of the per-recipient loop.
     */
    public void setEncryptingKeys(Digest[] keys) {
        this.encryptingKeys = keys;
    }

    public void setKeyPassphrases(String[] keyPassphrases) {
        this.keyPassphrases = keyPassphrases;
    }

    public void setIbeKey(Digest ibeKey) {
        this.ibeKey = ibeKey;
    }
    
    public void setKeyGeneratorQueue(RsaKeyQueue keyGeneratorQueue) {
        this.keyGeneratorQueue = keyGeneratorQueue;
    }

    public void setCipher(PassphraseEncrypter cipher) {
        this.cipher = cipher;
    }
 
    public void setSigner(SignatureGenerator signer) {
        this.signer = signer;
    }

    public void setRecipientEntries(MailContact[] recipientEntries) {
        this.recipientEntries = recipientEntries;
    }
    
    /**
     * The address arrays are kept as given; only the name arrays are read by the build method.
     */
    public void setAddressLists(
            String[] fromNames,
            String[] fromAddresses,
            String[] toNames,
            String[] toAddresses,
            String[] ccNames,
            String[] ccAddresses) {

        this.fromNames = fromNames;
        this.fromAddresses = fromAddresses;
        this.toAddresses = toAddresses;
        this.toNames = toNames;
        this.ccNames = ccNames;
        this.ccAddresses = ccAddresses;
    }
    
    /**
     * Either array may be empty, but the build method needs both to be non-null.
     */
    public void setAttachments(AttachmentFile[] specialDeliveryAttachments, AttachmentFile[] inlineAttachments) {
        this.specialDeliveryAttachments = specialDeliveryAttachments;
        this.inlineAttachments = inlineAttachments;
    }

    public void setSuggestedCharset(String suggestedCharset) {
        this.suggestedCharset = suggestedCharset;
    }

    public void setSkipSigning(boolean skipSigning) {
        this.skipSigning = skipSigning;
    }
    
    public void setExpirationMillis(long expirationMillis) {
        this.expirationMillis = expirationMillis;
    }

    public void setMimeProperties(Properties mimeProperties) {
        this.mimeProperties = mimeProperties;
    }

    /**
     * Wipes the IBE and attachment key material.
     */
    public void wipeKeys() {
        // Each array is wiped on its own, because initKeys() gives keyCopy a separate allocation
        // holding the same bytes.
        SecureWipe.wipeBytes(ibePlainTextKey);
        SecureWipe.wipeBytes(ibeEncryptedKey);
        SecureWipe.wipeBytes(keyCopy);
    }

    /**
     * Must be called previous to the ibe generation and encryption routine
     * 
     * @throws UnsupportedVersionException
     */
    public void initKeys() throws UnsupportedVersionException {

        // Fails before touching the current arrays, so a previous key state stays in place.
        if (this.senderPublicKey == null) {
            throw new UnsupportedVersionException("Sender's public key not found, can't initialize the recipient's common key");
        }
        // Both arrays come from getDigestValue(). ibePlainTextKey later serves as the passphrase
        // for the inner message and locator, and ibeEncryptedKey is hex-encoded into the rak
        // element.
        this.ibePlainTextKey = senderPublicKey.getDigestValue();
        this.ibeEncryptedKey = senderPublicKey.getDigestValue();

        // keyCopy is a separate array holding the same bytes. It is used as the private key nonce
        // in encryptSerializedAttachments, and wipeKeys() clears it on its own.
        keyCopy = new byte[ibeEncryptedKey.length];
        System.arraycopy(ibeEncryptedKey, 0, keyCopy, 0, ibeEncryptedKey.length);


    }

    public void setFileFactory(EncryptorFactory fileFactory) {
        this.fileFactory = fileFactory;
    }

    /**
     * Serializes and encrypts all large (SpecialDelivery) Attachments
     * 
     * @param serverDataDir
     * @return [int] total size of the serialized attachments
     * @throws UnsupportedVersionException
     * @throws IOException
     */
    public int encryptSerializedAttachments(String serverDataDir) throws UnsupportedVersionException, IOException {

        // Progress lines go straight to standard output.
        if (verbose) {
            System.out.println("encryptSerializedAttachments() called...");
        }

        // Stays 0 on the early return; the normal path returns retainedContentBufferSize instead.
        int serializedAttachmentsBytes = 0;

        // Checked before the empty-attachment return, so a call without initKeys() fails even when
        // there is nothing to spool.
        if (ibePlainTextKey == null || ibePlainTextKey.length == 0 || ibeEncryptedKey == null || ibeEncryptedKey.length == 0) {
            throw new UnsupportedVersionException("IBE key(s) not properly intialized");
        }

        // A null or empty array returns 0 without generating keys, changing either message or
        // touching fileFactory.
        if (specialDeliveryAttachments == null || specialDeliveryAttachments.length == 0) {
            if (verbose) {
                System.out.println("NO large SD Attachments detected.  NOTHING to do");
            }
            return serializedAttachmentsBytes;
        }

        // Filled by one of the two branches below; both set debug on each half of the pair.
        Key privateKey = null;
        Digest publicKey = null;
        // Holds only the spooled parts. It later replaces the outer message's body parts, while
        // the inner list gets these parts plus the key attachment.
        ArrayList<Attachment> serializedAttachmentsList = new ArrayList<Attachment>(specialDeliveryAttachments.length);
        /*
         * We add all attachments to the inner copy of our message
         */
        ArrayList<Attachment> comprehensiveInnerMessageAttachmentList = innerMessage.getBodyParts();
        /*
         * Start a new list if the inner message has none
         */
        if (comprehensiveInnerMessageAttachmentList == null) {
            // Without this, the add() calls below would fail on a message that has no parts yet.
            comprehensiveInnerMessageAttachmentList = new ArrayList<Attachment>();
        }

        /*
         * Use keyGeneratorQueue if non null
         */
        if (keyGeneratorQueue == null) {
            if (verbose) {
                System.out.println("Large SD Attachments: Initializing keypair generator...");
            }
            // Built from the shared SecureRandom, so random must be set on this path.
            RsaKeyPairGenerator rsaPairGen = new RsaKeyPairGenerator(this.random);
            rsaPairGen.setDebug(verbose);
            if (verbose) {
                System.out.println("Large SD Attachments: Initializing keypair generator... Done!");
            }
            if (verbose) {
                System.out.println("Large SD Attachments: generating keys...");
            }
            //This is the time consuming part
            long startkeys = System.currentTimeMillis();
            // Runs synchronously and is timed only for the verbose log.
            rsaPairGen.generateKeyPair();
            KeyFactory keyFact = new KeyFactory();
            // Both halves are derived from the same freshly generated pair, with the same random
            // source.
            privateKey = keyFact.deriveHmacKey(rsaPairGen, random);
            privateKey.setDebug(verbose);
            publicKey = keyFact.deriveKey(rsaPairGen, random);
            publicKey.setDebug(verbose);
            if (verbose) {
                System.out.println("Large SD Attachments: generating keys... FINISHED in [" + (System.currentTimeMillis() - startkeys) + "]ms");
            }
        }
        else {
            if (verbose) {
                System.out.println("Using rsaKeyGeneratorQueue to speed up key fetch... ");
            }
            long startkeys = System.currentTimeMillis();
            // In this branch the queue's signing key plays the private role and its cipher the
            // public role, matching the generated branch.
            KeyPair keyPair = keyGeneratorQueue.getKeyPair();
            privateKey = keyPair.getSigningKey();
            privateKey.setDebug(verbose);
            publicKey = keyPair.getCipher();
            publicKey.setDebug(verbose);
            if (verbose) {
                System.out.println("Using rsaKeyGeneratorQueue to speed up key fetch... FINISHED in [" + (System.currentTimeMillis() - startkeys) + "]ms");
            }
        }

        /*
         * Now we will process all the attachments which need constrained
         * access (SpecialDelivery ones)
         */
        // A single cipher instance serves every attachment in the loop. It is cleared after each
        // file so no settings carry over to the next one.
        FileCipher serializedAttachmentFileCipher = fileFactory.createCipher(4);
        // Reassigned for each attachment; after the loop it names the last spool file.
        File serializedAttachmentFileHandle = null;

        /*
         * Outer messages of type 9 use the constrained delivery protocol
         */
        boolean isConstrained = this.outerMessage.getTypeId() == 9;

        /*
         * Sum of the sizes of the serialized attachments
         */
        int retainedContentBufferSize = 0;
        /*
         * Now encrypt the serialized attachments
         */
        for (int i = 0; i < specialDeliveryAttachments.length; i++) {

            // A spooled attachment holds only metadata and a file name; its bytes go to the spool
            // file, not into the message.
            Attachment serializedAttachment = new Attachment();

            /*
             * The attachment type depends on the type of our outer message
             */
            if (isConstrained) {
                if (verbose) {
                    System.out.println("zippedAttachmentsToBeSerialized [" + i + "] isConstrained [" + isConstrained + "] setting type to [" + 2 + "]");
                }
                serializedAttachment.setAttachmentSerializationType(2);
            }
            else {
                if (verbose) {
                    System.out.println("zippedAttachmentsToBeSerialized [" + i + "] isConstrained [" + isConstrained + "] setting type to [" + 1 + "]");
                }
                serializedAttachment.setAttachmentSerializationType(1);
            }
            /*
             * Keep the original file size in the inner message so it can
             * be presented to the user
             */
            serializedAttachment.setAttachmentFileSize(Long.valueOf(specialDeliveryAttachments[i].getSize()).intValue());
            // Computed from the source file before any encryption, so the recorded type describes
            // the original content.
            serializedAttachment.setAttachmentContentType(VaultletMailUtils.buildContentType(this.specialDeliveryAttachments[i], mimeProperties));

            /*
             * Build a unique spool file path for the attachment
             */
            long currentTime = System.currentTimeMillis();
            // The path is serverDataDir, separator, millisecond time, a dash, the hex digest and
            // .vf4. For example, /data, 123456789 and digest ab12 give /data/123456789-ab12.vf4.
            StringBuffer filePathBuffer = new StringBuffer(serverDataDir);
            filePathBuffer.append(File.separator);
            filePathBuffer.append(currentTime);
            filePathBuffer.append("-");

            /*
             * The file name is obfuscated with a digest of its description
             */
            StringBuffer encodedAttachmentName = new StringBuffer(128);
            // The digest input includes sender and recipient ids, the 1-based position, the total
            // count, the time and the original name. The second of three files named a.pdf reads
            // S-to-R-2-of-3-at-T-was-a.pdf, so files spooled in the same millisecond still differ.
            encodedAttachmentName.append(this.outerMessage.getSenderId());
            encodedAttachmentName.append("-to-");
            encodedAttachmentName.append(this.outerMessage.getRecipientId());
            encodedAttachmentName.append("-");
            encodedAttachmentName.append(i + 1);
            encodedAttachmentName.append("-of-");
            encodedAttachmentName.append(this.specialDeliveryAttachments.length);
            encodedAttachmentName.append("-at-");
            encodedAttachmentName.append(currentTime);
            encodedAttachmentName.append("-was-");
            encodedAttachmentName.append(this.specialDeliveryAttachments[i].getName());
            byte[] addrBytes = Digests.digest(encodedAttachmentName.toString().getBytes("UTF8"));
            // Hex encoding gives two characters from 0-9 and a-f per digest byte, so the name
            // holds no path separators.
            String attachmentEncodedFileName = new String(Hex.encode(addrBytes), "UTF8");

            if (verbose) {
                System.out.println("obfuscatedFileName [" + attachmentEncodedFileName + "] was [" + encodedAttachmentName.toString() + "]");
            }

            filePathBuffer.append(attachmentEncodedFileName);


            /*
             * Next we set the outer message's signing key pair id and
             * encryption version
             */
            this.outerMessage.setSigningKeyPairId(signingKeyPair.getId());
            // Every pass writes the same three values. The encryption version comes from the
            // public key's count.
            this.outerMessage.setEncryptingKeyPairId(0);
            this.outerMessage.setEncryptionVersionId(publicKey.getCount());
            /*
             * Finally we update the buffered message size
             */
            retainedContentBufferSize += this.specialDeliveryAttachments[i].length();
            /*
             * Finally, perform the encryption and write the spool file
             */
            filePathBuffer.append(".vf4");
            // Its getName() later becomes the attachment's file name, for example
            // 123456789-ab12.vf4.
            serializedAttachmentFileHandle = new File(filePathBuffer.toString());
            serializedAttachmentFileCipher.encryptFile(this.specialDeliveryAttachments[i]);
            serializedAttachmentFileCipher.decryptFile(serializedAttachmentFileHandle);
            // The public key and signing key pair are the same objects for every file, while the
            // signature data and its version come from each attachment.
            serializedAttachmentFileCipher.setKeySource(publicKey);
            serializedAttachmentFileCipher.setKey(signingKeyPair);
            serializedAttachmentFileCipher.setData(this.specialDeliveryAttachments[i].getSignature());
            serializedAttachmentFileCipher.setMode(this.specialDeliveryAttachments[i].getSignatureVersion());
            // The cipher is fully configured before start(); reset() follows so the next
            // attachment's settings start from scratch.
            serializedAttachmentFileCipher.start();

            serializedAttachmentFileCipher.reset();

            /*
             * Set the actual file name of the serialized
             * attachment
             */
            serializedAttachment.setAttachmentFileName(serializedAttachmentFileHandle.getName());

            /*
             * Finally, append the inner message attachment list and this list
             */
            comprehensiveInnerMessageAttachmentList.add(serializedAttachment);
            // The same Attachment object is added to both lists, so a later change to it shows in
            // both messages.
            serializedAttachmentsList.add(serializedAttachment);
        }

        /*
         * Use the nonce
         */
        privateKey.setNonce(keyCopy);
        /*
         * Encrypt the encryption keys for storage
         */
        if (verbose) {
            System.out.println("encrypting generic private key...");
        }
        // Only UnsupportedVersionException is replaced with a generic message; any other exception
        // from generate() propagates unchanged.
        try {
            privateKey.generate();
        }
        catch (UnsupportedVersionException ene) {
            throw new UnsupportedVersionException("Unable to encrypt SpecialDelivery attachments");
        }
        if (verbose) {
            System.out.println("encrypting generic private key... FINISHED!");
        }
        // Base64 of these bytes becomes the content of the transient.key attachment in the inner
        // message.
        byte[] privateKeyBytes = privateKey.getKeyBytes();
        /*
         * we use one special attachment for containing the key
         */
        final Attachment serializedKeyAttachment = new Attachment();
        // Type 0 matches addPlainAttachments, since the key travels inside the message rather than
        // in a spool file.
        serializedKeyAttachment.setAttachmentSerializationType(0);
        String encodedKeyString = new String(Base64.encode(privateKeyBytes), "UTF-8");
        serializedKeyAttachment.setAttachment(encodedKeyString);
        // The recorded size is the Base64 text length, not the raw key length. For example, 256
        // raw bytes give 344 characters.
        serializedKeyAttachment.setAttachmentFileSize(serializedKeyAttachment.getAttachment().length());
        serializedKeyAttachment.setAttachmentFileName("transient.key");

        // The content type is fixed and does not depend on whether the outer message is
        // constrained.
        StringBuffer encodedKeyAttachmentBuffer = new StringBuffer("application/sd-unconstrained-attachment-key");
        encodedKeyAttachmentBuffer.append("; name=");
        encodedKeyAttachmentBuffer.append("\"");
        encodedKeyAttachmentBuffer.append("transient.key");
        encodedKeyAttachmentBuffer.append("\";");
        encodedKeyAttachmentBuffer.append(" charset=");
        encodedKeyAttachmentBuffer.append("\"");
        encodedKeyAttachmentBuffer.append("UTF-8");
        encodedKeyAttachmentBuffer.append("\";");
        serializedKeyAttachment.setAttachmentContentType(encodedKeyAttachmentBuffer.toString());

        if (verbose) {
            System.out.println("attachment.getAttachmentContentType() [" + serializedKeyAttachment.getAttachmentContentType() + "]");
            System.out.println("attachment.getAttachment() [" + serializedKeyAttachment.getAttachment() + "]");
        }

        /*
         * finally this is appended to our inner message attachment list
         */
        comprehensiveInnerMessageAttachmentList.add(serializedKeyAttachment);
        // The key objects are cleared only after the loop and after their bytes have been copied
        // into the attachment text.
        privateKey.clear();
        publicKey.clear();
        publicKey = null;

        // Both listings print only when verbose and veryVerbose are both on.
        if (verbose && veryVerbose) {
            Attachment inCurrent = null;
            for (int comprehensivesInCounter = 0; comprehensivesInCounter < comprehensiveInnerMessageAttachmentList.size(); comprehensivesInCounter++) {
                inCurrent = comprehensiveInnerMessageAttachmentList.get(comprehensivesInCounter);
                System.out.println("comprehensiveInnerMessageAttachmentList [" + (comprehensivesInCounter + 1) + "] of [" + comprehensiveInnerMessageAttachmentList.size() + "] type [" + inCurrent.getAttachmentSerializationType() + "] name [" + inCurrent.getAttachmentFileName() + "] mime/content [" + inCurrent.getAttachmentContentType() + "]");
            }
            for (int serialsCounter = 0; serialsCounter < serializedAttachmentsList.size(); serialsCounter++) {
                inCurrent = serializedAttachmentsList.get(serialsCounter);
                System.out.println("serializedAttachmentsList [" + (serialsCounter + 1) + "] of [" + serializedAttachmentsList.size() + "] type [" + inCurrent.getAttachmentSerializationType() + "] name [" + inCurrent.getAttachmentFileName() + "] mime/content [" + inCurrent.getAttachmentContentType() + "]");
            }
        }

        /*
         * Now update the inner and outer message with all attachments (serialized, plus inline)
         */
        this.innerMessage.setBodyParts(comprehensiveInnerMessageAttachmentList);
        // The outer list replaces any earlier outer parts, so only the spooled metadata appears
        // there; the key attachment stays in the inner message.
        this.outerMessage.setBodyParts(serializedAttachmentsList);
        // The total uses length() of each source file and is an int sum, so it wraps once the
        // files pass Integer.MAX_VALUE bytes together.
        return retainedContentBufferSize;
    }

    /**
     * Builds the inner and outer SpecialDelivery messages.
     */
    public void buildSpecialDeliveryMessage() throws UnsupportedVersionException, IOException {

        // Only the plain key is checked. A build without encryptSerializedAttachments() is allowed
        // and simply has no spooled parts in the inner message.
        if (ibePlainTextKey == null || ibePlainTextKey.length == 0) {
            throw new UnsupportedVersionException("IBE key not properly intialized");
        }

        // Every array starts empty, so the finally block can wipe each one even when an early step
        // throws.
        byte[] decodedBytes = new byte[0];
        byte[] subjectBytes = new byte[0];
        byte[] inboundEncodedBytes = new byte[0];
        byte[] zippedBytes = new byte[0];
        byte[] encryptedInboundBytes = new byte[0];
        String encryptedInboundBytesString = "";
        byte[] xmlBytes = new byte[0];

        /*
         * we allocate a buffer big enough to hold all future xml contents
         */
        int maxSizeForXmlBuffer = 0;
        /*
         * We count all "inline" (to be sent) attachments
         */
        for (int i = 0; i < this.inlineAttachments.length; i++) {
            // This is a starting capacity, not a limit, since StringBuffer grows as needed. Two
            // 10000-byte files and three keys give 20000 + 3072 + 4096 = 27168.
            maxSizeForXmlBuffer += this.inlineAttachments[i].length();
        }
        /*
         * Estimated room for each encryption key
         */
        maxSizeForXmlBuffer += (1024 * encryptingKeys.length);

        /*
         * Room for the static elements of the SD xml document
         */
        maxSizeForXmlBuffer += 4096;

        // Created outside the try so the finally block can wipe it.
        StringBuffer specialDeliveryXmlBuffer = new StringBuffer(maxSizeForXmlBuffer);
        if (verbose) {
            System.out.println("size of newly allocated specialDeliveryXmlBuffer [" + maxSizeForXmlBuffer + "]");
        }

        // Any exception in this block, checked or not, is caught below and rethrown as IOException
        // carrying the original message.
        try {
            /*
             * The inner message charset is fixed to UTF-8
             */
            this.innerMessage.setContentType("text/plain; charset=UTF-8;");
            // The trimmed UTF-8 bytes are also what the signer receives, so the signature covers
            // the trimmed text, not its Base64 form.
            decodedBytes = bodyText.trim().getBytes("UTF-8");
            if (verbose) {
                System.out.println("innerMessage.getContentType() [" + innerMessage.getContentType() + "]");
            }
            String msgContent = new String(Base64.encode(decodedBytes), "UTF-8");
            this.innerMessage.setContent(msgContent);
            // The subject is trimmed and Base64-encoded the same way as the body.
            subjectBytes = this.subject.trim().getBytes("UTF-8");
            this.innerMessage.setSubject(new String(Base64.encode(subjectBytes), "UTF-8"));

            // Inner names always use UTF-8, independent of suggestedCharset.
            VaultletMailUtils.setToNames(this.innerMessage, this.toNames, "UTF-8");

            VaultletMailUtils.setCcNames(this.innerMessage, this.ccNames, "UTF-8");

            VaultletMailUtils.setFromNames(this.innerMessage, this.fromNames, "UTF-8");

            /*
             * add all attachments
             */
            addPlainAttachments(this.innerMessage, this.inlineAttachments);

            /*
             * Sign the inner message unless signing is skipped
             */
            if (skipSigning != true) {
                // The key id is placed on the message before generateSignature receives it.
                this.innerMessage.setSigningKeyPairId(this.signingKeyPair.getId());
                signer.generateSignature(this.innerMessage, this.signingKeyPair, decodedBytes);
                // The signature version is taken from the signer's key size after signing.
                this.innerMessage.setSignatureVersionId(signer.getKeySize());
                this.innerMessage.setSigningKeySignature(senderPublicKey.getAlgorithm());
            }
            else {
                //default to no signature
                this.innerMessage.setSigningKeyPairId(0);
                // All three fields are written on this path too, so values from an earlier build
                // of the same object are replaced.
                this.innerMessage.setSignatureVersionId(0);
                this.innerMessage.setSigningKeySignature("");
            }

            /*
             * the special delivery inner message itself is NOT flagged as encrypted
             */
            this.innerMessage.setEncrypted(false);
            this.innerMessage.setEncryptingKeySignature("");
            // The inner message's own encryption fields are zeroed, since its encryption happens
            // outside the message, on its XML bytes.
            this.innerMessage.setEncryptingKeyPairId(0);

            //Now also store encryption key version info
            this.innerMessage.setEncryptionVersionId(0);

            /*
             * Serialize to XML, then we will be ready for the compression
             * and encryption protocol
             */
            inboundEncodedBytes = VaultletMailXml.toXml(this.innerMessage);

            /*
             * compress the inbound XML document
             */
            zippedBytes = GzipCodec.compress(inboundEncodedBytes);

            /*
             * finally we encrypt the compressed inner message
             */
            cipher.setPassphrase(ibePlainTextKey);
            cipher.setInput(zippedBytes);
            // The order is XML, then gzip, then encryption with ibePlainTextKey, so a reader must
            // decrypt, decompress and parse in reverse.
            encryptedInboundBytes = cipher.encrypt();

            // Hex doubles the size, so 1000 ciphertext bytes become 2000 characters. This string
            // is written only for type 10.
            encryptedInboundBytesString = new String(Hex.encode(encryptedInboundBytes), "UTF-8");

            if (verbose) {
                System.out.println("overiding suggestedExternalCharset [" + this.suggestedCharset + "] using [" + "UTF-8" + "] instead...");
            }
            // From here on, every charset use below resolves to UTF-8, including the XML
            // declaration and the final byte conversion.
            this.suggestedCharset = "UTF-8";

            this.outerMessage.setContentType("text/plain; charset=" + this.suggestedCharset + ";");

            if (verbose) {
                System.out.println("outerMessage.getContentType() [" + outerMessage.getContentType() + "]");
            }
            // The outer subject repeats the same trimmed subject, Base64-encoded, outside the
            // encrypted part.
            subjectBytes = this.subject.trim().getBytes(this.suggestedCharset);
            this.outerMessage.setSubject(new String(Base64.encode(subjectBytes), "UTF-8"));

            VaultletMailUtils.setToNames(this.outerMessage, this.toNames, this.suggestedCharset);

            VaultletMailUtils.setCcNames(this.outerMessage, this.ccNames, this.suggestedCharset);

            VaultletMailUtils.setFromNames(this.outerMessage, this.fromNames, this.suggestedCharset);

            /*
             * The outer message holds NO SIGNATURE
             */
            this.outerMessage.setSigningKeyPairId(0);
            // The outer message is always written unsigned and unencrypted, whatever skipSigning
            // says.
            this.outerMessage.setSignatureVersionId(0);
            this.outerMessage.setSigningKeySignature("");

            /*
             * The plain text outer message is NOT flagged as encrypted
             */
            this.outerMessage.setEncrypted(false);
            this.outerMessage.setEncryptingKeySignature("");
            this.outerMessage.setEncryptingKeyPairId(0);

            this.outerMessage.setEncryptionVersionId(0);


            // The envelope uses square-bracket tags. Only the locator text uses angle brackets,
            // and it is encrypted before being added.
            specialDeliveryXmlBuffer.append("[?xml version=");
            specialDeliveryXmlBuffer.append("\"1.0\" encoding=\"");
            specialDeliveryXmlBuffer.append(suggestedCharset);
            specialDeliveryXmlBuffer.append("\"?]");
            specialDeliveryXmlBuffer.append("[vmsd]");


            /*
             * [ver] = version of our crypto protocol
             */
            specialDeliveryXmlBuffer.append("[ver]");
            // The version element is the same constant for every message built here.
            specialDeliveryXmlBuffer.append(3);
            specialDeliveryXmlBuffer.append("[/ver]");


            /*
             * [type] = type of vaultlet mail message
             */
            specialDeliveryXmlBuffer.append("[type]");
            // The type id read here also selects the content layout further down.
            specialDeliveryXmlBuffer.append(this.outerMessage.getTypeId());
            specialDeliveryXmlBuffer.append("[/type]");

            /*
             * [pp] = Pre-shared pass-phrase, always empty here
             */
            specialDeliveryXmlBuffer.append("[pp]");
            specialDeliveryXmlBuffer.append(new String(Hex.encode("".getBytes()), "UTF-8"));
            specialDeliveryXmlBuffer.append("[/pp]");

            /*
             * [sig] = signing flag, always empty here
             */
            specialDeliveryXmlBuffer.append("[sig]");
            specialDeliveryXmlBuffer.append(new String(Hex.encode("".getBytes()), "UTF-8"));
            specialDeliveryXmlBuffer.append("[/sig]");

            /*
             * [name] sender presentation name
             */
            specialDeliveryXmlBuffer.append("[name]");
            // Reads the first from-name back from the outer message. An empty name list raises
            // ArrayIndexOutOfBoundsException, which becomes an IOException.
            specialDeliveryXmlBuffer.append(new String(Hex.encode(VaultletMailUtils.getFromNames(this.outerMessage, "UTF-8")[0].getBytes("UTF-8"))));
            specialDeliveryXmlBuffer.append("[/name]");

            /*
             * [from] sender address
             */
            specialDeliveryXmlBuffer.append("[from]");
            // The first sender address is written as is, without hex encoding.
            specialDeliveryXmlBuffer.append(this.outerMessage.getFroms()[0]);
            specialDeliveryXmlBuffer.append("[/from]");


            /*
             * Now add keys
             */
            Object[] keyCountArguments = {new Integer(0)};

            String keyAliasString = "";
            /*
             * Append the number of encryption key contacts
             */
            specialDeliveryXmlBuffer.append("[key-count]");
            // The count is the encrypting key array's length, so a reader expects exactly that
            // many keyN blocks.
            specialDeliveryXmlBuffer.append(encryptingKeys.length);
            specialDeliveryXmlBuffer.append("[/key-count]");


            Digest currentEEKey = null;
            MailContact currentABEntry = null;
            for (int i = 0; i < encryptingKeys.length; i++) {
                /*
                 * The address book entry of this recipient
                 */
                currentABEntry = recipientEntries[i];
                // MessageFormat formats the index with grouping, so index 2 gives key2, but index
                // 1000 would give key1,000 in a locale that groups with commas.
                keyCountArguments[0] = new Integer(i);
                currentEEKey = encryptingKeys[i];
                // A passphrase array shorter than the key array raises
                // ArrayIndexOutOfBoundsException here.
                String keyPassphrase = keyPassphrases[i];
                specialDeliveryXmlBuffer.append(MessageFormat.format("[key{0}meta]", keyCountArguments));

                /*
                 * [keyNname] recipient name [/keyNname]
                 */
                specialDeliveryXmlBuffer.append(MessageFormat.format("[key{0}name]", keyCountArguments));
                // Name and address are appended raw, unlike the hex-encoded sender name above.
                specialDeliveryXmlBuffer.append(recipientEntries[i].getName());
                specialDeliveryXmlBuffer.append(MessageFormat.format("[/key{0}name]", keyCountArguments));

                /*
                 * [keyNaddress] recipient email address [/keyNaddress]
                 */
                specialDeliveryXmlBuffer.append(MessageFormat.format("[key{0}address]", keyCountArguments));
                specialDeliveryXmlBuffer.append(recipientEntries[i].getEmailAddress());
                specialDeliveryXmlBuffer.append(MessageFormat.format("[/key{0}address]", keyCountArguments));

                /*
                 * [keyNtype] type [/keyNtype]
                 */
                specialDeliveryXmlBuffer.append(MessageFormat.format("[key{0}type]", keyCountArguments));
                // Type 0 is the IBE key with an empty passphrase, 2 the IBE key with a passphrase,
                // and 1 any other key whatever its passphrase.
                if (currentEEKey == ibeKey && keyPassphrase.length() == 0) {
                    //normal IBE
                    if (verbose) {
                        System.out.println("IBE type [0]");
                    }
                    specialDeliveryXmlBuffer.append(0);
                }
                else if (currentEEKey == ibeKey && keyPassphrase.length() > 0) {
                    //passphrase IBE
                    if (verbose) {
                        System.out.println("IBE type [2]");
                    }
                    specialDeliveryXmlBuffer.append(2);
                }
                else {
                    //external recipient
                    if (verbose) {
                        System.out.println("IBE type [1]");
                    }
                    specialDeliveryXmlBuffer.append(1);
                }
                specialDeliveryXmlBuffer.append(MessageFormat.format("[/key{0}type]", keyCountArguments));

                /*
                 * [keyNver] key version [/keyNver]
                 */
                specialDeliveryXmlBuffer.append(MessageFormat.format("[key{0}ver]", keyCountArguments));
                // The key version is the key's count, and the id follows it.
                specialDeliveryXmlBuffer.append(currentEEKey.getCount());
                specialDeliveryXmlBuffer.append(MessageFormat.format("[/key{0}ver]", keyCountArguments));

                /*
                 * [keyNid] key id [/keyNid]
                 */
                specialDeliveryXmlBuffer.append(MessageFormat.format("[key{0}id]", keyCountArguments));
                specialDeliveryXmlBuffer.append(currentEEKey.getId());
                specialDeliveryXmlBuffer.append(MessageFormat.format("[/key{0}id]", keyCountArguments));


                /*
                 * Finally here is the encrypted key as an element
                 */
                specialDeliveryXmlBuffer.append(MessageFormat.format("[key{0}]", keyCountArguments));


                // Holds the bytes hex-encoded into this recipient's key element.
                byte[] ibeEncryptedAgainKey = null;
                /*
                 * For a passphrase IBE key the encrypted key is encrypted again
                 * with the passphrase
                 */
                if (currentEEKey == ibeKey && keyPassphrase.length() > 0) {
                    // For type 2, the key is first transformed with the recipient key, then
                    // encrypted again using the passphrase's UTF-8 bytes on the shared cipher.
                    byte[] pKey = currentEEKey.transformBlock(ibePlainTextKey);
                    cipher.setPassphrase(keyPassphrase.getBytes("UTF-8"));
                    cipher.setInput(pKey);
                    ibeEncryptedAgainKey = cipher.encrypt();
                }
                else {
                    // For types 0 and 1, the transformed key is written directly.
                    ibeEncryptedAgainKey = currentEEKey.transformBlock(ibePlainTextKey);
                }

                if (verbose) {
                    System.out.println("        currentABEntry [" + currentABEntry.getEmailAddress() + "]");
                    System.out.println("ibePlainTextKey.length [" + ibePlainTextKey.length + "]");
                    System.out.println("ibeEncryptedKey.length [" + ibeEncryptedAgainKey.length + "]");
                }
                // Each recipient's element holds its own wrapping of the same ibePlainTextKey.
                specialDeliveryXmlBuffer.append(new String(Hex.encode(ibeEncryptedAgainKey), "UTF-8"));


                /*
                 * Close tag
                 */
                specialDeliveryXmlBuffer.append(MessageFormat.format("[/key{0}]", keyCountArguments));
                specialDeliveryXmlBuffer.append(MessageFormat.format("[/key{0}meta]", keyCountArguments));

            }


            // Makes 32 random bytes. Their full hex form (64 characters) goes into the encrypted
            // locator, and only the hex digest is placed on the outer message.
            byte[] challengeBytes = new byte[32];
            /*
             * We first generate the actual challenge, then its digest,
             * which is sent as the challenge token
             */
            this.random.nextBytes(challengeBytes);
            byte[] baseMd5Bytes = Digests.digest(challengeBytes);
            String tokenString = new String(Hex.encode(baseMd5Bytes), "UTF-8");
            String fullChallengeString = new String(Hex.encode(challengeBytes), "UTF-8");


            /*
             * If there are any attachments (or the message is constrained)
             * we set the challenge token
             */
            if (this.specialDeliveryAttachments.length > 0 || this.outerMessage.getTypeId() == 9) {
                // Otherwise the outer message keeps whatever token it already had.
                this.outerMessage.setChallengeToken(tokenString);
            }

            specialDeliveryXmlBuffer.append("[content]");


            // Type 10 writes the whole hex ciphertext into the envelope. Other types write only
            // the odd-byte share here and put the even-byte share in the outer content.
            if (this.outerMessage.getTypeId() == 10) {
                specialDeliveryXmlBuffer.append(encryptedInboundBytesString);
                specialDeliveryXmlBuffer.append("[/content]");
                specialDeliveryXmlBuffer.append("[id]");
                // The id element is always 0 in this layout.
                specialDeliveryXmlBuffer.append(0);
                specialDeliveryXmlBuffer.append("[/id]");
                /*
                 * Only if we are serving any attachments we append our info into
                 * the xml
                 */
                if (this.specialDeliveryAttachments.length > 0) {
                    // The locator carries the full challenge, the downloader url and the hex
                    // attachment key, and is then encrypted with ibePlainTextKey like the inner
                    // message.
                    StringBuffer retainedUnconstrainedAttachmentLocatorBuffer = new StringBuffer(256);
                    /*
                     * Set the retrieval challenge response
                     */
                    retainedUnconstrainedAttachmentLocatorBuffer.append("<radc>");
                    retainedUnconstrainedAttachmentLocatorBuffer.append(fullChallengeString);
                    retainedUnconstrainedAttachmentLocatorBuffer.append("</radc>");
                    if (verbose && veryVerbose) {
                        System.out.println("specialDeliveryAttachmentDownloaderUrl [" + downloaderUrl + "]");
                    }
                    /*
                     * Set the attachment downloader url
                     */
                    retainedUnconstrainedAttachmentLocatorBuffer.append("<radu>");
                    retainedUnconstrainedAttachmentLocatorBuffer.append(downloaderUrl);
                    retainedUnconstrainedAttachmentLocatorBuffer.append("</radu>");
                    if (verbose && veryVerbose) {
                        System.out.println("attachmentPlainTextKey.length [" + ibeEncryptedKey.length + "]");
                    }
                    /*
                     * Then the attachment key
                     */
                    retainedUnconstrainedAttachmentLocatorBuffer.append("<rak>");
                    retainedUnconstrainedAttachmentLocatorBuffer.append(new String(Hex.encode(ibeEncryptedKey), "UTF-8"));
                    retainedUnconstrainedAttachmentLocatorBuffer.append("</rak>");
                    /*
                     * Now, encrypt the entire block
                     */
                    byte[] retainedContentLocatorBytes = retainedUnconstrainedAttachmentLocatorBuffer.toString().getBytes("UTF-8");
                    // The cipher is reconfigured, because the key loop may have left a recipient
                    // passphrase on it.
                    cipher.setPassphrase(ibePlainTextKey);
                    cipher.setInput(retainedContentLocatorBytes);
                    byte[] encryptedRetainedContentLocatorBytes = cipher.encrypt();
                    String retainedContentLocatorBytesString = new String(Hex.encode(encryptedRetainedContentLocatorBytes), "UTF-8");
                    specialDeliveryXmlBuffer.append("[rcl]");
                    specialDeliveryXmlBuffer.append(retainedContentLocatorBytesString);
                    specialDeliveryXmlBuffer.append("[/rcl]");

                    if (verbose && veryVerbose) {
                        System.out.println("   retainedUnconstrainedAttachmentLocatorBuffer.length() [" + retainedUnconstrainedAttachmentLocatorBuffer.length() + "]");
                        System.out.println("                encryptedLocatorString.length() [" + retainedContentLocatorBytesString.length() + "]");
                        System.out.println("                encryptedLocatorString          [" + retainedContentLocatorBytesString + "]");
                    }
                }
                else {
                    // An empty rcl element keeps the same element order when there are no spooled
                    // attachments.
                    specialDeliveryXmlBuffer.append("[rcl]");
                    specialDeliveryXmlBuffer.append("");
                    specialDeliveryXmlBuffer.append("[/rcl]");
                }
                specialDeliveryXmlBuffer.append("[/vmsd]");
            }
            else {
                // Only the odd-byte share of the ciphertext is placed in this envelope.
                specialDeliveryXmlBuffer.append(ByteInterleaver.encodeOddBytes(encryptedInboundBytes, "UTF-8"));
                specialDeliveryXmlBuffer.append("[/content]");

                // This check runs after the content element is written; the exception is caught
                // below and reported as IOException.
                if (this.retainingServiceName == null || this.retainingServiceUrl == null) {
                    throw new IllegalArgumentException("SpecialDelivery server location is currently unknown");
                }
                if (this.random == null) {
                    throw new IllegalArgumentException("SpecialDelivery challenge generator is currently not running");
                }
                // Starts with the challenge; the attachment part follows only when spooled files
                // exist.
                StringBuffer retainedContentLocatorBuffer = new StringBuffer(512);
                /*
                 * Set the retrieval challenge response
                 */
                retainedContentLocatorBuffer.append("<rcc>");
                retainedContentLocatorBuffer.append(fullChallengeString);
                retainedContentLocatorBuffer.append("</rcc>");
                /*
                 * Now, if we are serving any attachments we append our info into
                 * the xml
                 */
                if (this.specialDeliveryAttachments.length > 0) {
                    if (verbose && veryVerbose) {
                        System.out.println("specialDeliveryAttachmentDownloaderUrl [" + downloaderUrl + "]");
                    }
                    /*
                     * Set the attachment downloader url
                     */
                    retainedContentLocatorBuffer.append("<radu>");
                    retainedContentLocatorBuffer.append(downloaderUrl);
                    retainedContentLocatorBuffer.append("</radu>");
                    if (verbose && veryVerbose) {
                        System.out.println("attachmentPlainTextKey.length [" + ibeEncryptedKey.length + "]");
                    }
                    /*
                     * Then the attachment key
                     */
                    retainedContentLocatorBuffer.append("<rak>");
                    retainedContentLocatorBuffer.append(new String(Hex.encode(ibeEncryptedKey), "UTF-8"));
                    retainedContentLocatorBuffer.append("</rak>");
                }
                if (verbose && veryVerbose) {
                    System.out.println("retainingServiceName [" + retainingServiceName + "]");
                }
                // Service name and url are appended for every non-type-10 message, so the order is
                // rcc, then radu and rak if present, then rcsn and rcsu.
                retainedContentLocatorBuffer.append("<rcsn>");
                retainedContentLocatorBuffer.append(retainingServiceName);
                retainedContentLocatorBuffer.append("</rcsn>");

                if (verbose && veryVerbose) {
                    System.out.println("retainingServiceUrl [" + retainingServiceUrl + "]");
                }
                retainedContentLocatorBuffer.append("<rcsu>");
                retainedContentLocatorBuffer.append(retainingServiceUrl);
                retainedContentLocatorBuffer.append("</rcsu>");

                /*
                 * Now, encrypt the entire block
                 */

                byte[] retainedContentLocatorBytes = retainedContentLocatorBuffer.toString().getBytes("UTF-8");
                // Encrypted with the same plain key as the inner message, so one key unlocks both.
                cipher.setPassphrase(ibePlainTextKey);
                cipher.setInput(retainedContentLocatorBytes);
                byte[] encryptedRetainedContentLocatorBytes = cipher.encrypt();
                // Hex encoding doubles the ciphertext length in the rcl element.
                String retainedContentLocatorBytesString = new String(Hex.encode(encryptedRetainedContentLocatorBytes), "UTF-8");
                specialDeliveryXmlBuffer.append("[rcl]");
                specialDeliveryXmlBuffer.append(retainedContentLocatorBytesString);
                specialDeliveryXmlBuffer.append("[/rcl]");

                if (verbose && veryVerbose) {
                    System.out.println("retainedContentLocatorBuffer.length() [" + retainedContentLocatorBuffer.length() + "]");
                    System.out.println("encryptedLocatorString.length() [" + retainedContentLocatorBytesString.length() + "]");
                    System.out.println("encryptedLocatorString          [" + retainedContentLocatorBytesString + "]");
                }
            }

            //Now build the outbound final byte array
            xmlBytes = specialDeliveryXmlBuffer.toString().getBytes(this.suggestedCharset);
            //Keep the line-wrapped xml
            wrappedContent = VaultletMailUtils.splitWithSeparator(specialDeliveryXmlBuffer.toString(), 74);
            /*
             * A type 10 message carries the line-wrapped xml as its content
             */
            if (this.outerMessage.getTypeId() == 10) {
                if (verbose) {
                    System.out.println("wrapping SDLite for external transmission...");
                }
                // The wrapped envelope text becomes the whole outer content, split at 74
                // characters.
                this.outerMessage.setContent(VaultletMailUtils.splitWithSeparator(specialDeliveryXmlBuffer.toString(), 74));
            }
            /*
             * Otherwise the even bytes become the content and the xml
             * the odd bytes content
             */
            else {
                if (verbose) {
                    System.out.println("wrapping AND splitting SD msgs for external transmission...");
                }

                // The even-byte share of the ciphertext becomes the outer content.
                final String masterEvenByteMessage = ByteInterleaver.encodeEvenBytes(encryptedInboundBytes, "UTF-8");
                this.outerMessage.setContent(masterEvenByteMessage);
                // The odd-bytes field holds the whole envelope text decoded back from its UTF-8
                // bytes, and that envelope contains the odd share in its content element.
                this.outerMessage.setOddBytesContent(new String(xmlBytes, this.suggestedCharset));

                /*
                 * Without self destruct or expiration time, use the configured expiration
                 */
                if (this.outerMessage.getSelfDestructMillis() == 0 && this.outerMessage.getExpirationMillis() == 0) {
                    // The configured expiration applies only when both message times are zero.
                    this.outerMessage.setExpirationMillis(this.expirationMillis);
                }
            }

            // Returning from inside the try still runs the finally block, so wiping happens on
            // success as well as failure.
            return;
        }
        catch (Exception ex) {
            // The stack trace is printed, and only the original message text is carried into the
            // IOException.
            ex.printStackTrace();
            throw new IOException("Unable to prepare SpecialDelivery message: " + ex.getMessage());
        }
        finally {
            // Each wipe runs whether the build succeeded or failed.
            SecureWipe.wipeBytes(decodedBytes);
            SecureWipe.wipeBytes(subjectBytes);
            SecureWipe.wipeBytes(inboundEncodedBytes);
            SecureWipe.wipeBytes(encryptedInboundBytes);
            SecureWipe.wipeBytes(zippedBytes);
            // Strings already taken from the buffer, such as the outer content and wrappedContent,
            // are separate objects and are unaffected.
            SecureWipe.wipeBuffer(specialDeliveryXmlBuffer);
            SecureWipe.wipeBytes(xmlBytes);


            try {
                // A failed string wipe is logged and swallowed, so it cannot replace the return or
                // the exception from the try.
                StringWiper.wipeString(encryptedInboundBytesString);
            }
            catch (IllegalAccessException iax) {
                if (verbose) {
                    System.out.println("unable to wipe special delivery inner msg string");
                }
                iax.printStackTrace();
            }
            // Leaves the shared cipher cleared and reset, so the next build or any other use must
            // set its passphrase and input again.
            cipher.clear();
            cipher.reset();
        }
    }
}
