/*
 * Adds to the Processor contract encryption and decryption of a whole File.
 */
package com.lannotia.core.crypto.api;

import java.io.File;

public interface FileCipher extends Processor {

  public void encryptFile(File file);
  
  public void decryptFile(File file);

}
