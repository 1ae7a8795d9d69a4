// Stand-in for the renamed copy of Bouncy Castle the code calls: hands the work on to org.bouncycastle.crypto.CipherParameters.
package a.b.a;

public interface g_2 extends org.bouncycastle.crypto.CipherParameters {
}
