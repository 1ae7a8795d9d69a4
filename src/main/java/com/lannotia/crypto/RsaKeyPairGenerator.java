package com.lannotia.crypto;

import a.b.a.f.c;
import a.b.a.f.d;

import com.lannotia.core.crypto.error.UnsupportedVersionException;

import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * RsaKeyPairGenerator
 * Generates an RSA key pair.
 */
public class RsaKeyPairGenerator {
    private d privateKey;
    private c publicKey;
    private a.b.a.f_2 keyPair;
    private a.b.a.d.a_2 keyPairGenerator;
    private a.b.a.f.a_2 rsaParams;
    boolean debug;
    private SecureRandom random;
    static final BigInteger PUBLIC_EXPONENT = BigInteger.valueOf(65537);


    public RsaKeyPairGenerator(SecureRandom random) {
        this.random = random;
    }

    /***
     * Set's the terminal debugging state
     * @param debug false by default
     */
    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    /***
     * Constructs rsaParams, keygen, and generates the keyPair and then
     * sets the data members privateKey and publicKey to the corresponding keys.
     * @throws UnsupportedVersionException
     */
    public void generateKeyPair() throws UnsupportedVersionException {
        try {
            keyPairGenerator = new a.b.a.d.a_2();
            rsaParams = new a.b.a.f.a_2(
                    PUBLIC_EXPONENT,
                    random,
                    2055,
                    8
                    );
            keyPairGenerator.a(rsaParams);
            // generate an RSA key pair
            long startTime = System.currentTimeMillis();
            keyPair = keyPairGenerator.a();
            // get the generated public and private keys
            publicKey = (c) keyPair.a();
            privateKey = (d) keyPair.b();
            if (debug) System.out.println("Time to generateKeyPair: ["+(System.currentTimeMillis()-startTime)+"] ms");
        } catch (Exception e) {
            if (debug) e.printStackTrace();
            throw new UnsupportedVersionException(e.getMessage());
        }
    }

    /**
     * Returns the generated public key after keys are generated
     * @return null if no keys have been generated
     */
    public c getPublicKey() {
        return publicKey;
    }

    /**
     * Returns the generated private key after keys are generated
     * @return null if no keys have been generated
     */
    public d getPrivateKey() {
        return privateKey;
    }
}
