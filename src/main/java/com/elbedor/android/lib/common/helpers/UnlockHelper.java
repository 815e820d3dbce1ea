package com.elbedor.android.lib.common.helpers;

import android.content.Context;
import android.content.Intent;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elbedor.android.lib.CityMaps2GoApplication;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.hub.entities.HubUserFeature;

/**
 * This class is responsible for dealing with basic "locks" such as the ad lock
 * If you need to merge locks, do it inside this helper
 */
public class UnlockHelper {

    /**
     * Used by isPromoObsolete to pick which ad-removal check applies to an offered promo.
     */
    public static enum PromoType { PERMANENT_AD_REMOVAL, TEMPORARY_AD_REMOVAL }

    /**
     * Lazily created on first call and never reset; the getter is not synchronized, so concurrent
     * first calls could each build one.
     */
    private static UnlockHelper instance;
    public static UnlockHelper getInstance(Context ctx) {
        if (instance == null)
            instance = new UnlockHelper(ctx);
        return instance;
    }

    private Context ctx;
    private UserFeatureHelper userFeatureHelper;

    /**
     * Keeps the application context so the singleton does not hold on to an activity; refresh runs
     * once here so stale entries are cleaned before any query.
     */
    private UnlockHelper(Context ctx) {
        this.ctx = ctx.getApplicationContext();
        userFeatureHelper = UserFeatureHelper.getInstance(ctx);
        refresh();
    }

    public void refresh() {
        HubUserFeature uf;
        // drop the temporary ad removal once it has expired (value is in seconds)
        uf = userFeatureHelper.get("AD_FREE_TMP");
        // Timestamps are seconds, so milliseconds are divided by 1000; a missing value counts as
        // expired. Example: value 1700000000 and now 1700000001000 ms gives 1700000001, so it is
        // deleted.
        if (uf != null && (uf.getNumberValue() == null || uf.getNumberValue() < System.currentTimeMillis() / 1000))
            userFeatureHelper.delete(uf);

        // Legacy unlimited-maps entries are converted into a single AD_FREE entry and then
        // removed.
        uf = userFeatureHelper.get("UNLIMITED_MAPS");
        if (uf != null) {
            userFeatureHelper.delete(uf);
            // Avoids overwriting an existing AD_FREE row, which would reset its stored values.
            if (!userFeatureHelper.has("AD_FREE"))
                userFeatureHelper.insertOrUpdate(new HubUserFeature("AD_FREE"));
        }

        // Same conversion as above for the carrier variant of unlimited maps.
        uf = userFeatureHelper.get("T_MOBILE_UNLIMITED_MAPS");
        if (uf != null) {
            userFeatureHelper.delete(uf);
            if (!userFeatureHelper.has("AD_FREE"))
                userFeatureHelper.insertOrUpdate(new HubUserFeature("AD_FREE"));
        }


    }

    /**
     * a better name would be isNotAdFree() but I feel like the overall consistency of naming
     * would suffer therefore here it is.<br>
     * when this returns true you have to show ads to the user
     * @return true if ads are to be shown in the app
     */
    public synchronized boolean isShowingAds() {
        Logger.v("UnlockHelper.isShowingAds");
        // Ads show only when the build allows them and none of the three unlocking features is
        // present.
        return
                (CityMaps2GoApplication.get().hasFactoryShowAds() && // initially show ads (no pro version)...
                !userFeatureHelper.has("AD_FREE") && // ...unless user has bought ad removal...
                !userFeatureHelper.has("AD_FREE_TMP") && // ...or has bought a promo to remove ads (temporarily)...
                !userFeatureHelper.has("TUI_TEMP_FULL_UNLOCK") // ...or has special promo unlock
                        );
    }

