// Stand-in for the renamed copy of Bouncy Castle the code calls: hands the work on to org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher
// (PKCS7 padding); a bad padding reaches the code as e_2.
package a.b.a.c;

import org.bouncycastle.crypto.InvalidCipherTextException;

public class b extends org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher {
	public b(org.bouncycastle.crypto.BlockCipher cipher) { super(cipher); }
	public void a(boolean forEncryption, org.bouncycastle.crypto.CipherParameters params) { init(forEncryption, params); }
	public int a(int len) { return getOutputSize(len); }
	public int a(byte[] in, int inOff, int len, byte[] out, int outOff) { return processBytes(in, inOff, len, out, outOff); }
	public int a(byte[] out, int outOff) throws a.b.a.e_2 {
		try {
			return doFinal(out, outOff);
		} catch (InvalidCipherTextException e) {
			throw new a.b.a.e_2(e.getMessage());
		}
	}
	public void b() { reset(); }
}
