/*
 * Stand-in for the speech service SDK (stubs/, see README): values sent with a command. Only the
 * dictionary of strings is here.
 */
package com.nuance.nmdp.speechkit.util.pdx;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class PdxValue {
	public static class Dictionary extends PdxValue {
		private final Map<String, String> entries = new LinkedHashMap<String, String>();

		public void put(String key, String value) {
			entries.put(key, value);
		}

		public Map<String, String> getEntries() {
			return Collections.unmodifiableMap(entries);
		}
	}
}
