/*
 * Java side of a native map renderer called through JNI. It is a process-wide singleton. The
 * constructor loads the native library, gathers display density, directory paths, device info,
 * languages and colors, calls nativeInitRenderer, then nativeInitServer. Maps are added and
 * removed in batches of at most 64, using parallel arrays. Android trim-memory levels are mapped
 * onto the renderer's own verbosity scale. The static listeners only affect initialization if they
 * are set before the first getInstance(Context). release frees native state and clears the
 * singleton, so the next getInstance(Context) builds a new renderer.
 */
package com.elbedor.android.maprenderergl;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.elbedor.android.maprenderergl.entities.Language;
import com.elbedor.android.maprenderergl.entities.Map;
import com.elbedor.android.maprenderergl.exceptions.InitializationError;
import com.elbedor.android.maprenderergl.interfaces.ErrorListener;
import com.elbedor.android.maprenderergl.interfaces.PreInitializationListener;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

public class MapRendererGL {

    public static final String TAG = "MapRendererGL";
    /**
     * Null until getInstance(Context) succeeds, and null again after release.
     */
    private static MapRendererGL instance = null;
    /**
     * Upper bound on the array length of each nativeAddMaps or nativeRemoveMaps call.
     */
    private static final int MAX_MAPS_TO_SEND_PER_BATCH = 64;
    private static ErrorListener errorListener = null;
    private static PreInitializationListener preInitializationListener = null;
    private ActivityManager activityManager = null;
    private float scaleFactor = 1.0f;

    /**
     * Each verbosity number equals the constant's position in the enum, 0 through 7, so fromInt
     * can index values() directly.
     */
    public enum TrimMemoryVerbosity {
        TRIM_MEMORY_RUNNING_MODERATE(0),
        TRIM_MEMORY_RUNNING_LOW(1),
        TRIM_MEMORY_RUNNING_CRITICAL(2),
        TRIM_MEMORY_UI_HIDDEN(3),
        TRIM_MEMORY_BACKGROUND(4),
        TRIM_MEMORY_MODERATE(5),
        TRIM_MEMORY_COMPLETE(6),
        NUM_TRIM_MEMORY_VERBOSITIES(7);

        private final int verbosity;

        private TrimMemoryVerbosity(int type) {
            this.verbosity = type;
        }

        public int toInt() {
            return verbosity;
        }

        /**
         * Returns null for any number outside 0..7. Number 7 maps to NUM_TRIM_MEMORY_VERBOSITIES.
         */
        public static TrimMemoryVerbosity fromInt(int type) {
            TrimMemoryVerbosity[] values = TrimMemoryVerbosity.values();
            if (type < 0 || type >= values.length) {
                return null;
            } else {
                return values[type];
            }
        }
    }

    /**
     * Never creates the renderer, so it returns null before the first successful
     * getInstance(Context) or after release.
     */
    public static synchronized MapRendererGL getInstance() {
        return instance;
    }

    /**
     * If the constructor throws, instance stays null and the next call tries the whole
     * initialization again.
     */
    public static synchronized MapRendererGL getInstance(Context context) throws InitializationError {
        if (instance == null) {
            instance = new MapRendererGL(context);
        }
        return instance;
    }

    /**
     * Native resources are freed before the reference is dropped. Calling it while already
     * released only resets instance to null.
     */
    public static synchronized void release() {
        if (instance != null) {
            instance.nativeReleaseRenderer();
        }
        instance = null;
    }

