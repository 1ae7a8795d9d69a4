// Stand-in for the renamed copy of Bouncy Castle the code calls: hands the work on to org.bouncycastle.crypto.encodings.PKCS1Encoding.
package a.b.a.g;

public class a_2 extends org.bouncycastle.crypto.encodings.PKCS1Encoding implements a.b.a.k {
	public a_2(org.bouncycastle.crypto.AsymmetricBlockCipher cipher) { super(cipher); }
}
