/*
 * Signs data with a keyed-hash key made on each call and verifies such signatures. sign encrypts
 * the new key with the signer's Key and returns the encrypted key followed by the MAC of the data.
 * verify splits a signature after getKeySize() + 1 bytes and recovers the key with a raw RSA
 * public-key operation through decryptPadded. It then recomputes the MAC over the data and
 * compares both MACs in constant time. The KeyedHashBase built in the constructor supplies key
 * generation, MAC computation and both sizes to both paths.
 */
package com.lannotia.crypto;

import com.lannotia.core.crypto.api.Digest;
import com.lannotia.core.crypto.api.Key;
import com.lannotia.core.crypto.api.Signer;
import com.lannotia.core.crypto.error.UnsupportedVersionException;
import com.lannotia.core.crypto.hmac.KeyedHashBase;
import com.lannotia.core.crypto.wipe.SecureWipe;
import com.lannotia.core.error.BaseException;

import java.security.MessageDigest;
import java.security.SecureRandom;

import org.bouncycastle.crypto.AsymmetricBlockCipher;
import org.bouncycastle.crypto.DataLengthException;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.util.encoders.Base64;

public class HmacSigner implements Signer
{
    /**
     * Reported as the minimum length; StreamEncryptor.finish sizes its decrypted signature buffer
     * from getMinLength of the signer SignerFactory creates.
     */
    private static int signatureVersion = 289;

    private SecureRandom random = null;
    private boolean debug       = false;
    private KeyedHashBase hmac = null;

    /**
     * The random source is handed to KeyedHashBase.
     */
    public HmacSigner( SecureRandom random)
    {
        hmac = new KeyedHashBase( random);
    }

    public int getMinLength()
    {
        return signatureVersion;
    }

    public int getMaxLength()
    {
        return 1;
    }

    public byte[] sign( byte[] data, Key signerKey) throws UnsupportedVersionException, BaseException
    {
        if ( debug)
        {
            System.out.println ( "generateSignature() called..." );
        }

        // Checked before any key is made. The limit is inclusive: exactly 1,024,000 bytes passes
        // and 1,024,001 throws BaseException. Null data throws NullPointerException here.
        if ( data.length > 1024000)
        {
            throw new BaseException ( "Input for hmac creation is too big [" + data.length + "] bytes.  Maximum input is [" + 1024000 + "] bytes");
        }

        //generate hmac key...
        byte[] hmacKey        = hmac.generateKey();
        // Only this encrypted form of the key travels in the result. verify expects it to be
        // exactly getKeySize() + 1 bytes long.
        byte[] encryptedKey   = signerKey.encrypt( hmacKey );

        if ( debug)
        {
            System.out.println ( "encryptedKey[].length [" + encryptedKey.length + "]");
        }

        if ( debug)
        {
            System.out.println ( "encryptedKey [" + new String( Base64.encode( encryptedKey) ) + "]");
        }

        // The MAC is computed with the plain key, which verify later recovers from the encrypted
        // part.
        byte[] hmacData  = hmac.computeHmac ( data , hmacKey );

        if ( debug)
        {
            System.out.println ( "hmac[].length [" + hmacData.length + "]");
        }

        if ( debug)
        {
            System.out.println ( "hmac [" + new String( Base64.encode( hmacData) ) + "]");
        }

        // Layout: encrypted key at offset 0, MAC directly after it. No length field separates
        // them, so verify must know both sizes in advance.
        byte[] hmacSignaturePackage = new byte [ encryptedKey.length + hmacData.length ];

        System.arraycopy ( encryptedKey , 0 , hmacSignaturePackage , 0 , encryptedKey.length);

        System.arraycopy ( hmacData , 0 , hmacSignaturePackage , encryptedKey.length , hmacData.length);

        // The plain key is wiped once both the encryption and the MAC are done.
        SecureWipe.wipeBytes ( hmacKey);
        hmacKey         = null;

        if ( debug)
        {
            System.out.println ( "hmacPackage[].length [" + hmacSignaturePackage.length + "]");
            System.out.println ( "hmacPackage [" + new String( Base64.encode( hmacSignaturePackage) ) + "]");
        }

        return hmacSignaturePackage;
    }

