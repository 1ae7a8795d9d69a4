/*
 * Runs the sealed-mail round trip end to end. setUp makes two key sets once per class and starts a
 * local HttpServer at the downloader URL. seal() configures a SpecialDeliveryEncoder, open()
 * parses the resulting block and unwraps its content key and content, and downloader() fetches
 * zipped attachments from that server. The static keys, server, url and served are shared by all
 * tests; each test that seals or serves files must first point served at a fresh spool folder,
 * because the server reads that field at request time. Other tests cover mail-data XML, attachment
 * size buckets, download refusals and the gzip size limit.
 */
package com.lannotia.vaultletsuite.vaultletmail;

import static org.junit.Assert.*;

import com.lannotia.core.crypto.api.Digest;
import com.lannotia.core.crypto.api.Key;
import com.lannotia.core.crypto.factory.KeyFactory;
import com.lannotia.core.crypto.factory.SignerFactory;
import com.lannotia.core.error.BaseException;
import com.lannotia.crypto.RsaKeyPairGenerator;
import com.lannotia.crypto.RsaKeyQueue;
import com.lannotia.io.GzipCodec;
import com.lannotia.passphrase.PassphraseDecrypter;
import com.lannotia.passphrase.PassphraseEncrypter;
import com.lannotia.vaultletsuite.EncryptorFactory;
import com.lannotia.vaultletsuite.callbacks.MessageListener;
import com.lannotia.vaultletsuite.callbacks.UiCallback;
import com.lannotia.vaultletsuite.ejb.interfaces.VaultletMailData;
import com.lannotia.xml.TagExtractor;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.zip.GZIPOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xml.sax.SAXException;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;

/**
 * The sealed-message format as the program joins it: the sender side as SpecialDeliveryThread
 * drives SpecialDeliveryEncoder, the recipient side as ThreadedDecryptor takes a block apart.
 */
public class SealedMailTest {
	/**
	 * One SecureRandom feeds every generator, key, encrypter and signer in the class.
	 */
	static final SecureRandom random = new SecureRandom();
	/**
	 * Index 0 of the setUp loop fills the sender fields and index 1 the recipient fields.
	 */
	static Digest senderPublic, recipientPublic;
	static Key senderPrivate, recipientPrivate;
	static HttpServer server;
	static String url;
	/**
	 * Assigned per test to that test's spool folder; file() writes into it, seal() encrypts
	 * attachments into it and the HTTP handler serves from it.
	 */
	static File served;
	static final String BODY = "The figures are in.\nSee the attachments.", SUBJECT = "Quarterly figures";

	@Rule public TemporaryFolder folder = new TemporaryFolder();
	/**
	 * Set by each open() call, so tests read the parsed recipients, id and locator from it
	 * afterwards.
	 */
	SealedEnvelope envelope;
	/**
	 * Collects UI keys and error messages alike, so an empty list after a download means nothing
	 * was shown and nothing failed.
	 */
	final ArrayList<String> shown = new ArrayList<String>();
	/** The viewer's side of a job: what it shows goes to shown, and every question is agreed to. */
	final UiCallback ui = new UiCallback() {
		// Only the key is recorded, not the value.
		public void putString(String key, String value) { shown.add(key); }
		// Every confirmation is answered yes, which the best-effort image test depends on.
		public boolean verifyPair(String key, String value) { return true; }
		public void addEntry(String key, String label, int sequence, boolean enabled) { }
		public boolean isReady() { return false; }
		public void setLabel(int key, String label) { }
		public void removeEntry(String key) { }
		public void setIndeterminate(boolean indeterminate) { }
		public void reset() { }
	};
	final MessageListener errors = new MessageListener() {
		public void onMessage(String message) { shown.add(message); }
		public void onComplete() { }
	};

