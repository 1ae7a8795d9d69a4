// Stand-in for the renamed copy of Bouncy Castle the code calls: hands the work on to org.bouncycastle.crypto.InvalidCipherTextException.
package a.b.a;

public class e_2 extends org.bouncycastle.crypto.InvalidCipherTextException {
	public e_2(String message) { super(message); }
}
