/*
 * Renders map tiles from binary map files into a shared bitmap through a native renderer, for zoom
 * levels 12 and up. For each job it finds the map that covers the tile's centre and fills in that
 * map's base-level metadata once. It initialises the renderer on first use and translates the tile
 * into a range of zoom-13 base tiles relative to the map's top-left tile. It then passes that
 * range, with the tile's projected bounds, to the native call. setupMapGenerator must run before
 * executeJob, because the bitmap and canvas are set there.
 */
package org.mapsforge.android.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.Log;

import com.elbedor.android.util.renderer.DeviceHelper;
import com.elbedor.android.util.renderer.Language;
import com.elbedor.android.util.renderer.Map;
import com.elbedor.android.util.renderer.MapBoundary;
import com.elbedor.android.util.renderer.MapHelper;
import com.elbedor.maprenderer.jni.NativeMap;
import com.elbedor.maprenderer.jni.TileParameter;
import com.elbedor.maprenderer.proj.CLLocationCoordinate2D;
import com.elbedor.maprenderer.proj.ProjTile;
import com.elbedor.maprenderer.proj.ProjectedRect;

public class BinaryMapGenerator extends MapGenerator {

	private static final String OSM_DB_NAME = "osm.sqlite";

	/**
	 * Planet extent in metres of the Mercator square. The origin constants below place its corner
	 * at minus half this width, so eastings and northings run from -20037508.34 to 20037508.34.
	 */
	private static final double PLANET_BOUND_WIDTH = 40075016.68;

	private static final double PLANET_BOUND_HEIGHT = 40075016.68;
	private static final double PLANET_ORIGIN_EAST = -20037508.34;
	private static final double PLANET_ORIGIN_NORTH = -20037508.34;

	/**
	 * Zoom level at which the binary map files index their tiles; every job's tile is mapped onto
	 * tiles of this level.
	 */
	private static final byte BINARYBASELEVEL = 13;
	private static final String LOG_TAG = "BIN";
	private final DeviceHelper device;
	private Bitmap tileBitmap;
	private Canvas canvas;
	private boolean isInitialized;

	private final Paint paint;
	private Tile currentTile;
	/**
	 * Reused across jobs and overwritten by getProjectionPoint on each executeJob, so its values
	 * belong to the job currently holding renderLock.
	 */
	private final ProjTile googleCoordsRect;
	private Language userlang;
	private float density;

	/**
	 * Static, so all instances run their native renderer calls one at a time under this single
	 * lock.
	 */
	static final Object renderLock = new Object();

	public BinaryMapGenerator() {
		this.paint = new Paint();
		this.device = DeviceHelper.getInstance();
		this.userlang = DeviceHelper.getCurrentLanguage();
		this.density = device.getDeviceDensity();
		this.googleCoordsRect = new ProjTile();
	}

	@Override
	void setupMapGenerator(Bitmap bitmap) {
		this.tileBitmap = bitmap;
		this.canvas = new Canvas(this.tileBitmap);
	}

	@Override
	final byte getDefaultZoomLevel() {
		return 12;
	}

	@Override
	final byte getMaxZoomLevel() {
		return 18;
	}

	@Override
	String getThreadName() {
		return "BinaryMapGenerator";
	}

	@Override
	void onAttachedToWindow() {
	}

	@Override
	void onDetachedFromWindow() {
	}

	@Override
	void prepareMapGeneration() {
	}

	/**
	 * Writes the tile's projected top-left corner and size in metres into pTile. At zoom 12 the
	 * limit is 4096, so each tile is about 9783.94 m wide. Tile y 0 gives a top of 20037508.34,
	 * and each larger y moves the top one tile height south.
	 */
	void getProjectionPoint(int tilex, int tiley, byte zoom, ProjTile pTile) {

		double limit = (1 << zoom);

		double left = (tilex / limit) * PLANET_BOUND_WIDTH + PLANET_ORIGIN_EAST;
		double top = ((((tiley / limit) - 1.0) * PLANET_BOUND_HEIGHT - PLANET_ORIGIN_NORTH) * -1.0);
		double tileWidth = PLANET_BOUND_WIDTH / limit;
		double tileHeight = PLANET_BOUND_HEIGHT / limit;

		pTile.topX = left;
		pTile.topY = top;
		pTile.height = tileHeight;
		pTile.width = tileWidth;

	}

