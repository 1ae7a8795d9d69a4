package com.lannotia.vaultletsuite.vaultletmail;

/**
 * Data structure for holding item information.
 */
public class MailItem {
	/** item flag */
	public boolean flagged;

	/** item name */
	public String name;

	/** mime type */
	public String contentType;

	/** item data */
	public byte[] data;

	/** start position of item */
	public int position;

	/** length of record */
	public int length;

	/** item timestamp */
	public long timestamp;

	/**
	 * The item's name is what shows when the item is displayed as text, for example in a list.
	 */
	@Override
	public String toString() {
		return name;
	}
}// end MailItem class
