/*
 * Checks that ImageResizer scales an image so that each side stays within its own limit, keeping
 * the aspect ratio. It also checks that a file holding no image data is refused when the resizer
 * is built.
 */
package com.lannotia.image;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** An image attachment made to fit its limits before it is sent. */
public class ImageResizerTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Writes a blank RGB image of the given size as a PNG, named after its dimensions so each call
     * gets a distinct file.
     */
    File png(int width, int height) throws Exception {
        File file = folder.newFile(width + "x" + height + ".png");
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }

    @Test
    public void eachSideIsHeldToItsOwnLimit() throws Exception {
        // For 400x100 with limits 200x100, the factors are 200/400 = 0.5 and 100/100 = 1. The
        // smaller factor, 0.5, gives 200x50. The tall case mirrors this: 100/100 = 1 and 200/400 =
        // 0.5 give 50x200. Swapping the limits between the two cases shows that width and height
        // are not held to one shared limit.
        ImageResizer wide = new ImageResizer(png(400, 100));
        wide.setLimits(200, 100, 0.7F);
        wide.resize();
        assertEquals(200, wide.getResizedWidth());
        assertEquals(50, wide.getResizedHeight());
        ImageResizer tall = new ImageResizer(png(100, 400));
        tall.setLimits(100, 200, 0.7F);
        tall.resize();
        assertEquals(50, tall.getResizedWidth());
        assertEquals(200, tall.getResizedHeight());
    }

    @Test(expected = ImageReadException.class)
    public void aFileInNoImageFormatIsRefusedAsUnreadable() throws Exception {
        // The .png name does not make the file readable. Its bytes are plain text, so the
        // ImageResizer constructor itself must throw ImageReadException.
        File file = folder.newFile("notes.png");
        Files.write(file.toPath(), "not an image".getBytes("UTF-8"));
        new ImageResizer(file);
    }
}
