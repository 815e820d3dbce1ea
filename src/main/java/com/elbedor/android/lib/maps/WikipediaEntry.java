/*
 * Holds one place's Wikipedia article in five languages (en, de, fr, es, it): title, abstract,
 * article file name (uri), normalized search text, coordinates and a relevance score. An entry is
 * built either from explicit values or from a search-index object, whose per-language uri is
 * derived from the article title, the localized place name or the generic name. The localized
 * accessors build a getter name from a language code and call it through ReflectionHelper, so they
 * rely on getters named like getTitle_xx for each code. Uri lookup by map goes map id, then
 * downloaded map, then the map's available wiki language, then the uri, and logs failures and
 * returns null.
 */
package com.elbedor.android.lib.maps;

import com.elbedor.algolia.model.MapObjectIndexable;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.ReflectionHelper;
import com.elbedor.android.lib.StringHelper;
import com.elbedor.android.lib.exceptions.NotAvailableException;
import com.elbedor.android.util.renderer.DeviceHelper;
import com.elbedor.android.util.renderer.Language;

public class WikipediaEntry {

	private long id;
	/**
	 * Latitude and longitude are set by neither constructor, so they stay 0.0 until their setters
	 * are called.
	 */
	private double latitude;
	private double longitude;
	/**
	 * The normalized search texts are also left null by both constructors and are filled only
	 * through setters.
	 */
	private String searchtextnorm_de;
	private String searchtextnorm_en;
	private String searchtextnorm_es;
	private String searchtextnorm_fr;
	private String searchtextnorm_it;
	private String uri_de;
	private String uri_en;
	private String uri_es;
	private String uri_fr;
	private String uri_it;
	private String title_de;
	private String title_en;
	private String title_es;
	private String title_fr;
	private String title_it;
	private String abstract_de;
	private String abstract_en;
	private String abstract_es;
	private String abstract_fr;
	private String abstract_it;
	/**
	 * Relevance score from the index; hasHighScore treats 2.0 and above as high.
	 */
	private double score;

	/**
	 * The uri arguments come in the order en, de, fr, es, it, which differs from the field
	 * declaration order, so callers must follow the parameter list.
	 */
	public WikipediaEntry(long id, String title_en,
			String title_de, String title_fr, String title_es,
			String title_it, String abstract_en, String abstract_de,
			String abstract_fr, String abstract_es, String abstract_it,
			String uri_en, String uri_de, String uri_fr, String uri_es,
			String uri_it, double score) {
		this.id = id;
		this.title_en = title_en;
		this.title_de = title_de;
		this.title_fr = title_fr;
		this.title_es = title_es;
		this.title_it = title_it;
		this.abstract_en = abstract_en;
		this.abstract_de = abstract_de;
		this.abstract_fr = abstract_fr;
		this.abstract_es = abstract_es;
		this.abstract_it = abstract_it;
		this.uri_en = uri_en;
		this.uri_de = uri_de;
		this.uri_es = uri_es;
		this.uri_fr = uri_fr;
		this.uri_it = uri_it;
		this.score = score;
	}

	/**
	 * An article of a search index entry (the search index holds the POI and its article in one);
	 * an article's file name comes from its title, else from the POI's name in that language.
	 */
	public WikipediaEntry(MapObjectIndexable mo) {
		// The English, German, French, Spanish and Italian uris each fall back to mo.name when
		// both the title and the localized name for that language are null; e.g. title_it and
		// nameIT null with name "X" gives uri_it = getWikiFileName("X", true).
		this(mo.mapobjectID, mo.title_en, mo.title_de, mo.title_fr, mo.title_es, mo.title_it, mo.abstract_en,
				mo.abstract_de, mo.abstract_fr, mo.abstract_es, mo.abstract_it, wikiFileName(mo.title_en, mo.nameEN, mo.name),
				wikiFileName(mo.title_de, mo.nameDE, mo.name), wikiFileName(mo.title_fr, mo.nameFR, mo.name),
				wikiFileName(mo.title_es, mo.nameES, mo.name), wikiFileName(mo.title_it, mo.nameIT, mo.name), mo.wikiScore);
	}

