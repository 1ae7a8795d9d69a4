/* Stand-in for the renamed kXML 1 kdom Document: a(parser) reads it, a() gives the root element. */
package a.d.c;

import java.io.IOException;

public class c {
    private a_2 root;

    public void a(a.d.a.f parser) throws IOException {
        root = new a_2(parser.root());
    }

    public a_2 a() {
        if (root == null) throw new RuntimeException("no root element");
        return root;
    }
}
