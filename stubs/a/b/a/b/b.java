// Stand-in for the renamed copy of Bouncy Castle the code calls: hands the work on to org.bouncycastle.crypto.engines.AESLightEngine.
package a.b.a.b;

public class b extends org.bouncycastle.crypto.engines.AESLightEngine implements a.b.a.i {
}
