package com.elbedor.android.lib.maps;

import com.elbedor.android.util.renderer.DeviceHelper;
import com.elbedor.android.util.renderer.Language;

/**
 * A map of the catalogue, downloaded or not: its id, its English and localized names and the
 * prefix that names its files (the POI database, the binary map and the Wikipedia packs).
 */
public abstract class Map extends com.elbedor.android.util.renderer.Map {

	/**
	 * Appended to the file prefix, e.g. "vienna" gives "vienna.ulmdb".
	 */
	private static final String DB_FILE_EXTENSION = ".ulmdb";

	private final String nameLocalized;
	private final String filePrefix;

	public Map(int id, String name, String nameLocalized, String filePrefix) {
		super(id, name, filePrefix);
		this.nameLocalized = nameLocalized;
		this.filePrefix = filePrefix;
	}

	/** The file name without its extensions, e.g. "vienna" of "vienna.ulmbin.zip"; null if there is none. */
	public static String trimFileNameExtensions(String fileName) {
		if (fileName == null) {
			return null;
		}
		// Cuts at the first dot, so "vienna.ulmbin.zip" gives "vienna". A name that starts with a
		// dot, such as ".zip", leaves an empty prefix and gives null.
		int dot = fileName.indexOf('.');
		String prefix = dot < 0 ? fileName : fileName.substring(0, dot);
		return prefix.length() == 0 ? null : prefix;
	}

	public int getMapId() {
		return getId();
	}

	public String getMapName() {
		return getName();
	}

	/** The name in the user's language, the English one where there is none. */
	public String getIName() {
		// A null or empty localized name falls back to the English one.
		return nameLocalized == null || nameLocalized.length() == 0 ? getName() : nameLocalized;
	}

	public String getFileNamePrefix() {
		return filePrefix;
	}

	public String getDbFileName() {
		return filePrefix + DB_FILE_EXTENSION;
	}

	public String getBinFileName() {
		return filePrefix + BIN_FILE_EXTENSION;
	}

	/** The folder (and zip) name of the map's Wikipedia pack in a language; null means the user's. */
	public String getWikiFileName(Language lang) {
		// E.g. prefix "vienna" with a language whose getLang() is "de" gives "vienna_de".
		return filePrefix + "_" + (lang == null ? DeviceHelper.getCurrentLanguage() : lang).getLang();
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[id=" + getId() + ", name=" + getName() + ", file=" + filePrefix + "]";
	}
}
