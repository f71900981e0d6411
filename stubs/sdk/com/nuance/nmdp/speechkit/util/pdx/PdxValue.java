/*
 * Stand-in for the speech service SDK (stubs/, see README): values sent with a command. Only the
 * dictionary of strings is here.
 */
package com.nuance.nmdp.speechkit.util.pdx;

import java.util.LinkedHashMap;

public class PdxValue {
	public static class Dictionary extends PdxValue {
		private final LinkedHashMap<String, String> entries = new LinkedHashMap<String, String>();

		public void put(String key, String value) {
			entries.put(key, value);
		}
	}
}
