// Stand-in for the renamed copy of Bouncy Castle the code calls: hands the work on to org.bouncycastle.crypto.params.KeyParameter.
package a.b.a.f;

public class g extends org.bouncycastle.crypto.params.KeyParameter {
	public g(byte[] key) { super(key); }
}
