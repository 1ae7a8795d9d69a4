/*
 * Checked exception wrapping any failure raised while scaling and drawing an image.
 */
package com.lannotia.image;

public class ImageResizeException extends ImageException {
  
  ImageResizeException() {
    super();
  }
  
  ImageResizeException( String msg ) {
    super( msg );
  }
}
