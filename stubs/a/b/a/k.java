// Stand-in for the renamed copy of Bouncy Castle the code calls: hands the work on to org.bouncycastle.crypto.AsymmetricBlockCipher;
// its exceptions reach the code as e_2 and l.
package a.b.a;

import org.bouncycastle.crypto.DataLengthException;
import org.bouncycastle.crypto.InvalidCipherTextException;

public interface k extends org.bouncycastle.crypto.AsymmetricBlockCipher {
	default void a(boolean forEncryption, org.bouncycastle.crypto.CipherParameters params) { init(forEncryption, params); }
	default byte[] a(byte[] in, int off, int len) throws e_2 {
		try {
			return processBlock(in, off, len);
		} catch (InvalidCipherTextException e) {
			throw new e_2(e.getMessage());
		} catch (DataLengthException e) {
			throw new l(e.getMessage());
		}
	}
}
