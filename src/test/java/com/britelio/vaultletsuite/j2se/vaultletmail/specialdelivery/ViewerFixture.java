package com.britelio.vaultletsuite.j2se.vaultletmail.specialdelivery;

import static com.lannotia.dialog.SwingDriver.click;
import static com.lannotia.dialog.SwingDriver.edt;
import static com.lannotia.dialog.SwingDriver.find;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.Properties;

import com.lannotia.account.AccountKeyGenerator;
import com.lannotia.core.crypto.api.Digest;
import com.lannotia.core.crypto.api.Key;
import com.lannotia.core.crypto.factory.KeyFactory;
import com.lannotia.core.crypto.factory.SignerFactory;
import com.lannotia.crypto.RsaKeyPairGenerator;
import com.lannotia.crypto.RsaKeyQueue;
import com.lannotia.digest.Digests;
import com.lannotia.net.UrlFetcher;
import com.lannotia.passphrase.PassphraseEncrypter;
import com.lannotia.vaultletsuite.EncryptorFactory;
import com.lannotia.vaultletsuite.ejb.interfaces.VaultletMailData;
import com.lannotia.vaultletsuite.proxy.DefaultServiceProxy;
import com.lannotia.vaultletsuite.proxy.MailServiceProxy;
import com.lannotia.vaultletsuite.vaultletmail.AttachmentFile;
import com.lannotia.vaultletsuite.vaultletmail.AttachmentHandler;
import com.lannotia.vaultletsuite.vaultletmail.MailContact;
import com.lannotia.vaultletsuite.vaultletmail.MailDataFactory;
import com.lannotia.vaultletsuite.vaultletmail.SignatureGenerator;
import com.lannotia.vaultletsuite.vaultletmail.SpecialDeliveryEncoder;

import standin.SoapStandIn;
import org.bouncycastle.util.encoders.Base64;

/**
 * The stand-in and the viewer as main builds them, accounts made as the viewer registers one, and
 * mail sealed with SpecialDeliveryEncoder as SpecialDeliveryThread seals it.
 */
public class ViewerFixture {
    /**
     * One generator shared by key generation, sealing, zipping and the encoder, so every account
     * and mail in a run draws from it.
     */
    final SecureRandom random = new SecureRandom();
    final SoapStandIn server;
    final SpecialDeliveryApplication app;
    final SpecialDeliveryLiteJApplet applet;
    /**
     * Set by deliver to the id the mail queue returns; attachments are posted under it and the
     * delivered block is fetched by it.
     */
    long lastMailId;
    int typeId; // when set, the type sealed whatever the restrictions

    /** An account on the stand-in with its key pair, as createAndRegisterSystemIdentity leaves it. */
    static class Account {
        String email, passphrase;
        Digest publicKey;
        Key privateKey;
    }

    public ViewerFixture() throws Exception {
        // Port 0 lets the system pick a free port; the viewer's properties are then read from this
        // server, so its service URLs point here.
        server = SoapStandIn.start(0);
        Properties properties = new UrlFetcher().loadProperties(server.url() + "/vs2go/sd.properties");
        properties.setProperty("running.as.application", "true");
        app = new SpecialDeliveryApplication(properties, 900, 600);
        app.setVisible(true);
        app.tickle();
        // The first applet in the content pane.
        applet = find(app.getContentPane(), SpecialDeliveryLiteJApplet.class, 0);
    }

    /**
     * Order: the applet first, then the window on the event thread, then the server the viewer was
     * talking to.
     */
    public void stop() throws Exception {
        applet.stop();
        edt(() -> app.dispose());
        server.stop();
    }

    /** Waits, 50 ms a try, while a thread of the type runs. */
    static void waitFor(Class<? extends Thread> type, int tries) throws Exception {
        // Scans every live thread on each try and gives up quietly after tries × 50 ms (400 tries
        // is 20 s), so callers check the outcome themselves.
        for (int i = 0; i < tries && Thread.getAllStackTraces().keySet().stream().anyMatch(type::isInstance); i++) {
            Thread.sleep(50);
        }
    }

