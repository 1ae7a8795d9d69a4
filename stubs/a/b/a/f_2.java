// Stand-in for the renamed copy of Bouncy Castle the code calls: hands the work on to org.bouncycastle.crypto.AsymmetricCipherKeyPair.
package a.b.a;

public class f_2 extends org.bouncycastle.crypto.AsymmetricCipherKeyPair {
	public f_2(a.b.a.f.c publicKey, a.b.a.f.d privateKey) { super(publicKey, privateKey); }
	public Object a() { return getPublic(); }
	public Object b() { return getPrivate(); }
}
