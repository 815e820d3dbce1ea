/*
 * Static facade over a Google Analytics Tracker held in a static field: the app injects the
 * tracker with setGaTracker, and screen views, events, exceptions, transactions and items are
 * built with HitBuilders and funnelled through send. While no tracker is set, every hit is
 * silently dropped. set, send and screenView synchronize on the class, so a screen-name change and
 * its hit are not split by another thread's hit. A nested ExceptionParser turns a throwable into a
 * compact one-line description used for exception hits.
 */
package com.elbedor.android.lib.common.tracking;

import android.net.Uri;

import com.google.android.gms.analytics.ExceptionParser;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Logger;
import com.google.android.gms.analytics.Tracker;

import java.lang.reflect.Field;
import java.util.Map;

public class GoogleAnalyticsTracking {
	public static final String CATEGORY_PROMOTION = "Promotion";
	public static final String LABEL_POPUP_SHOWN = "popup_shown";

	public static final String ACTION_CMTG_GUIDE_CROSSSELL_POPUP = "CityMaps2Go_to_Guides_crosssell_popup";
	public static final String ACTION_CMTG_GUIDE_CROSSSELL_REDEEM = "CityMaps2Go_to_Guides_crosssell_redeem";
	public static final String LABEL_BUTTON_YES = "button_yes";
	public static final String LABEL_BUTTON_NO = "button_no";

	private static final String CAMPAIGN_SOURCE_PARAM = "utm_source";  

	private static Tracker mTracker = null;
	private static GoogleAnalytics mGa = null;

	public static Tracker getGaTracker() {
		return mTracker;
	}

	public static void setGaTracker(Tracker mTracker) {
		GoogleAnalyticsTracking.mTracker = mTracker;
	}

	public static GoogleAnalytics getGaInstance() {
		return mGa;
	}

	public static void setGaInstance(GoogleAnalytics mGa) {
		GoogleAnalyticsTracking.mGa = mGa;
	}

	public synchronized static void set(String key, String value) {
		if(mTracker!=null) mTracker.set(key, value);
	}    

	/**
	 * Looks up a public field with the given name on Logger.LogLevel by reflection and returns its
	 * int value; an unknown name or a non-int field yields 3.
	 */
	public static int getNamedLoglevel(String levelname) {
		// by log level name
		try {
			Class<Logger.LogLevel> c = Logger.LogLevel.class;

			Field f = c.getField(levelname);
			if(f.getType().equals(int.class)) {
				return f.getInt(null);
			}
		} catch (NoSuchFieldException
				| IllegalAccessException e) {

		}
		return 3;
	}

	public synchronized static void send(Map<String,String> params) {
		if(mTracker!=null) mTracker.send(params);
	}    

	public static void screenView(String screenName) {
		screenView(screenName, null);
	}
	
	/**
	 * The screen name is set on the tracker itself, so it stays attached to later hits sent
	 * through that tracker.
	 */
	public synchronized static void screenView(String screenName, Uri data) {
		if(mTracker!=null) {
			mTracker.setScreenName(screenName);

			HitBuilders.ScreenViewBuilder hitBuilder = new HitBuilders.ScreenViewBuilder();

			if(data != null) {
				com.elbedor.android.lib.Logger.d("extracting campaign from uri: " + data.toString());

				// With a utm_source query parameter the whole URI is parsed for campaign
				// parameters; otherwise, if the URI has an authority, the hit is marked as a
				// referral whose source is that authority, and a URI with neither adds nothing.
				String campaignParam = data.getQueryParameter(CAMPAIGN_SOURCE_PARAM);
				if(campaignParam != null) {
					hitBuilder.setCampaignParamsFromUrl(data.toString());
				} else if(data.getAuthority() != null) {
					hitBuilder.set("&utm_medium", "referral");
					hitBuilder.set("&utm_source", data.getAuthority());
				}
			}

			send(hitBuilder.build());
		}
	}

	public static void event( String category, String action, String label, long value) {
		HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();
		eventBuilder.setCategory(category);
		eventBuilder.setAction(action);
		eventBuilder.setLabel(label);
		send(eventBuilder.build());
	}

