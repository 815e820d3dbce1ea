/*
 * Holds one recommendation as an immutable value: author id, name and picture, date, message and a
 * float rating. It implements Parcelable so it can be passed between activities, with the Parcel
 * constructor reading the fields in the same order writeToParcel writes them.
 */
package com.elbedor.android.lib.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Class to wrap Recommendation details.
 */
public class Recommendation implements Parcelable {
    private long recommendation_id;
    private long author_hub_id;
    private String author_name;
    private int author_picture;
    /**
     * Stored as a primitive long, so the constructor's Long date argument is unboxed and must not
     * be null.
     */
    private long date;
    private String message;
    private float rating;

    /**
     * A null date throws NullPointerException when it is unboxed into the field.
     */
    public Recommendation(long recommendation_id, long author_hub_id, String author_name, int author_picture, Long date, String message, float rating) {
        this.recommendation_id = recommendation_id;
        this.author_hub_id = author_hub_id;
        this.author_name = author_name;
        this.author_picture = author_picture;
        this.date = date;
        this.message = message;
        this.rating = rating;
    }

    public long getRecommendation_id() {
        return recommendation_id;
    }

    public long getAuthor_hub_id() {
        return author_hub_id;
    }

    public String getAuthor_name() {
        return author_name;
    }

    public int getAuthor_picture() {
        return author_picture;
    }

    public long getDate() {
        return date;
    }

    public String getMessage() {
        return message;
    }

    public float getRating() {
        return rating;
    }

    /**
     * implement Parcelable contract to pass object between activity.
     */
    public static final Parcelable.Creator<Recommendation> CREATOR = new Parcelable.Creator<Recommendation>() {
        public Recommendation createFromParcel(Parcel in) {
            return new Recommendation(in);
        }

        public Recommendation[] newArray(int size) {
            return new Recommendation[size];
        }
    };

    /**
     * Read order must match writeToParcel field for field; adding a field means changing both
     * methods in step.
     */
    protected Recommendation(Parcel in) {
        this.recommendation_id = in.readLong();
        this.author_hub_id = in.readLong();
        this.author_name = in.readString();
        this.author_picture = in.readInt();
        this.date = in.readLong();
        this.message = in.readString();
        this.rating = in.readFloat();

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.recommendation_id);
        dest.writeLong(this.author_hub_id);
        dest.writeString(this.author_name);
        dest.writeInt(this.author_picture);
        dest.writeLong(this.date);
        dest.writeString(this.message);
        dest.writeFloat(this.rating);
    }

}
