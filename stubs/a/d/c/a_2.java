/* Stand-in for the renamed kXML 1 kdom Element, over a JDK DOM element. */
package a.d.c;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class a_2 {
    private final Element el;

    a_2(Element el) {
        this.el = el;
    }

    /** The one child element of that name; throws when there is none or more than one. */
    public a_2 a(String name) {
        Element found = null;
        for (Node n = el.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && name.equals(n.getLocalName())) {
                if (found != null) throw new RuntimeException("more than one element " + name);
                found = (Element) n;
            }
        }
        if (found == null) throw new RuntimeException("element " + name + " not found");
        return new a_2(found);
    }

    /** The text content; throws when the element holds elements. */
    public String f() {
        StringBuilder s = new StringBuilder();
        for (Node n = el.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) throw new RuntimeException(el.getLocalName() + " holds elements");
            if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) s.append(n.getNodeValue());
        }
        return s.toString();
    }
}
