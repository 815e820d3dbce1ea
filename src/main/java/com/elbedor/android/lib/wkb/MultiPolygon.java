package com.elbedor.android.lib.wkb;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * A multi polygon read from its well-known binary (WKB) form, x being the longitude and y the
 * latitude. Every ring of a polygon counts by the even-odd rule, so holes are left out.
 */
public class MultiPolygon {

	private static final int WKB_POLYGON = 3;
	private static final int WKB_MULTIPOLYGON = 6;

	/** Rings as {lng0, lat0, lng1, lat1, ...}, closed (the last point equals the first). */
	private final List<double[]> rings = new ArrayList<>();

	/**
	 * Reads the geometry from the start of the buffer, whatever its position; a single polygon
	 * is read as a multi polygon of one.
	 */
	public MultiPolygon(ByteBuffer wkb) {
		// A duplicate, so the caller's buffer keeps its own position and byte order.
		ByteBuffer buffer = wkb.duplicate();
		buffer.rewind();
		int type = readHeader(buffer);
		// A plain polygon reads as a multi polygon of one, with its header already read.
		int polygons = 1;
		if (type == WKB_MULTIPOLYGON) {
			polygons = buffer.getInt();
			type = readHeader(buffer);
		}
		for (int p = 0; p < polygons; p++) {
			if (p > 0) {
				// Every polygon inside a multi polygon has its own header, possibly in a different
				// byte order.
				type = readHeader(buffer);
			}
			if (type != WKB_POLYGON) {
				throw new IllegalArgumentException("not a polygon: WKB type " + type);
			}
			int ringCount = buffer.getInt();
			for (int r = 0; r < ringCount; r++) {
				// The point count times two, for x and then y.
				double[] ring = new double[buffer.getInt() * 2];
				for (int i = 0; i < ring.length; i++) {
					ring[i] = buffer.getDouble();
				}
				rings.add(ring);
			}
		}
	}

	private static int readHeader(ByteBuffer buffer) {
		// Byte 0 means big endian, anything else little endian; the order holds for everything
		// read after it.
		buffer.order(buffer.get() == 0 ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
		return buffer.getInt();
	}

	/** The rings as {lat0, lng0, lat1, lng1, ...}. */
	public List<double[]> rings() {
		List<double[]> latLngRings = new ArrayList<>();
		for (double[] ring : rings) {
			double[] latLng = new double[ring.length];
			// Swaps each x, y pair into lat, lng.
			for (int i = 0; i < ring.length; i += 2) {
				latLng[i] = ring[i + 1];
				latLng[i + 1] = ring[i];
			}
			latLngRings.add(latLng);
		}
		return latLngRings;
	}

	public boolean coversPoint(double lat, double lng) {
		boolean inside = false;
		for (double[] ring : rings) {
			// Casts a ray east from the point; j is the previous point, starting with the last.
			// Toggling across all rings makes holes cancel out.
			for (int i = 0, j = ring.length - 2; i < ring.length; j = i, i += 2) {
				// The edge must straddle the point's latitude, which also keeps the divisor from
				// being zero. The crossing must lie east of lng.
				if ((ring[i + 1] > lat) != (ring[j + 1] > lat)
						&& lng < (ring[j] - ring[i]) * (lat - ring[i + 1]) / (ring[j + 1] - ring[i + 1]) + ring[i]) {
					inside = !inside;
				}
			}
		}
		return inside;
	}

	/** The box lies wholly inside: its corners are covered and no edge of the shape enters it. */
	public boolean coversBox(double minLat, double minLng, double maxLat, double maxLng) {
		// Four covered corners are not enough, since a concave part or a hole can cut between
		// them.
		return coversPoint(minLat, minLng) && coversPoint(minLat, maxLng) && coversPoint(maxLat, minLng)
				&& coversPoint(maxLat, maxLng) && !edgeEntersBox(minLat, minLng, maxLat, maxLng);
	}

	/** The box and the shape share some area or border. */
	public boolean intersectsBox(double minLat, double minLng, double maxLat, double maxLng) {
		// One covered corner or any edge meeting the box. A shape lying wholly inside the box
		// counts by its edges.
		return coversPoint(minLat, minLng) || edgeEntersBox(minLat, minLng, maxLat, maxLng);
	}

	private boolean edgeEntersBox(double minLat, double minLng, double maxLat, double maxLng) {
		for (double[] ring : rings) {
			// Consecutive points form the edges; the closing edge is included because rings repeat
			// their first point.
			for (int i = 2; i < ring.length; i += 2) {
				if (segmentMeetsBox(ring[i - 2], ring[i - 1], ring[i], ring[i + 1], minLat, minLng, maxLat, maxLng)) {
					return true;
				}
			}
		}
		return false;
	}

	/** Clips the segment to the box (Liang-Barsky); it meets the box if anything is left. */
	private static boolean segmentMeetsBox(double x0, double y0, double x1, double y1,
			double minLat, double minLng, double maxLat, double maxLng) {
		// x is longitude and y latitude, matching the box bounds in q.
		double dx = x1 - x0, dy = y1 - y0;
		double[] p = { -dx, dx, -dy, dy };
		double[] q = { x0 - minLng, maxLng - x0, y0 - minLat, maxLat - y0 };
		double t0 = 0, t1 = 1;
		for (int k = 0; k < 4; k++) {
			// Parallel to this side and outside it, so the segment cannot meet the box.
			if (p[k] == 0) {
				if (q[k] < 0) {
					return false;
				}
			} else {
				double t = q[k] / p[k];
				// With p < 0 the segment enters at t, with p > 0 it leaves. For example, x from 0
				// to 10 against a box of 2 to 4 gives t0 0.2 and t1 0.4.
				if (p[k] < 0) {
					t0 = Math.max(t0, t);
				} else {
					t1 = Math.min(t1, t);
				}
			}
		}
		// Equality counts, so touching a side or corner meets the box.
		return t0 <= t1;
	}
}
