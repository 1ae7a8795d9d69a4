/*
 * Runs the inherited AbstractRsaEncryptor steps entirely in memory. setIv stores the input bytes.
 * start, finish and flush each wrap those bytes in a fresh DataInputStream and hand it to the
 * superclass. start and finish also capture the output in a new ByteArrayOutputStream, whose bytes
 * generateKey returns. setIv must come before any of these calls, and start or finish must run
 * before generateKey or reset, because both use output.
 */
package com.lannotia.crypto;

import com.lannotia.core.crypto.api.IvCipher;
import com.lannotia.core.crypto.wipe.SecureWipe;
import com.lannotia.core.crypto.error.UnsupportedVersionException;
import com.lannotia.io.IoUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.SecureRandom;

public class MemoryRecordStream extends AbstractRsaEncryptor implements IvCipher {

  /**
   * The array passed to setIv, kept as the same reference rather than a copy, so reset wipes the
   * caller's array too.
   */
  private byte[] data = null;
  private ByteArrayOutputStream output = null;

  
  public MemoryRecordStream(SecureRandom random) {
    super(random);
  }


  public void setIv(byte[] iv) {
    this.data = iv;
  }


  public byte[] generateKey() {
    // Returns a copy of the bytes written by the most recent start or finish only, because process
    // replaces output on each call.
    return output.toByteArray();
  }


  @Override
  public void flush() throws IOException {
    ByteArrayInputStream byteIn = null;
    DataInputStream dataIn = null;
    try {
      // A new stream over data on every call, so earlier reads never consume the input.
      byteIn = new ByteArrayInputStream(data);
      dataIn = new DataInputStream(byteIn);
      super.setInput(dataIn);
      super.flush();
    }
    catch (IOException ex) {
      throw ex;
    }
    finally {
      IoUtils.closeQuietly(dataIn);
      IoUtils.closeQuietly(byteIn);
    }
  }


  @Override
  public void start() throws UnsupportedVersionException, IOException {
    process(true);
  }


  @Override
  public void finish() throws UnsupportedVersionException, IOException {
    process(false);
  }


  private void process(boolean start) throws UnsupportedVersionException, IOException {

    ByteArrayInputStream byteIn = null;
    DataInputStream dataIn = null;
    DataOutputStream dataOut = null;
    try {
      byteIn = new ByteArrayInputStream(data);
      dataIn = new DataInputStream(byteIn);
      output = new ByteArrayOutputStream();
      dataOut = new DataOutputStream(output);
      super.setInput(dataIn);
      super.setOutput(dataOut);
      if (start) {
        super.start();
      }
      else {
        super.finish();
      }
      // Pushes anything buffered in the DataOutputStream into output before the caller reads it.
      dataOut.flush();
      output.flush();
    }
    catch (IOException ex) {
      throw ex;
    }
    finally {
      IoUtils.closeQuietly(dataIn);
      IoUtils.closeQuietly(byteIn);
      IoUtils.closeQuietly(dataOut);
    }

  }



  @Override
  public void reset() {
    // The input bytes are overwritten before the reference is dropped. output.reset then empties
    // the captured bytes.
    if (data != null) SecureWipe.wipeBytes(data);
    data = null;
    output.reset();
    super.reset();
  }

}
