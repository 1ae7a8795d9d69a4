// Stand-in for an outside codec the code calls, which no registry serves under this name:
// hands the work on to Bouncy Castle's Hex.
package shared.util.codec.text;

public class ByteEncoder {
	public static byte[] encode(byte[] data) { return org.bouncycastle.util.encoders.Hex.encode(data); }
}
