package com.elbedor.android.lib.hub;

/**
 * The sync state of a record of the older hub store, kept in its persistState column: 0 for a
 * record reset to nothing (e.g. the user after a logout), 1 (the column's default) for one that
 * is stored.
 */
public enum OBJ_STATE {
    RESET, PERSISTED;

    /** Any code other than 0 maps to PERSISTED. */
    public static OBJ_STATE convert(int value) {
        // For example, 2 or -1 read as PERSISTED; only 0 is RESET.
        return value == 0 ? RESET : PERSISTED;
    }
}
