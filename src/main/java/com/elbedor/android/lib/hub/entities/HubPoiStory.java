/*
 * Holds one point-of-interest story with English and German variants of its title, category,
 * travel tip and description, plus an id and an image URL. Every field is marked @Expose, so Gson
 * includes it when configured to honor only exposed fields. The four getters that take a Language
 * choose between each field's _de and _en variant, so callers need not branch on the language
 * themselves.
 */
package com.elbedor.android.lib.hub.entities;

import com.google.gson.annotations.Expose;
import com.elbedor.android.lib.common.Language;

public class HubPoiStory {
	@Expose
	private Long uniqueId;
	@Expose
	private String title_en;
	@Expose
	private String title_de;
	@Expose
	private String category_en;
	@Expose
	private String category_de;
	@Expose
	private String imageUrl;
	@Expose
	private String travelTip_en;
	@Expose
	private String travelTip_de;
	@Expose
	private String description_en;
	@Expose
	private String description_de;
	
	public Long getUniqueId() {
		return uniqueId;
	}
	public void setUniqueId(Long uniqueId) {
		this.uniqueId = uniqueId;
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
	public String getCategory_en() {
		return category_en;
	}
	public void setCategory_en(String category_en) {
		this.category_en = category_en;
	}
	public String getCategory_de() {
		return category_de;
	}
	public void setCategory_de(String category_de) {
		this.category_de = category_de;
	}
	public String getImageUrl() {
		return imageUrl;
	}
	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}
	public String getTravelTip_en() {
		return travelTip_en;
	}
	public void setTravelTip_en(String travelTip_en) {
		this.travelTip_en = travelTip_en;
	}
	public String getTravelTip_de() {
		return travelTip_de;
	}
	public void setTravelTip_de(String travelTip_de) {
		this.travelTip_de = travelTip_de;
	}
	public String getDescription_en() {
		return description_en;
	}
	public void setDescription_en(String description_en) {
		this.description_en = description_en;
	}
	public String getDescription_de() {
		return description_de;
	}
	public void setDescription_de(String description_de) {
		this.description_de = description_de;
	}
	/**
	 * Returns title_de only when the UI language of lang equals Language.DE.getLang(), ignoring
	 * case, and returns title_en for every other language. A null lang throws
	 * NullPointerException, and the chosen field may itself be null when the other language was
	 * filled.
	 */
	public String getTitle(Language lang) {
		return lang.getUiLang().equalsIgnoreCase(Language.DE.getLang()) ? getTitle_de() : getTitle_en();
	}
	/**
	 * Uses the same German-or-English rule as getTitle, applied to the category pair.
	 */
	public String getCategory(Language lang) {
		return lang.getUiLang().equalsIgnoreCase(Language.DE.getLang()) ? getCategory_de() : getCategory_en();
	}
	/**
	 * Applies the same rule to the travel tip pair, with no fallback to English when the German
	 * field is null.
	 */
	public String getTravelTip(Language lang) {
		return lang.getUiLang().equalsIgnoreCase(Language.DE.getLang()) ? getTravelTip_de() : getTravelTip_en();
	}
	/**
	 * Applies the same rule to the description pair.
	 */
	public String getDescription(Language lang) {
		return lang.getUiLang().equalsIgnoreCase(Language.DE.getLang()) ? getDescription_de() : getDescription_en();
	}
}
