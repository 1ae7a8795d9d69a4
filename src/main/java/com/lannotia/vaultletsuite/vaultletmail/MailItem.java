package com.lannotia.vaultletsuite.vaultletmail;

/**
 * One recipient's entry in a sealed envelope: the content key sealed for that recipient, with
 * the key's id, type and version.
 */
public class MailItem {
	/** true when the recipient already has an account */
	public boolean hasAccount;

	/** recipient email address */
	public String address;

	/** recipient name */
	public String name;

	/** the content key, sealed for this recipient */
	public byte[] encryptedKey;

	/** key type: 0 IBE, 1 any other key, 2 IBE with a secret code */
	public int keyType;

	/** key version */
	public int keyVersion;

	/** key id */
	public long keyId;

	/**
	 * The item's address is what shows when the item is displayed as text, for example in a list.
	 */
	@Override
	public String toString() {
		return address;
	}
}// end MailItem class
