// Stand-in for an outside codec the code calls, which no registry serves under this name:
// hands the work on to Bouncy Castle's Hex.
package lib.util.codec.text;

public class TextDecoder {
	public static byte[] decode(byte[] data) { return org.bouncycastle.util.encoders.Hex.decode(data); }
}
