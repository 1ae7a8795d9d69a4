/*
 * Opens the applet's animated progress dialog with a long title and message, finds its
 * AnimatedTextPanel once it shows, and paints it into an off-screen image. Then it checks that the
 * Graphics passed to paintComponent still draws after the call, and closes the dialog.
 */
package com.lannotia.dialog;

import static com.lannotia.dialog.SwingDriver.*;
import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ResourceBundle;

import org.junit.Test;

import com.britelio.vaultletsuite.progress.VaultletApplet;

/** The animated progress dialog the open job shows while a sealed message is read. */
public class AnimatedProgressTest {
    private final VaultletApplet applet = new VaultletApplet() { };

    @Test
    public void aWideDialogPaintsAndLeavesSwingsGraphicsInUse() throws Exception {
        applet.displayAnimatedProgressDialog("Opening", "Opening the sealed message from alice@localhost and checking"
                + " its restrictions, please wait", 10, true, ResourceBundle.getBundle("TxikiLibGUIBundle"));
        AnimatedTextPanel panel = showing(AnimatedTextPanel.class);
        assertTrue(panel.getWidth() > 600);
        // The panel's full size is used so the image covers everything paintComponent may draw.
        // The long message above is what makes the width exceed 600.
        BufferedImage image = new BufferedImage(panel.getWidth(), panel.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        edt(() -> panel.paintComponent(g));
        // Drawing one red pixel with the same Graphics after paintComponent, then reading it back
        // from the image, shows that g still draws after paintComponent has returned.
        g.setColor(Color.RED);
        g.fillRect(0, 0, 1, 1);
        assertEquals(Color.RED.getRGB(), image.getRGB(0, 0));
        applet.closeProgressDialog();
    }
}
