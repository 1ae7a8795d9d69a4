// Stand-in for the renamed copy of Bouncy Castle the code calls: hands the work on to org.bouncycastle.asn1.ASN1Sequence
// (as a DLSequence, since ASN1Sequence is not subclassed outside Bouncy Castle).
package a.b.c;

public class y extends org.bouncycastle.asn1.DLSequence {
	public y(org.bouncycastle.asn1.ASN1Sequence seq) { super(seq.toArray()); }
}
