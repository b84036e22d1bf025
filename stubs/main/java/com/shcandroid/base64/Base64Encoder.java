// Small working replacement for the outside library com.shcandroid, written for this project.
package com.shcandroid.base64;

import java.nio.charset.Charset;
import java.util.Base64;

public class Base64Encoder {
	public static String encode(String s, String charset) {
		if (s == null || s.length() == 0) return "";
		return encode(s.getBytes(Charset.forName(charset)));
	}

	public static String encode(byte[] data) {
		if (data == null) return "";
		return encode(data, 0, data.length);
	}

	public static String encode(byte[] data, int off, int len) {
		if (data == null || len <= 0) return "";
		byte[] part = new byte[len];
		System.arraycopy(data, off, part, 0, len);
		return Base64.getEncoder().encodeToString(part);
	}
}
