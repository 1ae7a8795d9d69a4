package com.lannotia.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import com.lannotia.core.error.BaseException;

public class GzipCodec {

	private GzipCodec() { }

	/**
	 * Gzips the buffer; input larger than 10,485,760 bytes is rejected.
	 */
	public static byte[] compress(byte[] buffer) throws BaseException, IOException {
		ByteArrayOutputStream baos = null;
		GZIPOutputStream gzos = null;
		try {
			// 10,485,760 bytes is 10 × 1024 × 1024.
			if (buffer.length > 10485760) {
				throw new BaseException("input size [" + buffer.length
						+ "] exceeds maximum size [" + 10485760 + "]");
			}
			baos = new ByteArrayOutputStream();
			gzos = new GZIPOutputStream(baos);
			gzos.write(buffer);
		} catch (IOException ex) {
			throw new IOException("Unable to zip up content: " + ex.getMessage());
		} finally {
			try {
				if (gzos != null) {
					// Closing the gzip stream writes the trailer; toByteArray must run after this
					// or the output is truncated.
					gzos.close();
				}
			} catch (IOException ignore) {}
			try {
				if (baos != null) {
					baos.close();
				}
			} catch (IOException ignore) {}
		}
		return baos.toByteArray();
	}

	public static byte[] decompress(byte[] buffer) throws BaseException, IOException {
		ByteArrayInputStream bis = null;
		GZIPInputStream gzis = null;
		byte[] bOut = null;
		try {
			// 10,485,760 × 1.5 = 15,728,640 bytes allowed as compressed input, though the message
			// reports the smaller limit.
			int maxInputSize = (int) (10485760 * 1.5f);
			if (buffer.length > maxInputSize) {
				throw new BaseException("input size [" + buffer.length
						+ "] exceeds maximum size [" + 10485760 + "]");
			}
			// first pass counts the decompressed bytes, second pass copies them
			bis = new ByteArrayInputStream(buffer);
			gzis = new GZIPInputStream(bis);

			int count = 0;
			int b;
			// The output size is unknown from the gzip header here, so the stream is decoded once
			// to size the array exactly and again to fill it. compress() takes no more than
			// 10,485,760 bytes, so larger content is refused rather than counted on.
			while ((b = gzis.read()) != -1) {
				if (++count > 10485760) {
					throw new BaseException("output size exceeds maximum size [" + 10485760 + "]");
				}
			}
			bOut = new byte[count];
			bis = new ByteArrayInputStream(buffer);
			gzis = new GZIPInputStream(bis);

			count = 0;
			int temp;
			while ((temp = gzis.read()) != -1) {
				bOut[count++] = (byte) temp;
			}
		} catch (EOFException ex) {
			throw new IOException("Unexpected EOF encountered in byte[] WTF?!?");
		} catch (IOException ex) {
			throw new IOException("Unable to unzip content: " + ex.getMessage());
		} finally {
			try {
				if (gzis != null) {
					gzis.close();
				}
			} catch (IOException ignore) {}
			try {
				if (bis != null) {
					bis.close();
				}
			} catch (IOException ignore) {}
		}
		return bOut;
	}

}
