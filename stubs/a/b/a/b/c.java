// Stand-in for the renamed copy of Bouncy Castle the code calls: hands the work on to org.bouncycastle.crypto.engines.AESEngine.
package a.b.a.b;

public class c extends org.bouncycastle.crypto.engines.AESEngine implements a.b.a.i {
}
