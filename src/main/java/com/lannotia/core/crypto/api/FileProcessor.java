/*
 * Declares a Sized processor whose block size can be set before processFile reads a file with a
 * Key and returns bytes.
 */
package com.lannotia.core.crypto.api;

import com.lannotia.core.crypto.error.UnsupportedVersionException;

import java.io.File;
import java.io.IOException;

public interface FileProcessor extends Sized {

  public void setBlockSize(int size);
  
  public byte[] processFile(File file, Key key)
  throws UnsupportedVersionException, IOException;

}
