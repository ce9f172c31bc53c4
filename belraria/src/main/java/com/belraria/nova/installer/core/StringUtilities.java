/*
 * Strips spaces, newlines, carriage returns and tabs from both ends of a string, trailing end
 * first; any other character, form feeds included, is kept as content.
 */
package com.belraria.nova.installer.core;

public class StringUtilities {
	static boolean isWhiteSpace(char val) {
		if (val == ' ' || val == '\n' || val == '\r' || val == '\t')
			return true;
		else
			return false;
	}
	
	
	static String trim(String in) {
		if (in.length() <= 0)
			return in;
			
		StringBuffer buf = new StringBuffer(in);
		while (buf.length() > 0 && isWhiteSpace(buf.charAt(buf.length() - 1)))
			buf.deleteCharAt(buf.length() - 1);
		while (buf.length() > 0 && isWhiteSpace(buf.charAt(0)))
			buf.deleteCharAt(0);
	
		return buf.toString();
	}

}