    /**
     * Returns false without throwing when the signature is shorter than the encrypted key plus the
     * MAC; any bytes past that total are ignored. A failing RSA step throws
     * UnsupportedVersionException instead of returning false.
     */
    public boolean verify ( Digest pubKey , byte[] data , byte[] signature ) throws UnsupportedVersionException
    {
        if ( debug)
        {
            System.out.println ( "isSignatureValid() called..." );
        }

        byte[] encryptedKey = new byte [ hmac.getKeySize() + 1 ];
        byte[] hmacData     = new byte [ hmac.getMacLength() ];

        if ( signature.length < encryptedKey.length + hmacData.length )
        {
            return false;
        }

        // The first getKeySize() + 1 bytes are the encrypted key, mirroring the layout sign
        // builds.
        System.arraycopy ( signature , 0 , encryptedKey , 0 , encryptedKey.length );

        if ( debug)
        {
            System.out.println ( "encryptedKey[].length [" + encryptedKey.length + "]");
        }

        if ( debug)
        {
            System.out.println ( "encryptedKey [" + new String( Base64.encode( encryptedKey) ) + "]");
        }

        // With key size k and MAC length m, bytes 0 to k are the encrypted key and bytes k+1 to
        // k+m are the MAC.
        System.arraycopy ( signature , encryptedKey.length , hmacData , 0 , hmacData.length );

        if ( debug)
        {
            System.out.println ( "hmac[].length [" + hmacData.length + "]");
        }

        if ( debug)
        {
            System.out.println ( "hmac [" + new String( Base64.encode( hmacData) ) + "]");
        }

        // The recovered key is brought back to exactly getKeySize() bytes before the MAC is
        // recomputed.
        byte[] key =  decryptPadded ( pubKey , encryptedKey , hmac.getKeySize() );

        if ( debug)
        {
            System.out.println ( "decryptedKey[].length [" + key.length + "]");
        }

        byte[] newHmac = hmac.computeHmac ( data , key);

        if ( debug)
        {
            System.out.println ( "newHmac[].length [" + newHmac.length + "]");
        }

        if ( debug)
        {
            System.out.println ( "newHmac [" + new String( Base64.encode( newHmac) ) + "]");
        }

        // MessageDigest.isEqual takes the same time wherever the arrays first differ, and returns
        // false for arrays of different lengths.
        if ( MessageDigest.isEqual ( newHmac , hmacData) )
        {
            return true;
        }

        return false;
    }


    /**
     * RSAEngine is the bare RSA primitive with no padding removal. init(false, ...) selects the
     * decrypt direction, using the parameters from pubKey.getHashFunction().
     */
    private byte[] decryptPadded ( Digest pubKey , byte[] in , int maxLength) throws UnsupportedVersionException
    {
        try
        {
            AsymmetricBlockCipher engine = new RSAEngine();
            engine.init( false , pubKey.getHashFunction());
            byte[] tmpOut = engine.processBlock ( in , 0 , in.length);

            // The raw result is the number's minimal big-endian bytes, so leading zero bytes of
            // the key are lost. For example, a 31-byte result with maxLength 32 is copied to
            // offset 1, and byte 0 stays zero.
            if ( tmpOut.length == maxLength)
            {
                return tmpOut;
            }
            else
            {
                // left-pad the decrypted key up to maxLength
                byte[] returnOut = new byte [ maxLength];

                System.arraycopy ( tmpOut , 0 , returnOut , returnOut.length - tmpOut.length , tmpOut.length);
                return returnOut;
            }
        }
        catch ( InvalidCipherTextException bexc)
        {
            // Both library failures are reported to callers as UnsupportedVersionException,
            // keeping the cause message.
            throw new UnsupportedVersionException ( bexc.getMessage());
        }
        catch ( DataLengthException dlexc)
        {
            throw new UnsupportedVersionException ( "input byte array too long to decrypt: " + dlexc.getMessage());
        }
    }


}
