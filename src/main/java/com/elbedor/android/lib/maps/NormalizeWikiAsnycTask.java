/*
 * Runs on its own thread, and only on devices older than Honeycomb. It rewrites downloaded wiki
 * HTML files through StringHelper.convertHtmlSource. For each downloaded map still marked
 * normalized = 0 that has a wiki, every eligible row of the map's wikipedia table has its file
 * rewritten in place and the row marked normalized. The map itself is then marked normalized. When
 * the pass ends, it starts another run if MapUnzipAsyncTask requested one.
 */
package com.elbedor.android.lib.maps;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.StringHelper;
import com.elbedor.android.lib.activities.LaunchActivity;
import com.elbedor.android.util.renderer.DeviceHelper;
import com.elbedor.android.util.renderer.Language;

import java.io.File;

import org.apache.commons.io.FileUtils;

public class NormalizeWikiAsnycTask extends Thread {

	private void normalizeMap(Map map) {
		SQLiteDatabase db = null;
		try {
			db = MapProvider.getInstance().getDownloadedMapDb(map);
			Language lang = MapProvider.getInstance().getAvailableWikiLanguage(map);
			// The title column follows the wiki language; for example, language "de" selects
			// uri_de.
			String title = "uri_" + lang.getLang();
			String[] cols = new String[] { "elbedor_id", title };
			Cursor c = db.query("wikipedia", cols, "normalized = 0 AND score >= 2 AND " + title + " IS NOT NULL",
					null, null, null, null);
			boolean ok = c.moveToFirst();

			if (ok) {
				// The columns are requested as {elbedor_id, title}, so their indexes are 0 and 1.
				// The title index is cached after the first row. The elbedor_id index is 0, so it
				// stays equal to the "unset" marker and is looked up again on every row.
				int titleIndex = 0;
				int elbedorIndex = 0;
				while (ok) {
					if (titleIndex == 0) {
						titleIndex = c.getColumnIndex(title);
					}
					if (elbedorIndex == 0) {
						elbedorIndex = c.getColumnIndex("elbedor_id");
					}
					long elbedorId = c.getLong(elbedorIndex);

					String path = MapProvider.getInstance().getLocalLocalizedWikiDirectoryPath(map);
					String file = c.getString(titleIndex);
					Logger.d("NormalizeWikiAsyncTask.normalizeMap", "normalizing:" + path + "/" + file);
					// Skipped rows keep normalized = 0, so a later pass will try them again.
					if (file == null) {
						Logger.e("NormalizeWikiAsyncTask.normalizeMap", "could not find uri_ for ulmonid:" + elbedorId);
						ok = c.moveToNext();
						continue;
					}
					String s;
					File wikiFile = new File(path + "/" + file);
					try {
						s = FileUtils.readFileToString(wikiFile);
					} catch (Exception e) {
						Logger.e("NormalizeWikiAsyncTask.normalizeMap", "could not find local file:" + wikiFile);
						ok = c.moveToNext();
						continue;
					}
					StringBuffer newOut = StringHelper.convertHtmlSource(s);
					wikiFile = new File(path + "/" + file);
					FileUtils.write(wikiFile, newOut);
					// Marking each row right after writing its file lets an interrupted pass
					// resume with the rows still left.
					db.execSQL("UPDATE wikipedia SET normalized = 1 WHERE elbedor_id = " + elbedorId);
					Logger.d("NormalizeWikiAsyncTask.normalizeMap", "done:" + elbedorId);
					ok = c.moveToNext();
				}

				if (c != null) {
					c.close();
				}
				// This runs only if the query returned at least one row, even if some rows were
				// skipped. A map with no matching rows stays at 0 and is scanned again on the next
				// run.
				MapProvider.getInstance().setDownloadedMapNormalized(map.getId(), 1);
			}
		} catch (Exception e) {
			Logger.e("NormalizeWikiAsyncTask.normalizeMap", e);
		} finally {
			MapProvider.getInstance().returnDownloadedMapDb(db);
		}
	}

	public void run() {
		if (DeviceHelper.getInstance().isHoneycombOrNewer()) {
			Logger.d("NormalizeWikiAsyncTask.run", "skipping, api is >= 11");
		} else {
			Logger.d("NormalizeWikiAsyncTask.run", "start");
			try {
				SQLiteDatabase db = MapProvider.getInstance().getDownloadedMapsDb();
				Cursor c = db.rawQuery("SELECT MAP_ID FROM MAPS WHERE normalized = 0", null);
				boolean ok = c.moveToFirst();
				while (ok) {
					// Maps without an available wiki are skipped and keep normalized = 0.
					int mapId = c.getInt(c.getColumnIndex("MAP_ID"));
					Map map = MapProvider.getInstance().getDownloadedMap(mapId);
					if (!MapProvider.getInstance().isWikiAvailable(map)) {
						ok = c.moveToNext();
						continue;
					}
					normalizeMap(map);

					ok = c.moveToNext();
				}
			} catch (Exception ex) {
				Logger.e("NormalizedWikiAsyncTask.run", ex);
			}
			// This check also runs after an exception ends the loop early.
			if (LaunchActivity.rerunNormalizeTaskWhenDone) {
				LaunchActivity.startNormalizeTask(true);
			}
			Logger.d("NormalizeWikiAsyncTask.run", "done");
		}
	}
}
