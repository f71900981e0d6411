package com.selraren.fantv;

public class Const {
	/**
	 * The site root. Links under it open in the app's subpage screen, all others outside it.
	 */
	public static String ROOT_URL = "https://www.fantv.example/";
}
