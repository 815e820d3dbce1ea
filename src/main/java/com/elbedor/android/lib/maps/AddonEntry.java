/*
 * Holds hotel price, rating and review data for a map object and turns it into localized display
 * strings. It is built either from explicit values or by copying fields from a MapObjectIndexable.
 * The label methods read the stored fields and format them through Android string and plural
 * resources of the given Context.
 */
package com.elbedor.android.lib.maps;

import android.content.Context;

import com.elbedor.algolia.model.MapObjectIndexable;
import com.elbedor.android.lib.R;

import java.text.NumberFormat;

public class AddonEntry {
	
	private Float booking_price_min;
	private Float booking_price_max;
	private Float booking_rating;
	private String booking_url;
	private String booking_image;
	private String booking_currency;
	private Float booking_reviews_number;
	private Float booking_reviews_score;
	
	public AddonEntry(Float booking_price_min, Float booking_price_max, Float booking_rating, String booking_url, String booking_image, String booking_currency, Float booking_reviews_number, Float booking_reviews_score) {
		this.booking_price_min = booking_price_min;
		this.booking_price_max = booking_price_max;
		this.booking_rating = booking_rating;
		this.booking_url = booking_url;
		this.booking_image = booking_image;
		this.booking_currency = booking_currency;
		this.booking_reviews_number = booking_reviews_number;
		this.booking_reviews_score = booking_reviews_score;	
	}

	public AddonEntry(MapObjectIndexable mapObject) {
		this.booking_price_min = mapObject.hotelPriceMin;
		this.booking_price_max = mapObject.hotelPriceMax;
		this.booking_rating = mapObject.hotelRating;
		this.booking_url = mapObject.bookingURL;
		this.booking_image = mapObject.hotelCoverImage;
		this.booking_currency = mapObject.hotelCurrency;
		// The review count is cast to float so it is stored like the other numeric fields;
		// getReviewSubLabel truncates it back to int.
		this.booking_reviews_number = (float) mapObject.bookingReviewNumber;
		this.booking_reviews_score = mapObject.bookingReviewScore;	
	}

	public Float getBooking_price_min() {
		return booking_price_min;
	}

	public Float getBooking_price_max() {
		return booking_price_max;
	}


	public Float getBooking_rating() {
		return booking_rating;
	}


	public String getBooking_url() {
		return booking_url;
	}


	public String getBooking_image() {
		return booking_image;
	}


	public String getBooking_currency() {
		return booking_currency;
	}


	public Float getBooking_reviews_number() {
		return booking_reviews_number;
	}


	public Float getBooking_reviews_score() {
		return booking_reviews_score;
	}


	/**
	 * Compares booking_reviews_score against falling thresholds, each with a strict greater-than,
	 * to pick a verbal rating resource. A score of exactly 9.0 therefore gets booking_rating_8_5,
	 * and 4.0 or less gets booking_rating_0. It then fills booking_rating with that text and the
	 * formatted score.
	 */
	public String getReviewLabel(Context context) {
		int rating;
		if (booking_reviews_score > 9.5) {
			rating = R.string.booking_rating_9_5;
		}
		else if (booking_reviews_score > 9) {
			rating = R.string.booking_rating_9;
		}
		else if (booking_reviews_score > 8.5) {
			rating = R.string.booking_rating_8_5;
		}
		else if (booking_reviews_score > 8) {
			rating = R.string.booking_rating_8;
		}
		else if (booking_reviews_score > 7) {
			rating = R.string.booking_rating_7;
		}
		else if (booking_reviews_score > 6) {
			rating = R.string.booking_rating_6;
		}
		else if (booking_reviews_score > 5.5) {
			rating = R.string.booking_rating_5_5;
		}
		else if (booking_reviews_score > 5) {
			rating = R.string.booking_rating_5;
		}
		else if (booking_reviews_score > 4) {
			rating = R.string.booking_rating_4;
		}
		else {
			rating = R.string.booking_rating_0;

		}
		
        // The default-locale format keeps at most one decimal, so a score of 8.73 is shown as
        // "8.7".
        NumberFormat nf = NumberFormat.getInstance();
		nf.setMaximumFractionDigits(1);
        nf.setMaximumFractionDigits(1);

		return context.getString(R.string.booking_rating, context.getString(rating), nf.format(booking_reviews_score));
	}


	/**
	 * The truncated count both picks the plural form and fills the placeholder, so a count of 1.0
	 * gives the singular string.
	 */
	public String getReviewSubLabel(Context context) {
        return context.getResources().getQuantityString(
        		R.plurals.booking_reviews,
        		booking_reviews_number.intValue(),
        		booking_reviews_number.intValue());
        
	}


	/**
	 * The currency comes first, then the minimum and maximum prices; intValue drops the fraction,
	 * so 79.9 shows as 79.
	 */
	public String getPriceLabel(Context context) {
		return context.getString(R.string.booking_price,
				booking_currency,
				booking_price_min.intValue(),
				booking_price_max.intValue());
	}

}
