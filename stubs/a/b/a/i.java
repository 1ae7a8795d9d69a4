// Stand-in for the renamed copy of Bouncy Castle the code calls: hands the work on to org.bouncycastle.crypto.BlockCipher.
package a.b.a;

public interface i extends org.bouncycastle.crypto.BlockCipher {
	default int a() { return getBlockSize(); }
	default void b() { reset(); }
}