    /**
     * Any Throwable is wrapped in InitializationError. That includes a refusal from the
     * pre-initialization listener, which ends up as the cause of the outer error.
     */
    private MapRendererGL(Context context) throws InitializationError {
        try {
            System.loadLibrary(Defaults.DEFAULT_LIBRARY_MAPRENDERERGL);

            activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(metrics);
            // Density is the display scale relative to 160 dpi. For example, it is 2.0 on a 320
            // dpi screen.
            scaleFactor = metrics.density;

            File assets = context.getDir(Defaults.DEFAULT_DIR_ASSETS, Context.MODE_PRIVATE);
            File criticalDataAndLogDir = context.getFilesDir();
            File minidumpUpload = new File(context.getApplicationInfo().nativeLibraryDir, Defaults.DEFAULT_FN_MINIDUMP_UPLOAD);
            File fonts = new File(assets, Defaults.DEFAULT_DIR_FONTS);
            File styles = new File(assets, Defaults.DEFAULT_DIR_STYLES);
            File shaders = new File(assets, Defaults.DEFAULT_DIR_SHADERS);
            File globalIcons = new File(assets, Defaults.DEFAULT_DIR_GLOBAL_ICONS);
            File persistentCacheDir = context.getCacheDir();

            Language preferredMapLanguage = Language.getSystemLanguage();
            Language preferredWikiLanguage = Language.getSystemLanguage();

            // The listener can veto initialization after all paths are computed but before any
            // native renderer call.
            if (preInitializationListener != null) {
                if (!preInitializationListener.beforeNativeInitialization()) {
                    throw new InitializationError("beforeNativeInitialization() returned false!");
                }
            }

            // The Build fields are joined with "|" separators in a fixed order for the native
            // side.
            String deviceInfo = Build.MANUFACTURER + "|" + Build.BRAND + "|" + Build.MODEL + "|" + Build.DEVICE + "|" + Build.PRODUCT + "|" + Build.BOARD + "|" + Build.HARDWARE;
            
            // The byte casts keep each channel's bit pattern. For example, blue 227 becomes -29 as
            // a Java byte, while alpha 38 stays 38.
            nativeInitRenderer(criticalDataAndLogDir.getAbsolutePath(),
                    minidumpUpload.getAbsolutePath(),
                    deviceInfo,
                    fonts.getAbsolutePath(),
                    styles.getAbsolutePath(),
                    shaders.getAbsolutePath(),
                    globalIcons.getAbsolutePath(),
                    persistentCacheDir.getAbsolutePath(),
                    scaleFactor,
                    (byte) Color.red(Defaults.COLOR_LOCATION_CIRCLE_FILL),
                    (byte) Color.green(Defaults.COLOR_LOCATION_CIRCLE_FILL),
                    (byte) Color.blue(Defaults.COLOR_LOCATION_CIRCLE_FILL),
                    (byte) Color.alpha(Defaults.COLOR_LOCATION_CIRCLE_FILL),
                    (byte) Color.red(Defaults.COLOR_LOCATION_CIRCLE_OUTLINE),
                    (byte) Color.green(Defaults.COLOR_LOCATION_CIRCLE_OUTLINE),
                    (byte) Color.blue(Defaults.COLOR_LOCATION_CIRCLE_OUTLINE),
                    (byte) Color.alpha(Defaults.COLOR_LOCATION_CIRCLE_OUTLINE),
                    preferredMapLanguage.toString(),
                    preferredWikiLanguage.toString(),
                    (byte) Color.red(Defaults.COLOR_NO_MAP),
                    (byte) Color.green(Defaults.COLOR_NO_MAP),
                    (byte) Color.blue(Defaults.COLOR_NO_MAP),
                    (byte) Color.alpha(Defaults.COLOR_NO_MAP)
                    );

            // The server is started only after the renderer has been initialized.
            nativeInitServer();

            String version = getVersionName();
            Log.i(TAG, "Initialized native renderer version " + version);

        } catch (Throwable t) {
            throw new InitializationError("Could not initialize renderer", t);
        }
    }

    /**
     * Turns any native failure into InitializationError rather than returning false.
     */
    public boolean isSane() throws InitializationError {
        try {
            return nativeIsSane();
        } catch (Throwable t) {
            throw new InitializationError("Could not call nativeIsSane()", t);
        }
    }

    public float getScaleFactor() {
        return scaleFactor;
    }

    /**
     * Because this is a do-while loop, an empty list still makes one native call, with zero-length
     * arrays and a count of 0. For 130 maps, the batches are 64, 64 and 2.
     */
    public void addMaps(List<Map> maps) {
        int mapsRemaining = maps.size();
        int mapsSent = 0;
        do {
            int mapCount = Math.min(mapsRemaining, MAX_MAPS_TO_SEND_PER_BATCH);

            String[] mapFileNames = new String[mapCount];
            int[] mapIDs = new int[mapCount];
            int[] languageStyles = new int[mapCount];
            long[] stylesheetCreatedAts = new long[mapCount];
            String[] mapStyleSheets = new String[mapCount];

            // The five arrays are parallel: index i in each describes the same map, read at offset
            // mapsSent + i in the list.
            for (int i = 0; i < mapCount; ++i) {
                Map m = maps.get(mapsSent + i);

                mapFileNames[i] = m.getUlmbin().getAbsolutePath();
                mapIDs[i] = m.getMapID();
                languageStyles[i] = m.getLanguageStyle().getStyle();
                stylesheetCreatedAts[i] = m.getStyle().getCreatedAt();
                mapStyleSheets[i] = m.getStyle().getName();
            }

            nativeAddMaps(mapFileNames, mapIDs, languageStyles, stylesheetCreatedAts, mapStyleSheets, mapCount);

            mapsRemaining -= mapCount;
            mapsSent += mapCount;

        } while (mapsRemaining > 0);
    }

    /**
     * Wraps the single map in a list so it goes through the same batching path.
     */
    public void addMap(Map m) {
        List<Map> list = new LinkedList<Map>();
        list.add(m);
        addMaps(list);
    }

    /**
     * Batched the same way as addMaps, and an empty list likewise sends one call with count 0.
     * Maps are identified to native code only by the absolute path of their ulmbin file.
     */
    public void removeMaps(List<Map> maps) {
        int mapsRemaining = maps.size();
        int mapsSent = 0;
        do {
            int mapCount = Math.min(mapsRemaining, MAX_MAPS_TO_SEND_PER_BATCH);

            String[] mapFileNames = new String[mapCount];

            for (int i = 0; i < mapCount; ++i) {
                Map m = maps.get(mapsSent + i);

                mapFileNames[i] = m.getUlmbin().getAbsolutePath();
            }

            nativeRemoveMaps(mapFileNames, mapCount);

            mapsRemaining -= mapCount;
            mapsSent += mapCount;

        } while (mapsRemaining > 0);
    }

