/*
 * Turns a string into the lowercase hex of its digest, here MD5 over its UTF-8 bytes. MD5() is the
 * only way to build one and wraps the JDK MessageDigest it obtains.
 */
package jp.co.belvedex.api;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Digests a string's UTF-8 bytes into lowercase hex. Not thread-safe.
 */
public class MessageDigestAdapter {
	private final MessageDigest mDigest;

	private MessageDigestAdapter(MessageDigest digest) {
		mDigest = digest;
	}

	public static MessageDigestAdapter MD5() {
		try {
			return new MessageDigestAdapter(MessageDigest.getInstance("MD5"));
		} catch (NoSuchAlgorithmException e) {
			// The JDK always offers MD5, so this is not expected to happen, and callers need not
			// handle a checked exception.
			throw new IllegalStateException(e);
		}
	}

	public String digest(String s) {
		byte[] bytes = mDigest.digest(s.getBytes(StandardCharsets.UTF_8));
		// BigInteger drops leading zero bytes, so a digest starting with 0x00 would print only 31
		// digits; %032x pads it back to 32.
		return String.format("%032x", new BigInteger(1, bytes));
	}
}
