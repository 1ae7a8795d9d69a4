package com.lannotia.account;

import com.lannotia.account.model.KeyRecord;
import com.lannotia.core.crypto.factory.KeyFactory;
import com.lannotia.core.crypto.api.Digest;
import com.lannotia.core.crypto.api.Key;
import com.lannotia.core.crypto.error.UnsupportedVersionException;
import org.bouncycastle.util.encoders.Base64;

import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;

/**
 * Builds keys that carry this generator's account state and passphrase.
 */
public class AccountKeyGenerator extends KeyFactory {

	private boolean debug;
	private SecureRandom random;

	private String passphrase;

    public AccountKeyGenerator(SecureRandom random) {
        this.random = random;
    }

    public void setDebug(boolean debug) {
		this.debug = debug;
	}

    public void setPassphrase(String passphrase) {
	this.passphrase = passphrase;
    }

    /**
     * Each builder creates a key from the factory with the shared SecureRandom and the given
     * version, then copies this generator's current debug flag and passphrase. Changing either
     * setter afterwards affects only keys built later.
     */
    public Digest buildKeyPair(KeyRecord keyRec) {
	Digest key = super.createKey(random, keyRec.getKeyVersion());
	key.setDebug(debug);
	key.setPassphrase(passphrase);
	key.setId(keyRec.getId());
	key.setUserId(keyRec.getUserId());
  	// The record's public key string becomes the label.
  	key.setLabel(keyRec.getPublicKey());
	return key;
    }
    
    /**
     * The salt is set only when the record has a non-empty private key. For a null or empty
     * private key, the key keeps whatever salt the factory gave it.
     */
    public Key buildSignedKey(KeyRecord keyRec) throws UnsupportedVersionException {
	Key key = super.createHmacKey(random, keyRec.getKeyVersion());
	key.setDebug(debug);
	key.setPassphrase(passphrase);
	key.setId(keyRec.getId());
	key.setUserId(keyRec.getUserId());
	if(keyRec.getPrivateKey()!=null && keyRec.getPrivateKey().length()!=0)
		{
                    byte[] encrypted = null;
                    try
        			{
            	            encrypted = keyRec.getPrivateKey().getBytes("UTF8");
                        }catch(UnsupportedEncodingException ex)
                        	{
                                // A UTF8 lookup failure is rethrown as UnsupportedVersionException
                                // so callers handle a single checked type.
                                throw new UnsupportedVersionException("Unable to get your private key: "+ex.getMessage());
                                }
		    key.setSalt(Base64.decode(encrypted));
		    }
	return key;
    }
 
    /**
     * Same as buildSignedKey, but takes the salt bytes directly with no decoding and no empty
     * check.
     */
    public Key buildSignedKeyFromBytes(byte[] salt, long id, long userId, int keyVersion) throws UnsupportedVersionException {
	Key key = super.createHmacKey(random, keyVersion);
	key.setDebug(debug);
	key.setPassphrase(passphrase);
	key.setId(id);
	key.setUserId(userId);
	key.setSalt(salt);
	return key;
    }
    
    /**
     * No id, user or label is set here, only the version, debug flag and passphrase.
     */
    public Digest buildKeyPairForVersion(int keyVersion) {
        Digest key = super.createKey(random, keyVersion);
		key.setDebug(debug);
		key.setPassphrase(passphrase);
		return key;
    }
}
