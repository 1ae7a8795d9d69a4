// Stand-in for the renamed copy of Bouncy Castle the code calls: hands the work on to org.bouncycastle.crypto.params.ParametersWithIV.
package a.b.a.f;

public class e extends org.bouncycastle.crypto.params.ParametersWithIV {
	public e(org.bouncycastle.crypto.CipherParameters params, byte[] iv) { super(params, iv); }
}
