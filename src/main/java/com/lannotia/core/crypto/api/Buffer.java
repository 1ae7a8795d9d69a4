package com.lannotia.core.crypto.api;

/**
 * Metadata shared by keys and digests: the key id and its owner's user id, the domain (set as the
 * key factory's passphrase, the domain part of the owner's address), and the version (getCount).
 */
public interface Buffer {

  public void setId(long value);
  public long getId();

  public void setUserId(long value);
  public long getUserId();
  
  public void setPassphrase(String name);
  public String getDomain();

  public int getCount();

  public void clear();
  
  /**
   * Turns the key's debug output on or off.
   */
  public void setDebug(boolean readOnly);

}