	@BeforeClass public static void setUp() throws Exception {
		// Key pairs made as KeyGenerationThread makes them.
		for (int i = 0; i < 2; i++) {
			RsaKeyPairGenerator generator = new RsaKeyPairGenerator(random);
			generator.generateKeyPair();
			// The private half is kept as a Key and the public half as a Digest; both come from
			// the same freshly generated pair.
			Key privateKey = new KeyFactory().deriveHmacKey(generator, random);
			Digest publicKey = new KeyFactory().deriveKey(generator, random);
			if (i == 0) { senderPrivate = privateKey; senderPublic = publicKey; }
			else { recipientPrivate = privateKey; recipientPublic = publicKey; }
		}
		// The attachment downloader: files from the sender's spool, or the status a name asks for.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/files", (HttpExchange ex) -> {
			// A query such as file=note.txt&t=token yields note.txt; a query with no & part after
			// the name does not match and is used whole.
			String name = ex.getRequestURI().getQuery().replaceAll("^file=([^&]*)&.*$", "$1");
			File file = new File(served, name);
			// A name that is not a file in the spool is read as an HTTP status, so asking for 404
			// answers 404; length -1 sends no body.
			if (file.isFile()) {
				byte[] bytes = Files.readAllBytes(file.toPath());
				ex.sendResponseHeaders(200, bytes.length);
				try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
			} else {
				ex.sendResponseHeaders(Integer.parseInt(name), -1);
				ex.close();
			}
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@AfterClass public static void tearDown() {
		server.stop(0);
	}

	static MailContact contact(String name, String address) throws Exception {
		MailContact c = new MailContact();
		// Because the name is stored Base64-encoded, to.getName() passed to setAddressLists in
		// seal() is the encoded form.
		c.setName(new String(Base64.encode(name.getBytes("UTF-8")), "UTF-8")); // kept encoded, as the address book keeps it
		c.setEmailAddress(address);
		return c;
	}

	/** Seals a mail for one recipient with the setter calls SpecialDeliveryThread makes. */
	VaultletMailData seal(int typeId, MailContact to, Digest key, String passphrase, AttachmentFile[] zipped, AttachmentFile[] inline) throws Exception {
		MailDataFactory factory = new MailDataFactory();
		VaultletMailData inner = factory.createMailData(), outer = factory.createMailData();
		// Inner and outer messages get the same from, to and an empty cc list.
		for (VaultletMailData m : new VaultletMailData[] {inner, outer}) {
			m.setFroms(new String[] {"alice@example.test"});
			m.setTos(new String[] {to.getEmailAddress()});
			m.setCcs(new String[0]);
		}
		outer.setTypeId(typeId);
		// Type 9 gives a one-view limit and any other type none, which the secret-code test reads
		// back as getMaxViews() == 1.
		inner.setMaxViews(typeId == 9 ? 1 : 0);
		Properties mime = new Properties();
		// getResourceAsStream gives null when the resource is missing, so load then fails with a
		// NullPointerException.
		mime.load(getClass().getClassLoader().getResourceAsStream("com/lannotia/vaultletsuite/vsmgr/j2se/properties/mime.properties"));

		SpecialDeliveryEncoder encoder = new SpecialDeliveryEncoder();
		encoder.setMessages(outer, inner);
		encoder.setSubjectAndBody(SUBJECT, BODY);
		encoder.setKeyPairs(senderPublic, senderPrivate);
		// Key and passphrase are each given as one-element arrays for the single recipient; an
		// empty passphrase seals to the key pair, as the first test shows with keyType 1.
		encoder.setEncryptingKeys(new Digest[] {key});
		encoder.setKeyPassphrases(new String[] {passphrase});
		encoder.setIbeKey(senderPublic); // the sender's pair stands in for the system key
		encoder.setKeyGeneratorQueue(RsaKeyQueue.getInstance(random));
		encoder.setCipher(new PassphraseEncrypter(random));
		encoder.setSigner(new SignatureGenerator(random));
		encoder.setFileFactory(new EncryptorFactory(random));
		encoder.setRecipientEntries(new MailContact[] {to});
		String[] none = new String[0];
		// Sender names and addresses, then recipient names and addresses; the last two lists are
		// left empty.
		encoder.setAddressLists(new String[] {"Alice"}, new String[] {"alice@example.test"}, new String[] {to.getName()}, new String[] {to.getEmailAddress()}, none, none);
		encoder.setAttachments(zipped, inline);
		encoder.setSuggestedCharset("UTF-8");
		encoder.setMimeProperties(mime);
		encoder.setRandom(random);
		encoder.setRetainingServiceName("VaultletMail");
		encoder.setRetainingServiceUrl(url + "/soap");
		encoder.setDownloaderUrl(url + "/files");
		// initKeys comes first, attachments are encrypted into the spool, the message is built,
		// and wipeKeys runs last after the block exists.
		encoder.initKeys();
		encoder.encryptSerializedAttachments(served.getPath());
		encoder.buildSpecialDeliveryMessage();
		encoder.wipeKeys();
		// The outer message carries the sealed block; for type 9 it also offers
		// getOddBytesContent, which the secret-code test uses.
		return outer;
	}

	/**
	 * Opens a block as ThreadedDecryptor does; the content key comes from the recipient's private
	 * key, or after a secret code from the system key (the server's decryptTempKey).
	 */
	VaultletMailData open(String block, Key privateKey, String secretCode, String retained) throws Exception {
		assertTrue(SpecialDeliveryParser2.hasSpecialDeliveryBlock(block));
		String xml = SpecialDeliveryParser2.extractSpecialDeliveryMessage(block);
		// The envelope is read from the XML between the markers; only the first recipient is
		// unwrapped below.
		envelope = SpecialDeliveryParser.parseSpecialDelivery(SpecialDeliveryParser.parseDocument(xml));
		MailItem me = envelope.recipients[0];
		PassphraseDecrypter cipher = new PassphraseDecrypter();
		byte[] encryptedKey = me.encryptedKey;
		// Key type 2 means the recipient key was wrapped again with a secret code, so that layer
		// is removed with the code before the private key decrypts.
		if (me.keyType == 2) {
			cipher.setPassphrase(secretCode.getBytes("UTF-8"));
			cipher.setInput(me.encryptedKey);
			encryptedKey = cipher.decrypt();
		}
		byte[] contentKey = privateKey.decrypt(encryptedKey);
		// The same decrypter is reused: its passphrase is replaced by the content key before the
		// content is decrypted.
		SpecialDeliveryParser2.cipherRetainedContent(envelope, cipher, contentKey);
		// An id of 0 means the whole content sits hex-encoded in the block; otherwise the retained
		// half is interleaved with the block's half, as in the secret-code test with id 42.
		if (envelope.id == 0L) {
			cipher.setInput(Hex.decode(envelope.content.getBytes("UTF-8")));
		} else {
			cipher.setInput(ByteInterleaver.interleaveEncoded(retained, envelope.content, "UTF-8"));
		}
		cipher.setPassphrase(contentKey);
		// The decrypted bytes are gunzipped and parsed back into mail data.
		return VaultletMailXml.fromXml(GzipCodec.decompress(cipher.decrypt()));
	}

	static String wrap(String block) {
		// Leading text and CRLF line ends around the markers check that the parser finds the block
		// inside other mail text.
		return "From the mail client:\r\n[BeginVaultletMailSpecialDeliveryMessage]\r\n" + block + "\r\n[EndVaultletMailSpecialDeliveryMessage]\r\n";
	}

	AttachmentFile file(String name, byte[] content) throws Exception {
		File f = new File(served, name);
		Files.write(f.toPath(), content);
		return new AttachmentFile(f.getPath(), name, content.length);
	}

	AttachmentDownloader downloader(String fileName, File into, Key key) throws Exception {
		// The token is fixed because the handler ignores everything after the file name.
		String fileUrl = SpecialDeliveryParser2.buildFileUrl(url + "/files", fileName, "token");
		// The downloader also gets a working file in the test folder, named after the attachment
		// with .vf4 added.
		return new AttachmentDownloader(fileUrl, into, folder.newFile(fileName + ".vf4"), key, random, ui, new EncryptorFactory(random), errors);
	}

	@Test public void sealedForKeyPairOpensWithPrivateKeyAndAttachmentsDownload() throws Exception {
		served = folder.newFolder("spool");
		// 300000 bytes is over the 256000 in-message limit and under 2048000, so the file goes the
		// zipped route.
		byte[] figures = new byte[300000];
		random.nextBytes(figures);
		AttachmentHandler handler = new AttachmentHandler();
		handler.setCryptoProvider(new SignerFactory(random));
		handler.setKey(senderPrivate);
		handler.setOutputDirectory(served.getPath());
		// The handler signs with the sender's private key and writes its output into the spool,
		// where the server can reach it.
		AttachmentFile[] zipped = handler.compressAttachments(new AttachmentFile[] {file("figures.csv", figures)});
		AttachmentFile[] inline = {file("note.txt", "see figures".getBytes("UTF-8"))};

		// Type 10 with an empty passphrase seals straight to the recipient's key pair, hence
		// keyType 1 below.
		VaultletMailData outer = seal(10, contact("Bob", "bob@example.test"), recipientPublic, "", zipped, inline);
		String block = wrap(outer.getContent());
		VaultletMailData mail = open(block, recipientPrivate, null, null);

		assertEquals("Alice", envelope.name);
		assertEquals(1, envelope.recipients[0].keyType);
		assertEquals(SUBJECT, VaultletMailUtils.unwrapSubject(mail));
		byte[] body = Base64.decode(mail.getContent().getBytes("UTF-8"));
		assertEquals(BODY, new String(body, "UTF-8"));
		// The signature checks against the real body and fails against altered text.
		assertTrue(new SignatureGenerator(random).verifySignature(mail, senderPublic, body));
		assertFalse(new SignatureGenerator(random).verifySignature(mail, senderPublic, "The figures are out.".getBytes("UTF-8")));

		Attachment note = null, sealed = null, transientKey = null;
		// Parts are sorted three ways: the transient key part, the serialisation-type-1 part,
		// which is the zipped attachment, and the inline note.
		for (Attachment part : mail.getBodyParts()) {
			if (part.isTransientSpecialDeliveryAttachmentKey()) transientKey = part;
			else if (part.getAttachmentSerializationType() == 1) sealed = part;
			else note = part;
		}
		assertEquals("note.txt", note.getAttachmentFileName());
		assertTrue(note.getAttachmentContentType().startsWith("text/plain"));
		assertEquals("see figures", new String(Base64.decode(note.getAttachment().getBytes("UTF-8")), "UTF-8"));
		// The reported size is the original 300000 bytes, not the zipped size.
		assertEquals(figures.length, sealed.getAttachmentFileSize());

		// The zipped attachment: its key is unlocked with the locator's rak, then fetched from radu.
		String locator = envelope.retainedContentLocator;
		assertEquals(url + "/files", TagExtractor.extractTag("radu", locator));
		// The attachment key is rebuilt from the transient key part as salt and the locator's rak,
		// hex-decoded, as nonce.
		Key key = new KeyFactory().createHmacKey(random, 2);
		key.setSalt(Base64.decode(transientKey.getAttachment().getBytes("UTF-8")));
		key.setNonce(Hex.decode(TagExtractor.extractTag("rak", locator).getBytes("UTF-8")));
		key.load();
		File saved = new File(folder.getRoot(), "figures.csv");
		downloader(sealed.getAttachmentFileName(), saved, key).run();
		assertEquals(new ArrayList<String>(), shown);
		assertArrayEquals(figures, Files.readAllBytes(saved.toPath()));

		// A changed character in the sealed content is refused.
		String xml = VaultletMailUtils.joinLines(outer.getContent()).toString();
		// The character 200 places past the [content] marker is flipped: a '0' becomes '1' and
		// anything else becomes '0', so it always changes.
		int at = xml.indexOf("[content]") + 200;
		String changed = xml.substring(0, at) + (xml.charAt(at) == '0' ? '1' : '0') + xml.substring(at + 1);
		try {
			open(wrap(changed), recipientPrivate, null, null);
			// Any exception on opening counts as a refusal.
			fail("a changed block must not open");
		} catch (Exception expected) {
		}
	}

	@Test public void sealedWithSecretCodeOpensWithTheCodeOnly() throws Exception {
		served = folder.newFolder("spool");
		// The sender's own key pair is the recipient here, and the passphrase makes the recipient
		// key type 2.
		VaultletMailData outer = seal(9, contact("Carol", "carol@example.test"), senderPublic, "open sesame", new AttachmentFile[0], new AttachmentFile[0]);
		// A restricted mail is split: the server keeps the even bytes and closes the block with its id.
		String block = wrap(outer.getOddBytesContent() + "[id]42[/id][/vmsd]");
		// The full content is what the server retains; open() interleaves it with the block's
		// half.
		String retained = outer.getContent();

		VaultletMailData mail = open(block, senderPrivate, "open sesame", retained);
		assertEquals(42L, envelope.id);
		assertEquals(2, envelope.recipients[0].keyType);
		assertEquals("carol@example.test", envelope.recipients[0].address);
		assertEquals(url + "/soap", TagExtractor.extractTag("rcsu", envelope.retainedContentLocator));
		assertEquals(1, mail.getMaxViews());
		assertEquals(BODY, new String(Base64.decode(mail.getContent().getBytes("UTF-8")), "UTF-8"));
		try {
			// One extra character in the code is enough to make opening fail.
			open(block, senderPrivate, "open sesame!", retained);
			fail("a wrong secret code must not open the mail");
		} catch (Exception expected) {
		}
	}

	@Test public void mailDataWrittenAsXmlReadsBackAndGarbageIsRefused() throws Exception {
		VaultletMailData m = new MailDataFactory().createMailData();
		m.setId(7L);
		m.setTos(new String[] {"a@example.test", "b@example.test"});
		m.setReceiptRequested(true);
		Properties extended = new Properties();
		extended.setProperty("status.id.prior.to.queueing", "400");
		m.setExtendedProperties(extended);
		VaultletMailData back = VaultletMailXml.fromXml(VaultletMailXml.toXml(m));
		// The version is never set on m, so 3 comes from creation or from the XML round trip.
		assertEquals(3, back.getVersion());
		assertEquals(7L, back.getId());
		assertArrayEquals(m.getTos(), back.getTos());
		assertTrue(back.getReceiptRequested());
		assertEquals("400", back.getExtendedProperties().getProperty("status.id.prior.to.queueing"));
		try {
			// A well-formed XML document that holds a String instead of mail data must raise
			// SAXException.
			VaultletMailXml.fromXml("<java><object class=\"java.lang.String\"/></java>".getBytes("UTF-8"));
			fail("an XML document that holds no mail must be refused");
		} catch (SAXException expected) {
		}
	}

	@Test public void attachmentsSortedBySizeLimits() throws Exception {
		// SpecialDeliverySession's limits: 256000 bytes travel in the message, up to 2048000 zipped.
		long[] sizes = {10, 256000, 256001, 2048000, 2048001};
		AttachmentFile[] all = new AttachmentFile[sizes.length];
		for (int i = 0; i < sizes.length; i++) {
			File f = folder.newFile("a" + i);
			// setLength gives each file its exact size without writing content.
			try (RandomAccessFile raf = new RandomAccessFile(f, "rw")) { raf.setLength(sizes[i]); }
			all[i] = new AttachmentFile(f.getPath(), f.getName(), sizes[i]);
		}
		AttachmentHandler handler = new AttachmentHandler();
		// The bounds work as (min, max]: 10 and 256000 fall in (0, 256000], 256001 and 2048000 in
		// (256000, 2048000], and only 2048001 is over 2048000.
		assertArrayEquals(new AttachmentFile[] {all[0], all[1]}, handler.getAttachmentsInSizeRange(all, 256000, 0));
		assertArrayEquals(new AttachmentFile[] {all[2], all[3]}, handler.getAttachmentsInSizeRange(all, 2048000, 256000));
		assertArrayEquals(new AttachmentFile[] {all[4]}, handler.getAttachmentsTooBigToBeSent(all, 2048000));
	}

	@Test public void downloadRefusalsShowTheirMessages() throws Exception {
		served = folder.newFolder("spool");
		ResourceBundle bundle = ResourceBundle.getBundle("VaultletMailBundle");
		// None of these names exists in the spool, so the server answers each with the status the
		// name spells.
		String[][] cases = {{"404", "attachment.not.found.on.server.standalone.msg"},
				{"403", "no.permissions.for.attachment.on.server.standalone.msg"}, {"410", "vm.special.delivery.message.expired.msg"}};
		for (String[] c : cases) {
			shown.clear();
			File into = new File(folder.getRoot(), "report" + c[0] + ".pdf");
			downloader(c[0], into, senderPrivate).run();
			// The expected text is the bundle message formatted with the target file name, and it
			// must be the first entry shown.
			assertEquals(MessageFormat.format(bundle.getString(c[1]), into.getName()), shown.get(0));
			// A refused download must not create the target file.
			assertFalse(into.exists());
		}
	}

	@Test public void aCorruptDownloadLeavesNoDecryptedFileBehind() throws Exception {
		served = folder.newFolder("spool");
		// The server returns these bytes with status 200, so the failure comes from reading the
		// content, not from the transfer.
		file("garbled", "not a sealed file".getBytes("UTF-8"));
		downloader("garbled", new File(folder.getRoot(), "figures.csv"), senderPrivate).run();
		assertEquals(1, shown.size());
		// The system temp folder is searched for any leftover working file whose name starts
		// garbled.vf4 and ends .gz.
		File[] left = new File(System.getProperty("java.io.tmpdir")).listFiles((dir, name) -> name.startsWith("garbled.vf4") && name.endsWith(".gz"));
		assertEquals(0, left.length);
	}

	/**
	 * JUnit fails the test if it runs longer than 60 seconds.
	 */
	@Test(timeout = 60000) public void anEmptyFileAndAnImageThatCannotBeResizedAreZippedAsTheyAre() throws Exception {
		served = folder.newFolder("spool");
		AttachmentHandler handler = new AttachmentHandler();
		handler.setCryptoProvider(new SignerFactory(random));
		handler.setKey(senderPrivate);
		handler.setOutputDirectory(served.getPath());
		// An empty file is zipped and signed like any other.
		assertEquals(1, handler.compressAttachments(new AttachmentFile[] {file("empty.txt", new byte[0])}).length);
		// With best effort the original goes when resizing fails, once the user agrees.
		handler.setCompressImages(true);
		handler.setMaxImageSize(800);
		handler.setBestEffort(true);
		handler.setErrorListener(errors);
		handler.setPrompter(ui);
		handler.setMessages(ResourceBundle.getBundle("VaultletMailBundle"));
		// The content is not an image, so resizing fails, and with best effort on and the prompt
		// agreed to, the original goes under its own name.
		AttachmentFile[] zipped = handler.compressAttachments(new AttachmentFile[] {file("photo.jpg", "not a picture".getBytes("UTF-8"))});
		assertEquals("photo.jpg", zipped[0].getAttachmentName());
	}

	@Test public void contentLargerThanCompressTakesIsRefusedWhenDecompressed() throws Exception {
		// 10485760 is 10 × 1024 × 1024 bytes; that size survives a compress and decompress round
		// trip.
		byte[] most = new byte[10485760];
		assertEquals(most.length, GzipCodec.decompress(GzipCodec.compress(most)).length);
		ByteArrayOutputStream zipped = new ByteArrayOutputStream();
		// The oversized content, one byte more, is gzipped with the JDK's stream instead of
		// GzipCodec.compress.
		try (GZIPOutputStream out = new GZIPOutputStream(zipped)) { out.write(new byte[most.length + 1]); }
		try {
			GzipCodec.decompress(zipped.toByteArray());
			fail("content larger than compress() takes must be refused");
		} catch (BaseException expected) {
		}
	}
}
