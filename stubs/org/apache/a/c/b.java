// Stand-in for commons-lang's StringUtils under its shrunk name: only the text test BoxHelper calls.
package org.apache.a.c;

public class b {
	// true when the text holds more than blanks
	public static boolean b(String text) {
		return text != null && text.trim().length() > 0;
	}
}