    /**
     * returns true if there is an always-on asset that removes ads
     * @return true if there is an always-on asset that removes ads
     */
    public synchronized boolean isPermanentlyAdFree() {
        Logger.v("UnlockHelper.isPermanentlyAdFree");
        CityMaps2GoApplication app = CityMaps2GoApplication.get();
        // AD_FREE_TMP is left out on purpose, since it expires.
        return (
                app.isProApp() ||
                !app.hasFactoryShowAds() || // initially show ads (no pro version)...
                 userFeatureHelper.has("AD_FREE") || // ...unless user has bought ad removal...
                 userFeatureHelper.has("TUI_TEMP_FULL_UNLOCK") // ...or has special promo unlock
        );
    }

    public synchronized void setPermanentlyAdFree() {
        Logger.v("UnlockHelper.setPermanentlyAdFree");
        // The temporary entry is dropped first so only the permanent flag remains.
        userFeatureHelper.delete("AD_FREE_TMP");
        userFeatureHelper.insertOrUpdate(new HubUserFeature("AD_FREE"));
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent("com.elbedor.android.citymaps2go.LOCKSTATE_CHANGED"));
    }

    /**
     * returns the time until which the user is ad free.
     * @return Long.MAX_VALUE if isPermanentlyAdFree() is true, else the end of the temporary ad removal, 0 on no ad freeness at all
     */
    public synchronized long isAdFreeUntil() {
        Logger.v("UnlockHelper.isAdFreeUntil");
        // Permanent freedom wins over any temporary end time.
        if (isPermanentlyAdFree())
            return Long.MAX_VALUE;
        long result;
        HubUserFeature uf = userFeatureHelper.get("AD_FREE_TMP");
        // Result is in seconds, matching the stored value; 0 means no temporary removal.
        result = uf == null || uf.getNumberValue() == null ? 0 : uf.getNumberValue();
        return result;
    }
    public synchronized void setAdFreeUntil(long timestampSec, boolean insertIfEarlier) {
        Logger.v("UnlockHelper.setAdFreeUntil");
        // Without insertIfEarlier, a timestamp is written only if it extends the current end; a
        // permanently ad-free user gets Long.MAX_VALUE and is never updated.
        if (insertIfEarlier || isAdFreeUntil() < timestampSec) {
            HubUserFeature uf = userFeatureHelper.get("AD_FREE_TMP");
            if (uf == null)
                uf = new HubUserFeature("AD_FREE_TMP");
            uf.setNumberValue(timestampSec);
            userFeatureHelper.insertOrUpdate(uf);
            LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent("com.elbedor.android.citymaps2go.LOCKSTATE_CHANGED"));
        }

    }

    /**
     * setPermanentlyAdFree already broadcasts, so listeners get the change event twice.
     */
    public synchronized void fullUnlock() {
        Logger.v("UnlockHelper.fullUnlock");
        setPermanentlyAdFree();
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent("com.elbedor.android.citymaps2go.LOCKSTATE_CHANGED"));
    }
    public synchronized boolean isFullUnlock() {
        Logger.v("UnlockHelper.isFullUnlock");
        return isPermanentlyAdFree();
    }

    public synchronized boolean currentlyHasLimitations() {
        Logger.v("UnlockHelper.isShowingAds");
        return isShowingAds();
    }

    public synchronized boolean isPromoObsolete(PromoType promoType, long adFreeUntilTs) {
        Logger.v("UnlockHelper.isPromoObsolete");
        if (isFullUnlock()) // all promos that remove ads/limitations are obsolete if user is fully unlocked
            return true;
        boolean result;
        switch (promoType) {
            case PERMANENT_AD_REMOVAL:
                result = isPermanentlyAdFree(); // this promo is obsolete if user is actually already ad free
                break;
            case TEMPORARY_AD_REMOVAL:
                // Both sides are seconds; an equal end time also counts as obsolete.
                result = isAdFreeUntil() >= adFreeUntilTs; // this promo is obsolete if user is ad free for even longer
                break;
            default:
                result = false;
                break;
        }
        return result;
    }
}
