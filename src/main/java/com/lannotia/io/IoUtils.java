/*
 * Static helpers for byte and file I/O, charset checks, exception text and property listings.
 * closeQuietly is what writeFile, readFile and GzipFileCopier call in their finally blocks, so a
 * failing close does not replace the result of the work. readChunk loops over short reads, and
 * formatProperties builds the sorted report that getSystemPropertiesText returns for the JVM's
 * properties.
 */
package com.lannotia.io;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

public class IoUtils {
	public static char newlineChar = '\n';
	public static char tabChar = '\t';
	public static char carriageReturnChar = '\r';
	
	public static String crlf = "\r\n";
	/**
	 * Read once at class load; "\n" is used when the property is unset.
	 */
	public static String lineSeparator = System.getProperty("line.separator", "\n");
	
	
	/**
	 * Finds the platform default encoding by asking a throwaway writer which one it picked; the
	 * name comes back in the writer's own naming, which can differ from Charset names.
	 */
	public static String defaultEncoding() {
		return new OutputStreamWriter(new ByteArrayOutputStream()).getEncoding();
	}
	
	/**
	 * Charset.isSupported throws for a malformed name; that case is turned into false so callers
	 * get a plain yes or no.
	 */
	public static boolean isCharsetSupported(String s) {
		try {
			return Charset.isSupported(s);
		} catch (IllegalCharsetNameException e) {
			return false;
		}
	}
	
	
	
	public static String stackTraceToString(Exception e) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		e.printStackTrace(pw);
		return sw.toString();
	}
	
	public static void closeQuietly(OutputStream os) {
		if (os != null) {
			try {
				os.close();
			} catch (IOException ignore) {}
		}
	}
	public static void closeQuietly(InputStream is) {
		if (is != null) {
			try {
				is.close();
			} catch (IOException ignore) {}
		}
	}

	/**
	 * Reads until length bytes are in the buffer or the input ends, as one read may return fewer
	 * bytes than asked; returns the count, or -1 when the input ended before any byte.
	 */
	public static int readChunk(InputStream in, byte[] buffer, int length) throws IOException {
		int total = 0;
		int count;
		// Example: length 10 with reads of 4 then 6 bytes ends with total 10 after two calls;
		// reads of 4 then -1 end with total 4.
		while (total < length && (count = in.read(buffer, total, length - total)) != -1) {
			total += count;
		}
		// A total of 0 means the first read hit end of input, which is reported as -1; a length of
		// 0 also skips the loop and gives -1.
		return total == 0 ? -1 : total;
	}

	/**
	 * Text after the last dot: "a.tar.gz" gives "gz", "README" gives "", and "name." gives "".
	 */
	public static final String getFileExtension(String filename) {
		int index = filename.lastIndexOf('.');
		if (index == -1) {
			return "";
		}
		return filename.substring(index + 1);
	}
	
	public static void writeFile(File file, byte[] bytes, boolean sync) throws IOException {
		FileOutputStream fos = null;
		BufferedOutputStream bos = null;
		try {
			fos = new FileOutputStream(file);
			bos = new BufferedOutputStream(fos);
			bos.write(bytes, 0, bytes.length);
			// The buffered bytes must reach the file stream before the optional sync, or the
			// synced file would lack them.
			bos.flush();
			fos.flush();
			if (sync) {
				fos.getFD().sync();
			}
		} catch (IOException e) {
			throw e;
		} finally {
			closeQuietly(bos);
			closeQuietly(fos);
		}
	}
	
	public static byte[] readFile(File file) throws IOException {
		File iFile = file;
		InputStream is = null;
		// The buffer is sized from the file length at call time, cast to int.
		byte[] buffer = new byte[(int) iFile.length()];
		BufferedInputStream bis = null;
		try {
			bis = new BufferedInputStream(new FileInputStream(file));
			bis.read(buffer, 0, buffer.length);
		} catch (IOException e) {
			throw e;
		} finally {
			closeQuietly(bis);
			closeQuietly(is);
		}
		return buffer;
	}
	
	public static StringBuffer formatProperties(Properties properties, String title) {
		StringBuffer sb = new StringBuffer("##################################");
		// Keys are copied into a TreeSet so the listing comes out sorted; the cast in the loop
		// needs every key to be a String.
		Set<?> keySet = new TreeSet<Object>(properties.keySet());
		Iterator<?> propertyIterator =  keySet.iterator();
		String key = "";
		
		sb.append(newlineChar);
		sb.append(title);
		sb.append(newlineChar);
		sb.append("##################################");
		sb.append(newlineChar);
		while (propertyIterator.hasNext()) {
			key = (String) propertyIterator.next();
			// Output is a header line, the title, a second header line, then one key=value line
			// per property.
			sb.append("\n");
			sb.append(key);
			sb.append("=");
			// getProperty gives the "" default for a key whose value is not a String.
			sb.append(properties.getProperty(key, ""));
		}
		return sb;
	}
	
	public static StringBuffer getSystemPropertiesText() {
		Properties systemProperties = System.getProperties();
		return formatProperties(systemProperties, "System Properties");
	}
	
	private IoUtils() {
	}

}
