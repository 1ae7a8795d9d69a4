// Stand-in for the renamed copy of Bouncy Castle the code calls: hands the work on to org.bouncycastle.crypto.modes.CBCBlockCipher.
package a.b.a.a;

public class a_2 extends org.bouncycastle.crypto.modes.CBCBlockCipher implements a.b.a.i {
	public a_2(org.bouncycastle.crypto.BlockCipher cipher) { super(cipher); }
}
