/*
 * Enumerates three A/B test groups for the in-app price, each with a weight, a name and a product
 * SKU, and implements ABTestDecision over them. A static block fills a SparseArray keyed by each
 * group's own ordinal field so fromOrdinal can look groups up. isApplicable decides whether the
 * test may run at all. apply installs the group's SKU as the primary product id for PRO on the
 * Play store.
 */
package com.elbedor.android.lib.common.abtests.tests;

import android.content.Context;
import android.util.SparseArray;

import com.elbedor.android.lib.ElbedorBuildConfig;
import com.elbedor.android.lib.appfeatures.AppFeatureManager;
import com.elbedor.android.lib.common.abtests.ABTestDecision;
import com.elbedor.android.lib.common.abtests.ABTestPossibility;
import com.elbedor.android.lib.common.iap.ElbedorIAPHandler;
import com.elbedor.android.lib.common.iap.ElbedorProduct;

public enum ABTestInAppPriceNov16 implements ABTestDecision {
    /**
     * The weights 0.7 + 0.15 + 0.15 add up to 1.0, and the ordinal field is passed in explicitly;
     * here it matches declaration order, 0 to 2.
     */
    CONTROL_GROUP(0, 0.7f, "control", "plus"),
    PRO_TESTGROUP_1(1, 0.15f, "pro_testgroup_1", "pro_test1"),
    PRO_TESTGROUP_2(2, 0.15f, "pro_testgroup_2", "pro_test2");

    private static SparseArray<ABTestInAppPriceNov16> ordinals = new SparseArray<>();

    private int ordinal;
    private float percentage;
    private String name;
    private String sku;

    ABTestInAppPriceNov16(int ordinal, float percentage, String name, String sku) {
        this.ordinal = ordinal;
        this.percentage = percentage;
        this.name = name;
        this.sku = sku;
    }

    public static ABTestInAppPriceNov16 fromOrdinal(int ordinal) {
        return ordinals.get(ordinal);
    }

    public static ABTestInAppPriceNov16 getControlGroup() {
        return CONTROL_GROUP;
    }

    /**
     *
     * @return 0 if applicable, otherwise different number for different "not applicable" reasons
     */
    public static int isApplicable() {
        // The checks run in this order and the first match wins, so a Play build that is not lite
        // returns 3 even when PRO is already owned.
        if (ElbedorBuildConfig.isGuideApp()) {
            return 1;
        } else if (!"play".equals(ElbedorBuildConfig.getFlavorStore())) {
            return 2;
        } else if (!"lite".equals(ElbedorBuildConfig.getFlavorVersion())) {
            return 3;
        } else if (AppFeatureManager.getInstance().hasProductPro()){
            return 4;
        }
        return 0;
    }

    static {
        // This runs after every constant exists; fromOrdinal returns null for any key not put
        // here, for example 3.
        for (ABTestInAppPriceNov16 abTest : ABTestInAppPriceNov16.values()) {
            ordinals.put(abTest.ordinal, abTest);
        }
    }

    @Override
    public boolean isControlGroup() {
        return this.equals(CONTROL_GROUP);
    }

    @Override
    public int getOrdinal() {
        return ordinal;
    }

    @Override
    public float getPercentage() {
        return percentage;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public ABTestPossibility asPossibility() {
        return new ABTestPossibility(ordinal, percentage);
    }

    @Override
    public void apply(Context context) {
        ElbedorIAPHandler iapHandler = ElbedorIAPHandler.getInstance();
        // Only a Play store handler gets the SKU override; a null handler or any other store
        // leaves the primary product id unchanged.
        if (iapHandler != null && "play".equals(iapHandler.getStoreName())) {
            iapHandler.setPrimaryProductIdForProduct(ElbedorProduct.PRO, sku);
        }
    }

}
