/*
 * Stand-in for the renamed kSOAP 1.2 SoapFault: a fault read from a reply, b being its
 * faultstring. Unchecked, because the code catches it around calls that declare nothing.
 */
package a.c;

/**
 * Keeps only the faultstring; kSOAP's SoapFault also holds faultcode, faultactor and detail.
 */
public class f extends RuntimeException {
    public final String b;

    public f(String faultString) {
        super(faultString);
        b = faultString;
    }
}
