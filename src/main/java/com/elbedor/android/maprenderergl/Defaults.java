/*
 * Holds constants for the map renderer: the native library name, names of asset subdirectories and
 * files, camera and zoom defaults, colors passed to native initialization, and the fallback
 * trim-memory verbosity used by MapRendererGL.
 */
package com.elbedor.android.maprenderergl;

import android.graphics.Color;

import com.elbedor.android.maprenderergl.entities.CamProperties;
import com.elbedor.android.maprenderergl.entities.Language;

public class Defaults {

    public static final String DEFAULT_LIBRARY_MAPRENDERERGL = "MapRendererGL";
    /**
     * Resolved inside the app's native library directory, not the assets directory.
     */
    public static final String DEFAULT_FN_MINIDUMP_UPLOAD = "libminidump_upload.so";
    /**
     * Created through Context.getDir. The fonts, styles, shaders and globalIcons directories are
     * resolved inside it.
     */
    public static final String DEFAULT_DIR_ASSETS = "rendererassets";
    public static final String DEFAULT_DIR_FONTS = "fonts";
    public static final String DEFAULT_DIR_STYLES = "styles";
    public static final String DEFAULT_DIR_SHADERS = "shaders";
    public static final String DEFAULT_DIR_GLOBAL_ICONS = "globalIcons";
    public static final String DEFAULT_FN_GLMAPVIEW_PREFERENCES = "GLMapView";
    public static final double DEFAULT_ACCURACY = -1.0;

    public static final boolean DEFAULT_CAM_PINCH_ON = true;
    public static final boolean DEFAULT_CAM_ROTATION_ON = false;
    public static final boolean DEFAULT_CAM_TILT_ON = false;
    public static final int DEFAULT_ZOOM_LEVEL = 15;

    public static final int DEFAULT_MULTISAMPLE_COUNT = 0;

    /**
     * 255*15/100 uses integer math and gives alpha 38, about 15% opacity. Fill and outline use the
     * same color.
     */
    public static final int COLOR_LOCATION_CIRCLE_FILL = Color.argb(255*15/100, 26, 102, 227);
    public static final int COLOR_LOCATION_CIRCLE_OUTLINE = Color.argb(255*15/100, 26, 102, 227);

    /**
     * Fully opaque; its channels are passed to native code as the no-map color.
     */
    public static final int COLOR_NO_MAP = Color.argb(255, 85, 85, 85);

    public static final float DEFAULT_LOCATION_LOCK_BREAK_THRESHOLD = 40.0f;

    public static final Language DEFAULT_LANGUAGE = Language.EN;

    public static final CamProperties DEFAULT_CAM_PROPERTIES = new CamProperties(48.2084324, 16.3732847, 14.0f, 0.0f, (float) (0.5f * Math.PI));

    /**
     * MapRendererGL.freeMemory uses this for any trim level it does not recognize.
     */
    public static final MapRendererGL.TrimMemoryVerbosity DEFAULT_TRIM_MEMORY_VERBOSITY = MapRendererGL.TrimMemoryVerbosity.TRIM_MEMORY_RUNNING_LOW;
}
