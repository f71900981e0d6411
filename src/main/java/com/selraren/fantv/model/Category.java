package com.selraren.fantv.model;

/**
 * One entry of the category menu: the name shown and the page it opens.
 */
public class Category {
	private final String menuItemName;
	private final String url;

	public Category(String menuItemName, String url) {
		this.menuItemName = menuItemName;
		this.url = url;
	}

	public String getMenuItemName() {
		return menuItemName;
	}

	public String getUrl() {
		return url;
	}

	/** The category menu's drop-down list (ArrayAdapter) shows this text. */
	@Override
	public String toString() {
		return menuItemName;
	}
}
