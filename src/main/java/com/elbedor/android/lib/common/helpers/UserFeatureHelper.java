package com.elbedor.android.lib.common.helpers;

import android.content.ContentResolver;
import android.content.Context;

import com.elbedor.android.lib.db.HubDb;
import com.elbedor.android.lib.hub.entities.HubUserFeature;

import java.util.Map;

/**
 * This class manages HubUserFeature objects. It is a singleton that ensures map and db synchronization
 * If you need to modify a lock or feature-related thing, you should be using this helper
 */
public class UserFeatureHelper {

    /**
     * Lazily created, never reset; the getter is not synchronized.
     */
    private static UserFeatureHelper instance;
    public static UserFeatureHelper getInstance(Context ctx) {
        if (instance == null)
            instance = new UserFeatureHelper(ctx);
        return instance;
    }

    private ContentResolver resolver;
    /**
     * In-memory copy keyed by feature key; every write goes to both this map and the database so
     * the two stay in step.
     */
    private Map<String, HubUserFeature> features;

    private UserFeatureHelper(Context ctx) {
        resolver = ctx.getContentResolver();
        refresh();
    }

    /**
     * if you keep the id at 0L, the one in our map takes precedence. use this e.g. if you just
     * want to set a new feature:<br>
     * HubUserFeature adFreeFeature = new HubUserFeature("AD_FREE"); // keep id at 0L
     * userFeatures.insertOrUpdate(adFreeFeature);
     */
    private void updateId(HubUserFeature userFeature) {
        // Id 0 means not yet stored; borrowing the mapped row's id makes the write update that row
        // instead of adding a second one for the same key.
        if (userFeature.getId() == 0L) {
            HubUserFeature currentFeature = features.get(userFeature.getFeatureKey());
            if (currentFeature != null)
                userFeature.setId(currentFeature.getId());
        }
    }

    public synchronized void refresh() {
        features = HubDb.queryUserFeatures(resolver);
    }

    /**
     * The id is resolved before the deleted check so a delete reaches the stored row.
     */
    public synchronized void insertOrUpdate(HubUserFeature userFeature) {
        updateId(userFeature);
        if (userFeature.isDeleted())
            delete(userFeature);
        else {
            features.put(userFeature.getFeatureKey(), userFeature);
            HubDb.insertOrUpdateUserFeature(resolver, userFeature, false, false);
        }
    }

    public synchronized void delete(String featureKey) {
        HubUserFeature userFeature = features.get(featureKey);
        if (userFeature != null)
            delete(userFeature);
    }

    /**
     * The row is kept but flagged deleted; the map entry goes so has and get treat the key as
     * absent.
     */
    public synchronized void delete(HubUserFeature userFeature) {
        updateId(userFeature);
        // Passes true so the deleted flag is kept in the stored row.
        features.remove(userFeature.getFeatureKey());
        userFeature.setDeleted(true);
        HubDb.insertOrUpdateUserFeature(resolver, userFeature, true, false);
    }

    public synchronized HubUserFeature get(String featureKey) {
        return features.get(featureKey);
    }

    public synchronized boolean has(String featureKey) {
        return features.containsKey(featureKey);
    }


}