    public void removeMap(File ulmbin) {
        removeMap(ulmbin.getAbsolutePath());
    }

    /**
     * A null path is ignored, with no native call.
     */
    public void removeMap(String ulmbin) {
        if (ulmbin != null) {
            String[] mapFileNames = { ulmbin };
            nativeRemoveMaps(mapFileNames, 1);
        }
    }

    public int getMapIDForLatLng(double lat, double lng) {
        return nativeGetMapIDForLatLng(lat, lng);
    }

    /**
     * Recognized levels map to verbosities 0 through 6 in the same order. Any other value, such as
     * 42, falls back to TRIM_MEMORY_RUNNING_LOW, which is verbosity 1.
     */
    public void freeMemory(int trimLevel) {
        // available trimLevels are: ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE (5), ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW (10),
        // ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL (15), ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN (20)
        // ComponentCallbacks2.TRIM_MEMORY_BACKGROUND (40), ComponentCallbacks2.TRIM_MEMORY_MODERATE (60), ComponentCallbacks2.TRIM_MEMORY_COMPLETE (80)

        int verbosity;
        switch (trimLevel) {
        case android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE:
            verbosity = MapRendererGL.TrimMemoryVerbosity.TRIM_MEMORY_RUNNING_MODERATE.toInt();
            break;
        case android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW:
            verbosity = MapRendererGL.TrimMemoryVerbosity.TRIM_MEMORY_RUNNING_LOW.toInt();
            break;
        case android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL:
            verbosity = MapRendererGL.TrimMemoryVerbosity.TRIM_MEMORY_RUNNING_CRITICAL.toInt();
            break;
        case android.content.ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN:
            verbosity = MapRendererGL.TrimMemoryVerbosity.TRIM_MEMORY_UI_HIDDEN.toInt();
            break;
        case android.content.ComponentCallbacks2.TRIM_MEMORY_BACKGROUND:
            verbosity = MapRendererGL.TrimMemoryVerbosity.TRIM_MEMORY_BACKGROUND.toInt();
            break;
        case android.content.ComponentCallbacks2.TRIM_MEMORY_MODERATE:
            verbosity = MapRendererGL.TrimMemoryVerbosity.TRIM_MEMORY_MODERATE.toInt();
            break;
        case android.content.ComponentCallbacks2.TRIM_MEMORY_COMPLETE:
            verbosity = MapRendererGL.TrimMemoryVerbosity.TRIM_MEMORY_COMPLETE.toInt();
            break;
        default:
            verbosity = Defaults.DEFAULT_TRIM_MEMORY_VERBOSITY.toInt();
        }

        nativeFreeMemory(verbosity);

    }

    public String getVersionName() {
        return nativeGetVersionName();
    }

    public static void setErrorListener(ErrorListener el) {
        errorListener = el;
    }

    public static void setPreInitializationListener(PreInitializationListener pil) {
        preInitializationListener = pil;
    }

    /**
     * Memory left above the system low-memory threshold, floored at zero. For example, 500 MB
     * available with a 200 MB threshold gives 300 MB. Available memory below the threshold gives
     * 0.
     */
    private long availMem() {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);

        return Math.max(memoryInfo.availMem - memoryInfo.threshold, 0);
    }

    /**
     * Errors are dropped silently when no listener is set.
     */
    private void reportError(String error, boolean isFatal) {
        if (errorListener != null) {
            errorListener.reportError(error, isFatal);
        }
    }

    /**
     * The parameter order and types must match the native implementation, since JNI binds by
     * method name and signature.
     */
    private native void nativeInitRenderer(String criticalDataAndLogDir,
            String minidumpUpload, // minidump_upload
            String deviceInfo,
            String fonts,
            String styles,
            String shaders,
            String globalIcons,
            String persistentCacheDir,
            float scaleFactor,
            byte circleFillR,
            byte circleFillG,
            byte circleFillB,
            byte circleFillA,
            byte circleOutlineR,
            byte circleOutlineG,
            byte circleOutlineB,
            byte circleOutlineA,
            String mapLanguage,
            String wikiLanguage,
            byte noMapR,
            byte noMapG,
            byte noMapB,
            byte noMapA
    );

    private native void nativeReleaseRenderer();

    private native void nativeInitServer();

    private native boolean nativeIsSane();

    private native void nativeAddMaps(String[] mapfiles, int[] mapIDs, int[] languageStyles, long[] stylesheetTimestamps, String[] stylesheetNames, int numMaps);

    private native void nativeRemoveMaps(String[] mapfiles, int numMaps);

    private native int nativeGetMapIDForLatLng(double lat, double lng);

    private native void nativeFreeMemory(int verbosity);

    private native String nativeGetVersionName();

}
