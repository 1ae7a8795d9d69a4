// Stand-in for the renamed copy of Bouncy Castle the code calls: hands the work on to org.bouncycastle.asn1.ASN1InputStream.
package a.b.c;

import java.io.IOException;
import java.io.InputStream;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;

public class j extends org.bouncycastle.asn1.ASN1InputStream {
	public j(InputStream in) { super(in); }
	public ASN1Primitive b() throws IOException {
		ASN1Primitive object = readObject();
		return object instanceof ASN1Sequence ? new y((ASN1Sequence) object) : object;
	}
}
