package com.lannotia.vaultletsuite.callbacks;

/**
 * MessageListener.java
 * 
 * A general listener interface for responding to events.
 * 
 */
public interface MessageListener {

	public void onMessage(String message);
	public void onComplete();

}
