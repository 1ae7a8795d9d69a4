/*
 * Runs the program's SOAP proxy classes against a local SOAP server that is started once before
 * all tests and stopped after them. Each test registers fresh accounts through newAccount, whose
 * counter gives every account a new address. This keeps tests from colliding on the shared server.
 * signedIn sets a proxy's user name and password hash before it makes account-bound calls. The
 * tests cover account creation and login, key storage and lookup, preferences, special-delivery
 * mail with its view and self-destruct limits, retained-content access, and unsigned and signed
 * time synchronisation.
 */
package com.lannotia.vaultletsuite.proxy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lannotia.account.AccountKeyGenerator;
import com.lannotia.account.error.KeyNotFoundException;
import com.lannotia.account.model.KeyRecord;
import com.lannotia.core.crypto.api.Digest;
import com.lannotia.core.crypto.factory.SignerFactory;
import com.lannotia.digest.Digests;
import com.lannotia.net.UrlFetcher;
import com.lannotia.soap.fault.SoapRequestException;
import com.lannotia.soap.time.UserMgrClient;
import com.lannotia.vaultletsuite.SignatureVerifier;
import com.lannotia.vaultletsuite.ejb.interfaces.VaultEntry;
import com.lannotia.vaultletsuite.ejb.interfaces.VaultletMailData;
import com.lannotia.vaultletsuite.exceptions.DuplicateAccountException;
import com.lannotia.vaultletsuite.exceptions.SuiteException;

import java.net.URL;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.SoapStandIn;
import org.bouncycastle.util.encoders.Base64;

/** The program's SOAP proxies against the stand-in server on a free loopback port. */
public class ServiceProxiesTest {
    static final String NS = "vaultletSuiteService";
    static SoapStandIn server;
    static String url;
    static int accounts;

