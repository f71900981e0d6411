package com.bellemex.internal.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class HtmlUtils {
	private static final Pattern ENTITY = Pattern.compile("&(#[0-9]+|#[xX][0-9a-fA-F]+|lt|gt|quot|apos|amp);");

	private HtmlUtils() {
	}

	/**
	 * Makes a whole page of an ad's code: a fragment goes into the body of a page without margins
	 * that the web view's width fits; a whole document is left as it is.
	 */
	public static String formatHtml(String adCode) {
		String code = adCode != null ? adCode : "";
		if (code.toLowerCase().contains("<html")) {
			return code;
		}
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
				+ "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
				+ "<style>body{margin:0;padding:0;}</style></head><body>" + code + "</body></html>";
	}

	/**
	 * Turns the character references of escaped ad code (&amp;lt; &amp;#60; ...) back into their
	 * characters.
	 */
	public static String decodeString(String html) {
		Matcher matcher = ENTITY.matcher(html);
		StringBuffer decoded = new StringBuffer();
		while (matcher.find()) {
			String name = matcher.group(1);
			String character;
			if (name.startsWith("#x") || name.startsWith("#X")) {
				character = new String(Character.toChars(Integer.parseInt(name.substring(2), 16)));
			} else if (name.startsWith("#")) {
				character = new String(Character.toChars(Integer.parseInt(name.substring(1))));
			} else if (name.equals("lt")) {
				character = "<";
			} else if (name.equals("gt")) {
				character = ">";
			} else if (name.equals("quot")) {
				character = "\"";
			} else if (name.equals("apos")) {
				character = "'";
			} else {
				character = "&";
			}
			matcher.appendReplacement(decoded, Matcher.quoteReplacement(character));
		}
		matcher.appendTail(decoded);
		return decoded.toString();
	}
}
