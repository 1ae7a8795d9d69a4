/*
 * Checked base exception for image reading and resizing failures.
 */
package com.lannotia.image;

public class ImageException extends Exception {
  ImageException() {
    super();
  }
  
  public ImageException( String msg ) {
    super( msg );
  }
}
