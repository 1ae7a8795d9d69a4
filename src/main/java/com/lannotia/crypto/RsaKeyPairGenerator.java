package com.lannotia.crypto;

import com.lannotia.core.crypto.error.UnsupportedVersionException;

import java.math.BigInteger;
import java.security.SecureRandom;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.generators.RSAKeyPairGenerator;
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;

/**
 * RsaKeyPairGenerator
 * Generates an RSA key pair.
 */
public class RsaKeyPairGenerator {
    private RSAPrivateCrtKeyParameters privateKey;
    private RSAKeyParameters publicKey;
    private AsymmetricCipherKeyPair keyPair;
    private RSAKeyPairGenerator keyPairGenerator;
    private RSAKeyGenerationParameters rsaParams;
    boolean debug;
    private SecureRandom random;
    /**
     * 65537, used as the RSA public exponent e.
     */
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
            // This subclass applies the per-prime bound below. The stock generator would keep
            // rejecting the smaller prime at this strength.
            keyPairGenerator = new FullStrengthPrimes();
            // Arguments are the public exponent, the random source, a 2055-bit modulus and prime
            // certainty 8.
            rsaParams = new RSAKeyGenerationParameters(
                    PUBLIC_EXPONENT,
                    random,
                    2055,
                    8
                    );
            keyPairGenerator.init(rsaParams);
            // generate an RSA key pair
            long startTime = System.currentTimeMillis();
            keyPair = keyPairGenerator.generateKeyPair();
            // get the generated public and private keys
            publicKey = (RSAKeyParameters) keyPair.getPublic();
            privateKey = (RSAPrivateCrtKeyParameters) keyPair.getPrivate();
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
    public RSAKeyParameters getPublicKey() {
        return publicKey;
    }

    /**
     * Returns the generated private key after keys are generated
     * @return null if no keys have been generated
     */
    public RSAPrivateCrtKeyParameters getPrivateKey() {
        return privateKey;
    }

    /**
     * Bouncy Castle asks each prime to square to at least 2^(strength-1), which the smaller prime
     * of an odd strength (the program asks for 2055 bits) never does; each prime is held to
     * sqrt(2) * 2^(bitlength-1) of its own length instead, so p * q always has the full strength.
     */
    private static class FullStrengthPrimes extends RSAKeyPairGenerator {
        @Override
        protected BigInteger chooseRandomPrime(int bitlength, BigInteger e, BigInteger sqrdBound) {
            // For 2055 bits the primes get 1028 and 1027 bits, giving bounds of 2^2055 and 2^2053.
            // Then p² q² ≥ 2^4108, so p * q ≥ 2^2054, a full 2055-bit modulus.
            return super.chooseRandomPrime(bitlength, e, BigInteger.ONE.shiftLeft(2 * bitlength - 1));
        }
    }
}
