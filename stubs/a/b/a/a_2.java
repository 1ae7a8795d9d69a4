// Stand-in for the renamed copy of Bouncy Castle the code calls: hands the work on to org.bouncycastle.crypto.Digest.
package a.b.a;

public interface a_2 extends org.bouncycastle.crypto.Digest {
	default void a(byte[] in, int off, int len) { update(in, off, len); }
	default void a(byte in) { update(in); }
	default int a() { return getDigestSize(); }
	default int a(byte[] out, int off) { return doFinal(out, off); }
	default void b() { reset(); }
}