	@Override
	final boolean executeJob(MapGeneratorJob mapGeneratorJob) {

		currentTile = mapGeneratorJob.tile;
		boolean result = false;
		// Tiles below zoom 12 are not rendered, and the job reports failure.
		if (currentTile.zoomLevel < 12) {
			return false;
		}

		synchronized (renderLock) {
			ProjectedRect pr = com.elbedor.maprenderer.proj.Projection.tileToRect(
					(int) currentTile.x,
					(int) currentTile.y,
					currentTile.zoomLevel);

			// Looks up the map by the geographic centre of the tile, which is the top-left corner
			// moved half a tile east and half a tile south.
			CLLocationCoordinate2D coord = com.elbedor.maprenderer.proj.Projection.pointToLatLong(
					pr.easting + PLANET_BOUND_WIDTH / (1 << currentTile.zoomLevel) / 2,
					pr.northing - PLANET_BOUND_HEIGHT / (1 << currentTile.zoomLevel) / 2);

			Map map = MapHelper.getMapOfTile(coord.latitude, coord.longitude);
			if (map == null) {
				return false;
			} else {
				// Fills in the map's base-level row width and top-left tile if they are not yet
				// set, so the getters read further down return computed values.
				prepareMapMetadata(map);
			}

			try {

				final String rendererPath = this.device.getFilepath();
				final String ulm_mystyle_name = rendererPath + OSM_DB_NAME;

				final String ulm_db_filepath = map.getBinFilePath();

				final int howToRenderCaptionsOnMap = map.isNonLatin() ? 2 : 0;
				final String mapCaptionLang = "en";

				// The renderer is initialised only on this instance's first job, with that job's
				// map. Later jobs switch maps through renderer_useDatabases instead.
				if (!isInitialized) {
					Log.d(LOG_TAG, "Initializing Renderer");
					NativeMap.renderer_init(
							rendererPath,
							ulm_db_filepath,
							ulm_mystyle_name,
							mapCaptionLang,
							howToRenderCaptionsOnMap,
							this.userlang.getLang(),
							Tile.TILE_SIZE,
							Tile.TILE_SIZE,
							this.density);
					isInitialized = true;
				}

				final int maxTilesperRowOnBinaryBaseLevel = map.getMaxTilesPerRow();
				final android.graphics.Point TLCoordAtBinaryBaseLevel = map.getTLCoordAtBinaryBaseLevel();

				getProjectionPoint(
						(int) currentTile.x,
						(int) currentTile.y,
						currentTile.zoomLevel,
						this.googleCoordsRect);

				String s = "x: " + currentTile.x + " y:" + currentTile.y;

				// Convert and calculate custom tile to binary level 13
				int cTx = (int) currentTile.x;
				int cTy = (int) currentTile.y;
				Tile baseStartTile = null;
				int baseEndX = 0;
				int baseEndY = 0;
				// Below base level a tile spans several base tiles, above it a tile lies inside
				// one base tile, and at base level it maps to itself.
				if (currentTile.zoomLevel < BINARYBASELEVEL) {
					int remLevel = BINARYBASELEVEL - currentTile.zoomLevel;
					// Going to a finer level, the tile covers 2^remLevel base tiles per axis. The
					// start is x << remLevel and the end adds 2^remLevel - 1. For example zoom 12,
					// x = 5 gives 10..11.
					baseEndX = cTx << remLevel;
					baseEndY = cTy << remLevel;
					int corrDiff = (1 << remLevel) - 1;
					baseEndX += corrDiff;
					baseEndY += corrDiff;
					baseStartTile = new Tile(cTx << remLevel, cTy << remLevel, BINARYBASELEVEL);
				} else if (currentTile.zoomLevel > BINARYBASELEVEL) {
					// Going to a coarser level, shifting right finds the enclosing base tile, so
					// start and end are the same. For example, zoom 15 with x = 100 gives base
					// tile 25.
					int remLevel = currentTile.zoomLevel - BINARYBASELEVEL;
					baseEndX = cTx >> remLevel;
					baseEndY = cTy >> remLevel;
					baseStartTile = new Tile(cTx >> remLevel, cTy >> remLevel, BINARYBASELEVEL);
				} else {
					// Did not calc anything => base level correct
					baseStartTile = new Tile(currentTile.x, currentTile.y, BINARYBASELEVEL);
					baseEndX = (int) baseStartTile.x;
					baseEndY = (int) baseStartTile.y;
				}

				// Converts the base-tile range to indices relative to the map's top-left base
				// tile; for example, a base x of 4300 with a map corner at 4290 gives 10.
				int tileStartLevelX = (int) (baseStartTile.x - TLCoordAtBinaryBaseLevel.x);
				int tileStartLevelY = (int) (baseStartTile.y - TLCoordAtBinaryBaseLevel.y);
				int tileEndLevelX = baseEndX - TLCoordAtBinaryBaseLevel.x;
				int tileEndLevelY = baseEndY - TLCoordAtBinaryBaseLevel.y;

				// Selects this job's map even after initialisation, since consecutive jobs may
				// fall in different maps. If selection fails, the job returns false without
				// drawing.
				try {
					// use the desired map
					NativeMap.renderer_setMapUserLanguage(mapCaptionLang, howToRenderCaptionsOnMap);
					NativeMap.renderer_useDatabases(ulm_db_filepath, ulm_mystyle_name);
				} catch (Exception ex) {
					Log.e(LOG_TAG, "catched exception in renderer_useDatabases()", ex);
					return false;
				}
				TileParameter tParam = new TileParameter();

				tParam.tileStart_x = tileStartLevelX;
				tParam.tileStart_y = tileStartLevelY;
				tParam.tileEnd_x = tileEndLevelX;
				tParam.tileEnd_y = tileEndLevelY;
				tParam.maxTilesperRow = maxTilesperRowOnBinaryBaseLevel;
				tParam.currentZoomLevel = currentTile.zoomLevel;
				tParam.mapLeftTopTileX = TLCoordAtBinaryBaseLevel.x;
				tParam.mapLeftTopTileY = TLCoordAtBinaryBaseLevel.y;
				tParam.currentTileX = (int) currentTile.x;
				tParam.currentTileY = (int) currentTile.y;

				final double SCALE_FACTOR = 100f;
				// Projection bounds scaled by 100 to the units the renderer expects.
				float left = (float) (this.googleCoordsRect.topX * SCALE_FACTOR);
				// Bottom is the top minus the tile height, because northing decreases toward the
				// south.
				float bottom = (float) ((this.googleCoordsRect.topY - this.googleCoordsRect.height) * SCALE_FACTOR);
				float right = (float) ((this.googleCoordsRect.topX + this.googleCoordsRect.width) * SCALE_FACTOR);
				float top = (float) (this.googleCoordsRect.topY * SCALE_FACTOR);

				// Paint background
				this.paint.setStyle(Paint.Style.FILL);
				this.paint.setAntiAlias(false);
				// The fill has to come before renderer_map_google, which draws into the same
				// bitmap this canvas wraps, so the rendered features land over this colour.
				this.paint.setARGB(255, 181, 208, 208);

				// Background fill covers only the tile's square, matching the size passed to
				// renderer_init.
				this.canvas.drawRect(0, 0, Tile.TILE_SIZE, Tile.TILE_SIZE, this.paint);

				// Render the tiles
				try {
					NativeMap.renderer_map_google(
							tileBitmap,
							left,
							bottom,
							right,
							top,
							tParam);
				} catch (Exception e) {
					Log.e(LOG_TAG, "Exception happened: " + e.getMessage(), e);
					return false;
				}

				// A job interrupted during rendering is reported as failed, even though the bitmap
				// was drawn.
				if (isInterrupted()) {
					return false;
				}

				// Reached only when every earlier step succeeded; any exception caught below
				// leaves result false.
				result = true;
			} catch (Exception ex) {
				Log.e(LOG_TAG, "error in BinMapGen happened: " + ex.getMessage(), ex);
			}

		}

		return result;

	}

	@Override
	void cleanup() {

	}

	/**
	 * Computes only while the map's tiles per row is still 0, so the results are cached on the
	 * map. The width counts tiles inclusively: a north-west tile x of 4300 and a south-east tile x
	 * of 4309 give 10.
	 */
	public static void prepareMapMetadata(Map map) {
		if (map.getMaxTilesPerRow() == 0) {
			MapBoundary boundary = map.getMapBoundary();
			final long tileTL_X = MercatorProjection.longitudeToTileX(boundary.nwLon, BINARYBASELEVEL);
			final long tileTL_Y = MercatorProjection.latitudeToTileY(boundary.nwLat, BINARYBASELEVEL);

			final long tileBR_X = MercatorProjection.longitudeToTileX(boundary.seLon, BINARYBASELEVEL);

			int maxTilesperRowOnBinaryBaseLevel = (int) Math.abs(tileBR_X - tileTL_X) + 1;

			map.setMaxTilesPerRow(maxTilesperRowOnBinaryBaseLevel);
			map.setTLCoordAtBinaryBaseLevel(new Point((int) tileTL_X, (int) tileTL_Y));
		}
	}
}
