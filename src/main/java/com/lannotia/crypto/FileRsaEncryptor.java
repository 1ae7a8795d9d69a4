package com.lannotia.crypto;

import com.lannotia.core.crypto.api.FileCipher;
import com.lannotia.core.crypto.error.UnsupportedVersionException;
import com.lannotia.io.IoUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.SecureRandom;

/**
 * FileRSAEncryptor<br>
 * Encrypts or decrypts the contents of an input file into an output file.
 */
public class FileRsaEncryptor extends StreamCrypter implements FileCipher {

	private File inputFile = null;
	private File outputFile = null;

	/**
	 * @param random
	 *            A secure random generator that is already seeded
	 */
	public FileRsaEncryptor(SecureRandom random) {
		super(random);
	}

	/**
	 * Accepts the file to be read from
	 */
	public void encryptFile(File inputFile) {
		this.inputFile = inputFile;
	}

	/**
	 * Accepts the file where the output data will be written to
	 */
	public void decryptFile(File outputFile) {
		this.outputFile = outputFile;
	}

	@Override
	public void flush() throws IOException {

		FileInputStream file = null;
		DataInputStream data = null;
		try {

			file = new FileInputStream(inputFile);
			data = new DataInputStream(file);

			super.setInput(data);
			// The header is parsed from the input file; the stream is closed afterwards, so later
			// calls reopen the file from its start.
			super.flush();

		} catch (IOException e) {
			throw e;
		} finally {
			IoUtils.closeQuietly(data);
			IoUtils.closeQuietly(file);
		}
	}

	@Override
	public void start() throws UnsupportedVersionException, IOException {
		crypt(true);
	}

	@Override
	public void finish() throws UnsupportedVersionException, IOException {
		crypt(false);
	}

	/**
	 * The input and output files must both be set; the output file is truncated on open.
	 */
	private void crypt(boolean encrypt) throws UnsupportedVersionException,
			IOException {

		FileInputStream fileIn = null;
		DataInputStream dataInputStream = null;
		FileOutputStream fileOut = null;
		DataOutputStream dataOut = null;
		try {

			fileIn = new FileInputStream(inputFile);
			dataInputStream = new DataInputStream(fileIn);

			fileOut = new FileOutputStream(outputFile);
			dataOut = new DataOutputStream(fileOut);

			super.setInput(dataInputStream);
			super.setOutput(dataOut);

			if (encrypt) {
				super.start();
			} else {
				super.finish();
			}

			// flush buffered data and sync it to disk
			dataOut.flush();
			fileOut.flush();
			// Flushing alone leaves data in the OS cache; sync forces it to the device before
			// returning.
			fileOut.getFD().sync();

		} catch (IOException e) {
			throw e;
		} catch (UnsupportedVersionException e) {
			throw e;
		} finally {

			// close each wrapper before its underlying stream
			IoUtils.closeQuietly(dataInputStream);
			IoUtils.closeQuietly(fileIn);

			IoUtils.closeQuietly(dataOut);
			IoUtils.closeQuietly(fileOut);
		}
	}

	@Override
	public void reset() {
		inputFile = null;
		outputFile = null;
		// The files are cleared before the base state, so no stale file survives a reset.
		super.reset();
	}
}
