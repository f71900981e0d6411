/*
 * Null-tolerant string helpers; isBlank treats whitespace-only text as blank.
 */
package com.bellemex.internal.util;

public final class StringUtils {
	private StringUtils() {		
	}
	
	public static boolean isBlank(String strValue) {
		return strValue == null || strValue.trim().length() == 0;
	}
	
	public static String getHashedUrl(String key) {
		return Integer.toHexString(key.hashCode());
	}
	
	public static boolean isInteger( String input )  
	{  
	   boolean isInteger = false;
	   
	   try {
		   Integer.parseInt(input);
		   isInteger = true;
	   } catch (NumberFormatException e){   
	   }
	   // True only when parseInt succeeds, so null, "1.5" or out-of-range values give false.
	   return isInteger;
	}
}
