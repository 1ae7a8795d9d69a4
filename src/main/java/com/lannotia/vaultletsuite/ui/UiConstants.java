/*
 * Holds fonts, colors and size values for the UI as static fields; as a BaseFrame subclass it adds
 * only empty focus handlers.
 */
package com.lannotia.vaultletsuite.ui;

import com.lannotia.vaultletsuite.SuiteConstants;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.WindowEvent;

/**
 * Shared fonts, colors and window sizes of the user interface.
 *
 */
public class UiConstants extends BaseFrame {

	public static final Font sansSerifFont = new Font("SansSerif", Font.PLAIN, 12);
	public static final Font sansSerifAltFont = new Font("SansSerif", Font.PLAIN, 12);
	public static final Font dialogFont = new Font("Dialog", Font.PLAIN, 12);
	public static final Font dialogAltFont = new Font("Dialog", Font.PLAIN, 12);

	public static final Color accentColor = new Color(168, 88, 1);
	public static final Color foregroundColor = SuiteConstants.ORANGE;

	public static final Color backgroundColor = SuiteConstants.SAND;

	private static int baseWidth = 500;
	/**
	 * Qualified names allow forward references, so baseWidth must stay declared above these lines.
	 * As written this gives 800 and 500; moved below, they would read baseWidth as 0 and give 300
	 * and 0.
	 */
	public static int wideDialogWidth = UiConstants.baseWidth + 300;
	public static int defaultDialogWidth = UiConstants.baseWidth;
	public static int tallDialogHeight = 600;
	public static int smallDialogHeight = 400;

	public static int vgaWidth = 640;
	public static int vgaHeight = 480;

	public static int largeWidth = 900;
	public static int xlargeHeight = 700;

	/**
	 * These are computed once at class initialization as 800 and 500, the height taken from a
	 * width value. Later changes to the non-final fields they read do not update them.
	 */
	public static final int alternateWidth = UiConstants.wideDialogWidth;
	public static final int alternateHeight = UiConstants.defaultDialogWidth;

	public static int narrowWidth = 360;
	public static int narrowHeight = 360;

	public static int compactHeight = 480;

	public static int minHeight = 240;

	@Override
	public void windowGainedFocus(WindowEvent e) {
	}

	@Override
	public void windowLostFocus(WindowEvent e) {
	}
}
