/*
 * Signs and verifies mail messages. Both paths build the same string from the message's ids,
 * address lists, flags, times, subject and content, encode it in the message's working charset,
 * and pass the bytes to one signer made in the constructor. The signature travels in the message
 * as Base64 text. Temporary copies of the content are wiped after use, and any failure is rethrown
 * as UnsupportedVersionException.
 */
package com.lannotia.vaultletsuite.vaultletmail;

import com.lannotia.core.crypto.factory.SignerFactory;
import com.lannotia.core.crypto.api.Digest;
import com.lannotia.core.crypto.api.Key;
import com.lannotia.core.crypto.api.Signer;
import com.lannotia.core.crypto.error.UnsupportedVersionException;
import com.lannotia.core.crypto.wipe.SecureWipe;
import com.lannotia.core.crypto.wipe.StringWiper;
import com.lannotia.vaultletsuite.ejb.interfaces.VaultletMailData;

import java.security.SecureRandom;

import org.bouncycastle.util.encoders.Base64;

public class SignatureGenerator {

    private SecureRandom random = null;
    private SignerFactory cryptoProvider = null;
    private Signer signer = null;
    private boolean debug = false;

    public SignatureGenerator(SecureRandom rnd) throws UnsupportedVersionException {
        random = rnd;
        cryptoProvider = new SignerFactory(random);
        // One signer is created here and reused by every call on this instance.
        signer = cryptoProvider.createSigner(2);
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public int getKeySize() {
        return signer.getMaxLength();
    }

    /**
     * Verifies the signature stored in [mail] against [publicKey]
     *
     * @param content
     *            content component of the signed message
     * @throws UnsupportedVersionException
     *             if the signature cannot be verified
     */
    public boolean verifySignature(VaultletMailData mail, Digest publicKey, byte[] content) throws UnsupportedVersionException {
        boolean rval = false;
        try {
            VaultletMailUtils.setDebug(debug);
            // Content bytes are decoded and re-encoded with the message's own charset, so signing
            // and verifying agree only if that charset is reported the same both times.
            String encoding = VaultletMailUtils.getWorkingCharset(mail);
            String contentString = new String(content, encoding);
            if (debug) {
                System.out.println("charset used for verifying content component of signature [" + encoding + "]");
            }

            // Must rebuild exactly the string generateSignature signed; any change to
            // buildSignedContent makes existing signatures fail to verify.
            StringBuffer sb = buildSignedContent(mail, contentString);
            byte[] dest = sb.toString().getBytes(encoding);
            // The stored signature is Base64 text and is decoded back to raw bytes here.
            byte[] signature = Base64.decode(mail.getSignature().getBytes("UTF-8"));
            rval = signer.verify(publicKey, dest, signature);

            // erase all shortlived content
            StringWiper.wipeString(contentString);
            SecureWipe.wipeBuffer(sb);
            SecureWipe.wipeBytes(dest);
            return rval;
        } catch (Exception ex) {
            if (debug) {
                ex.printStackTrace();
            }
            throw new UnsupportedVersionException("Unable to verify signature: " + ex.getMessage());
        }
    }

    public void generateSignature(VaultletMailData mail, Key senderPrivateKey, byte[] content) throws UnsupportedVersionException {
        byte[] signature = null;
        try {
            VaultletMailUtils.setDebug(debug);
            String encoding = VaultletMailUtils.getWorkingCharset(mail);
            String contentString = new String(content, encoding);
            if (debug) {
                System.out.println("charset used for generating content component of signature [" + encoding + "]");
            }

            StringBuffer sb = buildSignedContent(mail, contentString);
            byte[] dest = sb.toString().getBytes(encoding);
            // Signs the encoded bytes, not the string, so the charset choice is part of what is
            // signed.
            signature = signer.sign(dest, senderPrivateKey);

            // erase all shortlived content
            StringWiper.wipeString(contentString);
            SecureWipe.wipeBuffer(sb);
            SecureWipe.wipeBytes(dest);
            // The message receives a signature only after a successful sign; on failure it keeps
            // its previous value.
            mail.setSignature(new String(Base64.encode(signature), "UTF-8"));
        } catch (Exception ex) {
            if (debug) {
                ex.printStackTrace();
            }
            throw new UnsupportedVersionException("Unable to generate signature: " + ex.getMessage());
        }
    }

    /**
     * Joins the fields with no separators in a fixed order; reordering, adding or dropping a field
     * changes every signature.
     */
    private StringBuffer buildSignedContent(VaultletMailData mail, String contentString) {
        // the signature itself is not part of the signed content
        StringBuffer sb = new StringBuffer(1024);
        sb.append(Long.toString(mail.getSenderId()));
        sb.append(Long.toString(mail.getSigningKeyPairId()));
        sb.append(Long.toString(mail.getEncryptingKeyPairId()));
        sb.append(joinValues(mail.getSystemRecipients()));
        sb.append(joinValues(mail.getFroms()));
        sb.append(joinValues(mail.getTos()));
        sb.append(joinValues(mail.getCcs()));
        sb.append(joinValues(mail.getFromNames()));
        sb.append(joinValues(mail.getToNames()));
        sb.append(joinValues(mail.getCcNames()));
        sb.append(Boolean.toString(mail.getScopeControl()));
        sb.append(Boolean.toString(mail.getReceiptRequested()));
        sb.append(Integer.toString(mail.getMaxViews()));
        sb.append(Long.toString(mail.getCreationMillis()));
        sb.append(Long.toString(mail.getSelfDestructMillis()));
        sb.append(mail.getSubject());
        sb.append(contentString);

        return sb;
    }

    /**
     * Joins the values with no delimiter, e.g. [a, bc] gives abc; a null or empty array gives an
     * empty string.
     */
    private String joinValues(String[] joinables) {
        StringBuffer rval = null;
        if (joinables == null || joinables.length == 0) {
            return "";
        } else if (joinables.length == 1) {
            return joinables[0];
        } else {
            rval = new StringBuffer(joinables[0]);
            for (int i = 1; i < joinables.length; i++) {
                rval.append(joinables[i]);
            }
        }
        return rval.toString();
    }
}
