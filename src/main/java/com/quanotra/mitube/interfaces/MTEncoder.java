package com.quanotra.mitube.interfaces;

/**
 * The form in which a password is sent and kept for the automatic sign-in.
 */
public class MTEncoder {
	public static String encrypt(String password) {
		return Public.MD5(password);
	}
}
