/* Stand-in for the renamed kXML 1 XmlParser: reads one document from a Reader with the JDK's DOM parser. */
package a.d.a;

import java.io.IOException;
import java.io.Reader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.xml.sax.InputSource;

public class f {
    private final Reader in;

    public f(Reader in) {
        this.in = in;
    }

    /**
     * Builds the whole tree at once, where kXML's parser pulls events one at a time.
     */
    public org.w3c.dom.Element root() throws IOException {
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            return dbf.newDocumentBuilder().parse(new InputSource(in)).getDocumentElement();
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e.getMessage());
        }
    }
}
