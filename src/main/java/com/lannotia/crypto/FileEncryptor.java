package com.lannotia.crypto;

import com.lannotia.core.crypto.api.FileCipher;
import com.lannotia.core.crypto.error.UnsupportedVersionException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.SecureRandom;

/**
 * Runs the encryptor on files: bytes are read from the input file
 * and written to the output file.
 */
public class FileEncryptor extends AbstractGenEncryptor implements FileCipher {
	private File inputFile = null;
	private File outputFile = null;
	
	public FileEncryptor(SecureRandom random) {
		super(random);
	}

	/**
	 * Sets the file the bytes are read from.
	 * @param file the input file
	 */
	public void encryptFile(File file) {
		// Sets the file read by both start() and finish(); despite the name, it is not used only
		// for encryption.
		this.inputFile = file;
	}

	/**
	 * Sets the file the processed bytes are written to.
	 * @param file the output file
	 */
	public void decryptFile(File file) {
		// Sets the file written by both start() and finish().
		this.outputFile = file;
	}

	/**
	 * Reads the metadata header from the input file. The file is closed afterwards.
	 * @throws IOException
	 */
	@Override
	public void flush() throws IOException {
		FileInputStream fileInput = null;
		DataInputStream dataInputStream = null;		
		try {
			// Opens and closes its own stream, so a later start() or finish() reads the file again
			// from its first byte.
			fileInput = new FileInputStream(inputFile);
			dataInputStream = new DataInputStream(fileInput);
			super.setInput(dataInputStream);
			super.flush();
		} catch(IOException ioe) {
			throw ioe;
		} finally {
			com.lannotia.io.IoUtils.closeQuietly(dataInputStream);
			com.lannotia.io.IoUtils.closeQuietly(fileInput);
		}
	}

	/**
	 * Encrypts the input file into the output file
	 * @throws UnsupportedVersionException
	 * @throws IOException
	 */
	@Override
	public void start() throws UnsupportedVersionException, IOException {
		process(true);
	}
	

	/**
	 * Decrypts the input file into the output file
	 * @throws UnsupportedVersionException
	 * @throws IOException
	 */
	@Override
	public void finish() throws UnsupportedVersionException, IOException {
		process(false);
	
	}
	
	private void process(boolean encryptMode) throws UnsupportedVersionException, IOException {
		FileInputStream fileInput = null;
		DataInputStream dataInputStream = null;
		FileOutputStream fileOutput = null;
		DataOutputStream dataOutputStream = null;
		try {
			fileInput = new FileInputStream(inputFile);
			dataInputStream = new DataInputStream(fileInput);
			// FileOutputStream truncates an existing output file here, even if processing later
			// fails.
			fileOutput = new FileOutputStream(outputFile);
			dataOutputStream = new DataOutputStream(fileOutput);
			super.setInput(dataInputStream);
			super.setOutput(dataOutputStream);			
			if (encryptMode) {
				super.start();
			} else {
				super.finish();
			}
			dataOutputStream.flush();
			fileOutput.flush();
			// Forces the written bytes to the storage device before the streams close. This is
			// skipped if an exception is thrown earlier.
			fileOutput.getFD().sync();
		} catch (IOException ioe) {
			throw ioe;
		} catch (UnsupportedVersionException e) {
			throw e;
		} finally {
			// Runs on every exit, so both files are closed even when processing fails.
			com.lannotia.io.IoUtils.closeQuietly(dataInputStream);
			com.lannotia.io.IoUtils.closeQuietly(fileInput);
			com.lannotia.io.IoUtils.closeQuietly(dataOutputStream);
			com.lannotia.io.IoUtils.closeQuietly(fileOutput);
		}
	
	}
	
	/**
	 * This object may be used again for encrypting or decrypting
	 * another File
	 */
	@Override
	public void reset() {
		// The files are cleared here and all other state in super.reset().
		inputFile = null;
		outputFile = null;
		super.reset();
	}

	
}
