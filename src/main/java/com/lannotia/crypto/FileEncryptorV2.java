/*
 * Runs the superclass's stream operations over files. encryptFile and decryptFile only record the
 * input file (keyFile) and the output file (outputFile), and nothing is opened until flush, start
 * or finish runs. flush gives the superclass keyFile as its input only. start and finish both go
 * through process, which opens keyFile as input and outputFile as output and then calls the
 * matching superclass method. Both files must be set before start or finish, and reset drops them
 * along with the superclass state.
 */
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

public class FileEncryptorV2
extends AbstractRsaEncryptor
implements FileCipher
{
	private File keyFile = null;
	private File outputFile = null;
	
	
	public FileEncryptorV2(SecureRandom random)
	{
		super(random);
	}
	
	
	/**
	 * Only stores the file; flush, start and finish later open it as the input stream.
	 */
	public void encryptFile(File byteFile)
	{
		this.keyFile = byteFile;
	}
	
	
	public void decryptFile(File outFile)
	{
		this.outputFile = outFile;
	}
	
	
	@Override
	public void flush()
	throws
		IOException
	{
		FileInputStream fis = null;
		DataInputStream dis = null;
		
		try
		{
			fis = new FileInputStream(keyFile);
			dis = new DataInputStream(fis);

			super.setInput(dis);
			super.flush();
		}
		catch (IOException ioe)
		{
			throw ioe;
		}
		finally
		{
			IoUtils.closeQuietly(dis);
			IoUtils.closeQuietly(fis);
		}
	}
	

	@Override
	public void start()
	throws
		UnsupportedVersionException,
		IOException
	{
		process(true);
	}
	
	
	@Override
	public void finish()
	throws
		UnsupportedVersionException,
		IOException
	{
		process(false);
	}
	
	
	private void process(boolean encrypt)
	throws
		UnsupportedVersionException,
		IOException
	{
		FileInputStream fis = null;
		DataInputStream dis = null;
		
		FileOutputStream fos = null;
		DataOutputStream dos = null;
		
		try
		{
			fis = new FileInputStream(keyFile);
			dis = new DataInputStream(fis);
			
			fos = new FileOutputStream(outputFile);
			dos = new DataOutputStream(fos);
			
			super.setInput(dis);
			super.setOutput(dos);
			
			if (encrypt)
			{
				super.start();
			}
			else
			{
				super.finish();
			}
			
			// Flushing both streams and syncing the descriptor pushes the written bytes to the
			// device before the finally block closes them.
			dos.flush();
			fos.flush();
			fos.getFD().sync();
		}
		catch (IOException ioe)
		{
			throw ioe;
		}
		catch(UnsupportedVersionException usve)
		{
			throw usve;
		}
		finally
		{
			IoUtils.closeQuietly(dis);
			IoUtils.closeQuietly(fis);
			
			IoUtils.closeQuietly(dos);
			IoUtils.closeQuietly(fos);
		}
	}
	
	
	@Override
	public void reset()
	{
		keyFile = null;
		outputFile = null;
		
		super.reset();
	}
}
