/*
 * Stand-in for the renamed kSOAP 1.2 SoapEnvelope (no registry serves it): writes the body as an
 * rpc/encoded SOAP 1.1 envelope and reads a reply (typed values, arrays, multiRef hrefs, faults)
 * with the JDK's DOM parser.
 */
package a.c;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class b {
    static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    static final String ENC = "http://schemas.xmlsoap.org/soap/encoding/";
    static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

    private Object body;
    private final Map<String, Element> ids = new HashMap<String, Element>();

    /** Sets the body: an i, or an f to send a fault. */
    public void a(Object body) {
        this.body = body;
    }

    public Object a() {
        return body;
    }

    public void a(a.d.b.a_2 w) throws IOException {
        StringBuilder s = new StringBuilder("<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"" + ENV + "\" xmlns:SOAP-ENC=\"" + ENC
                + "\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"" + XSI + "\"><SOAP-ENV:Body SOAP-ENV:encodingStyle=\"" + ENC + "\">");
        if (body instanceof f) {
            s.append("<SOAP-ENV:Fault><faultcode>SOAP-ENV:Server</faultcode><faultstring>");
            esc(s, ((f) body).b).append("</faultstring></SOAP-ENV:Fault>");
        } else {
            i o = (i) body;
            s.append("<n0:").append(o.name).append(" xmlns:n0=\"");
            esc(s, o.ns).append("\">");
            props(s, o);
            s.append("</n0:").append(o.name).append('>');
        }
        w.write(s.append("</SOAP-ENV:Body></SOAP-ENV:Envelope>").toString());
    }

    private static void props(StringBuilder s, i o) {
        for (int k = 0; k < o.names.size(); k++) value(s, o.names.get(k), o.values.get(k));
    }

    private static void value(StringBuilder s, String n, Object v) {
        s.append('<').append(n);
        if (v == null) {
            s.append(" xsi:nil=\"true\"/>");
            return;
        }
        if (v instanceof Vector) {
            Vector<?> l = (Vector<?>) v;
            s.append(" xsi:type=\"SOAP-ENC:Array\" SOAP-ENC:arrayType=\"xsd:anyType[").append(l.size()).append("]\">");
            for (Object e : l) value(s, "item", e);
        } else if (v instanceof i) {
            s.append('>');
            props(s, (i) v);
        } else {
            String t = v instanceof String ? "string" : v instanceof Integer ? "int" : v instanceof Long ? "long"
                    : v instanceof Boolean ? "boolean" : null;
            if (t == null) throw new RuntimeException("Cannot serialize: " + v.getClass().getName());
            s.append(" xsi:type=\"xsd:").append(t).append("\">");
            esc(s, v.toString());
        }
        s.append("</").append(n).append('>');
    }

    /** Markup characters and everything above 126 become references, so the text is ASCII. */
    private static StringBuilder esc(StringBuilder s, String t) {
        for (int k = 0; k < t.length(); k = t.offsetByCodePoints(k, 1)) {
            int c = t.codePointAt(k);
            if (c == '<') s.append("&lt;");
            else if (c == '>') s.append("&gt;");
            else if (c == '&') s.append("&amp;");
            else if (c == '"') s.append("&quot;");
            else if (c == '\r' || c > 126) s.append("&#").append(c).append(';');
            else s.append((char) c);
        }
        return s;
    }

    public void a(a.d.a.f parser) throws IOException {
        Element bodyEl = null;
        for (Element e : kids(parser.root())) if ("Body".equals(e.getLocalName())) bodyEl = e;
        if (bodyEl == null) throw new IOException("no SOAP Body");
        ids.clear();
        collectIds(bodyEl);
        Element root = null;
        for (Element e : kids(bodyEl)) if (root == null || "1".equals(e.getAttributeNS(ENC, "root"))) root = e;
        if (root == null) throw new IOException("empty SOAP Body");
        if ("Fault".equals(root.getLocalName())) {
            String fs = "";
            for (Element e : kids(root)) if ("faultstring".equals(e.getLocalName())) fs = e.getTextContent();
            body = new vendor.soap.SoapFault(fs);
        } else {
            body = struct(root);
        }
    }

    private void collectIds(Element e) {
        for (Element k : kids(e)) {
            if (k.hasAttribute("id")) ids.put(k.getAttribute("id"), k);
            collectIds(k);
        }
    }

    private vendor.soap.SoapObject struct(Element e) {
        vendor.soap.SoapObject o = new vendor.soap.SoapObject(e.getNamespaceURI(), e.getLocalName());
        for (Element k : kids(e)) o.addProperty(k.getLocalName(), value(k, ""));
        return o;
    }

    private Object value(Element e, String itemType) {
        String href = e.getAttribute("href");
        if (href.startsWith("#") && ids.containsKey(href.substring(1))) e = ids.get(href.substring(1));
        if ("true".equals(e.getAttributeNS(XSI, "nil")) || "true".equals(e.getAttributeNS(XSI, "null"))) return null;
        String type = local(e.getAttributeNS(XSI, "type"));
        String arrayType = local(e.getAttributeNS(ENC, "arrayType"));
        if ("Array".equals(type) || arrayType.length() > 0) {
            int b = arrayType.indexOf('[');
            Vector<Object> v = new Vector<Object>();
            for (Element k : kids(e)) v.add(value(k, b < 0 ? arrayType : arrayType.substring(0, b)));
            return v;
        }
        if (!kids(e).isEmpty()) return struct(e);
        String t = e.getTextContent();
        if (type.length() == 0) type = itemType;
        if (type.equals("int") || type.equals("short") || type.equals("byte")) return Integer.valueOf(t.trim());
        if (type.equals("long")) return Long.valueOf(t.trim());
        if (type.equals("boolean")) return Boolean.valueOf("true".equals(t.trim()) || "1".equals(t.trim()));
        return t;
    }

    private static String local(String qname) {
        return qname.substring(qname.indexOf(':') + 1);
    }

    private static Vector<Element> kids(Element e) {
        Vector<Element> v = new Vector<Element>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) if (n instanceof Element) v.add((Element) n);
        return v;
    }
}
