/*
 * Callbacks a user interface implements so other code can store and check keyed strings, add,
 * relabel and remove entries, switch progress to indeterminate and reset the view.
 */
package com.lannotia.vaultletsuite.callbacks;

/**
 * UiCallback.java
 * 
 * Interface for responding to UI-oriented events.
 * 
 */
public interface UiCallback {

	void putString(String key, String value);
	boolean verifyPair(String key, String value);
	void addEntry(String key, String label, int sequence, boolean enabled);
	boolean isReady();
	void setLabel(int key, String label);
	void removeEntry(String key);
	void setIndeterminate(boolean indeterminate);
	void reset();

}
