// Stand-in for the renamed copy of Bouncy Castle the code calls: hands the work on to org.bouncycastle.crypto.generators.RSAKeyPairGenerator.
package a.b.a.d;

import java.math.BigInteger;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;

public class a_2 extends org.bouncycastle.crypto.generators.RSAKeyPairGenerator {
	public void a(org.bouncycastle.crypto.KeyGenerationParameters params) { init(params); }

	/**
	 * Bouncy Castle asks each prime to square to at least 2^(strength-1), which the smaller prime
	 * of an odd strength (the program asks for 2055 bits) never does; each prime is held to
	 * sqrt(2) * 2^(bitlength-1) of its own length instead, so p * q always has the full strength.
	 */
	@Override
	protected BigInteger chooseRandomPrime(int bitlength, BigInteger e, BigInteger sqrdBound) {
		return super.chooseRandomPrime(bitlength, e, BigInteger.ONE.shiftLeft(2 * bitlength - 1));
	}

	public a.b.a.f_2 a() {
		AsymmetricCipherKeyPair pair = generateKeyPair();
		RSAKeyParameters pub = (RSAKeyParameters) pair.getPublic();
		RSAPrivateCrtKeyParameters priv = (RSAPrivateCrtKeyParameters) pair.getPrivate();
		return new a.b.a.f_2(new a.b.a.f.c(false, pub.getModulus(), pub.getExponent()),
			new a.b.a.f.d(priv.getModulus(), priv.getPublicExponent(), priv.getExponent(), priv.getP(),
				priv.getQ(), priv.getDP(), priv.getDQ(), priv.getQInv()));
	}
}
