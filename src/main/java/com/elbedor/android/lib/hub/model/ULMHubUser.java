/*
 * Represents a hub user, with profile fields, counts, login method and gender filled from a
 * database row, plus following state and a map of features queried by key. Loading a row maps
 * integer columns onto the two nested enums through their convert methods, where unknown codes
 * fall back to the not-logged-in and unknown-gender values. Equality matches on either the local
 * id or the hub id, which forces the constant hash code.
 */
package com.elbedor.android.lib.hub.model;

import android.database.sqlite.SQLiteCursor;

import com.elbedor.android.lib.hub.OBJ_STATE;

import java.util.List;
import java.util.Map;
import java.util.Objects;

public class ULMHubUser extends ULMHubObject {
    public String name;
    public String about;
    public String location;
    public String website;
    public String email;
    public Integer authenticated;
    public Integer standardPicture;
    public Integer numberRatings;
    public Integer lastSyncTime;
    public String phone;
    public boolean newsLetter;
    public String twitterUserId;
    public String facebookUserId;
    public Integer noOfDevices;
    public boolean mainUser;
    boolean changedUserPicture;

    byte[] picture;

    enum LAST_LOGIN_TYPE {
        HUB_NOT_LOGIN, HUB_FACEBOOK_LOGIN, HUB_EMAIL_LOGIN, HUB_TWITTER_LOGIN;

        /**
         * Maps stored codes 1, 2 and 3 to Facebook, email and Twitter login; 0 and any other
         * value, such as 9, give HUB_NOT_LOGIN.
         */
        public static LAST_LOGIN_TYPE convert(int value) {
            switch (value) {
                case 1:
                    return HUB_FACEBOOK_LOGIN;
                case 2:
                    return HUB_EMAIL_LOGIN;
                case 3:
                    return HUB_TWITTER_LOGIN;
                case 0:
                default:
                    return HUB_NOT_LOGIN;
            }
        }
    }

    public LAST_LOGIN_TYPE lastLogin;

    enum HUB_GENDER {
        HUB_GENDER_UNKOWN, HUB_GENDER_MALE, HUB_GENDER_FEMALE;

        /**
         * Maps 1 to male and 2 to female; 0 and any other code give the unknown gender.
         */
        public static HUB_GENDER convert(int value) {
            switch (value) {
                case 1:
                    return HUB_GENDER_MALE;
                case 2:
                    return HUB_GENDER_FEMALE;
                case 0:
                default:
                    return HUB_GENDER_UNKOWN;
            }
        }
    }

    public HUB_GENDER gender;

    enum PICTURE_SIZE {ICON, LARGE}

    public Double score;
    private Integer followingCount;
    public Integer followersCount;

    boolean featureInit;
    public Integer updated;

    Map<String, ULMHubFeature> meta;

    List messages;

    /**
     * Raw map whose values featureIntValue casts to ULMHubFeature, so a value of any other type
     * fails there with ClassCastException.
     */
    Map features;

    boolean ignoreFollowingRel;
    boolean temporary;
    boolean statsLoaded;

    boolean iAmFollowingThisUser;
    boolean followingInit;

    boolean messageInit;


    /**
     * Sentinel values of standardPicture: 255 for a default user and 254 for a user created by the
     * server, which isCreatedNewOnServer tests.
     */
    private static int kDEFAULT_STANDARD_USER = 255;
    private static int kDEFAULT_STANDARD_USER_FROM_SERVER = 254;

    /**
     * Creates a user known only by hub id; the local id stays null until a row is loaded.
     */
    public ULMHubUser(Long hubUserID) {
        super();
        this.hubID = hubUserID;
    }

    public ULMHubUser(SQLiteCursor rs) {

    }

    public byte[] userImage() {
        return null;
    }

    public byte[] userImageLarge() {
        return null;
    }

    public void follow() {
    }

    public void unfollow() {
    }

    public boolean following() {
        return iAmFollowingThisUser;
    }

    public boolean isCreatedNewOnServer() {
        // Compares by unboxing, so standardPicture must be set, as loading a row does; a value of
        // 254 gives true.
        return standardPicture == kDEFAULT_STANDARD_USER_FROM_SERVER;
    }

