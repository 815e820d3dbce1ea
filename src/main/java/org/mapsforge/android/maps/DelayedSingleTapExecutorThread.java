/*
 * Runs a single tap on the map's overlays after a delay, so that a second tap can cancel it by
 * interrupting this thread during the wait. The overlays get the tap from last to first, and the
 * loop stops at the first overlay that handles it.
 */
package org.mapsforge.android.maps;

import com.elbedor.android.util.renderer.MLog;

import java.util.List;

import org.mapsforge.android.maps.overlay.Overlay;

public class DelayedSingleTapExecutorThread extends Thread {
	private List<Overlay> overlays;
	private GeoPoint point;
	private int doubleTapTimeout;
	private MapView mapView;

	public DelayedSingleTapExecutorThread(List<Overlay> overlays,
			GeoPoint point, int doubleTapTimeout, MapView mapView) {
		super();
		this.overlays = overlays;
		this.point = point;
		this.doubleTapTimeout = doubleTapTimeout;
		this.mapView = mapView;
	}

	@Override
	public void run() {
		try {
			MLog.d("MultiTouchHandler start delayed onTap");
			sleep(doubleTapTimeout);
			MLog.d("MultiTouchHandler was not interrupted, do onTap");
			doTap();
		} catch (InterruptedException e) {
			MLog.d("MultiTouchHandler interrupted, don't tap");
		}
	}

	private void doTap() {
		synchronized (overlays) {
			// Holds the list's lock for the whole loop. Iterating in reverse gives the last entry
			// the first chance to handle the tap.
			for (int i = overlays.size() - 1; i >= 0; --i) {
				Overlay overlay = overlays.get(i);
				if (overlay.onTap(point, mapView)) {
					break;
				}
			}
		}
	}
}
