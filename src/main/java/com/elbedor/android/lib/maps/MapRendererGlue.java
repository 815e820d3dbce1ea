/*
 * Keeps the Mapbox offline manager's supplementary databases in step with the renderable
 * downloaded maps reported by MapManager. The singleton listens for the local
 * "renderableMapsChanged" broadcast and, on a single background worker, merges the previously
 * applied map list against a fresh one, adding new maps and removing vanished ones. addMaps loads
 * the full list without comparing. Every OfflineManager call is handed to the main thread while
 * the worker blocks until it finishes. renderableMaps is shared between worker and caller threads
 * under renderableMapsLock; styleAdded is read and written only inside main-thread runnables.
 */
package com.elbedor.android.lib.maps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mapbox.mapboxsdk.Mapbox;
import com.mapbox.mapboxsdk.offline.OfflineManager;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.common.helpers.concurrency.NamedThreadFactory;
import com.elbedor.android.lib.common.helpers.concurrency.SimpleRunnableFuture;
import com.elbedor.android.lib.maps.model.BoundingBox;
import com.elbedor.android.lib.maps.model.DownloadedMap;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class MapRendererGlue {
    /**
     * Created on the first getInstance call; the context given then is kept, and contexts passed
     * on later calls are ignored.
     */
    private static MapRendererGlue instance;

    private Context ctx;
    /**
     * The list last applied to the renderer, or null until addMaps or the first broadcast has run;
     * the merge below walks it and the fresh list in step, treating both as ordered by
     * DownloadedMap.compareTo.
     */
    private Collection<DownloadedMap> renderableMaps;
    private final Object renderableMapsLock = new Object();
    /**
     * Set once the style database has been added and never reset, so the style is added at most
     * once per instance even if every map is later removed.
     */
    private boolean styleAdded = false;
    private ExecutorService executorService;
    private Handler mainThreadHandler;

    public static MapRendererGlue getInstance(Context ctx) {
        if(MapRendererGlue.instance == null) {
            MapRendererGlue.instance = new MapRendererGlue(ctx);
        }
        return MapRendererGlue.instance;
    }

    private MapRendererGlue(Context ctx) {
        this.ctx = ctx;
        // One worker thread with a queue of one: if a task is running and one is waiting, a new
        // submission evicts the waiting one. With broadcasts A, B and C arriving while A runs, B
        // is queued, C replaces B, and C runs after A.
        this.executorService = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(1), new NamedThreadFactory("maprendererglue-%1$d"), new ThreadPoolExecutor.DiscardOldestPolicy());
        this.mainThreadHandler = new Handler(Looper.getMainLooper());

        IntentFilter filter = new IntentFilter();
        filter.addAction("renderableMapsChanged");
        // The receiver stays registered for the lifetime of the singleton.
        LocalBroadcastManager.getInstance(ctx).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                new AsyncTask<Void, Void, Void>() {

                    @Override
                    protected Void doInBackground(Void... _nothing) {
                        // Before Mapbox has an instance the broadcast is ignored and
                        // renderableMaps keeps its old value.
                        if(isMapboxInitialized()) {
                            Collection<DownloadedMap> updatedMaps = MapManager.getInstance().getRenderableDownloadedMaps();
                            synchronized (renderableMapsLock) {
                                // Without an earlier list, everything counts as old-empty, so each
                                // map in the fresh list falls through to the add loop.
                                if (renderableMaps == null) {
                                    renderableMaps = new ArrayList<>();
                                }
                                Iterator<DownloadedMap> oldIterator = renderableMaps.iterator();
                                DownloadedMap oldMap = oldIterator.hasNext() ? oldIterator.next() : null;
                                Iterator<DownloadedMap> newIterator = updatedMaps.iterator();
                                DownloadedMap newMap = newIterator.hasNext() ? newIterator.next() : null;

                                // Sorted merge: old [A, C] against new [B, C] removes A (A < B),
                                // adds B (B < C), then advances both on C == C and ends with both
                                // lists used up.
                                while (oldMap != null && newMap != null) {
                                    if (oldMap.compareTo(newMap) < 0) {
                                        // oldMap < newMap - old map has been deleted
                                        removeMap(oldMap);
                                        oldMap = oldIterator.hasNext() ? oldIterator.next() : null;
                                    } else if (newMap.compareTo(oldMap) < 0) {
                                        // newMap < oldMap - new map was added
                                        addMap(newMap);
                                        newMap = newIterator.hasNext() ? newIterator.next() : null;
                                    } else {
                                        // oldMap == newMap - old map wasn't changed
                                        oldMap = oldIterator.hasNext() ? oldIterator.next() : null;
                                        newMap = newIterator.hasNext() ? newIterator.next() : null;
                                    }
                                }
                                // Old maps left after the new list runs out are past every new map
                                // and were deleted.
                                while (oldMap != null) {
                                    removeMap(oldMap);
                                    oldMap = oldIterator.hasNext() ? oldIterator.next() : null;
                                }
                                // New maps left after the old list runs out are past every old map
                                // and were added.
                                while (newMap != null) {
                                    addMap(newMap);
                                    newMap = newIterator.hasNext() ? newIterator.next() : null;
                                }
                                renderableMaps = updatedMaps;
                            }
                        }
                        return null;
                    }
                }.executeOnExecutor(executorService);
            }
            }, filter);
    }

    private static boolean isMapboxInitialized() {
        return Mapbox.hasInstance();
    }

    /**
     * Adds every renderable map without looking at the old list, then replaces renderableMaps; it
     * runs on the same single worker as broadcast refreshes.
     */
    void addMaps() {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... _nothing) {
                if(isMapboxInitialized()) {
                    synchronized (renderableMapsLock) {
                        Collection<DownloadedMap> newMaps = MapManager.getInstance().getRenderableDownloadedMaps();
                        for (DownloadedMap map : newMaps) {
                            addMap(map);
                        }
                        renderableMaps = newMaps;
                    }
                }
                return null;
            }
        }.executeOnExecutor(executorService);
    }

    /**
     * Runs on the caller's thread; off the main thread it blocks until the main thread has done
     * the removal. Only a map present in the current list is removed from renderer and list.
     */
    void removeMapFromRenderer(DownloadedMap map) {

        if(isMapboxInitialized()) {
            synchronized (renderableMapsLock) {
                if (renderableMaps != null && renderableMaps.contains(map)) {
                    removeMap(map);
                    renderableMaps.remove(map);
                }
            }
        }
    }

    /**
     * A null map or one without a tiles file is skipped; the shared style database is left in
     * place.
     */
    private void removeMap(DownloadedMap map) {

        if (map != null) {
            final File tilesFile = map.getTilesFile();
            if (tilesFile != null) {
                runSynchronouslyOnMainThread(new SimpleRunnableFuture() {
                    @Override
                    public void doRun() {
                        OfflineManager.getInstance(ctx).removeSupplementaryOfflineDatabases(tilesFile.getPath());
                        Logger.d("MapRendererGlue.removeMap()", "removed map from renderer: " + map.getMapId());
                    }
                });
            }
        }
    }

    private void addMap(final DownloadedMap map) {

        // A map whose files are missing is reported to MapManager and not added, though the caller
        // still stores it in renderableMaps.
        if(map.filesExist()) {
            runSynchronouslyOnMainThread(new SimpleRunnableFuture() {
                @Override
                public void doRun() {
                    // Guarded here rather than outside the runnable so the flag is only touched on
                    // the main thread.
                    if (!styleAdded) {
                        OfflineManager.getInstance(ctx).addSupplementaryOfflineDatabase(map.getStyleFile().getPath(), 59);
                        styleAdded = true;
                        Logger.d("MapRendererGlue.addMap()", "added style to renderer");
                    }
                }
            });
            // One main-thread call per bounding box, each awaited before the next, all on the same
            // tiles file path.
            for (final BoundingBox boundingBox : map.getBoundingBoxes()) {
                runSynchronouslyOnMainThread(new SimpleRunnableFuture() {
                    @Override
                    public void doRun() {
                        OfflineManager.getInstance(ctx).addSupplementaryOfflineDatabase(map.getTilesFile().getPath(), 4, boundingBox.getLatLngBounds()); // TODO does this properly overwrite implicitly? Or do we maybe have to call remove first?
                        Logger.d("MapRendererGlue.addMap()", "added map to renderer: " + map.getMapId());
                    }
                });
            }
        } else {
            MapManager.getInstance().detectedMapFilesMissing(map);
            Logger.e("MapManager.addDownloadedMap", "Didn't add downloaded map " + map.getMapId() + " - no files");
        }
    }

    /**
     * On the main thread the runnable runs inline. Otherwise it is posted and get() is called
     * until it returns, so an interrupt is swallowed and the wait resumes. A failure reported by
     * get() as ExecutionException is logged with its cause and yields false.
     */
    private boolean runSynchronouslyOnMainThread(SimpleRunnableFuture runnable) {

        boolean result = true;
        try {
            if(Looper.myLooper() == Looper.getMainLooper()) {
                runnable.run();
            } else {
                mainThreadHandler.post(runnable);
                while(true)
                    try {
                        runnable.get();
                        break;
                    } catch (InterruptedException e) {}
            }
        } catch(ExecutionException e) {
            result = false;
            Logger.w("MapRendererGlue.runSynchronouslyOnMainThread", e.getCause());
        }
        return result;
    }
}
