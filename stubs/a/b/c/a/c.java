// Stand-in for the renamed copy of Bouncy Castle the code calls: hands the work on to org.bouncycastle.asn1.pkcs.PrivateKeyInfo.
package a.b.c.a;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;

public class c extends PrivateKeyInfo {
	public c(org.bouncycastle.asn1.x509.AlgorithmIdentifier algorithm, ASN1Encodable privateKey) throws IOException {
		super(algorithm, privateKey);
	}
	public c(ASN1Sequence seq) throws IOException { this(PrivateKeyInfo.getInstance(seq)); }
	private c(PrivateKeyInfo info) throws IOException { this(info.getPrivateKeyAlgorithm(), info.parsePrivateKey()); }
	/** The private key, parsed. */
	public ASN1Primitive b() throws IOException {
		return new a.b.c.y(ASN1Sequence.getInstance(parsePrivateKey()));
	}
}
