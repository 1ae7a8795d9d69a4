/*
 * Holds the suite's shared colors and the string names its applications use for app identifiers
 * and directories; the class cannot be instantiated and is read through its static fields.
 */
package com.lannotia.vaultletsuite;

import java.awt.Color;

/**
 * SuiteConstants.java
 * 
 * Color and directory constant variables for the suite
 * applications.
 * 
 */
public class SuiteConstants {

    /**
     * Each color is built from red, green and blue components in the range 0 to 255.
     */
    public static final Color SAND = new Color(254, 234, 197);
    public static final Color LINEN = new Color(254, 236, 214);
    public static final Color IVORY = new Color(255, 252, 247);
    public static final Color ORANGE = new Color(255, 134, 1);
    public static final Color NAVY = new Color(27, 66, 154);
    public static final Color ICE_BLUE = new Color(225, 241, 251);
    public static final Color PALE_BLUE = new Color(235, 246, 252);
    public static final Color GREY_TEXT = new Color(102, 102, 102);
    public static final Color LIGHT_GREY = new Color(228, 228, 228);

    /**
     * The string constants are not final, so any code can reassign them at run time and every
     * later reader sees the new value.
     */
    public static String NO_FOLDER = "none";
	public static String VAULTLET_MAIL_APP = "vaultletmail";
	public static String PASSWORD_VALET_APP = "passwordvalet";
	public static String VAULTLET_FILER_APP = "vaultletfiler";
	public static String VAULTLET_SUITE_APP = "vaultletsuite";

	public static String KEYS_DIR = "keys";
	public static String WEB_LOGIN_DIR = "weblogin";
	public static String MAIL_DIR = "vaultletmail";
	public static String ATTACHMENTS_DIR = "attachments";
	public static String CACHE_DIR = "cache";

	public static String CACHE_CFS_DIR = "cache-cfs";
	/**
	 * This alias copies CACHE_CFS_DIR once, when the class initializes; a later reassignment of
	 * CACHE_CFS_DIR does not change it, and the same holds for the two NAME fields below.
	 */
	public static String CFS_CACHE_DIR = CACHE_CFS_DIR;
	public static String CFS_INBOX_DIR = "cfs-inbox";
	public static String CFS_SENT_DIR = "cfs-sent";
	public static String CFS_TRASH_DIR = "cfs-trash";
	public static String CFS_QUEUED_DIR = "cfs-queued";
	public static String CFS_RECEIPTS_DIR = "cfs-receipts";
	public static String CFS_UNKNOWN_SENDER_DIR = "cfs-unknown-sender";

	public static String ARCHIVED_DIR = "archived";
	public static String RECEIPTS_DIR = "receipts";
	public static String TRASH_DIR = "trash";
	public static String SENT_DIR = "sent";
	public static String TEMP_DIR = "temp";
	public static String PASSWORD_VALET_NAME = PASSWORD_VALET_APP;
	public static String VAULTLET_FILER_NAME = VAULTLET_FILER_APP;

	public static String ENCRYPTED_DIR = "encrypted";
	public static String UNENCRYPTED_DIR = "unencrypted";
	/**
	 * TEMP_WORK_DIR and TEMP_DIR hold the same text but are separate fields, so reassigning one
	 * leaves the other unchanged.
	 */
	public static String TEMP_WORK_DIR = "temp";

    private SuiteConstants() {

        // Constructor made private, can't be called/instantiated.

    }

}
