package com.elbedor.android.lib.maps;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elbedor.android.lib.CityMaps2GoApplication;
import com.elbedor.android.lib.FileHelper;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.appfeatures.AppFeatureManager;
import com.elbedor.android.lib.common.helpers.PreferenceHelper;
import com.elbedor.android.lib.common.helpers.concurrency.NamedThreadFactory;
import com.elbedor.android.lib.maps.AvailableMapsContract.AvailableMaps;
import com.elbedor.android.lib.maps.model.AvailableMap;
import com.elbedor.android.lib.maps.model.BoundingBox;
import com.elbedor.android.lib.maps.model.DownloadedMap;
import com.elbedor.android.lib.maps.model.DownloadedMap.Status;
import com.elbedor.android.lib.notifications.NotificationManager;
import com.elbedor.android.lib.poi.GeoPoint;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The newer maps: the catalogue of available maps (AvailableMapsProvider), and the maps
 * downloaded from the guide download site into the storage location, kept in the
 * DownloadedMapsRegistry. Downloads run one after the other in the background, with their
 * progress in a notification; every change of a downloaded map is broadcast locally.
 */
public class MapManager {

	private static final String PREF_STORAGE_LOCATION = "map_storage_location";
	private static final int NOTIFICATION_ID_OFFSET = 1000;

	private static MapManager instance;

	private final Context context;
	/**
	 * Two single-thread executors: moves and deletions run one at a time here, downloads one at a
	 * time on the next. A move can therefore run while a download does.
	 */
	private final ExecutorService mapExecutorService = Executors.newSingleThreadExecutor(new NamedThreadFactory("map-worker-%1$d"));
	private final ExecutorService downloadExecutorService = Executors.newSingleThreadExecutor(new NamedThreadFactory("map-download-%1$d"));
	/** The percentage done of each map being downloaded. */
	private final java.util.Map<Integer, Integer> downloadProgress = new ConcurrentHashMap<>();
	/**
	 * Ids whose download is stopped or whose map is being deleted. While an id is here, update()
	 * changes only the object and neither persists nor broadcasts, so a removed row is not written
	 * back.
	 */
	private final Set<Integer> cancelledDownloads = ConcurrentHashMap.newKeySet();

	/**
	 * Made once a process; a download or move that an earlier process left unfinished has then
	 * failed.
	 */
	public static synchronized MapManager getInstance() {
		if (instance == null) {
			instance = new MapManager(CityMaps2GoApplication.get());
			// No download or move task exists yet in a new process, so a transient status left in
			// the registry cannot still be in progress.
			for (DownloadedMap map : instance.queryDownloadedMaps()) {
				if (map.getStatus().isTransient()) {
					instance.update(map, map.getStatus() == Status.MOVING ? Status.MOVE_ERROR : Status.ERROR);
				}
			}
			// the newer map draws the renderable maps; the glue follows their changes from here on
			MapRendererGlue.getInstance(instance.context).addMaps();
		}
		return instance;
	}

	private MapManager(Context context) {
		this.context = context;
	}

	public ExecutorService getMapExecutorService() {
		return mapExecutorService;
	}

	// the catalogue

	public AvailableMap getAvailableMap(int mapId) {
		// Rows of one map are merged in readAvailableMaps, so the list holds at most one entry for
		// the id.
		List<AvailableMap> maps = queryAvailableMaps(AvailableMaps.Cols.ID + "=?", String.valueOf(mapId));
		return maps.isEmpty() ? null : maps.get(0);
	}

	public Collection<AvailableMap> getAvailableMaps(Collection<Integer> mapIds) {
		// Returns at once, since "IN ()" with no placeholders is not valid SQL.
		if (mapIds.isEmpty()) {
			return new ArrayList<>();
		}
		String[] args = new String[mapIds.size()];
		int i = 0;
		for (Integer mapId : mapIds) {
			args[i++] = String.valueOf(mapId);
		}
		// E.g. ids 3, 7 and 9 give "ID IN (?,?,?)" with the arguments "3", "7" and "9".
		return queryAvailableMaps(AvailableMaps.Cols.ID + " IN (" + String.join(",", Collections.nCopies(args.length, "?")) + ")", args);
	}

