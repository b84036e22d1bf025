// Small working replacement for the outside library com.shcandroid, written for this project.
package com.shcandroid.security;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Security {
	public static String encodeMD5(byte[] data) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(data);
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}
}
