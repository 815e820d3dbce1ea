package com.google.android.gms.analytics;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Google Analytics v4 (play-services-analytics): builders of the parameter map of
 * one hit, with measurement-protocol keys ("&t" hit type, "&ec" event category, ...).
 */
public class HitBuilders {

	/** Common part of the builders: the map being built. */
	protected static class HitBuilder<T extends HitBuilder<T>> {
		private final Map<String, String> map = new HashMap<String, String>();

		/** Puts a parameter into the hit; a null value removes it. */
		@SuppressWarnings("unchecked")
		public T set(String key, String value) {
			if(key != null) {
				if(value == null) map.remove(key);
				else map.put(key, value);
			}
			return (T) this;
		}

		/**
		 * Takes the campaign parameters (utm_source, utm_medium, utm_campaign, utm_term,
		 * utm_content, utm_id, gclid, dclid) from the query of {@code url}.
		 */
		@SuppressWarnings("unchecked")
		public T setCampaignParamsFromUrl(String url) {
			if(url == null) return (T) this;
			String query = url;
			int hash = query.indexOf('#');
			if(hash >= 0) query = query.substring(0, hash);
			int question = query.indexOf('?');
			if(question >= 0) query = query.substring(question + 1);
			for(String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				if(eq <= 0) continue;
				String key = campaignKey(decode(pair.substring(0, eq)));
				if(key != null) set(key, decode(pair.substring(eq + 1)));
			}
			return (T) this;
		}

		/** @return a copy of the hit's parameters */
		public Map<String, String> build() {
			return new HashMap<String, String>(map);
		}

		private static String campaignKey(String param) {
			switch(param) {
				case "utm_source": return "&cs";
				case "utm_medium": return "&cm";
				case "utm_campaign": return "&cn";
				case "utm_term": return "&ck";
				case "utm_content": return "&cc";
				case "utm_id": return "&ci";
				case "gclid": return "&gclid";
				case "dclid": return "&dclid";
				default: return null;
			}
		}

		private static String decode(String s) {
			try {
				return URLDecoder.decode(s, "UTF-8");
			} catch (UnsupportedEncodingException | IllegalArgumentException e) {
				return s;
			}
		}
	}

	/** A screen view ("&t" = "screenview"). */
	public static class ScreenViewBuilder extends HitBuilder<ScreenViewBuilder> {
		public ScreenViewBuilder() {
			set("&t", "screenview");
		}
	}

	/** An event ("&t" = "event"). */
	public static class EventBuilder extends HitBuilder<EventBuilder> {
		public EventBuilder() {
			set("&t", "event");
		}

		public EventBuilder setCategory(String category) {
			return set("&ec", category);
		}

		public EventBuilder setAction(String action) {
			return set("&ea", action);
		}

		public EventBuilder setLabel(String label) {
			return set("&el", label);
		}
	}

	/** An exception ("&t" = "exception"); "&exf" is "1" when fatal, else "0". */
	public static class ExceptionBuilder extends HitBuilder<ExceptionBuilder> {
		public ExceptionBuilder() {
			set("&t", "exception");
		}

		public ExceptionBuilder setDescription(String description) {
			return set("&exd", description);
		}

		public ExceptionBuilder setFatal(boolean fatal) {
			return set("&exf", fatal ? "1" : "0");
		}
	}

	/** An e-commerce transaction ("&t" = "transaction"). */
	public static class TransactionBuilder extends HitBuilder<TransactionBuilder> {
		public TransactionBuilder() {
			set("&t", "transaction");
		}

		public TransactionBuilder setTransactionId(String transactionId) {
			return set("&ti", transactionId);
		}

		public TransactionBuilder setAffiliation(String affiliation) {
			return set("&ta", affiliation);
		}

		public TransactionBuilder setRevenue(double revenue) {
			return set("&tr", Double.toString(revenue));
		}

		public TransactionBuilder setTax(double tax) {
			return set("&tt", Double.toString(tax));
		}

		public TransactionBuilder setShipping(double shipping) {
			return set("&ts", Double.toString(shipping));
		}

		public TransactionBuilder setCurrencyCode(String currencyCode) {
			return set("&cu", currencyCode);
		}
	}

	/** One item of an e-commerce transaction ("&t" = "item"). */
	public static class ItemBuilder extends HitBuilder<ItemBuilder> {
		public ItemBuilder() {
			set("&t", "item");
		}

		public ItemBuilder setTransactionId(String transactionId) {
			return set("&ti", transactionId);
		}

		public ItemBuilder setName(String name) {
			return set("&in", name);
		}

		public ItemBuilder setSku(String sku) {
			return set("&ic", sku);
		}

		public ItemBuilder setCategory(String category) {
			return set("&iv", category);
		}

		public ItemBuilder setPrice(double price) {
			return set("&ip", Double.toString(price));
		}

		public ItemBuilder setQuantity(long quantity) {
			return set("&iq", Long.toString(quantity));
		}

		public ItemBuilder setCurrencyCode(String currencyCode) {
			return set("&cu", currencyCode);
		}
	}
}