	/** The maps whose English or localized name holds the text, by name. */
	public Collection<AvailableMap> searchForAvailableMaps(String text) {
		// E.g. "wien" becomes "%wien%". SQLite's LIKE ignores case only for ASCII letters.
		String pattern = "%" + text + "%";
		return queryAvailableMaps(AvailableMaps.Cols.NAME_EN + " LIKE ? OR " + AvailableMaps.getLocalizedNameClause() + " LIKE ?", pattern, pattern);
	}

	/** The maps that reach into the box, those that coincide with it best first. */
	public List<AvailableMap> getSortedNearbyAvailableMaps(final BoundingBox box) {
		List<AvailableMap> nearby = new ArrayList<>();
		// The query only selects maps with a bounding box overlapping the box; intersects makes
		// the final decision.
		for (AvailableMap map : queryAvailableMapsReaching(box)) {
			if (map.intersects(box)) {
				nearby.add(map);
			}
		}
		// Descending: b is compared to a, so the highest ratio comes first.
		Collections.sort(nearby, (a, b) -> Double.compare(b.getCoincidenceRatio(box), a.getCoincidenceRatio(box)));
		return nearby;
	}

	/** The nearby maps that cover the middle of the box: maps of the place looked at. */
	public List<AvailableMap> getSortedNearbyAvailableMapSuggestions(BoundingBox box) {
		List<AvailableMap> suggestions = new ArrayList<>();
		for (AvailableMap map : getSortedNearbyAvailableMaps(box)) {
			if (map.covers(box.getCenter())) {
				suggestions.add(map);
			}
		}
		return suggestions;
	}

	/**
	 * Of the candidates (the catalogue's maps when null), the map that best coincides with the box
	 * among those covering its middle, else among those reaching into it; null when none does.
	 */
	public AvailableMap getAvailableMapClosestTo(Collection<AvailableMap> candidates, BoundingBox box) {
		AvailableMap closest = null;
		boolean closestCoversCenter = false;
		for (AvailableMap map : candidates != null ? candidates : queryAvailableMapsReaching(box)) {
			boolean coversCenter = map.covers(box.getCenter());
			// A map covering the centre always beats one that only reaches into the box. Between
			// two of the same kind the higher ratio wins, and on a tie the earlier map stays.
			// Given candidates that neither cover the centre nor intersect are skipped.
			if ((coversCenter || map.intersects(box)) && (closest == null || (coversCenter && !closestCoversCenter)
					|| (coversCenter == closestCoversCenter && map.getCoincidenceRatio(box) > closest.getCoincidenceRatio(box)))) {
				closest = map;
				closestCoversCenter = coversCenter;
			}
		}
		return closest;
	}

	private List<AvailableMap> queryAvailableMapsReaching(BoundingBox box) {
		// Two boxes overlap when each one's minimum is at most the other's maximum, hence the
		// box's max paired with MIN_LAT and its min with MAX_LAT. Touching edges count. E.g. a box
		// spanning 48.1 to 48.3 in latitude matches a row spanning 48.2 to 48.5.
		return queryAvailableMaps(AvailableMaps.Cols.ID + " IN (SELECT MAP_ID FROM BOUNDING_BOXES"
						+ " WHERE MIN_LAT <= ? AND MAX_LAT >= ? AND MIN_LNG <= ? AND MAX_LNG >= ?)",
				String.valueOf(box.getMaxLat()), String.valueOf(box.getMinLat()), String.valueOf(box.getMaxLng()), String.valueOf(box.getMinLng()));
	}

	private List<AvailableMap> queryAvailableMaps(String selection, String... selectionArgs) {
		return readAvailableMaps(AvailableMaps.getContentUri(), selection, selectionArgs);
	}

	/** Reads the maps of the rows, one row for each bounding box of a map, in the rows' order. */
	private List<AvailableMap> readAvailableMaps(Uri uri, String selection, String... selectionArgs) {
		// Keeps the order of each map's first row. Later rows of the same id add a bounding box
		// instead of a new map, even when they are not adjacent.
		LinkedHashMap<Integer, AvailableMap> maps = new LinkedHashMap<>();
		try (Cursor cursor = context.getContentResolver().query(uri, AvailableMaps.Projection.projection, selection, selectionArgs,
				AvailableMaps.getDefaultSortOrder())) {
			// A null cursor gives an empty list.
			while (cursor != null && cursor.moveToNext()) {
				AvailableMap map = maps.get(cursor.getInt(AvailableMaps.Projection.ID));
				if (map == null) {
					map = new AvailableMap(cursor);
					maps.put(map.getMapId(), map);
				} else {
					map.addBoundingBoxOf(cursor);
				}
			}
		}
		return new ArrayList<>(maps.values());
	}

