/*
 * Stand-in for the renamed kSOAP 1.2 SoapObject (no registry serves it): a named, ordered
 * list of properties. vendor.soap.SoapObject is the same class under its readable name.
 */
package a.c;

import java.util.Vector;

public class i {
    final String ns;
    final String name;
    final Vector<String> names = new Vector<String>();
    final Vector<Object> values = new Vector<Object>();

    public i(String namespace, String name) {
        this.ns = namespace;
        this.name = name;
    }

    public i addProperty(String n, Object v) {
        names.add(n);
        values.add(v);
        return this;
    }

    /** null when there is no property of that name. */
    public Object getProperty(String n) {
        int k = names.indexOf(n);
        return k < 0 ? null : values.get(k);
    }

    public Object getProperty(int k) {
        return values.get(k);
    }

    public i a(String n, Object v) {
        return addProperty(n, v);
    }

    public Object a(String n) {
        return getProperty(n);
    }

    public String getName() {
        return name;
    }

    public String getNamespace() {
        return ns;
    }
}
