// Small working replacement for the outside library com.shcandroid, written for this project.
package com.shcandroid.base64;

import java.nio.charset.Charset;
import java.util.Base64;

public class Base64Decoder {
	public static String decode(String s, String charset) {
		byte[] data = decode(s);
		if (data == null) return "";
		return new String(data, Charset.forName(charset));
	}

	public static byte[] decode(String s) {
		if (s == null || s.length() == 0) return new byte[0];
		try {
			return Base64.getDecoder().decode(s);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
