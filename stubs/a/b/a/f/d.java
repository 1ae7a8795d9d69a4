// Stand-in for the renamed copy of Bouncy Castle the code calls: hands the work on to org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters.
package a.b.a.f;

import java.math.BigInteger;

public class d extends org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters {
	public d(BigInteger modulus, BigInteger publicExponent, BigInteger privateExponent, BigInteger p,
			BigInteger q, BigInteger dP, BigInteger dQ, BigInteger qInv) {
		super(modulus, publicExponent, privateExponent, p, q, dP, dQ, qInv);
	}
	public BigInteger a() { return getModulus(); }
	public BigInteger b() { return getExponent(); }
	public BigInteger c() { return getPublicExponent(); }
	public BigInteger d() { return getP(); }
	public BigInteger e() { return getQ(); }
	public BigInteger f() { return getDP(); }
	public BigInteger g() { return getDQ(); }
	public BigInteger h() { return getQInv(); }
}
