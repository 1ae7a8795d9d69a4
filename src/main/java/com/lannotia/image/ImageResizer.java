/*
 * Loads an image file, scales it down to fit inside a maximum width and height while keeping its
 * aspect ratio, flattens transparency onto white, and writes the result as JPEG. The constructor
 * decodes the file and records its size, setLimits may change the bounds, and resize computes the
 * target size and draws into a new RGB image. write and the size getters read that image, so they
 * need resize to have run first. Debug tracing is a static switch shared by all instances.
 */
package com.lannotia.image;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Properties;

import javax.imageio.ImageIO;

public class ImageResizer {
  /**
   * Bounds in pixels; an image wider or taller than either is scaled down, while one within both
   * keeps its size.
   */
  private int maxWidth = 800;
  private int maxHeight = 800;
  private float scaleLimit = 0.8F;
  private File source;
  private BufferedImage original = null;
  private BufferedImage resized = null;
  private float scale;
  private int originalWidth;
  private int originalHeight;
  private int targetHeight;
  private int targetWidth;
  
  /**
   * Static, so setDebug turns console tracing on or off for every instance at once.
   */
  private static boolean debug = false;
  
  private static Properties mimeTypes = null;
  
  /**
   * Builds a fresh extension-to-MIME-type table on each call; keys are lowercase with a leading
   * dot and lookups are case-sensitive, so ".JPG" finds nothing.
   */
  public static Properties getMimeTypes() {
    Properties mimeTypes = new Properties();
    mimeTypes.setProperty( ".jpg", "image/jpeg" );
    mimeTypes.setProperty( ".jpeg", "image/jpeg" );
    mimeTypes.setProperty( ".jpe", "image/jpeg" );
    mimeTypes.setProperty( ".png", "image/png" );
    mimeTypes.setProperty( ".gif", "image/gif" );
    mimeTypes.setProperty( ".bmp", "image/bmp" );
    return mimeTypes;
  }
  
  /**
   * ImageIO.read returns null for an unsupported format, which is reported as an
   * ImageReadException too.
   */
  public ImageResizer( File source ) throws ImageReadException {
    this.source = source;
    try {
      this.original = ImageIO.read( this.source );
    } catch ( Exception ex ) {
      // Any decoding or I/O failure is rethrown as ImageReadException carrying only the message.
      throw new ImageReadException( ex.getMessage() );
    }
    if ( this.original == null ) {
      throw new ImageReadException( "Unsupported image format [" + this.source + "]" );
    }
    
    originalWidth = this.original.getWidth();
    originalHeight = this.original.getHeight();
  }
  
  public static void setDebug( boolean debugOn ) {
    debug = debugOn;
  }
  
  /**
   * scaleLimit is kept, but the scaling code never reads it.
   */
  public void setLimits( int width, int height, float scaleLimit ) {
    this.maxWidth = width;
    this.maxHeight = height;
    this.scaleLimit = scaleLimit;
  }
  
  /**
   * Fits the image inside maxWidth by maxHeight keeping its aspect ratio: the width bound is tried
   * first, then the height bound if the scaled height still overflows. With 800x800 bounds,
   * 1600x1200 gives scale 0.5 and 800x600; 1000x2000 first gives 800x1600, then re-scales by 0.4
   * to 400x800; 600x1000 takes the height branch at 0.8, giving 480x800.
   */
  private boolean computeScale() {
    if ( debug ) {
      System.out.println( "originalImage.getType() [" + this.original.getType() + "]" );
    }
    // Compares width against maxWidth and height against maxHeight. Returns true only when scaling
    // is needed.
    if ( maxWidth < originalWidth || maxHeight < originalHeight ) {
      if ( maxWidth < originalWidth ) {
        scale = (float) maxWidth / (float) originalWidth;
        // The cast truncates, so 1000x333 at scale 0.8 gives height 266, not 266.4.
        targetHeight = (int) ( originalHeight * scale );
        targetWidth = maxWidth;
        if ( debug ) {
          System.out.println( "maxWidth [" + targetWidth + "], SCALED height [" + targetHeight + "]" );
        }
        if ( maxHeight < targetHeight ) {
          scale = (float) maxHeight / (float) originalHeight;
          targetHeight = (int) ( originalHeight * scale );
          targetWidth = (int) ( originalWidth * scale );
          if ( debug ) {
            System.out.println( "RE-SCALED width [" + targetWidth + "], RE-SCALED height [" + targetHeight + "]" );
          }
        }
      } else {
        scale = (float) maxHeight / (float) originalHeight;
        targetWidth = (int) ( originalWidth * scale );
        targetHeight = maxHeight;
        if ( debug ) {
          System.out.println( "SCALED width [" + targetWidth + "], maxHeight [" + targetHeight + "]" );
        }
      }
      
      return true;
      
    } else {
      // Target equals the original size, so resize redraws the image at its own size.
      targetHeight = originalHeight;
      targetWidth = originalWidth;
    }
    return false;
  }
  
