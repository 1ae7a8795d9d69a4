// Stand-in for the renamed copy of Bouncy Castle the code calls: hands the work on to org.bouncycastle.asn1.pkcs.RSAPrivateKeyStructure.
package a.b.c.a;

import java.math.BigInteger;

@SuppressWarnings("deprecation")
public class b extends org.bouncycastle.asn1.pkcs.RSAPrivateKeyStructure {
	public b(BigInteger modulus, BigInteger publicExponent, BigInteger privateExponent, BigInteger prime1,
			BigInteger prime2, BigInteger exponent1, BigInteger exponent2, BigInteger coefficient) {
		super(modulus, publicExponent, privateExponent, prime1, prime2, exponent1, exponent2, coefficient);
	}
	public b(org.bouncycastle.asn1.ASN1Sequence seq) { super(seq); }
	public org.bouncycastle.asn1.ASN1Primitive a() { return toASN1Primitive(); }
	public BigInteger b() { return getModulus(); }
	public BigInteger c() { return getPublicExponent(); }
	public BigInteger d() { return getPrivateExponent(); }
	public BigInteger g() { return getPrime1(); }
	public BigInteger h() { return getPrime2(); }
	public BigInteger i() { return getExponent1(); }
	public BigInteger j() { return getExponent2(); }
	public BigInteger k() { return getCoefficient(); }
}
