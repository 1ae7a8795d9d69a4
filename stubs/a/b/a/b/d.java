// Stand-in for the renamed copy of Bouncy Castle the code calls: hands the work on to org.bouncycastle.crypto.engines.RSAEngine.
package a.b.a.b;

public class d extends org.bouncycastle.crypto.engines.RSAEngine implements a.b.a.k {
}
