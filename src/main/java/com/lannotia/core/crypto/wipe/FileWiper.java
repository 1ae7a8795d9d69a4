package com.lannotia.core.crypto.wipe;

import com.lannotia.io.IoUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.SecureRandom;

/**
 * Overwrites a file with random bytes over several passes, then deletes it.
 */
public class FileWiper {
  
  // Fields - Configuration
  
  private int bufferSize;
  
  private int passes;
  
  private boolean verbose;
  

  // Fields
  
  private SecureRandom random;
  
  
  // Constructors

  public FileWiper()
  {
    // The defaults are three passes of 1 KiB writes.
    bufferSize = 1024;
    passes = 3;
    random = new SecureRandom();
  }

    
  // Public Methods
  
  /**
   * Sets the number of times the file will be wiped
   * before it is actually deleted.
   *  
   *@param passes  Number of times the file is filled with noise.
   */
  public void setPasses(int passes) {
    this.passes = passes;
  }

  /**
   * Sets the number of bytes which a single write of
   * noise will comprise.  Each pass writes this buffer
   * as many times as needed to cover the whole file.
   *  
   *@param bufferSize  Number of bytes which will be written
   *                   per write.
   */
  public void setBufferSize(int bufferSize) {
    this.bufferSize = bufferSize;
  }
  
  /**
   * Wipes a single plaintext file -- overwriting it with random
   * noise.
   * <p>
   * Eventually, the file is deleted.  Upon failure of the 
   * initial <code>delete</code> the file is marked for
   * deletion upon exit.
   * 
   *@param fileToBeShredded  File into which the ASCII form 
   *                     of the plaintext is stored
   *@return  True if eventual deletion was successful --
   *         otherwise False if marked for deletion on
   *         exit.
   *@throws IOException  If the plaintext file cannot be 
   *                   successfully overwritten with bytes 
   *                   from random.  
   */
  public boolean shred(File fileToBeShredded)
  throws IOException
  {
    // Returns true only if the immediate delete succeeded.
    boolean rvr = false;
    // Empty files skip overwriting and go straight to deletion.
    if (fileToBeShredded.length() > 0)
    {
      randomizeFile(fileToBeShredded);
    }
    if (fileToBeShredded.delete() == false)
    {
      // A file that cannot be deleted now is scheduled for removal when the JVM exits, and the
      // method returns false.
      fileToBeShredded.deleteOnExit();
    }
    else
    {
      rvr = true;
    }
    return rvr;
  }
  
  public void randomizeFile(File fileToBeZeroed) 
  throws IOException
  {
    if (verbose) System.out.println("randomizeFile() called... ");
    
    FileOutputStream fos = null;
    try
    {
      // Each pass draws a fresh random buffer, so no two passes write the same noise.
      for (int pass = 0; pass < passes; pass++)
      {      
        byte[] randomBytes = new byte[bufferSize];
        random.nextBytes(randomBytes);

        // Always rounds up by one extra write. For example, a 2048-byte file with a 1024-byte
        // buffer gets 3 writes, so 3072 bytes. The file therefore grows past its original length.
        long totalWrites = ((fileToBeZeroed.length() / randomBytes.length) + 1);
        if (verbose)
        {
          System.out.println("fileToBeZeroed [" + fileToBeZeroed.getAbsolutePath() + "]");
          System.out.println("fileToBeZeroed.length [" + fileToBeZeroed.length() + "]");
          System.out.println("writes [" + totalWrites + "] of length [" + randomBytes.length 
              + "] necessary to completely overwrite file");
        }

        // Opened through a RandomAccessFile, which does not truncate, so the noise overwrites the
        // file's own blocks from its start; closing the stream closes the file too.
        fos = new FileOutputStream(new RandomAccessFile(fileToBeZeroed, "rw").getFD());
        for (long i = 0; i < totalWrites; i++)
        {
          fos.write(randomBytes);
        }
        fos.flush();
        // Forces the bytes to the device before the next pass overwrites them.
        fos.getFD().sync();
        IoUtils.closeQuietly(fos);
        // Set to null so the finally block does not close the stream a second time.
        fos = null;
      }
      if (verbose) System.out.println("randomizeFile() called... DONE!");
    }
    catch (IOException e)
    {
      throw e;
    }
    finally
    {
      IoUtils.closeQuietly(fos);
      fos = null;
    }
  }

}
