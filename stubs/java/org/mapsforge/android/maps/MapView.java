package org.mapsforge.android.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.mapsforge.android.maps.overlay.Overlay;

/**
 * Stand-in for the app's mapsforge 0.2 fork: a view that shows the map tiles around its center
 * at its zoom level, drawn by its map generator thread and kept in an in-memory cache, with the
 * overlays drawn on top. One finger pans, a pinch or a double tap zooms, a tap or long press goes
 * to the overlays (topmost first, until one handles it).
 */
public class MapView extends View {
	private static final int BACKGROUND_COLOR = Color.rgb(238, 238, 238);
	private static final int DEFAULT_CACHE_SIZE = 100;

	private final MapGenerator mapGenerator;
	private final MapController mapController;
	private final Projection projection;
	private final List<Overlay> overlays;
	/** Drawn tiles, least recently used first; a null bitmap marks a tile that could not be drawn. */
	private final LinkedHashMap<Tile, Bitmap> tileCache;
	private final GestureDetector gestureDetector;
	private final ScaleGestureDetector scaleGestureDetector;

	/** Latitude and longitude of the view center, or null before a center is set. */
	private volatile double[] center;
	private volatile byte zoomLevel;
	private byte zoomMin = 0;
	private byte zoomMax = Byte.MAX_VALUE;
	private int cacheSize = DEFAULT_CACHE_SIZE;
	private int minCacheSize;
	private boolean cachePersistence;
	private boolean builtInZoomControls;
	private boolean scaleBar;
	private boolean movedSinceDown;
	private float pinchScale;

	public MapView(MapActivity mapActivity) {
		this(mapActivity, null, MapViewMode.ELBEDOR_TILE_RENDERER);
	}

	public MapView(MapActivity mapActivity, AttributeSet attrs) {
		this(mapActivity, attrs, MapViewMode.ELBEDOR_TILE_RENDERER);
	}

	public MapView(MapActivity mapActivity, MapViewMode mapViewMode) {
		this(mapActivity, null, mapViewMode);
	}

	private MapView(MapActivity mapActivity, AttributeSet attrs, MapViewMode mapViewMode) {
		super(mapActivity.getActivity(), attrs);
		// ELBEDOR_TILE_RENDERER is the only mode
		this.mapGenerator = new BinaryMapGenerator();
		this.mapController = new MapController(this);
		this.projection = new Projection(this);
		this.overlays = Collections.synchronizedList(new OverlayList());
		this.tileCache = new LinkedHashMap<Tile, Bitmap>(64, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<Tile, Bitmap> eldest) {
				return size() > Math.max(cacheSize, minCacheSize);
			}
		};
		GestureListener listener = new GestureListener();
		this.gestureDetector = new GestureDetector(getContext(), listener);
		this.scaleGestureDetector = new ScaleGestureDetector(getContext(), listener);
		this.zoomLevel = mapGenerator.getDefaultZoomLevel();

		mapGenerator.setMapView(this);
		mapGenerator.start();
		mapActivity.registerMapView(this);
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public MapController getController() {
		return mapController;
	}

	public Projection getProjection() {
		return projection;
	}

	/** Returns the view center, or null before a center is set. */
	public GeoPoint getMapCenter() {
		double[] c = center;
		return (c == null) ? null : new GeoPoint(c[0], c[1]);
	}

	public byte getZoomLevel() {
		return zoomLevel;
	}

	/** The highest zoom level allowed: the zoom limit, at most the generator's highest level. */
	public byte getMaxZoomLevel() {
		return (byte) Math.min(zoomMax, mapGenerator.getMaxZoomLevel());
	}

	public void setZoomMax(byte zoomMax) {
		this.zoomMax = (byte) Math.max(zoomMax, zoomMin);
		zoomTo(zoomLevel);
	}

	public void setZoomMin(byte zoomMin) {
		this.zoomMin = (byte) Math.max(0, Math.min(zoomMin, zoomMax));
		zoomTo(zoomLevel);
	}

	/** Kept only as a flag: this stand-in shows no zoom buttons (pinch and double tap zoom). */
	public void setBuiltInZoomControls(boolean builtInZoomControls) {
		this.builtInZoomControls = builtInZoomControls;
	}

