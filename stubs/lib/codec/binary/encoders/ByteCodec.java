// Stand-in for an outside codec the code calls, which no registry serves under this name:
// hands the work on to Bouncy Castle's Base64.
package lib.codec.binary.encoders;

public class ByteCodec {
	public static byte[] encode(byte[] data) { return org.bouncycastle.util.encoders.Base64.encode(data); }
	public static byte[] decode(byte[] data) { return org.bouncycastle.util.encoders.Base64.decode(data); }
}
