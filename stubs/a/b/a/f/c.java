// Stand-in for the renamed copy of Bouncy Castle the code calls: hands the work on to org.bouncycastle.crypto.params.RSAKeyParameters.
package a.b.a.f;

import java.math.BigInteger;

public class c extends org.bouncycastle.crypto.params.RSAKeyParameters {
	public c(boolean isPrivate, BigInteger modulus, BigInteger exponent) { super(isPrivate, modulus, exponent); }
	public BigInteger a() { return getModulus(); }
	public BigInteger b() { return getExponent(); }
}