  public void resize() throws ImageResizeException {
    if ( true == debug ) {
      System.out.println( "originalImage.getType() [" + this.original.getType() + "]" );
    }
    // Sets the target dimensions used below.
    computeScale();
    Graphics2D g = null;
    try {
      long readStart = 0;
      if ( true == debug ) {
        readStart = System.currentTimeMillis();
      }
      
      // TYPE_INT_RGB has no alpha channel. A target side of 0 makes this constructor throw, which
      // surfaces as ImageResizeException: for example, a 2000x1 image with an 800 bound gets
      // height (int) 0.4 = 0.
      resized = new BufferedImage( targetWidth, targetHeight, BufferedImage.TYPE_INT_RGB );
      if ( true == debug ) {
        System.out.println( "resizedImage.getType() [" + resized.getType() + "]" );
      }
      
      // Now for the scaling...
      g = resized.createGraphics();
      
      // Smooth (bilinear) scaling
      g.setRenderingHint( RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR );
      
      // Paint the original onto a white background so that
      // transparent pixels come out white
      if ( debug ) {
        System.out.println( "Adding WHITE background kludge to transparent image..." );
      }
      BufferedImage background = new BufferedImage( this.original.getWidth(), this.original.getHeight(), BufferedImage.TYPE_INT_RGB );
      Graphics2D backgroundGraphics2D = background.createGraphics();
      backgroundGraphics2D.setColor( Color.WHITE );
      backgroundGraphics2D.fillRect( 0, 0, background.getWidth(), background.getHeight() );
      backgroundGraphics2D.drawRenderedImage( this.original, null );
      backgroundGraphics2D.dispose();
      // The flattened copy replaces original, so the decoded alpha is gone for any later resize
      // call.
      this.original = background;
      if ( debug ) {
        System.out.println( "Adding WHITE background kludge to transparent image... Done!" );
      }
      
      // Draws the original at the target size; when no scaling
      // is needed the target size is the original size.
      g.drawImage( this.original, 0, 0,
          // lower right corner of the destination
          targetWidth, targetHeight,
          // upper left and lower right corners of the source
          0, 0, this.original.getWidth(), this.original.getHeight(),
          null
      );
      
      if ( true == debug ) {
        long readEnd = System.currentTimeMillis();
        System.out.println( "Time to resize image [" + (readEnd - readStart) + "]ms" );
      }
    } catch ( Exception ex ) {
      throw new ImageResizeException( ex.getMessage() );
      
    } finally {
      // Disposing in finally releases the graphics context even when drawing throws.
      if ( g != null ) {
        g.dispose();
      }
    }
  }
  
  public void write( File outputFile ) throws IOException {
    // Needs resize to have run, since resized stays null until then; IOException from ImageIO
    // passes through unchanged.
    ImageIO.write( resized, "JPEG", outputFile );
  }
  
  /**
   * Returns 0 until resize has run.
   */
  public int getResizedWidth() {
    if ( null != resized ) {
      return resized.getWidth();
    } else {
      return 0;
    }
  }
  
  public int getResizedHeight() {
    if ( null != resized ) {
      return resized.getHeight();
    } else {
      return 0;
    }
  }
}
