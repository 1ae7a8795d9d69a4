package com.lannotia.vaultletsuite;

import com.lannotia.crypto.BufferedFileEncryptor;
import com.lannotia.crypto.FileEncryptor;
import com.lannotia.crypto.FileEncryptorV2;
import com.lannotia.crypto.FileRsaEncryptor;
import com.lannotia.core.crypto.api.FileCipher;
import com.lannotia.core.crypto.error.UnsupportedVersionException;

import java.security.SecureRandom;

/**
 * EncryptorFactory.java
 * 
 * This class overrides the method of the EncryptorFactory 
 * super class.
 * 
 */
public class EncryptorFactory
    extends com.lannotia.core.crypto.factory.EncryptorFactory {

    public EncryptorFactory(SecureRandom rng) {
        super(rng);
    }


    /**
     * Overrides the EncryptorFactory super class to 
     * return an instance of an encryption engine based 
     * on the file string supplied in the method call.
     * 
     * @param fileName
     * @param rng
     * @throws UnsupportedVersionException
     */
    public FileCipher createEncryptor(String fileName, SecureRandom rng)
        throws UnsupportedVersionException {

        // Matching is case-sensitive on the suffix. Each extension selects a distinct engine, and
        // any other name is rejected.
        if (fileName.endsWith(".vfiler")) {
            return new FileRsaEncryptor(rng);
        } else if (fileName.endsWith(".vf2")) {
            return new BufferedFileEncryptor(rng);
        } else if (fileName.endsWith(".vf3")) {
            return new FileEncryptorV2(rng);
        } else if (fileName.endsWith(".vf4")) {
            return new FileEncryptor(rng);
        } else {
            throw new UnsupportedVersionException("No encryptor available for that file type ["+fileName+"]");
        }

    }

}
