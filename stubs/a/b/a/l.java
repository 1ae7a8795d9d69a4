// Stand-in for the renamed copy of Bouncy Castle the code calls: hands the work on to org.bouncycastle.crypto.DataLengthException.
package a.b.a;

public class l extends org.bouncycastle.crypto.DataLengthException {
	public l(String message) { super(message); }
}
