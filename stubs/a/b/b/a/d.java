// Stand-in for the renamed copy of Bouncy Castle the code calls: hands the work on to org.bouncycastle.util.encoders.Base64.
package a.b.b.a;

public class d extends org.bouncycastle.util.encoders.Base64 {
	public static byte[] a(byte[] data) { return encode(data); }
	public static byte[] b(byte[] data) { return decode(data); }
	public static byte[] a(String data) { return decode(data); }
}
