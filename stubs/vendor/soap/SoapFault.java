/* Stand-in for kSOAP 1.2's SoapFault under its readable name; faultString is a.c.f's b. */
package vendor.soap;

public class SoapFault extends a.c.f {
    public final String faultString;

    public SoapFault(String faultString) {
        super(faultString);
        this.faultString = faultString;
    }
}
