package com.lannotia.dialog;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Random;

import javax.swing.JPanel;

import com.lannotia.platform.PlatformInfo;

/**
 * Swing panel that fades in rows of bit-like text and then scrolls them downward, drawing the
 * owner's label, progress bar and cancel button on top from cached images.
 */
class AnimatedTextPanel extends JPanel implements Runnable {
	long startTime = System.currentTimeMillis();

	final Color black = new Color(0, 0, 0);
	final Color textColor = new Color(0x1B, 0x42, 0x9A);

	boolean running = true;
	boolean debug = false;
	boolean animating = true;

	BufferedImage frameImage;

	BufferedImage textImage;

	float transparency = 0.0f;

	Dimension lastSize;

	int originX = 0, originY = 0;

	private final int charsPerRow = 80;
	private final int rowCount = 20;

	/**
	 * Holds rowCount strings; paintComponent rotates them in place, so the count stays fixed.
	 */
	ArrayList rows = new ArrayList(rowCount);

	Font font = new Font("Monospaced", Font.PLAIN, 8);

	int lastRowIndex = rows.size() - 1;
	int firstRowIndex = rows.size() - 1;
	int charsThatFit = 0;
	int rowsThatFit = 1;
	int textX = 0;

	int rowHeight = 12;
	int lineSpacing = 12;

	int imagesRendered = 0;
	int frameCounter = 0;
	int unusedCounter = 0;

	/**
	 * Default repaint period of 62 ms (1000 / 16, integer division), roughly 16 frames per second.
	 */
	long delay = 1000 / 16;

	Object lastRow;