	/**
	 * Picks the first non-null of title, localName and name, and returns null only when all three
	 * are null.
	 */
	private static String wikiFileName(String title, String localName, String name) {
		String wikiName = title != null ? title : (localName != null ? localName : name);
		return wikiName == null ? null : StringHelper.getWikiFileName(wikiName, true);
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public String getTitle_en() {
		return title_en;
	}

	public void setTitle_en(String title_en) {
		this.title_en = title_en;
	}

	public String getTitle_de() {
		return title_de;
	}

	public void setTitle_de(String title_de) {
		this.title_de = title_de;
	}

	public String getTitle_fr() {
		return title_fr;
	}

	public void setTitle_fr(String title_fr) {
		this.title_fr = title_fr;
	}

	public String getTitle_es() {
		return title_es;
	}

	public void setTitle_es(String title_es) {
		this.title_es = title_es;
	}

	public String getTitle_it() {
		return title_it;
	}

	public void setTitle_it(String title_it) {
		this.title_it = title_it;
	}

	public String getAbstract_en() {
		return abstract_en;
	}

	public void setAbstract_en(String abstract_en) {
		this.abstract_en = abstract_en;
	}

	public String getAbstract_de() {
		return abstract_de;
	}

	public void setAbstract_de(String abstract_de) {
		this.abstract_de = abstract_de;
	}

	public String getAbstract_fr() {
		return abstract_fr;
	}

	public void setAbstract_fr(String abstract_fr) {
		this.abstract_fr = abstract_fr;
	}

	public String getAbstract_es() {
		return abstract_es;
	}

	public void setAbstract_es(String abstract_es) {
		this.abstract_es = abstract_es;
	}

	public String getAbstract_it() {
		return abstract_it;
	}

	public void setAbstract_it(String abstract_it) {
		this.abstract_it = abstract_it;
	}

	public String getSearchtextnorm_en() {
		return searchtextnorm_en;
	}

	public void setSearchtextnorm_en(String searchtextnorm_en) {
		this.searchtextnorm_en = searchtextnorm_en;
	}

	public String getSearchtextnorm_de() {
		return searchtextnorm_de;
	}

	public void setSearchtextnorm_de(String searchtextnorm_de) {
		this.searchtextnorm_de = searchtextnorm_de;
	}

	public String getSearchtextnorm_fr() {
		return searchtextnorm_fr;
	}

	public void setSearchtextnorm_fr(String searchtextnorm_fr) {
		this.searchtextnorm_fr = searchtextnorm_fr;
	}

	public String getSearchtextnorm_es() {
		return searchtextnorm_es;
	}

	public void setSearchtextnorm_es(String searchtextnorm_es) {
		this.searchtextnorm_es = searchtextnorm_es;
	}

	public String getSearchtextnorm_it() {
		return searchtextnorm_it;
	}

	public void setSearchtextnorm_it(String searchtextnorm_it) {
		this.searchtextnorm_it = searchtextnorm_it;
	}

	public String getUri_en() {
		return uri_en;
	}

	public void setUri_en(String uri_en) {
		this.uri_en = uri_en;
	}

	public String getUri_de() {
		return uri_de;
	}

	public void setUri_de(String uri_de) {
		this.uri_de = uri_de;
	}

	public String getUri_es() {
		return uri_es;
	}

	public void setUri_es(String uri_es) {
		this.uri_es = uri_es;
	}

	public String getUri_fr() {
		return uri_fr;
	}

	public void setUri_fr(String uri_fr) {
		this.uri_fr = uri_fr;
	}

	public String getUri_it() {
		return uri_it;
	}

	public void setUri_it(String uri_it) {
		this.uri_it = uri_it;
	}

	public double getScore() {
		return score;
	}

	public String getIName(boolean fallbackOnEn) {
		String name = null;
		// The getter name is built from the current device language code, so it resolves only for
		// codes with a matching getTitle_ method here.
		name = ReflectionHelper.getString(this, "getTitle_"
				+ DeviceHelper.getCurrentLanguage().getLang());
		// Turning null into "" lets the length check below run without a null test.
		if (name == null) {
			name = "";
		}

		// With fallback, an empty localized title is replaced by title_en, which itself may be
		// null.
		if (fallbackOnEn && name.length() <= 0) {
			name = getTitle_en();
		}
		return name;
	}

	public String getIAbstract() {
		String description = null;
		description = ReflectionHelper.getString(this, "getAbstract_"
				+ DeviceHelper.getCurrentLanguage().getLang());
		// Unlike the name and uri lookups, an empty abstract has no English fallback and is
		// returned as "".
		if (StringHelper.isEmpty(description)) {
			description = "";
		}
		return description;
	}

	public String getIUri(Language language) {
		// A null language means the current device language.
		if (language == null) {
			language = DeviceHelper.getCurrentLanguage();
		}
		String uri = null;
		uri = ReflectionHelper.getString(this, "getUri_" + language.getLang());
		// An empty localized uri falls back to uri_en, which may still be null.
		if (StringHelper.isEmpty(uri)) {
			uri = getUri_en();
		}
		return uri;
	}

	/**
	 * Performs no null check and no English fallback, so language must be non-null and the result
	 * tells whether that exact language has a uri.
	 */
	public boolean hasIUri(Language language) {
		String uri = null;
		uri = ReflectionHelper.getString(this, "getUri_" + language.getLang());
		return StringHelper.isNotEmpty(uri);
	}

	public String getIUri(int mapId) {
		String uri = null;
		try {
			Map map = MapProvider.getInstance().getDownloadedMap(mapId);
			uri = getIUri(map);
		} catch (NotAvailableException e) {
			// A NotAvailableException is logged and the method returns null instead of throwing.
			Logger.e("WikipediaEntry.getIUri", e);
		}
		return uri;
	}

	public String getIUri(Map map) {
		String uri = null;
		try {
			// The language comes from what the map offers, not from the device setting, and is
			// passed to the Language overload.
			Language lang = MapProvider.getInstance()
					.getAvailableWikiLanguage(map);
			uri = getIUri(lang);
		} catch (NotAvailableException e) {
			Logger.e("WikipediaEntry.getIUri", e);
		}
		return uri;
	}

	public boolean hasBody() {
		// Passing false means an empty title in the current language makes the entry bodyless even
		// when an English title exists.
		String title = getIName(false);
		boolean body = StringHelper.isNotEmpty(title);
		return body && hasHighScore();
	}

	public boolean hasHighScore() {
		// For example, a score of 1.9 gives false and 2.0 gives true.
		return (score >= 2.0);
	}

}
