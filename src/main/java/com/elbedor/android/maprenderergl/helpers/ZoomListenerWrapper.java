/*
 * Forwards zoom level changes to an optional ZoomListener and drops calls that repeat the last
 * forwarded level; equality and hash depend only on the wrapped listener.
 */
package com.elbedor.android.maprenderergl.helpers;

import com.elbedor.android.maprenderergl.interfaces.ZoomListener;

public class ZoomListenerWrapper {

    private ZoomListener listener = null;
    /**
     * -1 means nothing has been forwarded yet, so the first call made while a listener is set is
     * passed on.
     */
    private int zoomlevel = -1;

    public ZoomListenerWrapper(final ZoomListener listener) {
        this.listener = listener;
    }

    public ZoomListenerWrapper() {
    }

    public ZoomListener getListener() {
        return listener;
    }

    public void setListener(final ZoomListener listener) {
        this.listener = listener;
    }

    public void onChangedZoomlevel(final int zoomlevel, final double accuracy) {
        // With no listener the level is not recorded, so a call after setListener is forwarded
        // even if the level is unchanged. Replacing a listener does not reset the level, so the
        // new listener hears only later changes.
        if (listener != null && this.zoomlevel != zoomlevel) {
            this.zoomlevel = zoomlevel;
            listener.onChangedZoomlevel(zoomlevel, accuracy);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ZoomListenerWrapper that = (ZoomListenerWrapper) o;

        // Equality ignores the last forwarded level, matching hashCode, which also uses only the
        // listener.
        if (listener != null ? !listener.equals(that.listener) : that.listener != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        return listener != null ? listener.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "ZoomListenerWrapper{" +
                "listener=" + listener +
                '}';
    }
}
