// Stand-in for the renamed copy of Bouncy Castle the code calls: hands the work on to org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers.
package a.b.c.a;

public interface a_2 {
	org.bouncycastle.asn1.ASN1ObjectIdentifier a = org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers.rsaEncryption;
}
