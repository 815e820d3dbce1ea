package com.elbedor.android.lib.common.abtests;

import android.content.Context;

/** One group of an A/B test: its share of the users and what being in it changes. */
public interface ABTestDecision {

    boolean isControlGroup();

    int getOrdinal();

    float getPercentage();

    String getName();

    /**
     * The group in the form that is drawn: ordinal and share.
     */
    ABTestPossibility asPossibility();

    void apply(Context context);
}
