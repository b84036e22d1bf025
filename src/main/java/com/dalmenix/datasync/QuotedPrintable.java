/*
 * Converts bytes to and from quoted-printable form, where a byte is written as '=' followed by two
 * hex digits.
 */
package com.dalmenix.datasync;

import java.io.ByteArrayOutputStream;

public class QuotedPrintable {
	private static byte ESCAPE_CHAR = '=';
	private static String HEX = "0123456789ABCDEF";

	public static final byte [] decodeQuotedPrintable(byte[] bytes) {  
        if (bytes == null) {  
            return null;  
        }  
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();  
        try {
        	for (int i = 0; i < bytes.length; i++) {  
        		int b = bytes[i];  
        		// A '=' before CR LF is a soft line break and is dropped. Otherwise two hex digits
        		// follow, so "=3D" gives 3*16+13 = 0x3D. A bad digit yields null, and an escape
        		// cut off at the end raises the index exception caught below, which also yields
        		// null.
        		if (b == ESCAPE_CHAR) {  
        			// Check to see the next character is a CR LF.  
        			if ('\r' == (char) bytes[i + 1] && '\n' == (char) bytes[i + 2])   {  
        				i = i + 2;  
        				continue;  
        			}  
        			int u = Character.digit((char) bytes[++i], 16);  
        			int l = Character.digit((char)bytes[++i], 16);  
        			if (u == -1 || l == -1) {  
        				return null;  
        			}  
        			buffer.write((char) ((u << 4) + l));  
        		} else {  
        			buffer.write(b);  
        		}  
        	}  
        } catch (ArrayIndexOutOfBoundsException e) {  
        	return null;  
        }
        
        return buffer.toByteArray();  
	}
	
	public static final byte[] encodeQuotedPrintable(byte[] bytes) {
		ByteArrayOutputStream sout = new ByteArrayOutputStream();
		for (byte c : bytes){
			// Bytes outside 33..126, including CR, LF and every negative byte, are escaped, and so
			// is '=' itself; masking each nibble keeps sign extension out, so 0xE9 becomes "=E9".
			if ((c < 33) || (c > 126) || (c == ESCAPE_CHAR)) {
				sout.write(ESCAPE_CHAR);
				sout.write(HEX.charAt((c >>> 4)&0xf));
				sout.write(HEX.charAt(c&0xf));
			} else {
				sout.write(c);
			}
		}
		return sout.toByteArray();
	}
}
