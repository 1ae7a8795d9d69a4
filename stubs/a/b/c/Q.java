// Stand-in for the renamed copy of Bouncy Castle the code calls: hands the work on to Bouncy Castle's DER output stream:
// writes an object's DER encoding.
package a.b.c;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class Q extends FilterOutputStream {
	public Q(OutputStream out) { super(out); }
	public void a(org.bouncycastle.asn1.ASN1Encodable object) throws IOException {
		write(object.toASN1Primitive().getEncoded("DER"));
	}
}
