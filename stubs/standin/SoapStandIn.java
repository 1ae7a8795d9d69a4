/*
 * Stand-in for the mail service the viewer talks to, which cannot be had: a small working
 * replacement on 127.0.0.1 (plain JDK HttpServer) that keeps accounts, key pairs, mail and
 * preferences in memory and answers every SOAP operation the program calls from that state.
 * It also serves the startup properties (every URL pointing back at itself), the EULA, the
 * password-reset and drop-box pages, attachments, and the sealed block delivered to each
 * recipient (GET /delivered?to=ADDRESS[&id=MAILID]), which the real service would mail.
 *
 * Start: java -cp target/classes standin.SoapStandIn [port, default 8089]
 * Accounts: createNewUserAccount's clearPasswordDigest (in4) is the Base64 text of
 * Digests.digest(password bytes), the same digest UserMgrClient.hashDigest keeps. The drop box
 * that bug reports are sealed to (dropbox@localhost) is an account made with its key pair on first
 * lookup; its reports are read back with /delivered?to=dropbox@localhost.
 * The signed time is signed with this stand-in's own key, so the viewer's built-in server key
 * refuses it; the retained-content challenge is encrypted to that built-in key, which the
 * stand-in cannot read, so it answers invalid.access. decryptTempKey opens a first-time
 * recipient's content key with this stand-in's own key, so only keys sealed to publicKey() open.
 */
package standin;

