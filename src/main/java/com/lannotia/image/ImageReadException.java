/*
 * Checked exception for an image file that cannot be read or decoded.
 */
package com.lannotia.image;

public class ImageReadException extends ImageException {
  ImageReadException() {
    super();
  }
  
  ImageReadException( String msg ) {
    super( msg );
  }
}