	public static void exception(Throwable t, boolean isFatal) {
		ElbedorExceptionParser exceptionParser = new ElbedorExceptionParser();
		exception(exceptionParser.getDescription(Thread.currentThread().getName(), t), isFatal);
	}

	public static void exception(String desc, boolean isFatal) {
		send(new HitBuilders.ExceptionBuilder()
				.setDescription(desc)
				.setFatal(isFatal)
				.build());
	}

	public static void transaction (
			String transactionId, 
			String affiliation, 
			double totalPrice, 
			double totalTax, 
			double totalShipping, 
			String currencyCode) {
		send(new HitBuilders.TransactionBuilder()
				.setTransactionId(transactionId)
				.setAffiliation(affiliation)
				.setRevenue(totalPrice)
				.setTax(totalTax)
				.setShipping(totalShipping)
				.setCurrencyCode(currencyCode)
				.build());     
	}

	public static void item(
			String transactionId,
			String name,
			String sku,
			String category,
			double unitPrice,
			long quantity,
			String currencyCode) {
		send(new HitBuilders.ItemBuilder()
				.setTransactionId(transactionId)
				.setName(name)
				.setSku(sku)
				.setCategory(category)
				.setPrice(unitPrice)
				.setQuantity(quantity)
				.setCurrencyCode(currencyCode)
				.build());
	}

	/**
	 * NOTE: This is a simplified wrapper around a transaction()/item() tracking call
	 */
	public static void simplePurchase(
			String transactionId,
			String affiliation,
			String itemName,
			String itemSku,
			String itemCategory,
			double itemPrice,
			long itemQuantity,
			double taxFactor,
			double totalShipping,
			String currencyCode) {
		// Tax is computed on the total including shipping: price 10, quantity 2, shipping 5 and
		// taxFactor 0.1 give totalPrice 25 and totalTax 2.5.
		double totalPrice = itemPrice*itemQuantity + totalShipping;
		double totalTax = totalPrice * taxFactor;

		// Both hits carry the same transactionId, which links the item to its transaction.
		transaction(transactionId, affiliation, totalPrice, totalTax, totalShipping, currencyCode);
		item(transactionId, itemName, itemSku, itemCategory, itemPrice, itemQuantity, currencyCode);    	
	}

	public static class ElbedorExceptionParser implements ExceptionParser {

		@Override
		public String getDescription(String threadInfo, Throwable t) {
			if(t!=null) {
				Throwable nested = t;
				Throwable cause;
				do {
					// Walks the cause chain to the innermost throwable, so a RuntimeException
					// wrapping an IOException is reported as the IOException.
					cause=nested.getCause();
					if(cause!=null) nested=cause; // we use innermost exception for statistics
				} while(cause!=null);
				StackTraceElement[] trace = nested.getStackTrace();
				if (trace.length >= 1) {
					String stacktrace;
					int firstTrace;
					// Starts the trace at the first frame whose class name contains "elbedor"; if
					// none matches, the whole trace is used.
					for(firstTrace=0; firstTrace<trace.length; firstTrace++) { if(trace[firstTrace].getClassName().contains("elbedor")) break; }
					if(firstTrace==trace.length) firstTrace=0;
					// The result is SimpleName[message]{thread} followed by one
					// (class:method|file:line) group per frame, with the app's package prefix
					// replaced by "..."; an IOException with message x on thread main starts as
					// IOException[x]{main}.
					stacktrace = nested.getClass().getSimpleName() + "[" + nested.getLocalizedMessage() + "]{" + threadInfo + "}";
					for(int i=firstTrace; i<trace.length; i++) {
						stacktrace+="("+
								trace[i].getClassName().replaceAll("com\\.elbedor\\.android\\.", "...")+
								":"+trace[i].getMethodName()+
								"|"+trace[i].getFileName()+
								":"+trace[i].getLineNumber()+")";
					}
					return stacktrace;
				}
			}
			// A null throwable, or one with an empty stack trace, yields an empty description.
			return "";
		} // getDescription

	} // class ElbedorExceptionParser

}
