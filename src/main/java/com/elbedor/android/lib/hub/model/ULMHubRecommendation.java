/*
 * A hub object describing one recommendation: its text, price, author, rating and the
 * recommendation it agrees with. It also keeps a list of direct emails with a flag saying whether
 * that list was filled.
 */
package com.elbedor.android.lib.hub.model;

import java.util.List;

public class ULMHubRecommendation extends ULMHubObject {
    public String message;
    public Integer price;
    public Long elbedor_id;
    public Integer recommendationID;
    public Integer authorID;
    public Integer dateNumber;
    public String languageDetected;

    public Long mapObjId;
    /**
     * This field hides the inherited lastUpdated, so lastUpdated() is overridden to read this one.
     */
    public Integer lastUpdated;

    @Override
    public int lastUpdated() {
        // Unboxes the hiding field, so it must be non-null when this is called.
        return lastUpdated;
    }
    
    public List directEmails;
    public boolean directEmailsInited;

    enum RECOMMENDATION_RATING {LOVE, LIKE, OK, BAD}

    public Integer directRecommendation;
    public RECOMMENDATION_RATING rating;
    public ULMHubUser author;
    public ULMHubRecommendation agreedRec;
}