    @BeforeClass
    public static void start() throws Exception {
        server = SoapStandIn.start(0);
        // Every proxy in this class is pointed at this one service URL on the server's base
        // address.
        url = server.url() + "/eje/services/" + NS;
        DefaultServiceProxy p = new DefaultServiceProxy(NS, url, null);
        p.setGzipSend(true);
        p.setGzipReceive(true);
        // This check runs once before any test. It exercises gzip in both directions and an
        // unsigned time sync on a proxy with no verifier (null).
        p.synchronizeTime(false);
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    /** Creates an account the way the viewer registers one and returns its address. */
    static String newAccount(String password) {
        String email = "user" + (++accounts) + "@example.test";
        new DefaultServiceProxy(NS, url, null).createUserAccount("acct-" + accounts, "Zoë", "Doe", email,
                new String(Base64.encode(Digests.digest(password.getBytes())), java.nio.charset.StandardCharsets.UTF_8), "UTF-8", true, false);
        return email;
    }

    static <T extends UserMgrClient> T signedIn(T proxy, String email, String password) {
        proxy.setUserName(email);
        // getBytes() uses the platform charset, as newAccount does before digesting. For these
        // ASCII passwords both sides therefore work from the same bytes.
        proxy.hashDigest(password.getBytes());
        return proxy;
    }

    @Test
    public void accountIsCreatedOnceAndExists() throws Exception {
        String email = newAccount("pw");
        DefaultServiceProxy zipped = new DefaultServiceProxy(NS, url, null);
        zipped.setGzipSend(true);
        zipped.setGzipReceive(true);
        try {
            // Reusing an existing address through a gzip proxy must raise
            // DuplicateAccountException. The broad catch lets the assertion report any other
            // exception by its text. fail() throws an AssertionError, which catch (Exception) does
            // not take.
            zipped.createUserAccount("other", "QQ==", "QQ==", email, "AAAA", "UTF-8", true, false);
            fail("duplicate accepted");
        } catch (Exception e) {
            assertTrue(e.toString(), e instanceof DuplicateAccountException);
        }
        Vector<String> names = new Vector<String>();
        names.add(email);
        names.add("nobody@example.test");
        // accountsExist answers in the order of the names given: the new account is true and the
        // never-registered address is false.
        assertArrayEquals(new boolean[] {true, false}, new DefaultServiceProxy(NS, url, null).accountsExist(names));
    }

    @Test
    public void loginChecksThePassword() throws Exception {
        String email = newAccount("secret");
        DefaultServiceProxy p = new DefaultServiceProxy(NS, url, null);
        p.setGzipReceive(true);
        // A wrong password is not expected to throw. It leaves isValid() false, while the right
        // one makes the proxy valid and sets its current user.
        p.authenticate(email, "secret".getBytes());
        assertTrue(p.isValid());
        assertEquals(email, p.getCurrentUser().getEmail());
        DefaultServiceProxy q = new DefaultServiceProxy(NS, url, null);
        q.authenticate(email, "wrong".getBytes());
        assertFalse(q.isValid());
    }

    @Test
    public void insertedKeyIsFoundByAddressAndMissingKeyIsReported() throws Exception {
        String email = newAccount("pw");
        KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
        rsa.initialize(1024);
        RSAPublicKey pub = (RSAPublicKey) rsa.generateKeyPair().getPublic();
        // BigInteger.toString is decimal, so the key text holds the modulus and exponent as
        // decimal numbers. The lookup below must return this exact text as the key's label.
        String publicKey = "<public-key><modulus>" + pub.getModulus() + "</modulus><exponent>" + pub.getPublicExponent() + "</exponent></public-key>";
        KeyRecord record = new KeyRecord();
        record.setPublicKey(publicKey);
        record.setPublicKeyFingerprint("fp-" + email);
        record.setPrivateKey("sealed-private");
        record.setPrivateKeyFingerprint("pfp");
        record.setKeyVersion(2);
        DefaultServiceProxy p = signedIn(new DefaultServiceProxy(NS, url, null), email, "pw");
        // The id returned on insert is the one the public lookup must report, and the private-key
        // text must come back unchanged.
        long id = p.insertKeyPair(record);
        assertEquals("sealed-private", p.getValidKeyPair().getPrivateKey());

        DefaultServiceProxy sender = new DefaultServiceProxy(NS, url, null);
        // This proxy never signs in. It only needs a key factory to turn the stored record into a
        // Digest.
        sender.setKeyFactory(new AccountKeyGenerator(new SecureRandom()));
        Digest key = sender.getValidPublicKeyByEmail(email);
        assertEquals(id, key.getId());
        assertEquals(publicKey, key.getLabel());
        try {
            // A freshly made account has no key pair, so the lookup must raise
            // KeyNotFoundException.
            sender.getValidPublicKeyByEmail(newAccount("pw"));
            fail("key of an account without one");
        } catch (Exception e) {
            assertTrue(e.toString(), e instanceof KeyNotFoundException);
        }
    }

    @Test
    public void preferencesAreStoredAndReadBack() throws Exception {
        String email = newAccount("pw");
        PreferencesServiceProxy p = signedIn(new PreferencesServiceProxy(NS, url, null), email, "pw");
        VaultEntry language = new VaultEntry();
        // The same number, 902, is both the entry's name id and its key in the map, and
        // getPreferences() is read back by it as a plain value.
        language.setNameId(902);
        language.setGroupId(10);
        language.setValue("es");
        Hashtable<Integer, VaultEntry> changed = new Hashtable<Integer, VaultEntry>();
        changed.put(902, language);
        p.updatePreferences(changed);
        assertEquals("es", p.getPreferences().get(902));
    }

    static VaultletMailData mail(String to, int typeId) {
        VaultletMailData m = new VaultletMailData();
        m.setTypeId(typeId);
        m.setTos(new String[] {to});
        m.setCcs(new String[0]);
        // The content ends at [/rcl]. The delivered block must show the server adding the mail id
        // and closing [vmsd] after it: "...[rcl]loc[/rcl][id]<id>[/id][/vmsd]".
        m.setOddBytesContent("[?xml version=\"1.0\"?][vmsd][content]odd[/content][rcl]loc[/rcl]");
        return m;
    }

    @Test
    public void queuedMailReachesTheRecipientsBlock() throws Exception {
        String sender = newAccount("pw"), to = newAccount("pw2");
        long id = signedIn(new MailServiceProxy(NS, url, null), sender, "pw").queueSpecialDelivery(mail(to, 9));
        // The delivered block is fetched over plain HTTP from the server's delivered endpoint for
        // the recipient, outside the SOAP proxies.
        String block = new UrlFetcher().fetchText(new URL(server.url() + "/delivered?to=" + to)).toString();
        assertTrue(block, block.startsWith("[BeginVaultletMailSpecialDeliveryMessage]"));
        assertTrue(block, block.contains("[content]odd[/content][rcl]loc[/rcl][id]" + id + "[/id][/vmsd]"));
        assertTrue(block, block.trim().endsWith("[EndVaultletMailSpecialDeliveryMessage]"));
    }

    @Test
    public void viewsPastTheMaximumAreRefused() throws Exception {
        String sender = newAccount("pw"), to = newAccount("pw2");
        VaultletMailData m = mail(to, 9);
        // With one view allowed, the first increment returns 1 and the second must throw
        // SuiteException.
        m.setMaxViews(1);
        long id = signedIn(new MailServiceProxy(NS, url, null), sender, "pw").queueSpecialDelivery(m);
        MailServiceProxy reader = signedIn(new MailServiceProxy(NS, url, null), to, "pw2");
        assertEquals(1, reader.incrementSpecialDeliveryViews(id));
        try {
            reader.incrementSpecialDeliveryViews(id);
            fail("second view of a one-view mail");
        } catch (Exception e) {
            assertTrue(e.toString(), e instanceof SuiteException);
        }
    }

    @Test
    public void selfDestructExpiryIsSetOnce() throws Exception {
        String sender = newAccount("pw"), to = newAccount("pw2");
        VaultletMailData m = mail(to, 9);
        m.setSelfDestructMillis(60000);
        long id = signedIn(new MailServiceProxy(NS, url, null), sender, "pw").queueSpecialDelivery(m);
        MailServiceProxy reader = signedIn(new MailServiceProxy(NS, url, null), to, "pw2");
        long expiry = reader.startSelfDestructTimer(id);
        // The expiry must fall within 10 s of now plus 60000 ms, which leaves room for the round
        // trip and clock reads.
        assertTrue(Math.abs(expiry - System.currentTimeMillis() - 60000) < 10000);
        // After 5 ms a timer that was started again would give a later expiry. An equal value
        // shows the expiry was fixed by the first call.
        Thread.sleep(5);
        assertEquals(expiry, reader.startSelfDestructTimer(id));
    }

    @Test
    public void retainedContentChallengeIsRefused() throws Exception {
        String sender = newAccount("pw");
        long id = signedIn(new MailServiceProxy(NS, url, null), sender, "pw").queueSpecialDelivery(mail("to@example.test", 9));
        try {
            // The call is expected to fail with IllegalAccessException. Any other exception type
            // fails the assertion, with its text in the message.
            new RetainedContentServiceProxy(NS, url, new SecureRandom(), "@localhost").getRetainedContent(id, "00112233445566778899aabbccddeeff");
            fail("challenge encrypted to the built-in key accepted");
        } catch (Exception e) {
            assertTrue(e.toString(), e instanceof IllegalAccessException);
        }
    }

    @Test
    public void unsignedTimeIsTheServersTime() throws Exception {
        long before = System.currentTimeMillis();
        long t = new DefaultServiceProxy(NS, url, null).fetchUnsignedServerTime();
        // The returned time must lie between two local clock readings taken around the call. This
        // holds because the server runs on this loopback host and shares its clock.
        assertTrue(t >= before && t <= System.currentTimeMillis());
    }

    @Test
    public void signedTimeIsRefusedByTheBuiltInKey() throws Exception {
        // A version-2 key pair whose label is replaced by the server's public key makes this
        // verifier check the server's own signatures. With it, the signed sync (true) must
        // succeed.
        final Digest standInKey = new AccountKeyGenerator(new SecureRandom()).buildKeyPairForVersion(2);
        standInKey.setLabel(server.publicKey());
        new DefaultServiceProxy(NS, url, (message, signature) ->
                new SignerFactory(new SecureRandom()).createSigner(2).verify(standInKey, message, signature)).synchronizeTime(true);
        try {
            // The same signed sync with the verifier from SignatureVerifier.getInstance must throw
            // SoapRequestException.
            new DefaultServiceProxy(NS, url, SignatureVerifier.getInstance(new SecureRandom(), "@localhost", false)).synchronizeTime(true);
            fail("stand-in time accepted by the built-in key");
        } catch (SoapRequestException e) {
            // refused, as the viewer's clock sync must be against the stand-in
        }
    }
}
