package org.mapsforge.android.maps;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the app's mapsforge 0.2 fork: the fragment that owns MapViews. Its map views are
 * paused and resumed with it and stopped when it is destroyed.
 */
public abstract class MapActivity extends Fragment {
	private final List<MapView> mapViews = new ArrayList<MapView>(2);

	/** Called by each MapView made for this fragment. */
	final void registerMapView(MapView mapView) {
		mapViews.add(mapView);
	}

	@Override
	public void onResume() {
		super.onResume();
		for (MapView mapView : mapViews) {
			mapView.onResume();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		for (MapView mapView : mapViews) {
			mapView.onPause();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		for (MapView mapView : mapViews) {
			mapView.destroy();
		}
		mapViews.clear();
	}
}