	/** Kept only as a flag: this stand-in draws no scale bar. */
	public void setScaleBar(boolean scaleBar) {
		this.scaleBar = scaleBar;
	}

	/** Whether the tile cache outlives the view; this stand-in keeps tiles in memory only. */
	public void setMemoryCardCachePersistence(boolean persistence) {
		this.cachePersistence = persistence;
	}

	/** Number of tiles the cache keeps (at least two screens full). */
	public void setMemoryCardCacheSize(int size) {
		synchronized (tileCache) {
			this.cacheSize = size;
		}
	}

	/**
	 * The fork wrote its tile cache to the memory card here; this stand-in keeps the cached tiles
	 * in memory as they are.
	 */
	public void elbedorPersistCache() {
	}

	/** Drops every cached tile, so the visible tiles are drawn again (e.g. after a map update). */
	public void elbedorPurgeMemoryCardCache() {
		synchronized (tileCache) {
			tileCache.clear();
		}
		postInvalidate();
	}

	/** Called once per gesture when a one-finger drag moves the map; does nothing here. */
	public void elbedorOnSingleTouchMapMoved() {
	}

	/**
	 * Changes the zoom level by the difference, kept within the zoom limits. zoomStart is the
	 * scale the fork's zoom animation started from; this stand-in does not animate. Returns
	 * whether the zoom level changed.
	 */
	protected boolean zoom(byte zoomLevelDiff, float zoomStart) {
		byte target = limitZoom(zoomLevel + zoomLevelDiff);
		if (target == zoomLevel) {
			return false;
		}
		zoomLevel = target;
		postInvalidate();
		return true;
	}

