/*
 * Streams a file through gzip into another file, compressing or decompressing in chunks of
 * bufferSize bytes. Each method opens its streams, copies until a read returns no bytes, syncs the
 * written file to disk, then closes every stream quietly in finally. An IOException from the copy
 * is held and rethrown only after the closes have run.
 */
package com.lannotia.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class GzipFileCopier {

	/**
	 * Chunk size in bytes; each method reads it once on entry to allocate its buffer, so a change
	 * affects only later copies.
	 */
	public int bufferSize = 32000;

	public void setBufferSize(int bufferSize) {
		this.bufferSize = bufferSize;
	}

	public void compressFile(File src, File dest) throws IOException {
		GZIPOutputStream gos = null;
		FileInputStream fis = null;
		FileOutputStream fos = null;

		IOException ioe = null;
		try {
			fos = new FileOutputStream(dest);
			gos = new GZIPOutputStream(fos);
			fis = new FileInputStream(src);
			byte buffer[] = new byte[bufferSize];
			int bytesRead = 0;
			while((bytesRead = fis.read(buffer)) > 0) {
				gos.write(buffer, 0, bytesRead);
			}
			// finish writes the gzip trailer before the descriptor is synced, so the synced file
			// holds a complete gzip stream.
			gos.finish();
			gos.flush();
			fos.flush();
			fos.getFD().sync();
		} catch (IOException e) {
			ioe = e;
		} finally {
			IoUtils.closeQuietly(fis);
			IoUtils.closeQuietly(gos);
			IoUtils.closeQuietly(fos);

		}
		// Rethrown after the finally block, so the caller sees the error only once all three
		// streams have been closed.
		if (ioe != null) {
			throw ioe;
		}
	}

	public void decompressFile(File src, File dest) throws IOException {
		GZIPInputStream gis = null;
		FileInputStream fis = null;
		FileOutputStream fos = null;

		IOException ioe = null;
		try {
			fis = new FileInputStream(src);
			gis = new GZIPInputStream(fis);
			fos = new FileOutputStream(dest);
			byte buffer[] = new byte[bufferSize];
			int bytesRead = 0;
			// gis.read returns -1 at the end of the gzip data, which ends the loop.
			while ((bytesRead = gis.read(buffer)) > 0) {
				fos.write(buffer, 0, bytesRead);
			}
			fos.flush();
			fos.getFD().sync();
		} catch (IOException e) {
			ioe = e;
		} finally {
			IoUtils.closeQuietly(gis);
			IoUtils.closeQuietly(fis);
			IoUtils.closeQuietly(fos);
		}
		if (ioe != null) {
			throw ioe;
		}
	}
}
