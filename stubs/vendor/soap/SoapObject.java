/* Stand-in for kSOAP 1.2's SoapObject under its readable name; the work is in a.c.i. */
package vendor.soap;

public class SoapObject extends a.c.i {
    public SoapObject(String namespace, String name) {
        super(namespace, name);
    }
}
