/*
 * Declares a minimum and a maximum length; abstract is implicit on these interface methods.
 */
package com.lannotia.core.crypto.api;

public interface Sized {

  public abstract int getMinLength();

  public abstract int getMaxLength();

}
