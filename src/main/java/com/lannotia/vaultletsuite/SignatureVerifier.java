package com.lannotia.vaultletsuite;

import com.lannotia.account.AccountKeyGenerator;
import com.lannotia.core.crypto.api.Digest;
import com.lannotia.core.crypto.api.Signer;
import com.lannotia.core.crypto.api.Verifier;
import com.lannotia.core.crypto.error.UnsupportedVersionException;
import com.lannotia.core.crypto.factory.SignerFactory;
import com.lannotia.core.crypto.wipe.StringWiper;

import java.security.SecureRandom;

/**
 * SignatureVerifier.java
 * 
 * Verifies digital signatures against a built-in public key.
 * 
 */
public class SignatureVerifier implements Verifier {

    private static boolean DEBUG = false;

    private static SignatureVerifier instance = null;
    private static SecureRandom random = null;
    private static String keyFactoryId = null;
    private static Signer verifier = null;
    private Digest publicKey = null;
    public StringBuffer logBuffer = null;


    /**
     * Static factory method for creating the SignatureVerifier object.
     * 
     * @param rng
     * @param keyFactoryStr
     * @param debug
     * @throws UnsupportedVersionException
     */
    public static SignatureVerifier getInstance(SecureRandom rng, String keyFactoryStr, boolean debug)
        throws UnsupportedVersionException {

        // Only the first call builds the instance. The generator, key factory id and debug flag
        // from any later call are ignored, and the existing instance is returned as is.
        if (instance == null) {
            random = rng;
            keyFactoryId = keyFactoryStr;
            DEBUG = debug;
            instance = new SignatureVerifier();
        }

        return instance;

    }


    /**
     * Return the public key used by the verifier
     * in this class.
     */
    public Digest getPublicKey() {

        return this.publicKey;

    }


    /**
     * The constructor is private so that getInstance is the only way in. It reads the static
     * random and keyFactoryId fields, so those must be set before it runs.
     */
    private SignatureVerifier()
        throws UnsupportedVersionException {

    	// Public signed key
    	String publicKeyString = "<public-key><modulus>2913463532519323022326468437767515712904172045714304324019516907575391748878397989658369320883648441504897213126986026464021689160922718868168920636273851286090410549923951747039396073208540404226522847778790230920333314777807964401188044466836738030042485507459001313329839593781321047677947932631272394443937973071876236638111503942810291399685586931730258970767613071583465527045447857263347624027185250353158896746901355767340437571724953394434254240871031874768002616093839693067322400322816562240514144395158137508330062141340207877315341051075535814388623426309757011743265911943161596160867492748793761046307587</modulus><exponent>65537</exponent></public-key>";

        try {

            // The signer and the key are both built from the shared random. The signer is stored
            // in a static field, so every instance shares it.
            SignerFactory sf = new SignerFactory(random);
            verifier = sf.createSigner(2);

            AccountKeyGenerator keyFactory = new AccountKeyGenerator(random);
            keyFactory.setDebug(DEBUG);
            keyFactory.setPassphrase(keyFactoryId);
            // The key is built for version 2 by a generator whose passphrase is the key factory id.
            // The key string is then attached to it as its label.
            this.publicKey = keyFactory.buildKeyPairForVersion(2);
            this.publicKey.setLabel(publicKeyString);

        } catch (Exception e) {

            // Any failure while building the key is rethrown as UnsupportedVersionException
            // carrying only the message, so the original stack trace is lost.
            throw new UnsupportedVersionException(e.getMessage());

        } finally {

        	// The wipe is attempted whether construction succeeded or failed. A failure to wipe is
        	// reported only in debug mode and never aborts construction.
        	if (publicKeyString != null) {

        		try {
        			StringWiper.wipeString(publicKeyString);
        		} catch (Exception e2) {
        			if (DEBUG) {
        				System.out.println("Unable to wipe pubicKeyString: "+e2.getMessage());
        			}
        		}
        	}

        }

    }


    /**
     * This method, from the Verifier interface,
     * returns the crypto-signature verification on a message
     * using the stored public key.
     * 
     * @param message
     * @param signature
     * @throws UnsupportedVersionException
     */
    public boolean verify(byte[] message, byte[] signature)
        throws UnsupportedVersionException {

        boolean verified = false;
        // This delegates to the shared static signer, using the key built at construction.
        verified = verifier.verify(this.publicKey, message, signature);
        return verified;

    }

}
