/*
 * Describes a map that can be downloaded. It extends Map with the archive name, version, date,
 * country names, localized wiki article count and size, and the id of the map that replaces it.
 * The constructor passes trimFileNameExtensions(zipFileName) to the base class. The download URL
 * is MapProvider.DOWNLOADSITE followed by the stored archive name.
 */
package com.elbedor.android.lib.maps;

import com.elbedor.android.lib.StringHelper;

public class AvailableMap extends Map {
	private String zipFileName;
	private int version;
	private long mapDate;
	private String country;
	private String iCountry;
	private int wikiArticlesLocalized;
	private int replacedBy;
	private long mapSize;
	private long wikiSizeLocalized;

	public AvailableMap(final int id, final String name_en,
			final String name_localized, final int wikiArticlesLocalized, final String zipFileName,
			final int version, final long mapDate, final String country, final String iCountry,
			final int replacedBy, final double mapSize, final double wikiSizeLocalized) {
		super(id, name_en, name_localized, trimFileNameExtensions(zipFileName));
		
		// A null archive name is stored as empty, so getDownloadUrl returns only the site prefix
		// instead of appending "null".
		this.zipFileName = zipFileName == null ? "" : zipFileName;
		this.version = version;
		this.mapDate = mapDate;
		this.country = country;
		this.iCountry = iCountry;
		this.wikiArticlesLocalized = wikiArticlesLocalized;
		this.replacedBy = replacedBy;
		// Both sizes are multiplied by 1000 × 1000 and truncated to long; for example, 12.5
		// becomes 12500000.
		this.mapSize = (long) (mapSize * 1000f * 1000f);
		this.wikiSizeLocalized = (long) (wikiSizeLocalized * 1000f * 1000f);
	}

	
	public String getDownloadUrl() {
		return MapProvider.DOWNLOADSITE + zipFileName;
	}
	
	
	public String getZipFileName() {
		return zipFileName;
	}

	
	public int getVersion() {
		return version;
	}

	
	public long getMapDate() {
		return mapDate;
	}

	
	public String getCountry() {
		return country;
	}

	/**
	 * Falls back to country when iCountry is empty according to StringHelper.isEmpty.
	 */
	public String getICountry() {
		return StringHelper.isEmpty(iCountry) ? country : iCountry;
	}


	public int getWikiArticlesCountLocalized() {
		return wikiArticlesLocalized;
	}


	public int getReplacedBy() {
		return replacedBy;
	}

	public long getMapSize() {
		return mapSize;
	}

	public long getWikiSizeLocalized() {
		return wikiSizeLocalized;
	}
	
}
