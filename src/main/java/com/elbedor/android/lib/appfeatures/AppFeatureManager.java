package com.elbedor.android.lib.appfeatures;

import com.elbedor.android.lib.CityMaps2GoApplication;
import com.elbedor.android.lib.common.helpers.UnlockHelper;
import com.elbedor.android.lib.common.iap.ElbedorProduct;
import com.elbedor.android.lib.maps.MapProvider;

/** What the user may use, from the products unlocked and the hub's ad-free features. */
public class AppFeatureManager {

    /**
     * Created eagerly, so every caller shares this one instance.
     */
    private static final AppFeatureManager instance = new AppFeatureManager();

    public static AppFeatureManager getInstance() {
        return instance;
    }

    public boolean hasProductPro() {
        return ElbedorProduct.PRO.isUnlocked();
    }

    /**
     * Pro alone means no ads; without it, UnlockHelper's ad state decides.
     */
    public boolean hasNoAds() {
        return hasProductPro() || !UnlockHelper.getInstance(CityMaps2GoApplication.get()).isShowingAds();
    }

    /**
     * Either Pro or the plus package is enough to lift the map limit.
     */
    public boolean hasUnlimitedMapDownloads() {
        return hasProductPro() || MapProvider.hasPlusPackage(CityMaps2GoApplication.get());
    }

    /**
     * Only PRO is offered here, although the plus package also lifts the limit.
     */
    public ElbedorProduct getProductForUnlimitedMapDownloads() {
        return ElbedorProduct.PRO;
    }
}
