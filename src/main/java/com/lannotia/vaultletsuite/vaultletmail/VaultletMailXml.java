/*
 * Converts a mail message to and from XML bytes with the JavaBeans XMLEncoder and XMLDecoder. The
 * class has only static methods and cannot be instantiated.
 */
package com.lannotia.vaultletsuite.vaultletmail;

import com.lannotia.vaultletsuite.ejb.interfaces.VaultletMailData;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.xml.sax.SAXException;

public class VaultletMailXml {

    private static boolean debug = false;

    private VaultletMailXml() {

    }

    public static byte[] toXml(VaultletMailData src) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        XMLEncoder xe = new XMLEncoder(baos);
        xe.writeObject(src);
        // The encoder writes its document when closed, so close must come before the bytes are
        // read.
        xe.close();

        return baos.toByteArray();
    }

    /**
     * Decodes a message written by toXml; any decoding failure is wrapped in a SAXException
     */
    public static VaultletMailData fromXml(byte[] data) throws SAXException {
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        XMLDecoder xd = new XMLDecoder(bais);
        VaultletMailData rval;
        try {
            // Reads only the first object in the document. Any exception here, including a failed
            // cast, surfaces as SAXException.
            rval = (VaultletMailData) xd.readObject();
        } catch (Exception ex) {
            throw new SAXException(ex);
        }
        return rval;
    }
}
