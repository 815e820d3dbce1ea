package com.elbedor.android.lib.common;

/**
 * The languages of the app's content and its user interface.
 */
public enum Language {
	/**
	 * The codes must equal Locale.getLanguage() values, since DeviceHelper.toLanguage compares
	 * them exactly.
	 */
	DE("de"), EN("en"), FR("fr"), ES("es"), IT("it");

	private final String lang;

	Language(String lang) {
		this.lang = lang;
	}

	/** The ISO 639-1 code of the content: column names, help and Wikipedia files. */
	public String getLang() {
		return lang;
	}

	/** The ISO 639-1 code sent to the servers and used in their pages' addresses. */
	public String getUiLang() {
		// Returns the same code as getLang for every constant.
		return lang;
	}
}
