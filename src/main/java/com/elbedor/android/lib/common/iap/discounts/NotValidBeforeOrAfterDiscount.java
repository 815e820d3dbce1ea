/*
 * Holds a discount's validity window as two dates and answers, against the clock at each call,
 * whether it is valid now, whether it can still become valid, and how its end is worded for the
 * user. Validity is half-open: from notValidBefore inclusive up to notValidAfter exclusive. The
 * text methods choose their wording by how far off notValidAfter is, and the notification text
 * builds on the description text.
 */
package com.elbedor.android.lib.common.iap.discounts;

import android.content.Context;
import android.text.format.DateUtils;

import com.google.gson.annotations.Expose;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.iap.ElbedorIAPHandler;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * A Discount that is valid from its notValidBefore date up to (not including) its notValidAfter date.
 */
public abstract class NotValidBeforeOrAfterDiscount extends Discount {

    /**
     * Marked with Expose so that Gson, when set to take only exposed fields, keeps the window with
     * the rest of the discount.
     */
    @Expose
    private Date notValidBefore;

    @Expose
    private Date notValidAfter;

    NotValidBeforeOrAfterDiscount() {
    }

    NotValidBeforeOrAfterDiscount(String internalId, String productId, int priority, StorageType storageType, Date notValidBefore, Date notValidAfter) {
        super(internalId, productId, priority, storageType);
        this.notValidBefore = notValidBefore;
        this.notValidAfter = notValidAfter;
    }

    public Date getNotValidBefore() {
        return notValidBefore;
    }

    public Date getNotValidAfter() {
        return notValidAfter;
    }

    @Override
    public boolean isSane() {
        // Both dates are required because the validity checks compare the current time against
        // each of them.
        return super.isSane() && notValidBefore != null && notValidAfter != null;
    }

    @Override
    boolean internalIsValid() {
        Date now = new Date();
        // Example: for a window from 10:00 to 12:00, exactly 10:00 is valid and exactly 12:00 is
        // not.
        return !now.before(notValidBefore) && now.before(notValidAfter);
    }

    @Override
    public boolean willBecomeValid() {
        // True also before the window opens; it turns false only once notValidAfter has passed.
        return new Date().before(notValidAfter);
    }

    /** "until today 18:00", "until Friday" within the week, else "until" the date. */
    @Override
    public String getDescriptionText(Context context, ElbedorIAPHandler iapHandler, String versionForUpsell) {
        if (DateUtils.isToday(notValidAfter.getTime())) {
            return context.getString(R.string.discount_description_until_today, DateFormat.getTimeInstance(DateFormat.SHORT).format(notValidAfter));
        }
        Calendar inAWeek = Calendar.getInstance();
        inAWeek.add(Calendar.DAY_OF_YEAR, 6);
        // inAWeek is now plus six days at the current time of day, so an end three days ahead
        // gives the weekday name and one ten days ahead gives the medium date.
        if (notValidAfter.before(inAWeek.getTime())) {
            return context.getString(R.string.discount_description_until_this_weekday, new SimpleDateFormat("EEEE", Locale.getDefault()).format(notValidAfter));
        }
        return context.getString(R.string.discount_description_until_date, DateFormat.getDateInstance(DateFormat.MEDIUM).format(notValidAfter));
    }

    @Override
    public String getNotificationText(Context context, ElbedorIAPHandler iapHandler, String versionForUpsell) {
        // An end today gives the short form with only the badge; any other end pairs the badge
        // with the description text.
        String badge = getBadgeText(context, iapHandler, versionForUpsell);
        return DateUtils.isToday(notValidAfter.getTime())
                ? context.getString(R.string.discount_notification_until_today, badge)
                : context.getString(R.string.discount_notification_description, badge, getDescriptionText(context, iapHandler, versionForUpsell));
    }
}