import com.lannotia.core.crypto.api.Key;
import com.lannotia.core.crypto.factory.KeyFactory;
import com.lannotia.crypto.RsaKeyPairGenerator;
import com.lannotia.crypto.SignerV2;
import com.lannotia.digest.Digests;
import com.lannotia.io.GzipCodec;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SoapStandIn {
    static final long YEAR = 365L * 24 * 3600 * 1000, WINDOW = 15L * 60 * 1000;

    static class User {
        long id, keyPairId = -1, lastMillis;
        String account, email, first, last, charset;
        byte[] passwordDigest;
        boolean enabled, beta;
        final Map<Integer, String> prefs = new TreeMap<Integer, String>();
    }

    static class KeyPair {
        long id, userId, issue, expiry;
        int version;
        String pub, pubFp, priv, privFp;
        boolean revoked;
    }

    static class Mail {
        long id, expiration, selfDestruct;
        int typeId, maxViews;
        String block, challengeToken;
        final Set<String> recipients = new LinkedHashSet<String>();
        final Map<String, long[]> perRecipient = new HashMap<String, long[]>(); // views, status, self-destruct expiry
    }

    private final HttpServer server;
    private final String base;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, User> users = new HashMap<String, User>();
    private final Map<Long, KeyPair> keys = new HashMap<Long, KeyPair>();
    private final Map<Long, Mail> mails = new HashMap<Long, Mail>();
    private final Map<String, byte[]> attachments = new HashMap<String, byte[]>();
    private long nextId = 1;
    private Key serverKey;
    private String serverPublicKey;

    private SoapStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the stand-in on the port (0: a free one) and returns it running. */
    public static SoapStandIn start(int port) throws IOException {
        return new SoapStandIn(port);
    }

    public static void main(String[] args) throws IOException {
        SoapStandIn s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("stand-in serving " + s.url() + "/vs2go/sd.properties");
    }

    public String url() {
        return base;
    }

    public void stop() {
        server.stop(0);
    }

    // ---- plain HTTP ----

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            if (path.startsWith("/eje/services/")) {
                soap(ex);
            } else if (path.equals("/vs2go/sd.properties")) {
                String svc = base + "/eje/services/vaultletSuiteService";
                send(ex, 200, "text/plain", ("usermgr.service.url=" + svc + "\nusermgr.service.name=vaultletSuiteService\n"
                        + "vaultletmail.service.url=" + svc + "\nvaultletmail.service.name=vaultletSuiteService\n"
                        + "system.email.suffix=@localhost\neula.url=" + base + "/eula.txt\npassword.reset.url=" + base
                        + "/password-reset.html\ndropbox.popup.url=" + base + "/dropboxPopup.view\nattachment.uploader.url=" + base
                        + "/attachments\nattachment.downloader.url=" + base + "/attachments\n").getBytes(StandardCharsets.ISO_8859_1));
            } else if (path.equals("/eula.txt")) {
                send(ex, 200, "text/plain", "Licence for local runs against the stand-in server. Accept to go on.\n".getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/password-reset.html")) {
                send(ex, 200, "text/html", "<html><body><p>Passwords are reset by creating the account again on the stand-in.</p></body></html>".getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/dropboxPopup.view")) {
                send(ex, 200, "text/html", ("<html><body><p>Drop box: to " + esc(q.get("to")) + ", subject " + esc(q.get("subject")) + "</p></body></html>").getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/attachments")) {
                download(ex, q);
            } else if (path.startsWith("/attachments/")) {
                attachment(ex, path.substring("/attachments/".length()));
            } else if (path.equals("/delivered")) {
                delivered(ex, q);
            } else {
                send(ex, 404, "text/plain", new byte[0]);
            }
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    /** /attachments/{mailId}/{name}: PUT or POST stores the body (404 no such mail). */
    private void attachment(HttpExchange ex, String key) throws IOException {
        Mail m = null;
        try {
            m = mails.get(Long.valueOf(key.substring(0, key.indexOf('/'))));
        } catch (RuntimeException e) {
            // no mail id in the path
        }
        if (m == null) {
            send(ex, 404, "text/plain", new byte[0]);
        } else if ("GET".equals(ex.getRequestMethod())) {
            send(ex, 405, "text/plain", new byte[0]);
        } else {
            attachments.put(key, readAll(ex.getRequestBody()));
            send(ex, 200, "text/plain", new byte[0]);
        }
    }

    /**
     * GET /attachments?file=NAME&challengeToken=CHALLENGE, as SpecialDeliveryParser2.buildFileUrl
     * writes it: the mail is the one whose token is the digest of the challenge (403 none, 410
     * expired, 404 no such file).
     */
    private void download(HttpExchange ex, Map<String, String> q) throws IOException {
        Mail m = null;
        try {
            String token = new String(Hex.encode(Digests.digest(Hex.decode(q.get("challengeToken").getBytes(StandardCharsets.UTF_8)))), StandardCharsets.UTF_8);
            for (Mail x : mails.values()) if (token.equals(x.challengeToken)) m = x;
        } catch (RuntimeException e) {
            // no challenge, or not one
        }
        byte[] file = m == null ? null : attachments.get(m.id + "/" + q.get("file"));
        if (m == null) send(ex, 403, "text/plain", new byte[0]);
        else if (expired(m)) send(ex, 410, "text/plain", new byte[0]);
        else if (file == null) send(ex, 404, "text/plain", new byte[0]);
        else send(ex, 200, "application/octet-stream", file);
    }

    private void delivered(HttpExchange ex, Map<String, String> q) throws IOException {
        String to = String.valueOf(q.get("to")).toLowerCase();
        Mail found = null;
        for (Mail m : mails.values()) {
            if (m.recipients.contains(to) && (q.get("id") == null ? found == null || m.id > found.id : q.get("id").equals("" + m.id))) found = m;
        }
        if (found == null) send(ex, 404, "text/plain", new byte[0]);
        else send(ex, 200, "text/plain", found.block.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream os = ex.getResponseBody();
            os.write(body);
            os.close();
        }
    }

    // ---- SOAP ----

    private void soap(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))) in = new GZIPInputStream(in);
        a.c.b request = new a.c.b();
        request.a(new a.d.a.f(new InputStreamReader(in, StandardCharsets.UTF_8)));
        a.c.i call = (a.c.i) request.a();
        a.c.b reply = new a.c.b();
        int code = 200;
        try {
            Object result = operation(call.getName(), call);
            a.c.i body = new a.c.i(call.getNamespace(), call.getName() + "Response");
            if (result != null) body.a(call.getName() + "Return", result);
            reply.a(body);
        } catch (a.c.f fault) {
            reply.a(fault);
            code = 500;
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        a.d.b.a_2 w = new a.d.b.a_2(new OutputStreamWriter(bos, StandardCharsets.US_ASCII));
        reply.a(w);
        w.flush();
        byte[] out = bos.toByteArray();
        String accept = ex.getRequestHeaders().getFirst("Accept-Encoding");
        if (accept != null && accept.contains("gzip")) {
            bos = new ByteArrayOutputStream();
            GZIPOutputStream gz = new GZIPOutputStream(bos);
            gz.write(out);
            gz.close();
            out = bos.toByteArray();
            ex.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        send(ex, code, "text/xml", out);
    }

    private static a.c.f fault(String type, String msg) {
        return new a.c.f("<type>" + type + "</type><msg>" + msg + "</msg>");
    }

    private Object operation(String op, a.c.i c) {
        long now = System.currentTimeMillis();
        if (op.equals("getUnsignedServerMillis")) return now;
        if (op.equals("getServerMillis")) return signedTime(now);
        if (op.equals("isUserValid")) {
            try {
                user(c.a("in0"));
                return Boolean.TRUE;
            } catch (a.c.f f) {
                return Boolean.FALSE;
            }
        }
        if (op.equals("getUserLite")) {
            user(c.a("in0"));
            User u = find((String) c.a("in1"));
            if (u == null) throw fault("account.not.found", "No such account");
            return struct("id", u.id, "accountEnabled", u.enabled, "betaTester", u.beta, "account", u.account, "firstName", u.first,
                    "lastName", u.last, "keyPairId", u.keyPairId, "email", u.email, "passwordHashCharset", u.charset);
        }
        if (op.equals("createNewUserAccount")) return createAccount(c);
        if (op.equals("accountsExist")) {
            Vector<Object> exist = new Vector<Object>();
            for (Object e : (Vector<?>) c.a("in0")) exist.add(find((String) e) != null);
            return exist;
        }
        if (op.equals("getValidPublicKey")) return keyStruct(validKey(dropBox((String) c.a("in0"))), false);
        if (op.equals("getValidKeyPair")) return keyStruct(validKey(user(c.a("in0"))), true);
        if (op.equals("getPublicPortionOfRevokedKeyPair")) {
            user(c.a("in0"));
            KeyPair k = keys.get(c.a("in1"));
            if (k == null || !k.revoked) throw fault("key.pair.not.found", "No revoked key pair " + c.a("in1"));
            return keyStruct(k, false);
        }
        if (op.equals("insertKeyPair")) return insertKey(user(c.a("in0")), c);
        if (op.equals("decryptTempKey")) {
            user(c.a("in0"));
            try {
                return new String(Base64.encode(serverKey().decrypt(Base64.decode((String) c.a("in1")))), StandardCharsets.UTF_8);
            } catch (Exception e) {
                throw fault("invalid.key", "Unable to decrypt the key");
            }
        }
        if (op.equals("queueSpecialDeliveryForDelivery")) {
            user(c.a("in0"));
            return queue((String) c.a("in1"), now).id;
        }
        if (op.equals("queueDropBoxMailForDelivery")) {
            queue((String) c.a("in0"), now);
            return 0;
        }
        if (op.equals("startSelfDestructTimerForSpecialDelivery")) {
            long[] r = recipient(user(c.a("in0")), c.a("in1"));
            if (r[2] == 0) r[2] = now + mails.get(c.a("in1")).selfDestruct;
            return r[2];
        }
        if (op.equals("attemptToIncrementSpecialDeliveryViews")) {
            long[] r = recipient(user(c.a("in0")), c.a("in1"));
            Mail m = mails.get(c.a("in1"));
            if (m.maxViews > 0 && r[0] >= m.maxViews) throw fault("operation.canceled", "Maximum views exceeded");
            return (int) ++r[0];
        }
        if (op.equals("updateMailStatusForRecipient")) {
            recipient(user(c.a("in0")), c.a("in1"))[1] = (Integer) c.a("in2");
            return null;
        }
        if (op.equals("getRetainedSpecialDeliveryContent")) {
            Mail m = mails.get(c.a("in0"));
            if (m != null && expired(m)) throw fault("mail.expired", "The mail has expired");
            // The challenge is encrypted to the viewer's built-in server key, which the stand-in lacks.
            throw fault("invalid.access", "The challenge cannot be verified");
        }
        if (op.equals("getPreferences")) {
            Vector<Object> prefs = new Vector<Object>();
            for (Map.Entry<Integer, String> e : user(c.a("in0")).prefs.entrySet()) prefs.add(e.getKey() + "=" + e.getValue());
            return prefs;
        }
        if (op.equals("updateAsynchronousPreferences")) {
            User u = user(c.a("in3"));
            Vector<?> k = (Vector<?>) c.a("in0"), v = (Vector<?>) c.a("in2");
            for (int n = 0; n < k.size(); n++) u.prefs.put((Integer) k.get(n), (String) v.get(n));
            return null;
        }
        throw fault("unknown.operation", "No operation " + op);
    }

    private String signedTime(long now) {
        try {
            byte[] sig = new SignerV2(random).sign(("" + now).getBytes(), serverKey());
            return "<signed-value>" + now + "</signed-value><signature>" + new String(Base64.encode(sig), StandardCharsets.UTF_8) + "</signature>";
        } catch (Exception e) {
            throw fault("signature.failed", "Unable to sign the time");
        }
    }

    /** The stand-in's own RSA private key, made on first use the way the program makes key pairs. */
    private synchronized Key serverKey() throws Exception {
        if (serverKey == null) {
            RsaKeyPairGenerator gen = new RsaKeyPairGenerator(random);
            gen.generateKeyPair();
            serverKey = new KeyFactory().deriveHmacKey(gen, random);
            serverPublicKey = new KeyFactory().deriveKey(gen, random).getLabel();
        }
        return serverKey;
    }

    /** The public half of the stand-in's key, in the program's public-key text form. */
    public String publicKey() throws Exception {
        serverKey();
        return serverPublicKey;
    }

    /** The account bug reports are sealed to (dropbox@localhost): made with its key pair on first lookup. */
    private User dropBox(String email) {
        User u = find(email);
        if (u != null || !"dropbox@localhost".equalsIgnoreCase(email)) return u;
        KeyPair k = new KeyPair();
        try {
            RsaKeyPairGenerator gen = new RsaKeyPairGenerator(random);
            gen.generateKeyPair();
            com.lannotia.core.crypto.api.Digest pub = new KeyFactory().deriveKey(gen, random);
            k.pub = pub.getLabel();
            k.pubFp = pub.getAlgorithm();
            k.version = pub.getCount();
        } catch (Exception e) {
            throw fault("key.pair.not.found", "No drop box key pair");
        }
        u = new User();
        u.id = nextId++;
        u.account = "dropbox";
        u.email = email;
        u.enabled = true;
        users.put(email.toLowerCase(), u);
        addKey(u, k);
        return u;
    }

    private Object createAccount(a.c.i c) {
        String email = (String) c.a("in3");
        if (find(email) != null || find((String) c.a("in0")) != null) throw fault("duplicate.account", "Account exists: " + email);
        for (String n : new String[] {"in1", "in2"}) {
            try {
                StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(Base64.decode((String) c.a(n))));
            } catch (Exception e) {
                throw fault("corrupt.utf.data.format", "Name is not UTF-8");
            }
        }
        User u = new User();
        u.id = nextId++;
        u.account = (String) c.a("in0");
        u.first = (String) c.a("in1");
        u.last = (String) c.a("in2");
        u.email = email;
        u.passwordDigest = Base64.decode((String) c.a("in4"));
        u.charset = (String) c.a("in5");
        u.enabled = (Boolean) c.a("in6");
        u.beta = (Boolean) c.a("in7");
        users.put(email.toLowerCase(), u);
        return null;
    }

    private User find(String name) {
        if (name == null) return null;
        if (users.containsKey(name.toLowerCase())) return users.get(name.toLowerCase());
        for (User u : users.values()) if (name.equals(u.account)) return u;
        return null;
    }

    /** Checks the auth digest [name, millis, salt, H2, timestamp] against the stored password digest. */
    private User user(Object digest) {
        Vector<?> v = (Vector<?>) digest;
        User u = find((String) v.get(0));
        if (u == null) throw fault("invalid.access", "Invalid user or digest");
        long millis = Long.parseLong((String) v.get(1));
        if (millis <= u.lastMillis || Math.abs(millis - System.currentTimeMillis()) > WINDOW) throw fault("invalid.timestamp", "Invalid digest time stamp");
        byte[] h2 = Digests.digestAll(((String) v.get(0)).getBytes(StandardCharsets.UTF_8), ((String) v.get(1)).getBytes(StandardCharsets.UTF_8),
                Base64.decode((String) v.get(2)), u.passwordDigest, ((String) v.get(4)).getBytes(StandardCharsets.UTF_8));
        if (!Arrays.equals(h2, Base64.decode((String) v.get(3)))) throw fault("invalid.access", "Invalid user or digest");
        u.lastMillis = millis;
        return u;
    }

    private KeyPair validKey(User u) {
        KeyPair k = u == null ? null : keys.get(u.keyPairId);
        if (k == null) throw fault("key.pair.not.found", "No key pair");
        if (System.currentTimeMillis() > k.expiry) throw fault("key.pair.expired", "Key pair expired");
        return k;
    }

    private Object insertKey(User u, a.c.i c) {
        for (KeyPair k : keys.values()) if (k.pubFp.equals(c.a("in2"))) throw fault("key.pair.duplicate", "Key pair exists");
        KeyPair k = new KeyPair();
        k.pub = (String) c.a("in1");
        k.pubFp = (String) c.a("in2");
        k.priv = (String) c.a("in3");
        k.privFp = (String) c.a("in4");
        k.version = (Integer) c.a("in5");
        return addKey(u, k);
    }

    /** Stores the key pair as the user's valid one for a year; the one it replaces is revoked. */
    private long addKey(User u, KeyPair k) {
        k.id = nextId++;
        k.userId = u.id;
        k.issue = System.currentTimeMillis();
        k.expiry = k.issue + YEAR;
        if (keys.containsKey(u.keyPairId)) keys.get(u.keyPairId).revoked = true;
        keys.put(k.id, k);
        u.keyPairId = k.id;
        return k.id;
    }

    private static a.c.i keyStruct(KeyPair k, boolean withPrivate) {
        a.c.i s = struct("id", k.id, "userId", k.userId, "keyVersion", k.version, "publicKey", k.pub, "publicKeyFingerprint", k.pubFp,
                "issueDate", k.issue, "expirationDate", k.expiry, "bytesEncrypted", 0L);
        if (withPrivate) s.a("privateKey", k.priv).a("privateKeyFingerprint", k.privFp);
        return s;
    }

    private static a.c.i struct(Object... nameValues) {
        a.c.i s = new a.c.i(null, "item");
        for (int n = 0; n < nameValues.length; n += 2) s.a((String) nameValues[n], nameValues[n + 1]);
        return s;
    }

    private long[] recipient(User u, Object mailId) {
        Mail m = mails.get(mailId);
        if (m == null || !m.recipients.contains(u.email.toLowerCase())) throw fault("invalid.access", "Not a recipient of this mail");
        return m.perRecipient.get(u.email.toLowerCase());
    }

    private static boolean expired(Mail m) {
        return m.expiration > 0 && System.currentTimeMillis() > m.expiration;
    }

    /** Reads the queued mail (codec text of gzipped XMLEncoder XML, read as plain XML) and delivers it. */
    private Mail queue(String data, long now) {
        Map<String, Object> p;
        try {
            p = bean(GzipCodec.decompress(Base64.decode(data)));
        } catch (Exception e) {
            throw fault("invalid.mail", "Unreadable mail: " + e.getMessage());
        }
        Mail m = new Mail();
        m.id = nextId++;
        m.typeId = Integer.parseInt(String.valueOf(p.getOrDefault("typeId", "0")));
        m.maxViews = Integer.parseInt(String.valueOf(p.getOrDefault("maxViews", "0")));
        m.selfDestruct = Long.parseLong(String.valueOf(p.getOrDefault("selfDestructMillis", "0")));
        m.expiration = Long.parseLong(String.valueOf(p.getOrDefault("expirationMillis", "0")));
        m.challengeToken = (String) p.get("challengeToken");
        for (String list : new String[] {"tos", "ccs"}) {
            for (String r : (String[]) p.getOrDefault(list, new String[0])) m.recipients.add(r.toLowerCase());
        }
        if (p.get("recipient") != null) m.recipients.add(((String) p.get("recipient")).toLowerCase());
        for (String r : m.recipients) m.perRecipient.put(r, new long[3]);
        // A type 10 mail carries its whole sealed block; otherwise the block is the odd bytes, closed here with the id.
        String block = m.typeId == 10 ? (String) p.get("content") : p.get("oddBytesContent") + "[id]" + m.id + "[/id][/vmsd]";
        m.block = "[BeginVaultletMailSpecialDeliveryMessage]\n" + block + "\n[EndVaultletMailSpecialDeliveryMessage]\n";
        mails.put(m.id, m);
        return m;
    }

    /** The properties of an XMLEncoder document: strings for values, String[] for string arrays. */
    static Map<String, Object> bean(byte[] xml) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Element object = (Element) dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml)).getElementsByTagName("object").item(0);
        Map<String, Object> p = new HashMap<String, Object>();
        for (Node n = object.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element) || !((Element) n).hasAttribute("property")) continue;
            Element value = first((Element) n);
            if (value == null) continue;
            if (value.getTagName().equals("array")) {
                List<String> items = new ArrayList<String>();
                for (Node i = value.getFirstChild(); i != null; i = i.getNextSibling()) {
                    if (i instanceof Element) items.add(first((Element) i).getTextContent());
                }
                p.put(((Element) n).getAttribute("property"), items.toArray(new String[0]));
            } else {
                p.put(((Element) n).getAttribute("property"), value.getTextContent());
            }
        }
        return p;
    }

    private static Element first(Element e) {
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) if (n instanceof Element) return (Element) n;
        return null;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0;) bos.write(buf, 0, n);
        return bos.toByteArray();
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<String, String>();
        if (raw != null) {
            for (String kv : raw.split("&")) {
                int eq = kv.indexOf('=');
                if (eq > 0) q.put(kv.substring(0, eq), URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
            }
        }
        return q;
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;");
    }
}
