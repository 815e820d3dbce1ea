/*
 * Holds a shape id and its geometry blob, copied into a direct ByteBuffer, and parses that buffer
 * into a MultiPolygon only on first use, caching the result. The covers and intersects queries
 * pass latitude and longitude values to that cached polygon.
 */
package com.elbedor.android.lib.maps.model;

import android.database.Cursor;

import com.elbedor.android.lib.poi.GeoPoint;
import com.elbedor.android.lib.wkb.MultiPolygon;

import java.nio.ByteBuffer;

public class Shape {
	private int id;
	private ByteBuffer byteBuffer;
	private MultiPolygon multiPolygon;

	/**
	 * Expects column 0 to hold the id and column 1 the geometry blob, so the query's projection
	 * must keep that order.
	 */
	public Shape(Cursor cursor) {
		id = cursor.getInt(0);
		setShape(cursor.getBlob(1));
	}

	public Shape(int id, byte[] shape) {
		this.id = id;
		setShape(shape);
	}

	public int getId() {
		return id;
	}

	public ByteBuffer getByteBuffer() {
		return byteBuffer;
	}

	public MultiPolygon getMultiPolygon() {
		// Parsing happens once; when no blob was stored the buffer stays null and null is
		// returned.
		if (multiPolygon == null && byteBuffer != null) {

			multiPolygon = new MultiPolygon(byteBuffer);

		}
		return multiPolygon;
	}

	public boolean covers(GeoPoint point) {
		return getMultiPolygon().coversPoint(point.getLatitude(),
				point.getLongitude());
	}

	public boolean covers(BoundingBox bb) {
		// The box is passed in min latitude, min longitude, max latitude, max longitude order, the
		// same order intersects uses.
		return getMultiPolygon().coversBox(bb.getMinLat(), bb.getMinLng(),
				bb.getMaxLat(), bb.getMaxLng());
	}

	public boolean intersects(BoundingBox bb) {
		return getMultiPolygon().intersectsBox(bb.getMinLat(), bb.getMinLng(),
				bb.getMaxLat(), bb.getMaxLng());
	}

	private void setShape(final byte[] shp) {
		// A null or zero-length blob leaves byteBuffer unset instead of allocating an empty
		// buffer.
		if (shp != null && shp.length > 0) {
			byteBuffer = ByteBuffer.allocateDirect(shp.length);
			byteBuffer.put(shp);
		}

	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Shape other = (Shape) obj;
		if (id != other.id)
			return false;
		if (byteBuffer == null) {
			if (other.byteBuffer != null)
				return false;
		} else if (!byteBuffer.equals(other.byteBuffer))
			return false;
		return true;
	}

	@Override
	public int hashCode() {
		// Uses the id alone, which stays consistent with equals because equal shapes must share an
		// id.
		return id;
	}

	@Override
	public String toString() {
		return "Shape{" +
				"id=" + id +
				'}';
	}
}
