// Stand-in for the renamed copy of Bouncy Castle the code calls: hands the work on to org.bouncycastle.crypto.digests.SHA512Digest.
package a.b.a.e;

public class d extends org.bouncycastle.crypto.digests.SHA512Digest implements a.b.a.a_2 {
}
