/*
 * Declares the shared cipher lifecycle: setters for verbosity, a Digest key source, a Key, input
 * data and a mode, then start, finish, flush and reset; start and finish may throw
 * UnsupportedVersionException or IOException, and flush only IOException.
 */
package com.lannotia.core.crypto.api;

import com.lannotia.core.crypto.error.UnsupportedVersionException;

import java.io.IOException;

public interface Processor {

  public void setVerbose(boolean verbose);
  
  public void setKeySource(Digest keySource);
  
  public void setKey(Key key);
  
  public void setData(byte[] data);
  
  public void setMode(int mode);

  public void start()
  throws UnsupportedVersionException, IOException;
  
  public void finish()
  throws UnsupportedVersionException, IOException;

  public void flush()
  throws IOException;
  
  public void reset();
  
}
