// Stand-in for the renamed copy of Bouncy Castle the code calls: hands the work on to org.bouncycastle.util.encoders.Hex.
package a.b.b.a;

public class a_2 extends org.bouncycastle.util.encoders.Hex {
	public static byte[] a(byte[] data) { return encode(data); }
	public static byte[] b(byte[] data) { return decode(data); }
}
