// Stand-in for an outside codec the code calls, which no registry serves under this name:
// hands the work on to Bouncy Castle's Base64.
package lib.codec.binary.text;

public class Codec {
	public static byte[] decode(byte[] data) { return org.bouncycastle.util.encoders.Base64.decode(data); }
}