	// the downloaded maps

	public DownloadedMap getDownloadedMap(int mapId) {
		// Each call queries the whole registry and the catalogue, then scans.
		for (DownloadedMap map : queryDownloadedMaps()) {
			if (map.getMapId() == mapId) {
				return map;
			}
		}
		return null;
	}

	public DownloadedMap getRenderableDownloadedMap(int mapId) {
		DownloadedMap map = getDownloadedMap(mapId);
		return map != null && map.getStatus().isRenderable() ? map : null;
	}

	/** In the order of their ids. */
	public Collection<DownloadedMap> getRenderableDownloadedMaps() {
		List<DownloadedMap> maps = new ArrayList<>();
		for (DownloadedMap map : queryDownloadedMaps()) {
			if (map.getStatus().isRenderable()) {
				maps.add(map);
			}
		}
		return maps;
	}

	public Collection<DownloadedMap> getRenderableDownloadedMapsAt(GeoPoint point) {
		List<DownloadedMap> maps = new ArrayList<>();
		for (DownloadedMap map : getRenderableDownloadedMaps()) {
			if (map.covers(point)) {
				maps.add(map);
			}
		}
		return maps;
	}

	/** The maps that the user sees listed: all but those waiting to be deleted. */
	public Collection<DownloadedMap> getUIDisplayableDownloadedMaps() {
		List<DownloadedMap> maps = new ArrayList<>();
		for (DownloadedMap map : queryDownloadedMaps()) {
			if (map.getStatus() != Status.WAITING_FOR_DELETION) {
				maps.add(map);
			}
		}
		return maps;
	}

	/** The maps whose files were once installed on the device. */
	public Collection<DownloadedMap> getInstalledDownloadedMaps() {
		List<DownloadedMap> maps = new ArrayList<>();
		for (DownloadedMap map : queryDownloadedMaps()) {
			Status status = map.getStatus();
			if (status.isRenderable() || status == Status.MOVING || status == Status.MOVE_ERROR || status == Status.MEDIA_MISSING) {
				maps.add(map);
			}
		}
		return maps;
	}

	/** Hands the map to the processor when it can be rendered; false when it cannot. */
	public boolean isRenderableDownloadedMap(int mapId, DownloadedMapProcessor processor) {
		DownloadedMap map = getRenderableDownloadedMap(mapId);
		if (map == null) {
			return false;
		}
		processor.process(map);
		return true;
	}

	public void detectedMapFilesMissing(DownloadedMap map) {
		update(map, Status.MEDIA_MISSING);
	}

	/** The free downloads left: the maps that the app allows (MapProvider's maximum) less those it holds. */
	public int getRemainingFreeMapDownloads() {
		// Never negative: a maximum of 3 with 5 listed maps gives 0. Maps waiting for deletion do
		// not count.
		return Math.max(0, MapProvider.getMaxMapCountPreference(context) - getUIDisplayableDownloadedMaps().size());
	}

	/**
	 * Finds the downloaded maps that the catalogue no longer offers and the maps that cover each
	 * of them now. When there are any, the processor gets them and true is returned.
	 */
	public boolean processMapsSubstitutions(SubstituteMapsProcessor processor) {
		Collection<DownloadedMap> downloadedMaps = getUIDisplayableDownloadedMaps();
		// Starts with every listed id; those the catalogue still offers are removed, so what
		// remains is not offered.
		List<Integer> notOffered = new ArrayList<>();
		for (DownloadedMap map : downloadedMaps) {
			notOffered.add(map.getMapId());
		}
		for (AvailableMap map : getAvailableMaps(notOffered)) {
			// Integer.valueOf selects remove(Object), which removes the id. A plain int would
			// remove the element at that index.
			notOffered.remove(Integer.valueOf(map.getMapId()));
		}
		HashMap<DownloadedMap, AvailableMap> substitutes = new HashMap<>();
		for (DownloadedMap map : downloadedMaps) {
			if (notOffered.contains(map.getMapId())) {
				// The first covering map in the provider's order becomes the substitute. A map
				// that nothing covers is left out.
				List<AvailableMap> covering = readAvailableMaps(AvailableMapsContract.MapCoversMap.buildUriForCoveredMapId(map.getMapId()), null);
				if (!covering.isEmpty()) {
					substitutes.put(map, covering.get(0));
				}
			}
		}
		if (substitutes.isEmpty()) {
			return false;
		}
		processor.onSubstituteMaps(substitutes);
		return true;
	}

