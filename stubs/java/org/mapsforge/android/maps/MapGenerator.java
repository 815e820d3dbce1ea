package org.mapsforge.android.maps;

import android.graphics.Bitmap;
import android.util.Log;

import java.util.ArrayDeque;
import java.util.List;

/**
 * Stand-in for the app's mapsforge 0.2 fork: the thread that draws the tiles a MapView asks for,
 * one at a time, into a 256x256 bitmap and hands a copy of each to the view. Subclasses draw
 * the tiles.
 */
abstract class MapGenerator extends Thread {
	private static final String TAG = "MapGenerator";

	private final ArrayDeque<MapGeneratorJob> jobs = new ArrayDeque<MapGeneratorJob>();
	private MapView mapView;
	private Tile runningTile;
	private boolean paused;

	/** Gives the bitmap that executeJob draws into; called once on the generator thread. */
	abstract void setupMapGenerator(Bitmap bitmap);

	abstract byte getDefaultZoomLevel();

	abstract byte getMaxZoomLevel();

	abstract String getThreadName();

	abstract void onAttachedToWindow();

	abstract void onDetachedFromWindow();

	/** Called before the jobs of a new request are worked off. */
	abstract void prepareMapGeneration();

	/** Draws the job's tile into the bitmap; false when the tile could not be drawn. */
	abstract boolean executeJob(MapGeneratorJob mapGeneratorJob);

	/** Called when the thread ends. */
	abstract void cleanup();

	/** Sets the view that gets the tiles; called before the thread starts. */
	final void setMapView(MapView mapView) {
		this.mapView = mapView;
	}

	/** Replaces the waiting jobs with the given tiles. */
	final synchronized void setJobs(List<Tile> tiles) {
		jobs.clear();
		for (Tile tile : tiles) {
			if (!tile.equals(runningTile)) {
				jobs.add(new MapGeneratorJob(tile));
			}
		}
		notifyAll();
	}

	final synchronized void pause() {
		paused = true;
	}

	final synchronized void proceed() {
		paused = false;
		notifyAll();
	}

	@Override
	public final void run() {
		setName(getThreadName());
		Bitmap bitmap = Bitmap.createBitmap(Tile.TILE_SIZE, Tile.TILE_SIZE, Bitmap.Config.RGB_565);
		setupMapGenerator(bitmap);
		try {
			boolean idle = true;
			while (!isInterrupted()) {
				MapGeneratorJob job;
				synchronized (this) {
					runningTile = null;
					while (paused || jobs.isEmpty()) {
						idle = true;
						wait();
					}
					job = jobs.poll();
					runningTile = job.tile;
				}
				if (idle) {
					prepareMapGeneration();
					idle = false;
				}
				boolean drawn;
				try {
					drawn = executeJob(job);
				} catch (RuntimeException | LinkageError e) {
					// e.g. the native renderer library is missing
					Log.e(TAG, "drawing " + job.tile + " failed", e);
					drawn = false;
				}
				if (isInterrupted()) {
					break;
				}
				mapView.tileDrawn(job.tile, drawn ? bitmap.copy(Bitmap.Config.RGB_565, false) : null);
			}
		} catch (InterruptedException e) {
			// interrupted by MapView.destroy
		} finally {
			cleanup();
		}
	}
}
