/*
 * Holds one Wikipedia article in five languages (en, de, fr, es, it): title, abstract, normalized
 * search text and page URI for each, plus a position and a score. The localized getters build a
 * getter name from the device or requested language code and call it through ReflectionHelper, so
 * every supported language needs matching getTitle_, getAbstract_ and getUri_ methods. English
 * serves as the fallback for titles on request and for URIs always. hasBody and hasHighScore gate
 * display on the score, with 2 as the threshold.
 */
package com.elbedor.android.lib.model;

import com.elbedor.algolia.model.MapObjectIndexable;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.common.Language;
import com.elbedor.android.lib.exceptions.NotAvailableException;
import com.elbedor.android.lib.common.helpers.DeviceHelper;
import com.elbedor.android.lib.ReflectionHelper;
import com.elbedor.android.lib.StringHelper;
import com.elbedor.android.lib.common.tracking.GoogleAnalyticsTracking;
import com.elbedor.android.lib.maps.MapProvider;

public class WikipediaEntry {
    private long id;

    /**
     * Neither constructor sets the position or the search-text fields; only the setters do.
     */
    private double latitude;
    private double longitude;

    private String title_en;
    private String title_de;
    private String title_fr;
    private String title_es;
    private String title_it;

    private String abstract_en;
    private String abstract_de;
    private String abstract_fr;
    private String abstract_es;
    private String abstract_it;

    private String searchtextnorm_en;
    private String searchtextnorm_de;
    private String searchtextnorm_fr;
    private String searchtextnorm_es;
    private String searchtextnorm_it;

    private String uri_en;
    private String uri_de;
    private String uri_fr;
    private String uri_es;
    private String uri_it;

    /**
     * Compared against 2 by hasBody and hasHighScore.
     */
    private double score;

    public WikipediaEntry(long id, String title_en, String title_de, String title_fr, String title_es, String title_it, String abstract_en, String abstract_de, String abstract_fr, String abstract_es, String abstract_it, String uri_en, String uri_de, String uri_fr, String uri_es, String uri_it, double score) {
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
        this.uri_fr = uri_fr;
        this.uri_es = uri_es;
        this.uri_it = uri_it;
        this.score = score;
    }

    /**
     * Copies titles and abstracts from the search index record and derives each language's URI
     * from its title. When a title is missing, the URI comes from the language-specific name, then
     * the generic name.
     */
    public WikipediaEntry(MapObjectIndexable mo) {
        this.id = mo.mapobjectID;

        this.title_en = mo.title_en;
        this.title_de = mo.title_de;
        this.title_fr = mo.title_fr;
        this.title_es = mo.title_es;
        this.title_it = mo.title_it;

        this.abstract_en = mo.abstract_en;
        this.abstract_de = mo.abstract_de;
        this.abstract_fr = mo.abstract_fr;
        this.abstract_es = mo.abstract_es;
        this.abstract_it = mo.abstract_it;

        // For example, with title_de null, nameDE null and name "X", the German URI is built from
        // "X"; if all three are null the URI stays null.
        String oldName_en = (title_en != null ? title_en : (mo.nameEN != null ? mo.nameEN : mo.name));
        String oldName_de = (title_de != null ? title_de : (mo.nameDE != null ? mo.nameDE : mo.name));
        String oldName_fr = (title_fr != null ? title_fr : (mo.nameFR != null ? mo.nameFR : mo.name));
        String oldName_es = (title_es != null ? title_es : (mo.nameES != null ? mo.nameES : mo.name));
        String oldName_it = (title_it != null ? title_it : (mo.nameIT != null ? mo.nameIT : mo.name));

        this.uri_en = (oldName_en == null ? null : StringHelper.getWikiFileName(oldName_en, true));
        this.uri_de = (oldName_de == null ? null : StringHelper.getWikiFileName(oldName_de, true));
        this.uri_fr = (oldName_fr == null ? null : StringHelper.getWikiFileName(oldName_fr, true));
        this.uri_es = (oldName_es == null ? null : StringHelper.getWikiFileName(oldName_es, true));
        this.uri_it = (oldName_it == null ? null : StringHelper.getWikiFileName(oldName_it, true));

        this.score = mo.wikiScore;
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

    /**
     * For language "de" this calls getTitle_de. A null result becomes "", and with fallback the
     * empty string is replaced by the English title, which may itself be null.
     */
    public String getIName(boolean fallback) {
        String callingMethodName = "getTitle_"+ DeviceHelper.getCurrentLanguage().getLang();
        
        String str = ReflectionHelper.getString(this, callingMethodName);
        if (str == null)
            str = "";

        // fall back to the English title if requested
        if (fallback && str.length() <= 0)
            str = getTitle_en();

        return str;
    }

	/**
	 * No English fallback here; a missing abstract yields "".
	 */
	public String getIAbstract() {
		String str = ReflectionHelper.getString(this, "getAbstract_" + DeviceHelper.getCurrentLanguage().getLang());
		if (StringHelper.isEmpty(str))
			str = "";
		return str;
	}
	
	/**
	 * A null language means the device language. An empty URI in that language falls back to the
	 * English URI.
	 */
	public String getIUri(Language wantedLanguage) {
		Language targetLanguage = wantedLanguage == null ? DeviceHelper.getCurrentLanguage() : wantedLanguage;
		String str = ReflectionHelper.getString(this, "getUri_" + targetLanguage.getLang());
		if (StringHelper.isEmpty(str))
			str = getUri_en();
		return str;
	}
	
	/**
	 * Checks only the requested language, with no English fallback, so it can be false where
	 * getIUri still returns a URI.
	 */
	public boolean hasIUri(Language wantedLanguage) {
		String str = ReflectionHelper.getString(this, "getUri_" + wantedLanguage.getLang());
		return StringHelper.isNotEmpty(str);
	}
	
	/**
	 * Asks the map provider which wiki language the map offers. On NotAvailableException the error
	 * is tracked and logged and null is returned.
	 */
	public String getIUri(int mapId) {
		String str = null;
		
		try {
			str = getIUri(MapProvider.getInstance().getAvailableWikiLanguage(mapId));
		} catch (NotAvailableException e) {
			GoogleAnalyticsTracking.exception(e, false);
			Logger.e("WikipediaEntry.getIUri"	, e);
		}
		
		return str;
	}
	
	/**
	 * Needs a score of at least 2 and a non-empty title in the current language, with no English
	 * fallback; a score of 1.9 fails whatever the title.
	 */
	public boolean hasBody() {
		String name = getIName(false);
		boolean checkName = StringHelper.isNotEmpty(name);
		
		return score >= 2 && checkName;
	}
	
	public boolean hasHighScore() {
		return score >= 2;
	}
}
