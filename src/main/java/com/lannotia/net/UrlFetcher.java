/*
 * Downloads a URL's content as bytes, as text, or as a Properties set. fetchBytes needs the server
 * to report a content length, reads in 4096-byte chunks and fails once more bytes arrive than that
 * length; loadProperties parses its result. fetchText accepts an unknown length and decodes with
 * the platform default charset.
 */
package com.lannotia.net;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Properties;

public class UrlFetcher {

	/**
	 * Stays -1 until a fetchBytes call reads a whole body, then holds the constant 200; the value
	 * is not read from the connection.
	 */
	private int responseCode = -1;
	
	public Properties loadProperties(String url) throws FetchException, IOException {
		URL propertiesUrl = new URL(url);
		byte[] bytes = fetchBytes(propertiesUrl);
		ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
		Properties p = new Properties();
		// Properties.load reads the bytes as ISO 8859-1, with backslash escapes.
		p.load(bais);
		return p;
		
	}
    
	public byte[] fetchBytes(URL url) throws FetchException, IOException {
        InputStream istream = null;
        BufferedInputStream b_istream = null;
        URLConnection pgeConnection = null;
        byte[] rv = null;
        
        pgeConnection = url.openConnection();
        try {
        	pgeConnection.connect();
        } catch (IOException ioe) {
        	// The connect failure becomes a FetchException with no message or cause.
        	throw new FetchException();
        }
        int len = pgeConnection.getContentLength();
        // A length of 0 passes and yields an empty array; -1 means unknown and takes the else
        // branch.
        if (len >= 0) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            istream = pgeConnection.getInputStream();
            b_istream = new BufferedInputStream(istream);
            try {
                int read;
                while ((read = b_istream.read(chunk)) != -1) {
                    // Example: with len 5000, a first chunk of 4096 then a read of 1000 gives 5096
                    // > 5000 and fails; fewer bytes than len are accepted.
                    if (baos.size() + read > len) {
                        throw new IOException("The server sent more data than its reported file size");
                    }
                    baos.write(chunk, 0, read);
                }
            } finally {
                b_istream.close();
                istream.close();
            }
            rv = baos.toByteArray();
            responseCode = 200;
        } else {
        	// Throw exception to be handled by caller
        	throw new IOException("The server is unable to report a valid file size");
        }
        return rv;
    }
	

    public StringBuffer fetchText(URL url) throws IOException {
        InputStream istream = null;
        BufferedReader b_istream = null;
        URLConnection pgeConnection = null;
        StringBuffer rv = null;
        try {
            pgeConnection = url.openConnection();
            int len = pgeConnection.getContentLength();
            // The length only presizes the buffer; it counts bytes while the buffer holds chars,
            // and the read loop is not bounded by it.
            if (len != -1) {
                rv = new StringBuffer(len);
            } else {
                rv = new StringBuffer();
            }
            istream = pgeConnection.getInputStream();
            // InputStreamReader with no charset argument decodes using the platform default.
            b_istream = new BufferedReader(new InputStreamReader(istream));
            int temp;
            while ((temp = b_istream.read()) != -1) {
                rv.append((char) temp);
            }
            b_istream.close();
            istream.close();
        } catch (IOException e) {
        	// rethrow
        	throw e;
        }
        return rv;
    }
}
