/* Stand-in for the renamed kXML 1 XmlWriter: the envelope writes its markup through it to the given Writer. */
package a.d.b;

import java.io.FilterWriter;
import java.io.Writer;

/**
 * Only passes characters through; kXML's XmlWriter also has startTag, attribute and endTag.
 */
public class a_2 extends FilterWriter {
    public a_2(Writer out) {
        super(out);
    }
}