    /** Signs out and clears the window and the clipboard, as after sign-out and File, Clear. */
    void signOut() throws Exception {
        if (applet.globalKeyService.isValid()) {
            applet.handleDismiss(null);
            // Up to 600 × 50 ms = 30 s for the session to end; if it is still valid, this goes on
            // without failing.
            for (int i = 0; i < 600 && applet.globalKeyService.isValid(); i++) {
                Thread.sleep(50);
            }
        }
        // The clipboard is emptied on the event thread before the window is cleared.
        edt(() -> Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(""), null));
        click(applet.clearItem);
    }

    /** The unsigned sync, with clockSynchronized set as after the (refused) signed one. */
    void syncTime() throws Exception {
        applet.globalKeyService.synchronizeTime(false);
        applet.clockSynchronized = true;
    }

    DefaultServiceProxy proxy() throws Exception {
        // A new proxy for each call, not signed in, using the applet's key factory and the
        // server's clock.
        DefaultServiceProxy p = new DefaultServiceProxy(applet.usermgrServiceName, applet.usermgrServiceUrl, null);
        p.setKeyFactory(applet.keyFactory);
        p.synchronizeTime(false);
        return p;
    }

    /**
     * Creates the account and stores its key pair, protected by the passphrase. The sign-in dialog
     * leaves out addresses in the system domain (@localhost), so recipients who sign in need another.
     */
    Account account(String email, String passphrase) throws Exception {
        Account acct = new Account();
        acct.email = email;
        acct.passphrase = passphrase;
        RsaKeyPairGenerator generator = new RsaKeyPairGenerator(random);
        generator.generateKeyPair();
        acct.privateKey = new KeyFactory().deriveHmacKey(generator, random);
        acct.publicKey = new KeyFactory().deriveKey(generator, random);
        // The same bytes serve three ways: their digest in Base64 is the stored password, and the
        // raw bytes sign in and protect the key pair.
        byte[] pw = passphrase.getBytes("UTF-8");
        DefaultServiceProxy p = proxy();
        // The account must exist and be signed in before the key pair can be stored through the
        // same proxy.
        p.createUserAccount(email, "Test", "User", email, new String(Base64.encode(Digests.digest(pw)), "UTF-8"), "UTF-8", true, false);
        p.authenticate(email, pw);
        SpecialDeliveryLiteJApplet.insertKeyPair(p, acct.publicKey, acct.privateKey, pw);
        return acct;
    }

    /**
     * The system key a first-time recipient's content key is sealed to: the public half of the
     * key of the server that decrypts it (decryptTempKey), here the stand-in's.
     */
    Digest serverKey() throws Exception {
        // A fresh version-2 key labelled with the server's public key, so the content key is
        // sealed to that server.
        Digest key = new AccountKeyGenerator(random).buildKeyPairForVersion(2);
        key.setLabel(server.publicKey());
        return key;
    }

    /** Zips and seals files to go beside a mail, as the sender's AttachmentHandler does. */
    AttachmentFile[] zipped(Account from, AttachmentFile... files) throws Exception {
        AttachmentHandler handler = new AttachmentHandler();
        // Zips land in the temp directory, which is where seal later encrypts them from.
        handler.setOutputDirectory(System.getProperty("java.io.tmpdir"));
        handler.setCryptoProvider(new SignerFactory(random));
        handler.setKey(from.privateKey);
        return handler.compressAttachments(files);
    }

    /**
     * Seals a mail from the sender to one recipient: to the recipient's public key when it has a
     * key pair, else to the system key with the secret code. The inner mail carries the
     * restrictions; typeId 9 (restricted) or 10 follows them as in SpecialDeliveryThread.
     */
    VaultletMailData seal(Account from, String to, String secretCode, String subject, String body, VaultletMailData inner, AttachmentFile[] zipped, AttachmentFile[] inline)
            throws Exception {
        // With no secret code the recipient must already hold a valid public key on the server.
        Digest key = secretCode == null ? proxy().getValidPublicKeyByEmail(to) : serverKey();
        VaultletMailData outer = new MailDataFactory().createMailData();
        // A null inner gets a fresh mail with no restrictions, which seals as type 10.
        inner = inner == null ? new MailDataFactory().createMailData() : inner;
        // Both layers carry the same headers; the recipient field holds the sender, and deliver
        // posts attachments under it.
        for (VaultletMailData m : new VaultletMailData[] {inner, outer}) {
            m.setCreationMillis(System.currentTimeMillis());
            m.setFroms(new String[] {from.email});
            m.setTos(new String[] {to});
            m.setCcs(new String[0]);
            m.setSystemRecipients(new String[] {to});
            m.setRecipient(from.email);
            m.setSubject(subject);
            m.setContentType("text/plain; charset=UTF-8");
        }
        // Any positive view limit, self-destruct or expiry counts as restricted; zero means not
        // set.
        boolean restricted = inner.getMaxViews() > 0 || inner.getSelfDestructMillis() > 0 || inner.getExpirationMillis() > 0;
        outer.setTypeId(restricted ? 9 : 10);
        if (typeId != 0) outer.setTypeId(typeId);
        MailContact contact = new MailContact();
        // The contact's name is the Base64 of the address.
        contact.setName(new String(Base64.encode(to.getBytes("UTF-8")), "UTF-8"));
        contact.setEmailAddress(to);
        String[] none = new String[0];

        SpecialDeliveryEncoder encoder = new SpecialDeliveryEncoder();
        encoder.setMessages(outer, inner);
        encoder.setSubjectAndBody(subject, body);
        encoder.setKeyPairs(from.publicKey, from.privateKey);
        encoder.setEncryptingKeys(new Digest[] {key});
        // An empty passphrase when sealing to the recipient's own key.
        encoder.setKeyPassphrases(new String[] {secretCode == null ? "" : secretCode});
        encoder.setIbeKey(secretCode == null ? SpecialDeliveryLiteJApplet.signatureVerifier.getPublicKey() : key);
        encoder.setKeyGeneratorQueue(RsaKeyQueue.getInstance(random));
        encoder.setCipher(new PassphraseEncrypter(random));
        encoder.setSigner(new SignatureGenerator(random));
        encoder.setRecipientEntries(new MailContact[] {contact});
        encoder.setAddressLists(new String[] {from.email}, new String[] {to}, new String[] {to}, new String[] {to}, none, none);
        encoder.setAttachments(zipped == null ? new AttachmentFile[0] : zipped, inline == null ? new AttachmentFile[0] : inline);
        encoder.setSuggestedCharset("UTF-8");
        // 31 days from now: 2,678,400,000 ms = 31 × 86,400,000.
        encoder.setExpirationMillis(System.currentTimeMillis() + 2678400000L);
        encoder.setMimeProperties(applet.logger.getMimeProperties());
        encoder.setRandom(random);
        encoder.setRetainingServiceName(applet.retainingServiceName);
        encoder.setRetainingServiceUrl(applet.vaultletMailServiceUrl);
        encoder.setDownloaderUrl(applet.attachmentDownloaderUrl);
        // Keys are set up before attachments are encrypted and the message is built, and wiped
        // only once it is built.
        encoder.initKeys();
        encoder.setFileFactory(new EncryptorFactory(random));
        encoder.encryptSerializedAttachments(System.getProperty("java.io.tmpdir"));
        encoder.buildSpecialDeliveryMessage();
        encoder.wipeKeys();
        return outer;
    }

    /**
     * Queues the sealed mail from the sender's account, uploads its zipped attachments, and
     * returns the block the recipient receives.
     */
    String deliver(Account from, VaultletMailData outer) throws Exception {
        MailServiceProxy mail = new MailServiceProxy(applet.retainingServiceName, applet.vaultletMailServiceUrl, null);
        mail.setUserName(from.email);
        // Signs in with the digest of the passphrase bytes, as account stored it.
        mail.hashDigest(from.passphrase.getBytes("UTF-8"));
        lastMailId = mail.queueSpecialDelivery(outer);
        applet.postAttachments(lastMailId, outer.getRecipient(), outer.getBodyParts(), System.getProperty("java.io.tmpdir"), applet.attachmentUploaderUrl);
        // The block sent to the first To address under this mail id.
        return new UrlFetcher().fetchText(new URL(server.url() + "/delivered?to=" + outer.getTos()[0] + "&id=" + lastMailId)).toString();
    }
}
