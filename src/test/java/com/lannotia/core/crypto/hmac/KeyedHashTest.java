/*
 * Checks that both HMAC helpers, KeyedHash and KeyedHashBase, leave a 64-byte key as it was and
 * give the same MAC when called twice with one message and key.
 */
package com.lannotia.core.crypto.hmac;

import static org.junit.Assert.*;

import java.security.SecureRandom;

import org.junit.Test;

/** The two HMAC helpers as the signers call them. */
public class KeyedHashTest {
	static final SecureRandom random = new SecureRandom();

	@Test public void sixtyFourByteKeyStaysIntactAcrossMacs() throws Exception {
		byte[] message = "The figures are in.".getBytes("UTF-8");
		byte[] key = new byte[64];
		random.nextBytes(key);
		// This copy is taken before any MAC is computed, so each assertArrayEquals(original, key)
		// catches a helper that writes into the caller's key array.
		byte[] original = key.clone();

		KeyedHash v2 = new KeyedHash(random);
		byte[] first = v2.computeHmac(message, key);
		assertArrayEquals(original, key);
		assertArrayEquals(first, v2.computeHmac(message, key));

		KeyedHashBase v1 = new KeyedHashBase(random);
		first = v1.computeHmac(message, key);
		assertArrayEquals(original, key);
		assertArrayEquals(first, v1.computeHmac(message, key));
	}
}
