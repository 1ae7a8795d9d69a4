// Stand-in for the renamed copy of Bouncy Castle the code calls: hands the work on to org.bouncycastle.asn1.x509.AlgorithmIdentifier;
// absent parameters are written as NULL.
package a.b.c.b;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;

public class a_2 extends org.bouncycastle.asn1.x509.AlgorithmIdentifier {
	public a_2(ASN1ObjectIdentifier algorithm, ASN1Encodable parameters) {
		super(algorithm, parameters == null ? DERNull.INSTANCE : parameters);
	}
}
