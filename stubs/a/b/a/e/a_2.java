// Stand-in for the renamed copy of Bouncy Castle the code calls: hands the work on to org.bouncycastle.crypto.digests.MD5Digest.
package a.b.a.e;

public class a_2 extends org.bouncycastle.crypto.digests.MD5Digest implements a.b.a.a_2 {
}
