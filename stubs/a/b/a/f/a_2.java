// Stand-in for the renamed copy of Bouncy Castle the code calls: hands the work on to org.bouncycastle.crypto.params.RSAKeyGenerationParameters.
package a.b.a.f;

import java.math.BigInteger;
import java.security.SecureRandom;

public class a_2 extends org.bouncycastle.crypto.params.RSAKeyGenerationParameters {
	public a_2(BigInteger publicExponent, SecureRandom random, int strength, int certainty) {
		super(publicExponent, random, strength, certainty);
	}
}
