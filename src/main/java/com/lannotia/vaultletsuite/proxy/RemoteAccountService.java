/*
 * Client for a remote user-management SOAP service: each method builds a SoapObject named after a
 * server operation, fills positional properties in0, in1 and so on, invokes the inherited
 * transport and turns the reply into accounts, key records or built keys. Many requests start with
 * the session digest from generateDigest. authenticate validates credentials and caches the
 * fetched account as currentUser, and the two methods that build keys need an AccountKeyGenerator
 * from setKeyFactory first. SOAP faults become SoapException, the check helpers replace it with a
 * more specific exception when its type matches, and sneakyThrow lets most methods rethrow checked
 * exceptions without declaring them.
 */
package com.lannotia.vaultletsuite.proxy;

import vendor.soap.SoapFault;
import vendor.soap.SoapObject;
import org.bouncycastle.util.encoders.Base64;

import com.lannotia.account.Account;
import com.lannotia.account.AccountKeyGenerator;
import com.lannotia.account.model.KeyRecord;
import com.lannotia.soap.time.UserMgrClient;
import com.lannotia.core.crypto.api.Digest;
import com.lannotia.core.crypto.api.Verifier;
import com.lannotia.core.crypto.wipe.StringWiper;
import com.lannotia.soap.fault.SoapException;
import com.lannotia.soap.fault.SoapRequestException;
import com.lannotia.vaultletsuite.exceptions.DuplicateAccountException;

import java.io.UTFDataFormatException;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
 * RemoteAccountService.java
 * 
 * Client for the remote SOAP user-management service.
 * 
 */
