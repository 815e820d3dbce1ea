package com.elbedor.android.lib.common.abtests;

/** A group of an A/B test as it is drawn: its ordinal and its share of the users (0..1). */
public class ABTestPossibility {

    public ABTestPossibility(int ordinal, float percentage) {
    }
}
