package com.elbedor.android.util.renderer;

/**
 * The languages that maps, category names and Wikipedia articles come in.
 */
public enum Language {
	/**
	 * The order differs from the maprenderergl Language enum, so ordinals of the two do not match.
	 */
	DE("de"), EN("en"), FR("fr"), ES("es"), IT("it");

	private final String lang;

	Language(String lang) {
		this.lang = lang;
	}

	/** The ISO 639-1 code, as used in file and column names. */
	public String getLang() {
		return lang;
	}
}