	public AnimatedTextPanel(AnimatedProgressDialog owner) {
		super();

		this.owner = owner;

		System.out.println("instantiating JPanelAnimator... ");

		startTime = System.currentTimeMillis();

		System.out.println("delayBeforeRepainting [" + delay + "]");

		String source = "0 101 001 0010 1110 1110 0010 11100 0101 001 01 100011 011 10 0001 100 0110 10 1110";
		int sourceLength = source.length();
		// Build the rows of random bits, with a separator every 8 characters
		Random r = new Random();
		int i, j;
		for (i = 0; i < rowCount; i++) {
			StringBuffer line = new StringBuffer(charsPerRow);
			// Stops at charsPerRow - 1, and each separator adds three characters, so a row is
			// longer than charsPerRow.
			for (j = 0; j < charsPerRow - 1; j++) {
				if (j != 0 && j % 8 == 0) {
					line.append(" | ");
				} else {
					// The bound of sourceLength - 1 means the last character of source is never
					// picked.
					int k = r.nextInt(sourceLength - 1);
					line.append(source.charAt(k));
				}
			}
			if (debug)
				System.out.println("created row [" + i + "] [" + line + "]");
			rows.add(line.toString());
		}

		System.out.println("instantiating JPanelAnimator... Done!");
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	public void stop() {
		running = false;
		long currentRunTime = System.currentTimeMillis() - startTime;
		// The divisor is at least 1, so a run shorter than a second reports the total count rather
		// than dividing by zero.
		System.out.println("totalImagesRendered [" + imagesRendered + "] in [" + currentRunTime + "]ms [" + imagesRendered
				/ Math.max(1, currentRunTime / 1000) + "] per second");
	}

	public void run() {
		if (debug)
			System.out.println("JPanelAnimator run() called...");

		try {

			// Mac OS X on PowerPC (a slow machine) gets 2 fps and starts fully opaque, so the fade loop ends on its
			// first step.
			if (AnimatedProgressDialog.needsDecoration()) {
				delay = 1000 / 2;
				transparency = 1.0f;
				if (debug) {
					System.out.println("delayBeforeRepainting downgraded to [" + delay + "]ms, which is equal to ["
							+ (1000 / delay) + "]fps");
					System.out.println("currentTransparency upgraded to [" + transparency + "]");
				}
			} else if (PlatformInfo.isMacOsX() && !AnimatedProgressDialog.needsDecoration()) {
				delay = 1000 / 4;
				transparency = 0.5f;
				if (debug) {
					System.out.println("delayBeforeRepainting downgraded to [" + delay + "]ms, which is equal to ["
							+ (1000 / delay) + "]fps");
					System.out.println("currentTransparency upgraded to [" + transparency + "]");
				}
			} else {
				delay = 1000 / 16;
				transparency = 0.0f;
			}

			while (running) {
				// JPanelAnimator.run fading loop
				transparency += 0.025f;
				if (transparency <= 1.0f) {
					repaint();

					// Update the progress bar based on transparency
					if (owner.exitOnClose) {
						// The bar tracks fade progress, e.g. transparency 0.5 shows 50.
						owner.progressBar.setValue((int) (transparency * 100.0f));
					}

					// Go to sleep for a while
					try {
						if (debug)
							System.out.println("sleeping [" + delay + "]ms while fading in bit stream...");
						// An interrupt is only logged; stop() ends the loop by clearing running,
						// not by interrupting.
						Thread.sleep(delay);
					} catch (Exception e) {
						System.out.println("Sleep exception [" + e.getMessage() + "]");
					}
				} else {
					break;
				}
			}

			// Done fading in
			transparency = 1.0f;

			// Update the progress bar to 100%
			if (owner.exitOnClose) {
				owner.progressBar.setValue(100);
			}

			// JPanelAnimator.run animation loop
			while (running) {
				repaint();

				// Sleep for a bit
				try {
					Thread.sleep(delay);
				} catch (Exception e) {
					System.out.println("Sleep exception [" + e.getMessage() + "]");
				}
			}

		} catch (Exception e) {
			// Not much we can do about this error so just print it
			e.printStackTrace();
		}
	}

	int unusedOffset = 0;

	Dimension lastMenuSize = null;

	BufferedImage menuImage;

	int lastProgressValue = -1;

	BufferedImage progressImage;

	Dimension lastIcon;

	BufferedImage buttonImage;
	final AnimatedProgressDialog owner;

	@Override
	public void paintComponent(Graphics g) {
		super.paintComponent(g);

		if (debug)
			System.out.println("JPanelAnimator.paintComponent() called");

		// Buffers are recreated only when the size changes, so a steady size reuses the same
		// images each frame.
		if (lastSize == null || !lastSize.equals(this.getSize())) {
			// On resize the image buffers and the text layout are recomputed
			lastSize = this.getSize();
			if (debug)
				System.out.println("background being resized to [" + lastSize + "]");

			textImage = new BufferedImage(this.getWidth(), this.getHeight(), BufferedImage.TYPE_INT_ARGB);

			// Frame image that holds the text image and all of the regular
			// controls
			frameImage = new BufferedImage(this.getWidth(), this.getHeight(), BufferedImage.TYPE_INT_ARGB);

			// Both images match the panel size, so these offsets are always 0.
			originX = this.getWidth() / 2 - textImage.getWidth() / 2;
			originY = this.getHeight() / 2 - textImage.getHeight() / 2;

			Graphics bufferGraphics = textImage.getGraphics();
			FontMetrics fontMetrics = bufferGraphics.getFontMetrics(font);
			// The integer division runs before the 0.8 is subtracted, so the per-char width is a
			// whole number minus 0.8.
			float avgPixelPerChar = fontMetrics.stringWidth((String) rows.get(0)) / charsPerRow - 0.8f;
			// Kept to the row length, so a panel wider than a row draws whole rows.
			this.charsThatFit = Math.min(((String) rows.get(0)).length(), (int) (textImage.getWidth() / avgPixelPerChar));

			int width = fontMetrics.stringWidth(((String) rows.get(0)).substring(0, charsThatFit));
			textX = (textImage.getWidth() / 2 - width / 2);

			// With rowHeight 12, a 120 pixel tall panel fits 10 rows.
			this.rowsThatFit = textImage.getHeight() / this.rowHeight;
			bufferGraphics.dispose();

			if (debug) {
				System.out.println("            avgPixelPerChar [" + avgPixelPerChar + "]");
				System.out.println("   numberOfCharsThatWillFit [" + charsThatFit + "]");
				System.out.println("            substring width [" + width + "]");
				System.out.println("                 textXinset [" + textX + "]");
				System.out.println("maxRowsInThisTextBitsBuffer [" + rowsThatFit + "]");
			}

		}

		// Make the text buffer image totally transparent
		for (int y = 0; y < textImage.getHeight(); y++) {
			for (int x = 0; x < textImage.getWidth(); x++) {
				// Fills every pixel one by one before each frame so the previous frame's text does
				// not remain.
				textImage.setRGB(x, y, 9378844);
			}
		}

		// Create a Graphics2D object from the buffered image
		Graphics2D gbi = (Graphics2D) textImage.getGraphics();

		gbi.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f));

		gbi.setColor(textColor);
		gbi.setFont(font);