	/** The registry's maps by id, each with where it lies from the catalogue. */
	private List<DownloadedMap> queryDownloadedMaps() {
		List<DownloadedMap> maps = new ArrayList<>();
		try (Cursor cursor = context.getContentResolver().query(DownloadedMapsRegistry.getContentUri(), null, null, null,
				DownloadedMapsRegistry.MAP_ID)) {
			// Returns before the catalogue query when the registry is empty.
			if (cursor == null || cursor.getCount() == 0) {
				return maps;
			}
			// Two passes: the first collects the ids so that the catalogue is read with one query.
			// moveToPosition(-1) rewinds so the second pass starts at the first row.
			List<Integer> mapIds = new ArrayList<>();
			while (cursor.moveToNext()) {
				mapIds.add(cursor.getInt(cursor.getColumnIndexOrThrow(DownloadedMapsRegistry.MAP_ID)));
			}
			java.util.Map<Integer, AvailableMap> catalogue = new HashMap<>();
			for (AvailableMap map : getAvailableMaps(mapIds)) {
				catalogue.put(map.getMapId(), map);
			}
			cursor.moveToPosition(-1);
			while (cursor.moveToNext()) {
				// The catalogue entry is null for a map it no longer offers.
				DownloadedMap map = new DownloadedMap(cursor, catalogue.get(cursor.getInt(cursor.getColumnIndexOrThrow(DownloadedMapsRegistry.MAP_ID))));
				Integer progress = downloadProgress.get(map.getMapId());
				map.setProgress(progress != null ? progress : 0);
				maps.add(map);
			}
		}
		return maps;
	}

	private void update(DownloadedMap map, Status status) {
		map.setStatus(status);
		if (!cancelledDownloads.contains(map.getMapId())) {
			map.persist(context.getContentResolver());
			map.sendChangeBroadcast(LocalBroadcastManager.getInstance(context));
		}
	}

	// downloads

	/** Downloads the map; its articles count as asked for when the user wants them along with maps. */
	public void startMapDownload(Activity activity, int mapId, String discoverChannel, MapDownloadCallback callback) {
		startMapDownload(activity, mapId, false, PreferenceHelper.getInstance(activity).isDownloadWikiAlongWithMapEnabled(),
				discoverChannel, callback);
	}

	public void startMapDownload(Context context, int mapId, String discoverChannel, boolean force, boolean wiki, MapDownloadCallback callback) {
		startMapDownload(context, mapId, force, wiki, discoverChannel, callback);
	}

	/**
	 * Queues the map's download, unless it is already on its way or (without force) installed.
	 * A map that is not downloaded yet needs a free download left or unlimited downloads; without
	 * them a dialog (when context is an activity) says so, and the callback follows when it closes.
	 */
	public void startMapDownload(Context context, int mapId, boolean force, boolean wiki, String discoverChannel, MapDownloadCallback callback) {
		// Checks run in order: an unknown id fails; a map on its way, or installed without force,
		// is reported started without a new task; only a map missing from the registry needs a
		// free download. A map in error can therefore be downloaded again without one.
		AvailableMap availableMap = getAvailableMap(mapId);
		DownloadedMap downloadedMap = getDownloadedMap(mapId);
		if (availableMap == null) {
			report(callback, mapId, false, true);
			return;
		}
		if (downloadedMap != null && (downloadedMap.getStatus().isTransient() || (downloadedMap.getStatus().isRenderable() && !force))) {
			report(callback, mapId, true, false);
			return;
		}
		if (downloadedMap == null && getRemainingFreeMapDownloads() <= 0 && !AppFeatureManager.getInstance().hasUnlimitedMapDownloads()) {
			if (context instanceof Activity) {
				// The callback is called only when the dialog is dismissed, with neither started
				// nor failed.
				new AlertDialog.Builder(context).setTitle(R.string.map_paywall_title).setMessage(R.string.map_paywall_message)
						.setPositiveButton(R.string.ok, null).setOnDismissListener(dialog -> report(callback, mapId, false, false)).show();
			} else {
				report(callback, mapId, false, false);
			}
			return;
		}
		Logger.track("maps", "download", discoverChannel, mapId);
		// The folder is <storage>/maps/<mapId>, e.g. maps/42. download() puts the zip beside it as
		// maps/42.zip.
		final DownloadedMap map = new DownloadedMap(availableMap, wiki, new File(getStorageLocation().getDirectory(), "maps/" + mapId));
		// A mark left by an earlier cancellation would stop this download at once and keep
		// update() from writing. It must be cleared before update(STARTING).
		cancelledDownloads.remove(mapId);
		// STARTING is persisted before the task is queued, so a second request sees a transient
		// status and does not queue the map twice.
		update(map, Status.STARTING);
		downloadExecutorService.execute(() -> download(map));
		report(callback, mapId, true, false);
	}

