package com.elbedor.android.lib.common.abtests;

/** A group of an A/B test as it is drawn: its ordinal and its share of the users (0..1). */
public class ABTestPossibility {

    private final int ordinal;
    private final float percentage;

    public ABTestPossibility(int ordinal, float percentage) {
        this.ordinal = ordinal;
        this.percentage = percentage;
    }

    public int getOrdinal() {
        return ordinal;
    }

    public float getPercentage() {
        return percentage;
    }
}