		// During the first rowsThatFit + 1 frames rows appear one more per frame; after that the
		// full block scrolls.
		if (imagesRendered <= rowsThatFit) {
			if (debug)
				System.out.println("Drawing rows 0 through [" + imagesRendered + "] of [" + rows.size() + "] rows...");

			imagesRendered++;
			for (int i = 0; (i < rowCount && i < imagesRendered && i < rowsThatFit); i++) {
				gbi.drawString(((String) rows.get(i)).substring(0, charsThatFit), textX, (i * rowHeight + rowHeight));
			}
		} else {
			imagesRendered++;

			if (debug)
				System.out.println("Drawing scrolling rows...");

			for (int i = 0; (i < rowCount && i < rowsThatFit); i++) {
				gbi.drawString(((String) rows.get(i)).substring(0, charsThatFit), textX, (i * rowHeight + rowHeight));
			}

			// Move the last row to the top so the text scrolls down
			lastRow = rows.get(rowCount - 1);
			rows.remove(rowCount - 1);
			rows.add(0, lastRow);
		}

		/**
		 * Redraw the overlay components if there are any changes to them
		 */

		if (lastMenuSize == null || !lastMenuSize.equals(owner.messageLabel.getSize())) {
			lastMenuSize = owner.messageLabel.getSize();

			menuImage = new BufferedImage(owner.messageLabel.getWidth(), owner.messageLabel.getHeight(),
					BufferedImage.TYPE_INT_ARGB);

			Graphics gi = menuImage.getGraphics();
			owner.messageLabel.print(gi);
			gi.dispose();
		}

		// lastProgressValue is never assigned here, so this snapshot is retaken on every paint.
		if (lastProgressValue == -1 || lastProgressValue != owner.progressBar.getValue()) {
			progressImage = new BufferedImage(owner.progressBar.getWidth(), owner.progressBar.getHeight(),
					BufferedImage.TYPE_INT_ARGB);

			Graphics gi = progressImage.getGraphics();
			owner.progressBar.print(gi);
			gi.dispose();
		}

		// A snapshot is taken on the first paint; lastIcon is never assigned here, so that is the
		// only trigger.
		if (buttonImage == null || lastIcon == null || lastIcon.equals(owner.cancelButton.getSelectedIcon())) {

			buttonImage = new BufferedImage(owner.cancelButton.getWidth(), owner.cancelButton.getHeight(),
					BufferedImage.TYPE_INT_ARGB);

			Graphics gi = buttonImage.getGraphics();
			owner.cancelButton.print(gi);
			gi.dispose();
		}

		Graphics2D gfi = (Graphics2D) frameImage.getGraphics();

		// Clear the frameImage first to avoid drawing the UI components
		// over themselves
		gfi.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f));
		gfi.setColor(owner.messageLabel.getBackground());
		// Fills with the label background so the partly transparent text blends over a solid
		// color.
		gfi.fillRect(0, 0, frameImage.getWidth(), frameImage.getHeight());

		// transparency controls how strongly the text shows through during the fade.
		gfi.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, transparency));
		gfi.drawImage(textImage, 0, 0, null);
		gfi.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f));

		/**
		 * Only render and overlay a menu if the label is actually visible for
		 * the user !
		 */
		if (owner.messageLabel.isVisible()) {
			gfi.setColor(owner.messageLabel.getBackground());
			// Clears a 2 pixel margin around the label so the text does not show at its edges.
			gfi.fillRect(owner.messageLabel.getX() - 2, owner.messageLabel.getY() - 2,
					owner.messageLabel.getWidth() + 4, owner.messageLabel.getHeight() + 4);
			gfi.drawImage(menuImage, owner.messageLabel.getX(), owner.messageLabel.getY(), null);
		}

		gfi.setColor(owner.messageLabel.getBackground());
		gfi.fillRect(owner.progressBar.getX() - 2, owner.progressBar.getY() - 2, owner.progressBar.getWidth() + 4,
				owner.progressBar.getHeight() + 4);
		gfi.drawImage(progressImage, owner.progressBar.getX(), owner.progressBar.getY(), null);

		if (owner.cancelButton.isVisible()) {
			gfi.setColor(owner.messageLabel.getBackground());
			gfi.fillRect(owner.cancelButton.getX() - 2, owner.cancelButton.getY() - 2,
					owner.cancelButton.getWidth() + 4, owner.cancelButton.getHeight() + 4);
			gfi.drawImage(buttonImage, owner.cancelButton.getX(), owner.cancelButton.getY(), null);
		}

		gfi.setColor(textColor);
		gfi.drawRect(0, 0, frameImage.getWidth() - 1, frameImage.getHeight() - 1);

		// Dispose of all graphics objects
		gbi.dispose();
		gfi.dispose();

		// Draws through a copy and disposes only the copy; Swing still paints the border and
		// children with the Graphics it passed in.
		Graphics gc = g.create();
		gc.drawImage(frameImage, 0, 0, null);
		gc.dispose();

		// Occasionally run the garbage collector
		if (imagesRendered % 50 == 0) {
			System.gc();
		}
	}
}