	private static void report(MapDownloadCallback callback, int mapId, boolean started, boolean failed) {
		if (callback != null) {
			callback.onMapDownloadRequestHandled(mapId, started, failed);
		}
	}

	/** Fetches "<mapId>.zip" from the guide download site and unpacks it into the map's folder. */
	private void download(DownloadedMap map) {
		final int mapId = map.getMapId();
		File zip = new File(map.getDirectory().getParentFile(), mapId + ".zip");
		int failure = R.string.notification_error_map_download;
		try {
			// Cancelled while still waiting in the download queue.
			if (cancelledDownloads.contains(mapId)) {
				throw new CancellationException();
			}
			map.getDirectory().mkdirs();
			update(map, Status.DOWNLOADING);
			downloadProgress.put(mapId, 0);
			notifyDownload(map, R.string.not_download_in_progress, 0);
			// Cancellation is checked at every progress report.
			FileHelper.downloadFile(Uri.parse(MapProvider.DOWNLOADSITE_GUIDE + mapId + ".zip"), zip, (done, length) -> {
				if (cancelledDownloads.contains(mapId)) {
					throw new CancellationException();
				}
				// 100L makes the product a long, so large files cannot overflow int. E.g.
				// 3,000,000 of 12,000,000 bytes gives 25. An unknown length (0 or less) shows 0.
				int percent = length > 0 ? (int) (100L * done / length) : 0;
				Integer before = downloadProgress.put(mapId, percent);
				// Notifies only when the percentage changes, so a download posts at most 101
				// progress notifications.
				if (before == null || before != percent) {
					notifyDownload(map, R.string.not_download_in_progress, percent);
				}
			});
			// From here on, a failure is reported as an unzip error.
			failure = R.string.notification_error_map_unzip;
			update(map, Status.INSTALLING);
			FileHelper.unZip(zip.getPath(), map.getDirectory().getPath() + "/");
			// A cancellation during unzipping is noticed only once it ends.
			if (cancelledDownloads.contains(mapId)) {
				throw new CancellationException();
			}
			update(map, Status.INSTALLED);
			notifyDownload(map, R.string.not_download_complete, -1);
		} catch (Exception e) {
			Logger.e("MapManager.download", e);
			// remove() is true only for a cancelled download. It also clears the mark; the map's
			// files and row are then removed. Any other failure leaves the row with ERROR.
			if (cancelledDownloads.remove(mapId)) {
				removeMap(map);
				notifyDownload(map, R.string.not_download_canceled, -1);
			} else {
				update(map, Status.ERROR);
				notifyDownload(map, failure, -1);
			}
		} finally {
			// Runs on success, failure and cancellation alike: the zip never stays, and later
			// queries report progress 0.
			zip.delete();
			downloadProgress.remove(mapId);
		}
	}

	/** percent < 0: a final notification without progress. */
	private void notifyDownload(DownloadedMap map, int text, int percent) {
		Notification.Builder builder = NotificationManager.build(context, NotificationManager.NotificationChannelSpec.MAPS)
				.setSmallIcon(R.drawable.ic_download)
				.setContentTitle(map.getNameLocalized())
				.setContentText(context.getString(text))
				.setOngoing(percent >= 0);
		if (percent >= 0) {
			builder.setProgress(100, percent, false);
		}
		// One notification id per map, e.g. 1042 for map 42, so each notify replaces that map's
		// previous one.
		NotificationManager.getInstance(context).notify(NOTIFICATION_ID_OFFSET + map.getMapId(), builder.build());
	}

	/** Stops the map's download; the map is then removed. */
	public void serviceCancelDownload(int mapId) {
		// Only marks the id. The download stops at its next progress report or step, or before it
		// starts if still queued.
		cancelledDownloads.add(mapId);
	}