    public boolean hasCustomPicture() {
        // Zero in standardPicture marks a user's own picture rather than a standard one; a null
        // field throws on unboxing.
        return standardPicture == 0;
    }

    public boolean hasUserStringFeature(String argKey) {
        // Requires features to be set; only key presence decides the result, whatever the stored
        // value is.
        return features.containsKey(argKey);
    }

    public Integer featureIntValue(String argKey) {
        // Throws NullPointerException when the key is absent, because get returns null and
        // numberValue is then read from it.
        ULMHubFeature f = (ULMHubFeature) features.get(argKey);
        return f.numberValue;
    }

    public void updateFollowingStats(Integer followers, Integer following, Integer ratings) {
    }


    /**
     * Takes SQLiteCursor rather than Cursor, so it overloads the inherited setValuesFromResultSet
     * instead of overriding it; a call through a Cursor-typed reference reaches the empty base
     * version. Every column is read by name from the current row, so the caller must position the
     * cursor first.
     */
    public void setValuesFromResultSet(SQLiteCursor rs) {
        this.persisted = true;

        // The null check keeps a missing hub id as null instead of the plain number that getLong
        // would return.
        if (!rs.isNull(rs.getColumnIndex("user_hub_id"))) {
            this.hubID = rs.getLong(rs.getColumnIndex("user_hub_id"));
        } else {
            this.hubID = null;
        }

        this.id = rs.getLong(rs.getColumnIndex("user_id"));
        this.name = rs.getString(rs.getColumnIndex("name"));
        this.about = rs.getString(rs.getColumnIndex("about"));
        this.location = rs.getString(rs.getColumnIndex("location"));
        this.website = rs.getString(rs.getColumnIndex("website"));
        this.email = rs.getString(rs.getColumnIndex("email"));

        this.authenticated = rs.getInt(rs.getColumnIndex("authenticated"));
        this.standardPicture = rs.getInt(rs.getColumnIndex("standardPicture"));
        this.score = rs.getDouble(rs.getColumnIndex("score"));
        this.followingCount = rs.getInt(rs.getColumnIndex("followingCount"));
        this.followersCount = rs.getInt(rs.getColumnIndex("followersCount"));
        this.picture = rs.getBlob(rs.getColumnIndex("picture"));

        // Only the value 1 in the self column marks the main user, while newsletter and temporary
        // below treat any non-zero value as true.
        this.mainUser = rs.getInt(rs.getColumnIndex("self")) == 1 ? true : false;
        this.lastUpdated = rs.getInt(rs.getColumnIndex("lastupdated"));

        this.phone = rs.getString(rs.getColumnIndex("phonenumber"));
        this.gender = HUB_GENDER.convert(rs.getInt(rs.getColumnIndex("gender")));

        this.lastLogin = LAST_LOGIN_TYPE.convert(rs.getInt(rs.getColumnIndex("lastLoginMethod")));

        this.newsLetter = rs.getInt(rs.getColumnIndex("newsletter")) != 0 ? true : false;

        this.temporary = rs.getInt(rs.getColumnIndex("temporary")) != 0 ? true : false;
        this.numberRatings = rs.getInt(rs.getColumnIndex("ratingsCount"));
        this.lastSyncTime = rs.getInt(rs.getColumnIndex("lastSyncTime"));

        this.noOfDevices = rs.getInt(rs.getColumnIndex("noOfDevices"));
        this.currentState = OBJ_STATE.convert(rs.getInt(rs.getColumnIndex("persistState")));
        this.persisted = false;
        this.statsLoaded = true;


    }

    /**
     * Two users are equal if either the local id or the hub id matches. Null ids never count
     * as a match.
     */
    @Override
    public boolean equals(Object object) {
        boolean equal = false;
        if (this == object)
            equal = true;
        else if (object instanceof ULMHubUser) {
            ULMHubUser user = (ULMHubUser) object;
            // The null guards stop two users whose ids are both null from matching. For example, a
            // user with id 5 and a null hub id equals one with id 5 and hub id 9.
            if ((this.id != null && Objects.equals(user.id, this.id))
                    || (this.hubID != null && Objects.equals(user.hubID, this.hubID)))
                equal = true;
        }
        return equal;
    }

    @Override
    public int hashCode() {
        // Constant, since equal users may share only one of the two ids.
        return 0;
    }
}