public class RemoteAccountService
    extends UserMgrClient {

    /**
     * Key builder for getValidPublicKeyByEmail and getPublicPortionOfRevokedKeyPair; it is null
     * until setKeyFactory runs, and both methods reset its passphrase on every call.
     */
    private AccountKeyGenerator keyFactory;
    /**
     * Package-private account cached by a successful authenticate; null until then and left as it
     * was when validation fails.
     */
    com.lannotia.account.Account currentUser = null;

    /**
     * Constructor for the RemoteAccountService, which is
     * responsible for communicating with the remote SOAP
     * server.
     *
     * @param namespace
     * @param endpoint
     * @param v
     */
    public RemoteAccountService(String namespace, String endpoint,
            Verifier v) {

    	// Namespace, endpoint and verifier go straight to UserMgrClient, whose namespace and
    	// transport fields every request method below relies on.
    	super(namespace, endpoint, v);

    }


    /**
     * Must be called before either key-building method, since both dereference keyFactory without
     * a null check.
     */
    public void setKeyFactory(AccountKeyGenerator kf) {
        this.keyFactory = kf;
    }


    /**
     * Remote SOAP call to verify user login credentials
     *
     * @param userNameTxt
     * @param passwordHash
     * @throws SoapException
     */
    public void authenticate(String userNameTxt, byte[] passwordHash)
            throws SoapException, SoapRequestException, java.io.IOException {

        // The user name and password hash are handed to the superclass before validateUser runs; a
        // false result ends the method with no exception and no change to currentUser.
        super.setUserName(userNameTxt);
        super.hashDigest(passwordHash);

        if (super.validateUser()) {
            // Only after a successful validation is the lite account fetched and its server id
            // passed back to the superclass.
            this.currentUser = this.fetchUserLite(userNameTxt);
            super.setUserId(this.currentUser.getId());
        }

    }


    /**
     * Fetches the reduced account record for a user name, sending the current session digest in
     * in0 and the name in in1.
     */
    public Account fetchUserLite(String uName)
            throws SoapException, java.io.IOException {

        SoapObject result = null;
        try {

            // The request is named after the server operation, and properties are positional, so
            // their order must match what the server expects.
            String method = "getUserLite";
            SoapObject request = new SoapObject(this.namespace, method);
            request.addProperty("in0", super.generateDigest());
            request.addProperty("in1", uName);

            this.transport.addEnvelopeElement(request);
            this.transport.invoke();
            // Stats are recorded only after invoke returns, so a call that faults is not counted.
            if (logStats) super.recordStats(method);

            // The reply's first property is the account structure whose named fields are copied
            // below.
            result = (SoapObject)this.transport.getResponse().getProperty(0);
            Account mAccount = new Account();
            // These casts assume the server's types; a missing or differently typed property
            // throws a runtime exception. The account's username is the name it was fetched by.
            mAccount.setId(((Long)result.getProperty("id")).longValue());
            mAccount.setAccountEnabled(((Boolean)result.getProperty("accountEnabled")).booleanValue());
            mAccount.setBetaTester(((Boolean)result.getProperty("betaTester")).booleanValue());
            mAccount.setAccount((String)result.getProperty("account"));
            mAccount.setEncodedFirstName((String)result.getProperty("firstName"));
            mAccount.setEncodedLastName((String)result.getProperty("lastName"));
            mAccount.setKeyPairId(((Long)result.getProperty("keyPairId")).longValue());
            mAccount.setEmail((String)result.getProperty("email"));
            mAccount.setUsername(uName);
            if (debug) {
                System.out.println("returning userLite: "+mAccount);
            }
            return mAccount;

        } catch (SoapFault sf) {

            // A SOAP fault is reported as a SoapException carrying only the fault string.
            throw new SoapException(sf.faultString);

        }

    }


    /**
     * Returns the account cached by the last successful authenticate, or null if none has
     * succeeded.
     */
    public Account getCurrentUser() {
        return this.currentUser;
    }


    /**
     * Creates the account on the server without a session digest; the names are encoded, the other
     * values sent as passed, and nothing is returned on success.
     */
    public void createUserAccount(String mAccountNo, String firstName, String lastName,
            String email, String clearPasswordDigest, String digestCharset, boolean accountEnabled,
            boolean betaTester) {

        // The outer catch hands every throwable, including the checked exceptions raised by the
        // check helpers, to sneakyThrow, so the method needs no throws clause.
        try {
            try {

                String method = "createNewUserAccount";
                SoapObject request = new SoapObject(this.namespace, method);
                request.addProperty("in0", mAccountNo);

                try {
                    // Names travel as Base64 of their UTF-8 bytes, so any characters survive the
                    // SOAP text; for example "Ann" is sent as "QW5u".
                    byte[] nameBuff = firstName.getBytes("UTF8");
                    nameBuff = Base64.encode(nameBuff);
                    request.addProperty("in1", new String(nameBuff, "UTF8"));
                } catch (UnsupportedEncodingException uee) {
                    byte[] nameBuff = "First Name".getBytes("UTF8");
                    nameBuff = Base64.encode(nameBuff);
                    request.addProperty("in1", new String(nameBuff, "UTF8"));
                }

                try {
                    byte[] nameBuff = lastName.getBytes("UTF8");
                    nameBuff = Base64.encode(nameBuff);
                    request.addProperty("in2", new String(nameBuff, "UTF8"));
                } catch (UnsupportedEncodingException uee) {
                    byte[] nameBuff = "Last Name".getBytes("UTF8");
                    nameBuff = Base64.encode(nameBuff);
                    request.addProperty("in2", new String(nameBuff, "UTF8"));
                }

                // Email, password digest and its charset are sent unchanged, and the two flags are
                // boxed as Boolean.
                request.addProperty("in3", email);
                request.addProperty("in4", clearPasswordDigest);
                request.addProperty("in5", digestCharset);
                request.addProperty("in6", new Boolean(accountEnabled));
                request.addProperty("in7", new Boolean(betaTester));

                this.transport.addEnvelopeElement(request);
                this.transport.invoke();
                if (logStats) super.recordStats(method);

                // The response is read but its content is not used; only a fault changes the
                // outcome.
                this.transport.getResponse();

            } catch (SoapFault sf) {

                if (debug) {
                    System.out.println("SoapFault: "+sf.toString());
                }

                SoapException se = null;
                // With both debug and dumpMessages on, the exception carries the fault's full
                // stack trace text instead of just the fault string.
                if (debug && dumpMessages) {
                    se = new SoapException(com.lannotia.io.IoUtils.stackTraceToString(sf));
                } else {
                    se = new SoapException(sf.faultString);
                }

                if (debug) {
                    System.out.println("SoapException: "+se.toString());
                }
                // A duplicate-account fault becomes DuplicateAccountException and a corrupt-UTF
                // fault UTFDataFormatException; any other type falls through to the plain
                // SoapException.
                checkDuplicateAccount(se);
                checkCorruptUtfData(se);
                throw se;

            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }

    }


    /**
     * Asks the server to decrypt a temporary key and returns
     * the decoded response.
     *
     * @param tempKey
     */
    public byte[] decryptTempKey(byte[] tempKey) {

        try {
            byte[] decryptedKey = null;
            try {

                String method = "decryptTempKey";
                SoapObject request = new SoapObject(this.namespace, method);
                request.addProperty("in0", super.generateDigest());

                // The key travels as Base64 text in in1, after the session digest in in0.
                byte[] encryptionKeyBuff = Base64.encode(tempKey);
                request.addProperty("in1", new String(encryptionKeyBuff, "UTF-8"));

                this.transport.addEnvelopeElement(request);
                this.transport.invoke();
                if (logStats) super.recordStats(method);

                String s = null;
                // The reply property is the operation name followed by Return, and holds the
                // Base64 form of the decrypted key.
                s = (String)this.transport.getResponse().getProperty(method+"Return");

                // Decoding happens before the wipe so the bytes are taken while the string is
                // still intact; a failed wipe is only logged in debug mode and the key is still
                // returned.
                decryptedKey = Base64.decode(s.getBytes("UTF-8"));
                try {
                    StringWiper.wipeString(s);
                } catch (IllegalAccessException iae) {
                    if (debug) {
                        System.out.println("IllegalAccessException wiping encodedResponse ["+iae.getMessage()+"]");
                    }
                }

            } catch (SoapFault sf) {
                throw new SoapException(sf.faultString);
            }

            return decryptedKey;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }

    }


    /**
     * Remote SOAP call to store a key pair for the current
     * user; returns the id of the stored record.
     *
     * @param keyPair
     * @throws SoapException
     */
    public long insertKeyPair(KeyRecord keyPair) {

        try {
            // The starting value of -1 is always replaced by the server's id on success, because a
            // fault or an unreadable reply throws instead of returning.
            long id = -1;
            try {

                String method = "insertKeyPair";
                SoapObject request = new SoapObject(this.namespace, method);
                request.addProperty("in0", super.generateDigest());

                request.addProperty("in1", keyPair.getPublicKey());
                request.addProperty("in2", keyPair.getPublicKeyFingerprint());
                request.addProperty("in3", keyPair.getPrivateKey());
                request.addProperty("in4", keyPair.getPrivateKeyFingerprint());

                Integer version = new Integer(keyPair.getKeyVersion());
                request.addProperty("in5", version);

                this.transport.addEnvelopeElement(request);
                this.transport.invoke();
                if (logStats) super.recordStats(method);

                id = ((Long)this.transport.getResponse().getProperty(method+"Return")).longValue();

            } catch (SoapFault sf) {

                SoapException se = new SoapException(sf.faultString);
                // A duplicate key pair fault becomes InvalidAccountException; every other fault
                // stays a SoapException.
                checkKeyPairDuplicate(se);
                throw se;

            }

            return id;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }

    }


    /**
     * Remote SOAP call to fetch the current valid public key
     * for the specified email address and build it into a key.
     *
     * @param emailAddress
     * @throws SoapException
     */
    public Digest getValidPublicKeyByEmail(String emailAddress) {
        try {
            System.out.println("getValidPublicKeyByEmailAddress("+emailAddress+") called...");
            System.out.println("userMgrKeyFactory ["+this.keyFactory+"]");
            Digest recipientPublicKey = null;
            try {

                // The record comes from getValidPublicKey, whose own fault checks have already
                // run, and keyFactory must be set or the build step fails.
                KeyRecord rcptPair = this.getValidPublicKey(emailAddress);
                // The passphrase is set to the email's domain part just before building, so each
                // call builds with its own recipient's domain rather than a value left by an
                // earlier call.
                this.keyFactory.setPassphrase(com.lannotia.vaultletsuite.vaultletmail.VaultletMailUtils.getDomainPart(emailAddress));
                recipientPublicKey =  this.keyFactory.buildKeyPair(rcptPair);

            } catch (SoapFault sf) {

                SoapException se = new SoapException(sf.faultString);
                // The checks run in a fixed order and the first matching type throws its own
                // exception: expired, max bytes exceeded, revoked, then not found.
                checkKeyPairExpired(se);
                checkMaxBytesExceeded(se);
                checkKeyPairRevoked(se);
                checkKeyPairNotFound(se);
                throw se;

            }

            return recipientPublicKey;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }

    }


    /**
     * Remote SOAP call to fetch the current valid
     * public key entry for the specified email address.
     *
     * @param emailAddress
     * @throws SoapException
     */
    public KeyRecord getValidPublicKey(String emailAddress) {
        // Looks up the valid public key entry for an address; the request carries only the email
        // address, with no session digest.
        try {
            KeyRecord keyRecord = null;
            try {

                String method = "getValidPublicKey";
                SoapObject request = new SoapObject(this.namespace, method);
                request.addProperty("in0", emailAddress);

                this.transport.addEnvelopeElement(request);
                this.transport.invoke();
                if (logStats) super.recordStats(method);

                SoapObject result = (SoapObject)this.transport.getResponse().getProperty(0);
                // The true flag marks the record valid, and this parser leaves the private key
                // fields blank.
                keyRecord = this.parsePublicKeyPair(result, true);

            } catch (SoapFault sf) {

                SoapException se = new SoapException(sf.faultString);
                checkKeyPairExpired(se);
                checkMaxBytesExceeded(se);
                checkKeyPairRevoked(se);
                checkKeyPairNotFound(se);
                throw se;

            }

            return keyRecord;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }

    }


    /**
     * Remote SOAP call to fetch the current valid
     * key pair of the current user.
     *
     * @throws SoapException
     */
    public KeyRecord getValidKeyPair() {
        try {
            KeyRecord keyRecord = null;
            try {

                String method = "getValidKeyPair";
                SoapObject request = new SoapObject(this.namespace, method);
                // Only the session digest is sent; no email or id in the request names whose key
                // pair is returned.
                request.addProperty("in0", this.generateDigest());

                this.transport.addEnvelopeElement(request);
                this.transport.invoke();
                if (logStats) super.recordStats(method);

                SoapObject result = (SoapObject)this.transport.getResponse().getProperty(0);
                // parseFullKeyPair is used because this reply also carries the private key and its
                // fingerprint.
                keyRecord = this.parseFullKeyPair(result, true);

            } catch (SoapFault sf) {

                SoapException se = new SoapException(sf.faultString);
                checkKeyPairExpired(se);
                checkMaxBytesExceeded(se);
                checkKeyPairRevoked(se);
                checkKeyPairNotFound(se);
                throw se;

            }

            return keyRecord;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }

    }


    /**
     * This method fetches the public portion of a revoked key pair
     * by its keyPairId and builds it into a key.
     *
     * @param keyPairId
     * @param emailAddress
     */
    public Digest getPublicPortionOfRevokedKeyPair(long keyPairId, String emailAddress) {
        try {
            Digest publicKey = null;
            try {

                String method = "getPublicPortionOfRevokedKeyPair";
                SoapObject request = new SoapObject(this.namespace, method);
                request.addProperty("in0", this.generateDigest());
                request.addProperty("in1", new Long(keyPairId));

                this.transport.addEnvelopeElement(request);
                this.transport.invoke();
                if (logStats) super.recordStats(method);

                SoapObject result = (SoapObject)this.transport.getResponse().getProperty(0);
                // The record is parsed as public-only and marked not valid, then built with the
                // email's domain as passphrase, as in getValidPublicKeyByEmail.
                KeyRecord keyRecord = this.parsePublicKeyPair(result, false);
                this.keyFactory.setPassphrase(com.lannotia.vaultletsuite.vaultletmail.VaultletMailUtils.getDomainPart(emailAddress));
                publicKey = this.keyFactory.buildKeyPair(keyRecord);

            } catch (SoapFault sf) {

                SoapException se = new SoapException(sf.faultString);
                // Only the not-found fault is mapped here; every other fault stays a
                // SoapException.
                checkKeyPairNotFound(se);
                throw se;

            }

            return publicKey;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }

    }


    /**
     * This method asks the server which of the specified
     * accounts exist.  The results are returned as one flag
     * per entry of the server's reply.
     *
     * @param accountEmails
     * @throws SoapException
     */
    public boolean[] accountsExist(Vector accountEmails)
            throws SoapException, java.io.IOException {

        boolean[] results = null;
        try {

            String method = "accountsExist";
            SoapObject request = new SoapObject(this.namespace, method);
            // The whole Vector of addresses goes in a single property.
            request.addProperty("in0", accountEmails);

            this.transport.addEnvelopeElement(request);
            this.transport.invoke();
            if (logStats) super.recordStats(method);

            Vector bitCheckVector = (Vector)this.transport.getResponse().getProperty(method+"Return");
            // The array is sized to the request, so if the reply holds fewer flags the remaining
            // slots stay false; three addresses and a two-flag reply give the two flags followed
            // by false.
            results = new boolean[accountEmails.size()];
            for (int i=0; i<bitCheckVector.size(); i++) {
                results[i] = ((Boolean)bitCheckVector.elementAt(i)).booleanValue();
            }

        } catch (SoapFault sf) {

            // Unlike most methods here, faults are thrown directly, since SoapException and
            // IOException are declared.
            throw new SoapException(sf.faultString);

        }

        return results;

    }


    /**
     * Copies the reply's named fields into a new KeyRecord; the private key and its fingerprint
     * are set to empty strings rather than read from the reply.
     */
    private KeyRecord parsePublicKeyPair(SoapObject response, boolean isValid) {

        KeyRecord keyPair = new KeyRecord();
        keyPair.setId(((Long)response.getProperty("id")).longValue());
        keyPair.setUserId(((Long)response.getProperty("userId")).longValue());
        keyPair.setKeyVersion(((Integer)response.getProperty("keyVersion")).intValue());
        keyPair.setPublicKey((String)response.getProperty("publicKey"));
        keyPair.setPublicKeyFingerprint((String)response.getProperty("publicKeyFingerprint"));
        keyPair.setPrivateKey("");
        keyPair.setPrivateKeyFingerprint("");
        keyPair.setValid(isValid);
        keyPair.setIssueDate(((Long)response.getProperty("issueDate")).longValue());
        keyPair.setExpirationDate(((Long)response.getProperty("expirationDate")).longValue());
        keyPair.setBytesEncrypted(((Long)response.getProperty("bytesEncrypted")).longValue());

        return keyPair;

    }


    /**
     * Same field mapping as parsePublicKeyPair, but the private key and its fingerprint are read
     * from the reply; an absent or differently typed field ends in a runtime exception from the
     * cast or unboxing.
     */
    private KeyRecord parseFullKeyPair(SoapObject response, boolean isValid) {

        KeyRecord keyPair = new KeyRecord();

        keyPair.setId(((Long)response.getProperty("id")).longValue());
        keyPair.setUserId(((Long)response.getProperty("userId")).longValue());
        keyPair.setKeyVersion(((Integer)response.getProperty("keyVersion")).intValue());
        keyPair.setPublicKey((String)response.getProperty("publicKey"));
        keyPair.setPublicKeyFingerprint((String)response.getProperty("publicKeyFingerprint"));
        keyPair.setPrivateKey((String)response.getProperty("privateKey"));
        keyPair.setPrivateKeyFingerprint((String)response.getProperty("privateKeyFingerprint"));
        keyPair.setValid(isValid);
        keyPair.setIssueDate(((Long)response.getProperty("issueDate")).longValue());
        keyPair.setExpirationDate(((Long)response.getProperty("expirationDate")).longValue());
        keyPair.setBytesEncrypted(((Long)response.getProperty("bytesEncrypted")).longValue());

        return keyPair;

    }


    /**
     * Each check helper tests the fault's type string and throws its mapped exception, or returns
     * quietly so the caller goes on to throw the original SoapException.
     */
    private static void checkKeyPairExpired(SoapException se) {

        if (se.isOfType("key.pair.expired")) {
            throw sneakyThrow(new com.lannotia.account.error.AccountLockedException(se.getMessage()));
        }

    }


    private static void checkMaxBytesExceeded(SoapException se) {

        if (se.isOfType("key.pair.max.bytes.exceeded")) {
            throw sneakyThrow(new com.lannotia.account.error.AccountNotFoundException(se.getMessage()));
        }

    }


    private static void checkKeyPairRevoked(SoapException se) {

        if (se.isOfType("key.pair.revoked")) {
            throw sneakyThrow(new com.lannotia.account.error.KeyRevokedException(se.getMessage()));
        }

    }


    private static void checkKeyPairNotFound(SoapException se) {

        if (se.isOfType("key.pair.not.found")) {
            throw sneakyThrow(new com.lannotia.account.error.KeyNotFoundException(se.getMessage()));
        }

    }


    /**
     * This helper and checkKeyPairDuplicate are package-private, and this one declares
     * DuplicateAccountException instead of passing it through sneakyThrow.
     */
    static void checkDuplicateAccount(SoapException se)
        throws DuplicateAccountException {

        if (se.isOfType("duplicate.account")) {
            throw new com.lannotia.vaultletsuite.exceptions.DuplicateAccountException(se.getMessage());
        }

    }


    /**
     * Turns the corrupt UTF data fault into the standard UTFDataFormatException, which
     * createUserAccount then rethrows through sneakyThrow.
     */
    private static void checkCorruptUtfData(SoapException se)
            throws UTFDataFormatException {

        if (se.isOfType("corrupt.utf.data.format")) {
            throw new UTFDataFormatException(se.getMessage());
        }

    }


    static void checkKeyPairDuplicate(SoapException se) {

        if (se.isOfType("key.pair.duplicate")) {
            throw sneakyThrow(new com.lannotia.account.error.InvalidAccountException(se.getMessage()));
        }

    }


    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // At call sites T is inferred as RuntimeException and the cast is erased, so any Throwable
        // is rethrown unchanged and unwrapped; the RuntimeException return type only lets callers
        // write throw sneakyThrow(...) so the compiler sees that path end.
        throw (T) thrown;
    }

}