	/**
	 * Takes the map from the renderer, then removes its files and its registry row, in the
	 * background (the renderer's change waits for the main thread), stopping its download.
	 */
	public void deleteDownloadedMap(final DownloadedMap map) {
		// Marked before queuing, so a running download stops and its updates do not write the row
		// back while the deletion runs.
		cancelledDownloads.add(map.getMapId());
		mapExecutorService.execute(() -> {
			MapRendererGlue.getInstance(context).removeMapFromRenderer(map);
			removeMap(map);
		});
	}

	private void removeMap(DownloadedMap map) {
		// deleteQuietly ignores a missing folder and any deletion error.
		FileUtils.deleteQuietly(map.getDirectory());
		context.getContentResolver().delete(DownloadedMapsRegistry.getContentUri(), DownloadedMapsRegistry.MAP_ID + "=?",
				new String[] { String.valueOf(map.getMapId()) });
		map.sendChangeBroadcast(LocalBroadcastManager.getInstance(context));
	}

	// storage

	public boolean supportsMultipleStorageLocations(Context context) {
		return getStorageLocations(context).size() > 1;
	}

	/** The folders that maps can be stored in: the app's files on each storage device, the built-in one first. */
	public List<StorageLocation> getStorageLocations(Context context) {
		List<StorageLocation> locations = new ArrayList<>();
		// getExternalFilesDirs holds null for a storage device that is not available; such entries
		// are skipped.
		for (File directory : context.getExternalFilesDirs(null)) {
			if (directory != null) {
				locations.add(new StorageLocation(directory));
			}
		}
		return locations;
	}

	/** Where maps are downloaded to: the one set, else the app's (external) files. */
	public StorageLocation getStorageLocation() {
		String path = PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_STORAGE_LOCATION, null);
		if (path != null) {
			return new StorageLocation(new File(path));
		}
		File external = context.getExternalFilesDir(null);
		// getExternalFilesDir is null when external storage is not mounted; then the internal
		// files folder is used.
		return new StorageLocation(external != null ? external : context.getFilesDir());
	}

	/** Downloads go to the location from now on, and the installed maps move there. */
	public void setStorageLocation(StorageLocation location) {
		// apply() writes to disk later, but the in-memory preferences change at once, so
		// startMapMove below already sees the new location.
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString(PREF_STORAGE_LOCATION, location.getDirectory().getPath()).apply();
		for (DownloadedMap map : getInstalledDownloadedMaps()) {
			startMapMove(map);
		}
	}

	/** Moves the map's folder to the storage location in the background. */
	public void startMapMove(final DownloadedMap map) {
		final File target = new File(getStorageLocation().getDirectory(), "maps/" + map.getMapId());
		// File.equals compares the path strings, not the resolved folders.
		if (target.equals(map.getDirectory())) {
			return;
		}
		mapExecutorService.execute(() -> {
			update(map, Status.MOVING);
			try {
				// Anything already at the target is deleted first, because moveDirectory fails
				// when the destination exists.
				FileUtils.deleteDirectory(target);
				FileUtils.moveDirectory(map.getDirectory(), target);
				// The folder is switched only after the move succeeds. On failure the map keeps
				// its old folder and gets MOVE_ERROR.
				map.setDirectory(target);
				update(map, Status.INSTALLED);
			} catch (IOException e) {
				Logger.e("MapManager.startMapMove", e);
				update(map, Status.MOVE_ERROR);
			}
		});
	}

	public interface DownloadedMapProcessor {
		void process(DownloadedMap downloadedMap);
	}

	public interface SubstituteMapsProcessor {
		void onSubstituteMaps(HashMap<DownloadedMap, AvailableMap> substituteMaps);
	}

	/** Told how a download request ended: started (or on its way already), or failed. */
	public interface MapDownloadCallback {
		void onMapDownloadRequestHandled(int mapId, boolean started, boolean failed);
	}

	/** A folder that maps can be stored in. */
	public static class StorageLocation implements Parcelable {

		private final File directory;

		public StorageLocation(File directory) {
			this.directory = directory;
		}

		public File getDirectory() {
			return directory;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			// Only the path is written; createFromParcel rebuilds the File from it.
			out.writeString(directory.getPath());
		}

		public static final Creator<StorageLocation> CREATOR = new Creator<StorageLocation>() {
			@Override
			public StorageLocation createFromParcel(Parcel in) {
				return new StorageLocation(new File(in.readString()));
			}

			@Override
			public StorageLocation[] newArray(int size) {
				return new StorageLocation[size];
			}
		};
	}
}