	@Override
	protected synchronized void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// keeps at least two screens of tiles in the cache
		synchronized (tileCache) {
			minCacheSize = 2 * (w / Tile.TILE_SIZE + 2) * (h / Tile.TILE_SIZE + 2);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleGestureDetector.onTouchEvent(event);
		gestureDetector.onTouchEvent(event);
		return true;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		mapGenerator.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow() {
		mapGenerator.onDetachedFromWindow();
		super.onDetachedFromWindow();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(BACKGROUND_COLOR);
		double[] c = center;
		if (c == null) {
			return;
		}
		byte zoom = zoomLevel;
		Point topLeft = topLeftPixel(c, zoom);
		long maxTile = (1L << zoom) - 1;
		long firstX = Math.max(0, Math.floorDiv(topLeft.x, Tile.TILE_SIZE));
		long firstY = Math.max(0, Math.floorDiv(topLeft.y, Tile.TILE_SIZE));
		long lastX = Math.min(maxTile, Math.floorDiv(topLeft.x + getWidth() - 1, Tile.TILE_SIZE));
		long lastY = Math.min(maxTile, Math.floorDiv(topLeft.y + getHeight() - 1, Tile.TILE_SIZE));

		List<Tile> missing = new ArrayList<Tile>();
		for (long y = firstY; y <= lastY; ++y) {
			for (long x = firstX; x <= lastX; ++x) {
				Tile tile = new Tile(x, y, zoom);
				Bitmap bitmap;
				boolean known;
				synchronized (tileCache) {
					known = tileCache.containsKey(tile);
					bitmap = tileCache.get(tile);
				}
				if (bitmap != null) {
					canvas.drawBitmap(bitmap, x * Tile.TILE_SIZE - topLeft.x, y * Tile.TILE_SIZE - topLeft.y, null);
				} else if (!known) {
					missing.add(tile);
				}
			}
		}
		mapGenerator.setJobs(missing);

		for (Overlay overlay : overlaysCopy()) {
			overlay.draw(canvas, topLeft, projection, zoom);
		}
	}

	/** Latitude and longitude of the center, or null; read by Projection. */
	final double[] center() {
		return center;
	}

	/** Map pixel of the view's top-left corner for the center at the zoom level. */
	final Point topLeftPixel(double[] c, byte zoom) {
		return new Point(
				(int) Math.floor(MercatorProjection.longitudeToPixelX(c[1], zoom) - getWidth() / 2.0),
				(int) Math.floor(MercatorProjection.latitudeToPixelY(c[0], zoom) - getHeight() / 2.0));
	}

	final void setCenter(GeoPoint point) {
		if (point != null) {
			center = new double[] { point.getLatitude(), point.getLongitude() };
			postInvalidate();
		}
	}

	/** Zooms to the level, kept within the zoom limits; nothing happens when it is unchanged. */
	final void zoomTo(int level) {
		byte target = limitZoom(level);
		if (target != zoomLevel) {
			zoom((byte) (target - zoomLevel), 1);
		}
	}

	/** Called on the generator thread; a null bitmap marks a tile that could not be drawn. */
	final void tileDrawn(Tile tile, Bitmap bitmap) {
		synchronized (tileCache) {
			tileCache.put(tile, bitmap);
		}
		postInvalidate();
	}

	final void onPause() {
		mapGenerator.pause();
	}

	final void onResume() {
		mapGenerator.proceed();
		postInvalidate();
	}

	/** Stops the generator thread and drops the cached tiles. */
	final void destroy() {
		mapGenerator.interrupt();
		synchronized (tileCache) {
			tileCache.clear();
		}
	}

	private byte limitZoom(int level) {
		return (byte) Math.max(zoomMin, Math.min(getMaxZoomLevel(), level));
	}

	private Overlay[] overlaysCopy() {
		synchronized (overlays) {
			return overlays.toArray(new Overlay[0]);
		}
	}

	private void moveCenter(float dx, float dy) {
		double[] c = center;
		if (c == null) {
			return;
		}
		byte zoom = zoomLevel;
		double mapSize = MercatorProjection.mapSize(zoom);
		double x = Math.max(0, Math.min(mapSize, MercatorProjection.longitudeToPixelX(c[1], zoom) + dx));
		double y = Math.max(0, Math.min(mapSize, MercatorProjection.latitudeToPixelY(c[0], zoom) + dy));
		center = new double[] { MercatorProjection.pixelYToLatitude(y, zoom), MercatorProjection.pixelXToLongitude(x, zoom) };
		invalidate();
	}

	/** Hands a tap or long press to the overlays, topmost first, until one handles it. */
	private void dispatchTap(MotionEvent event, boolean longPress) {
		GeoPoint point = projection.fromPixels((int) event.getX(), (int) event.getY());
		if (point == null) {
			return;
		}
		Overlay[] copy = overlaysCopy();
		for (int i = copy.length - 1; i >= 0; --i) {
			if (longPress ? copy[i].onLongPress(point, this) : copy[i].onTap(point, this)) {
				break;
			}
		}
	}

	private final class GestureListener extends GestureDetector.SimpleOnGestureListener
			implements ScaleGestureDetector.OnScaleGestureListener {

		@Override
		public boolean onDown(MotionEvent e) {
			movedSinceDown = false;
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			if (scaleGestureDetector.isInProgress() || e2.getPointerCount() > 1) {
				return true;
			}
			moveCenter(distanceX, distanceY);
			if (!movedSinceDown) {
				movedSinceDown = true;
				elbedorOnSingleTouchMapMoved();
			}
			return true;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			dispatchTap(e, false);
			return true;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			dispatchTap(e, true);
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			zoom((byte) 1, 1);
			return true;
		}

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			pinchScale = 1;
			return true;
		}

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			pinchScale *= detector.getScaleFactor();
			return true;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			// each doubling of the finger distance is one zoom level
			int diff = (int) Math.round(Math.log(pinchScale) / Math.log(2));
			if (diff != 0) {
				zoom((byte) diff, pinchScale);
			}
		}
	}

	/** The overlay list: an overlay added to it redraws this view on request. */
	private final class OverlayList extends AbstractList<Overlay> {
		private final ArrayList<Overlay> list = new ArrayList<Overlay>();

		@Override
		public Overlay get(int index) {
			return list.get(index);
		}

		@Override
		public int size() {
			return list.size();
		}

		@Override
		public void add(int index, Overlay overlay) {
			list.add(index, overlay);
			overlay.setupOverlay(MapView.this);
			postInvalidate();
		}

		@Override
		public Overlay set(int index, Overlay overlay) {
			Overlay old = list.set(index, overlay);
			old.setupOverlay(null);
			overlay.setupOverlay(MapView.this);
			postInvalidate();
			return old;
		}

		@Override
		public Overlay remove(int index) {
			Overlay old = list.remove(index);
			old.setupOverlay(null);
			postInvalidate();
			return old;
		}
	}
}
