/*
 * Runs the inherited start, finish and flush steps over an in-memory byte array. The caller sets
 * the input with setIv, then calls start or finish; each wraps that array in a fresh
 * DataInputStream, sends output to a new ByteArrayOutputStream and runs the matching superclass
 * step. generateKey returns what was written. reset wipes the input and clears the buffer.
 */
package com.lannotia.crypto;

import com.lannotia.core.crypto.api.IvCipher;
import com.lannotia.core.crypto.error.UnsupportedVersionException;
import com.lannotia.io.IoUtils;
import com.lannotia.core.crypto.wipe.SecureWipe;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.SecureRandom;

public class EncryptorV1 extends AbstractGenEncryptor
  implements IvCipher
{
  /**
   * Holds the caller's array, not a copy, so reset overwrites the caller's bytes.
   */
  private byte[] inputBytes = null;
  private ByteArrayOutputStream outputStream = null;

  public EncryptorV1(SecureRandom random)
  {
    super(random);
  }

  public void setIv(byte[] iv)
  {
    this.inputBytes = iv;
  }

  public byte[] generateKey() {
    // Only valid after start or finish has run; before that outputStream is null.
    return this.outputStream.toByteArray();
  }

  @Override
  public void flush()
    throws IOException
  {
    DataInputStream dataInput = null;
    ByteArrayInputStream byteInput = null;
    try {
      byteInput = new ByteArrayInputStream(this.inputBytes);

      dataInput = new DataInputStream(byteInput);

      // flush sets only the input, so output goes wherever the superclass last had it.
      super.setInput(dataInput);

      super.flush();
    }
    catch (IOException e)
    {
      throw e;
    }
    finally {
      IoUtils.closeQuietly(dataInput);
      IoUtils.closeQuietly(byteInput);
    }
  }

  @Override
  public void start()
    throws UnsupportedVersionException, IOException
  {
    process(true);
  }
  @Override
  public void finish() throws UnsupportedVersionException, IOException {
    process(false);
  } private void process(boolean isOpen) throws UnsupportedVersionException, IOException {
    ByteArrayInputStream byteInput = null;
    DataInputStream dataInput = null;
    DataOutputStream dataOutput = null;
    try {
      byteInput = new ByteArrayInputStream(this.inputBytes);

      dataInput = new DataInputStream(byteInput);

      // Replaced on every call, so finish drops whatever start wrote.
      this.outputStream = new ByteArrayOutputStream();

      dataOutput = new DataOutputStream(this.outputStream);

      super.setInput(dataInput);

      super.setOutput(dataOutput);

      if (isOpen) {
        super.start();
      }
      else {
        super.finish();
      }

      dataOutput.flush();

      this.outputStream.flush();
    }
    catch (IOException e)
    {
      throw e;
    }
    finally {
      IoUtils.closeQuietly(dataInput);
      IoUtils.closeQuietly(byteInput);
      // Closing this also closes the ByteArrayOutputStream, and that leaves its contents readable
      // for generateKey.
      IoUtils.closeQuietly(dataOutput);
    }
  }

  @Override
  public void reset() {
    if (this.inputBytes != null) {
      SecureWipe.wipeBytes(this.inputBytes);
    }
    this.inputBytes = null;
    if (this.outputStream != null) {
      this.outputStream.reset();
    }
    super.reset();
  }
}
