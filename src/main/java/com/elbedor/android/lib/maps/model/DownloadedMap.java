package com.elbedor.android.lib.maps.model;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elbedor.android.lib.maps.DownloadedMapsRegistry;

import java.io.File;

/**
 * A map that was (or is being) downloaded: its row of the DownloadedMapsRegistry, with where it
 * lies taken from its catalogue entry. Its files are the renderer's tiles and style databases
 * in its own folder.
 */
public class DownloadedMap extends Map implements Comparable<DownloadedMap> {

	/**
	 * Statuses are stored by name() and read back with valueOf, so renaming a constant makes rows
	 * already written throw on load.
	 */
	public enum Status {
		STARTING, DOWNLOADING, INSTALLING, INSTALLED, ERROR, MOVING, MOVE_ERROR, MEDIA_MISSING, WAITING_FOR_DELETION;

		/** The map is on its way from one state to another, and no user action is due. */
		public boolean isTransient() {
			return this == STARTING || this == DOWNLOADING || this == INSTALLING || this == MOVING;
		}

		public boolean isRenderable() {
			return this == INSTALLED;
		}
	}

	private Status status;
	/**
	 * A Boolean so that a NULL registry column stays unknown; isWikiIntended then applies the
	 * caller's default.
	 */
	private final Boolean wikiIntended;
	private File directory;
	/**
	 * Neither persisted nor read from the cursor, so a map loaded from the registry starts at 0.
	 */
	private int progress;

	/** A new download of the catalogue's map into the folder. */
	public DownloadedMap(AvailableMap map, boolean wikiIntended, File directory) {
		super(map.getMapId(), map.getNameLocalized(), map.getCountryNameLocalized());
		// Shares the catalogue's Shape and BoundingBox objects rather than copying them.
		setGeometry(map);
		this.status = Status.STARTING;
		this.wikiIntended = wikiIntended;
		this.directory = directory;
	}

	/** The registry's row at the cursor; catalogueEntry (null when gone) gives where it lies. */
	public DownloadedMap(Cursor cursor, AvailableMap catalogueEntry) {
		super(cursor.getInt(cursor.getColumnIndexOrThrow(DownloadedMapsRegistry.MAP_ID)),
				cursor.getString(cursor.getColumnIndexOrThrow(DownloadedMapsRegistry.NAME)),
				cursor.getString(cursor.getColumnIndexOrThrow(DownloadedMapsRegistry.COUNTRY_NAME)));
		// Without a catalogue entry the map has no shape and no boxes. Then covers and intersects
		// return false, and the coincidence ratio is 0.
		if (catalogueEntry != null) {
			setGeometry(catalogueEntry);
		}
		status = Status.valueOf(cursor.getString(cursor.getColumnIndexOrThrow(DownloadedMapsRegistry.STATUS)));
		int wiki = cursor.getColumnIndexOrThrow(DownloadedMapsRegistry.WIKI);
		wikiIntended = cursor.isNull(wiki) ? null : cursor.getInt(wiki) != 0;
		directory = new File(cursor.getString(cursor.getColumnIndexOrThrow(DownloadedMapsRegistry.DIRECTORY)));
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	/** The download progress in percent, while the map downloads. */
	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	/** Whether the map's articles were asked for with it; defaultValue when that is not known. */
	public boolean isWikiIntended(boolean defaultValue) {
		return wikiIntended != null ? wikiIntended : defaultValue;
	}

	public File getDirectory() {
		return directory;
	}

	public void setDirectory(File directory) {
		this.directory = directory;
	}

	public File getTilesFile() {
		return new File(directory, "tiles.db");
	}

	public File getStyleFile() {
		return new File(directory, "style.db");
	}

	public boolean filesExist() {
		return getTilesFile().isFile() && getStyleFile().isFile();
	}

	/** The map's extent and the box are nearly the same (nine tenths in common). */
	public boolean approximatelyCoincident(BoundingBox box) {
		// For example, own box (0,0,10,10) against box (0,0,10,9.5) gives 95/100 = 0.95, which
		// counts as coincident.
		return getCoincidenceRatio(box) >= 0.9;
	}

	/** Writes the map's row to the registry, replacing the one before. */
	public void persist(ContentResolver contentResolver) {
		ContentValues values = new ContentValues();
		values.put(DownloadedMapsRegistry.MAP_ID, getMapId());
		values.put(DownloadedMapsRegistry.NAME, getNameLocalized());
		values.put(DownloadedMapsRegistry.COUNTRY_NAME, getCountryNameLocalized());
		values.put(DownloadedMapsRegistry.STATUS, status.name());
		// A null value writes NULL, which the cursor constructor reads back as unknown.
		values.put(DownloadedMapsRegistry.WIKI, wikiIntended);
		values.put(DownloadedMapsRegistry.DIRECTORY, directory.getPath());
		contentResolver.insert(DownloadedMapsRegistry.getContentUri(), values);
	}

	/**
	 * Tells the screens that the map changed: its own cell ("downloadedMapChanged", with the
	 * map id), and the lists of shown and of renderable maps.
	 */
	public void sendChangeBroadcast(LocalBroadcastManager localBroadcastManager) {
		// The action names and the "mapId" extra must match what the receivers register for.
		localBroadcastManager.sendBroadcast(new Intent("downloadedMapChanged").putExtra("mapId", getMapId()));
		localBroadcastManager.sendBroadcast(new Intent("uiDisplayableMapsChanged"));
		localBroadcastManager.sendBroadcast(new Intent("renderableMapsChanged"));
	}

	@Override
	public int compareTo(DownloadedMap other) {
		// Orders by map id, in line with equals and hashCode for maps of the same class.
		return Integer.compare(getMapId(), other.getMapId());
	}
}
