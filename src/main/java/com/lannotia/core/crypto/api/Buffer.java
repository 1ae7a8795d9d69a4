package com.lannotia.core.crypto.api;

/**
 * Metadata shared by keys and digests; sizes and offsets are long, so they can exceed int range.
 */
public interface Buffer {

  public void setSize(long value);
  public long getSize();

  public void setOffset(long value);
  public long getOffset();
  
  public void setName(String name);
  public String getName();

  public int getCount();

  public void clear();
  
  /**
   * Whether the setters honour this flag depends on the implementing class.
   */
  public void setReadOnly(boolean readOnly);

}
