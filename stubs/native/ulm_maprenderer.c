/*
 * Stand-in for the app's native tile renderer libulm_maprenderer.so, the JNI side of
 * com.elbedor.maprenderer.jni.NativeMap and NativeProjection.
 *
 * NativeProjection does spherical (Web) Mercator for real, in the units the Java side uses:
 * metres with the planet spanning -20037508.34 .. +20037508.34 on both axes (the constants of
 * BinaryMapGenerator), tile rows growing southward from the north edge, latitude and longitude
 * in degrees except pointToLatLong, which writes degrees times 1e6.
 *
 * NativeMap keeps the state it is given and reads no map data: renderer_map_google fills the
 * part of a 256-pixel tile that lies inside the current map with a land colour (a shade darker
 * on every other tile, so that the tiles show), through
 * Bitmap.eraseColor / Bitmap.setPixels, and leaves the rest as the caller painted it.
 *
 * Java classes are reached only through the objects passed in (GetObjectClass), never by
 * FindClass of an android class, so the lookups also work inside Robolectric's class loader.
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

/* Planet extent in metres, as BinaryMapGenerator uses it. */
#define PLANET_WIDTH 40075016.68
#define PLANET_HALF (PLANET_WIDTH / 2.0)
/* Sphere radius that makes the planet width exactly 2 pi R (6378137 m, rounded as above). */
#define EARTH_RADIUS (PLANET_WIDTH / (2.0 * M_PI))
/* Latitude at which the northing reaches the planet edge. */
#define MAX_LATITUDE 85.0511287798066
/* Zoom level at which the map files hold their tile grid (BinaryMapGenerator.BINARYBASELEVEL). */
#define BINARY_BASE_LEVEL 13
#define TILE_SIZE 256
/* Land colour (ARGB) for the part of a tile that the current map covers. */
#define LAND_COLOR ((jint) 0xFFF2EFE9)
/* every other tile is a shade darker, so the tiles show as a checkerboard */
#define LAND_COLOR_ODD ((jint) 0xFFE3DDCF)

/* ---------------------------------------------------------------- helpers */

static void throw_new(JNIEnv *env, const char *class_name, const char *message)
{
	jclass cls = (*env)->FindClass(env, class_name);
	if (cls != NULL) {
		(*env)->ThrowNew(env, cls, message);
		(*env)->DeleteLocalRef(env, cls);
	}
}

/* Checks that an output array exists and holds at least `needed` slots; throws otherwise. */
static int check_array(JNIEnv *env, jarray array, jsize needed)
{
	if (array == NULL) {
		throw_new(env, "java/lang/NullPointerException", "result array is null");
		return 0;
	}
	if ((*env)->GetArrayLength(env, array) < needed) {
		throw_new(env, "java/lang/ArrayIndexOutOfBoundsException", "result array is too short");
		return 0;
	}
	return 1;
}

static int check_finite(JNIEnv *env, double a, double b)
{
	if (!isfinite(a) || !isfinite(b)) {
		throw_new(env, "java/lang/IllegalArgumentException", "coordinate is not a finite number");
		return 0;
	}
	return 1;
}

static double clamp(double v, double lo, double hi)
{
	return v < lo ? lo : (v > hi ? hi : v);
}

static double mercator_x(double lon)
{
	return EARTH_RADIUS * lon * M_PI / 180.0;
}

static double mercator_y(double lat)
{
	double phi = clamp(lat, -MAX_LATITUDE, MAX_LATITUDE) * M_PI / 180.0;
	return EARTH_RADIUS * log(tan(M_PI / 4.0 + phi / 2.0));
}

static double longitude_of(double x)
{
	return x / PLANET_HALF * 180.0;
}

static double latitude_of(double y)
{
	return (2.0 * atan(exp(y / EARTH_RADIUS)) - M_PI / 2.0) * 180.0 / M_PI;
}

/* Edge length in metres of a tile at the given zoom. */
static double tile_extent(double zoom)
{
	return PLANET_WIDTH / pow(2.0, zoom);
}

/* ------------------------------------------------------- NativeProjection */

/* Tile x and y (rows counted from the north edge) that contain the point, clamped to the grid. */
JNIEXPORT void JNICALL Java_com_elbedor_maprenderer_jni_NativeProjection_pointToTile
		(JNIEnv *env, jclass cls, jdouble mercatorX, jdouble mercatorY, jdouble zoomLevel, jintArray tileXY)
{
	(void) cls;
	if (!check_array(env, tileXY, 2) || !check_finite(env, mercatorX, mercatorY)
			|| !check_finite(env, zoomLevel, 0))
		return;
	double size = tile_extent(zoomLevel);
	double last = ceil(pow(2.0, zoomLevel)) - 1.0;
	jint xy[2];
	xy[0] = (jint) clamp(floor((mercatorX + PLANET_HALF) / size), 0.0, last);
	xy[1] = (jint) clamp(floor((PLANET_HALF - mercatorY) / size), 0.0, last);
	(*env)->SetIntArrayRegion(env, tileXY, 0, 2, xy);
}

/* Latitude and longitude, in degrees times 1e6, of a point in metres. */
JNIEXPORT void JNICALL Java_com_elbedor_maprenderer_jni_NativeProjection_pointToLatLong
		(JNIEnv *env, jclass cls, jdouble mercatorX, jdouble mercatorY, jdoubleArray latLongE6)
{
	(void) cls;
	if (!check_array(env, latLongE6, 2) || !check_finite(env, mercatorX, mercatorY))
		return;
	jdouble out[2];
	out[0] = latitude_of(mercatorY) * 1e6;
	out[1] = longitude_of(mercatorX) * 1e6;
	(*env)->SetDoubleArrayRegion(env, latLongE6, 0, 2, out);
}

/* Easting and northing in metres of a latitude and longitude in degrees. */
JNIEXPORT void JNICALL Java_com_elbedor_maprenderer_jni_NativeProjection_latLongToPoint
		(JNIEnv *env, jclass cls, jdouble lat, jdouble lon, jdoubleArray mercXY)
{
	(void) cls;
	if (!check_array(env, mercXY, 2) || !check_finite(env, lat, lon))
		return;
	jdouble out[2];
	out[0] = mercator_x(lon);
	out[1] = mercator_y(lat);
	(*env)->SetDoubleArrayRegion(env, mercXY, 0, 2, out);
}

/* North-west (left, top) and south-east (right, bottom) corners of a tile, in metres. */
JNIEXPORT void JNICALL Java_com_elbedor_maprenderer_jni_NativeProjection_tileToRect
		(JNIEnv *env, jclass cls, jint tx, jint ty, jint zoomLevel, jdoubleArray pointNWxy, jdoubleArray pointSExy)
{
	(void) cls;
	if (!check_array(env, pointNWxy, 2) || !check_array(env, pointSExy, 2))
		return;
	double size = tile_extent(zoomLevel);
	jdouble nw[2], se[2];
	nw[0] = tx * size - PLANET_HALF;
	nw[1] = PLANET_HALF - ty * size;
	se[0] = nw[0] + size;
	se[1] = nw[1] - size;
	(*env)->SetDoubleArrayRegion(env, pointNWxy, 0, 2, nw);
	(*env)->SetDoubleArrayRegion(env, pointSExy, 0, 2, se);
}

/*
 * Latitude and longitude in degrees of the north-west corner of a tile of the binary base level
 * (13), the grid the renderer works in; the method takes no zoom.
 */
JNIEXPORT void JNICALL Java_com_elbedor_maprenderer_jni_NativeProjection_titleToCoord
		(JNIEnv *env, jclass cls, jint x, jint y, jdoubleArray coords)
{
	(void) cls;
	if (!check_array(env, coords, 2))
		return;
	double size = tile_extent(BINARY_BASE_LEVEL);
	jdouble out[2];
	out[0] = latitude_of(PLANET_HALF - y * size);
	out[1] = longitude_of(x * size - PLANET_HALF);
	(*env)->SetDoubleArrayRegion(env, coords, 0, 2, out);
}

/* ---------------------------------------------------------------- NativeMap */

/* What the renderer was given; the names follow what BinaryMapGenerator passes. */
static struct {
	char *renderer_path;
	char *init_map_db;
	char *style_db;
	char *caption_language;
	int caption_mode;
	char *user_language;
	int tile_width;
	int tile_height;
	double density;
	int initialized;
	char *map_db;        /* current map file, from renderer_useDatabases */
	char *assets_db;     /* current style database, from renderer_useDatabases */
} state;

static pthread_mutex_t state_lock = PTHREAD_MUTEX_INITIALIZER;

/* Replaces *slot with a copy of the Java string (NULL for a null string). */
static void store_string(JNIEnv *env, char **slot, jstring value)
{
	char *copy = NULL;
	if (value != NULL) {
		const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
		if (chars == NULL)
			return; /* OutOfMemoryError is pending */
		copy = strdup(chars);
		(*env)->ReleaseStringUTFChars(env, value, chars);
	}
	free(*slot);
	*slot = copy;
}

/*
 * Declared as (ulmMapsPath, assetPath, userLanguagePath, layoutPath, screenWidthPixel, dbPath,
 * screenResolution, mapRenderMode, tileCacheRadiusInKm); BinaryMapGenerator passes (renderer
 * directory, map file, style database, caption language, caption mode, user language, tile
 * width, tile height, density), and these are kept by that meaning.
 */
JNIEXPORT void JNICALL Java_com_elbedor_maprenderer_jni_NativeMap_renderer_1init
		(JNIEnv *env, jclass cls, jstring rendererPath, jstring mapDb, jstring styleDb,
		 jstring captionLanguage, jint captionMode, jstring userLanguage, jint tileWidth,
		 jint tileHeight, jdouble density)
{
	(void) cls;
	pthread_mutex_lock(&state_lock);
	store_string(env, &state.renderer_path, rendererPath);
	store_string(env, &state.init_map_db, mapDb);
	store_string(env, &state.style_db, styleDb);
	store_string(env, &state.caption_language, captionLanguage);
	state.caption_mode = captionMode;
	store_string(env, &state.user_language, userLanguage);
	state.tile_width = tileWidth;
	state.tile_height = tileHeight;
	state.density = density;
	state.initialized = 1;
	pthread_mutex_unlock(&state_lock);
}

JNIEXPORT void JNICALL Java_com_elbedor_maprenderer_jni_NativeMap_renderer_1setUserLanguage
		(JNIEnv *env, jclass cls, jstring userLanguage)
{
	(void) cls;
	pthread_mutex_lock(&state_lock);
	store_string(env, &state.user_language, userLanguage);
	pthread_mutex_unlock(&state_lock);
}

/* The caller passes the caption mode (0, or 2 for non-Latin maps) as the flag. */
JNIEXPORT void JNICALL Java_com_elbedor_maprenderer_jni_NativeMap_renderer_1setMapUserLanguage
		(JNIEnv *env, jclass cls, jstring userLanguage, jint mapSymbolLanguageFlag)
{
	(void) cls;
	pthread_mutex_lock(&state_lock);
	store_string(env, &state.caption_language, userLanguage);
	state.caption_mode = mapSymbolLanguageFlag;
	pthread_mutex_unlock(&state_lock);
}

/* Makes the map file current; throws IllegalArgumentException when it is not a readable file. */
JNIEXPORT void JNICALL Java_com_elbedor_maprenderer_jni_NativeMap_renderer_1useDatabases
		(JNIEnv *env, jclass cls, jstring mapsdb, jstring assetsdb)
{
	(void) cls;
	if (mapsdb == NULL) {
		throw_new(env, "java/lang/IllegalArgumentException", "no map file given");
		return;
	}
	const char *path = (*env)->GetStringUTFChars(env, mapsdb, NULL);
	if (path == NULL)
		return;
	struct stat st;
	int usable = stat(path, &st) == 0 && S_ISREG(st.st_mode);
	if (!usable) {
		size_t len = strlen(path) + 32;
		char *message = malloc(len);
		if (message != NULL) {
			strcpy(message, "map file not found: ");
			strcat(message, path);
		}
		(*env)->ReleaseStringUTFChars(env, mapsdb, path);
		throw_new(env, "java/lang/IllegalArgumentException", message != NULL ? message : "map file not found");
		free(message);
		return;
	}
	(*env)->ReleaseStringUTFChars(env, mapsdb, path);
	pthread_mutex_lock(&state_lock);
	store_string(env, &state.map_db, mapsdb);
	store_string(env, &state.assets_db, assetsdb);
	pthread_mutex_unlock(&state_lock);
}

/* The stand-in caches nothing, so there is nothing to free. */
JNIEXPORT void JNICALL Java_com_elbedor_maprenderer_jni_NativeMap_freeMemory
		(JNIEnv *env, jclass cls)
{
	(void) env;
	(void) cls;
}

static jint int_field(JNIEnv *env, jobject obj, jclass cls, const char *name)
{
	jfieldID id = (*env)->GetFieldID(env, cls, name, "I");
	if (id == NULL)
		return 0; /* NoSuchFieldError is pending */
	return (*env)->GetIntField(env, obj, id);
}

static jint int_call(JNIEnv *env, jobject obj, jclass cls, const char *name)
{
	jmethodID id = (*env)->GetMethodID(env, cls, name, "()I");
	if (id == NULL)
		return 0;
	return (*env)->CallIntMethod(env, obj, id);
}

/*
 * Offset in pixels, from the tile's own edge, of a base-level tile edge, in the 256-pixel grid
 * of the given zoom, clamped to the tile.
 */
static int edge_in_tile(double baseEdge, int tile, int zoom)
{
	double px = baseEdge * TILE_SIZE * pow(2.0, zoom - BINARY_BASE_LEVEL) - (double) tile * TILE_SIZE;
	return (int) lround(clamp(px, 0.0, TILE_SIZE));
}

/*
 * Fills the part of the tile inside the current map with the land colour. The map covers the
 * base-level columns mapLeftTopTileX .. mapLeftTopTileX + maxTilesperRow - 1 and the rows from
 * mapLeftTopTileY down; its last row is held only in the map file, which the stand-in does not
 * read, so the fill is not cut at the bottom. The four bounds (metres times 100: left, bottom,
 * right, top of the tile) repeat the current tile and are not needed.
 */
JNIEXPORT void JNICALL Java_com_elbedor_maprenderer_jni_NativeMap_renderer_1map_1google
		(JNIEnv *env, jclass cls, jobject bitmap, jfloat coord1, jfloat coord2, jfloat coord3,
		 jfloat coord4, jobject tileParameter)
{
	(void) cls;
	(void) coord1;
	(void) coord2;
	(void) coord3;
	(void) coord4;
	if (bitmap == NULL || tileParameter == NULL) {
		throw_new(env, "java/lang/NullPointerException", bitmap == NULL ? "bitmap is null" : "tile parameter is null");
		return;
	}
	pthread_mutex_lock(&state_lock);
	int ready = state.map_db != NULL;
	pthread_mutex_unlock(&state_lock);
	if (!ready) {
		throw_new(env, "java/lang/IllegalStateException", "no map database in use");
		return;
	}

	jclass paramClass = (*env)->GetObjectClass(env, tileParameter);
	jint maxTilesPerRow = int_field(env, tileParameter, paramClass, "maxTilesperRow");
	jint tileX = int_field(env, tileParameter, paramClass, "currentTileX");
	jint tileY = int_field(env, tileParameter, paramClass, "currentTileY");
	jint zoom = int_field(env, tileParameter, paramClass, "currentZoomLevel");
	jint mapLeft = int_field(env, tileParameter, paramClass, "mapLeftTopTileX");
	jint mapTop = int_field(env, tileParameter, paramClass, "mapLeftTopTileY");
	(*env)->DeleteLocalRef(env, paramClass);
	if ((*env)->ExceptionCheck(env) || maxTilesPerRow <= 0)
		return;

	int x0 = edge_in_tile(mapLeft, tileX, zoom);
	int x1 = edge_in_tile((double) mapLeft + maxTilesPerRow, tileX, zoom);
	int y0 = edge_in_tile(mapTop, tileY, zoom);
	int y1 = TILE_SIZE;

	jclass bitmapClass = (*env)->GetObjectClass(env, bitmap);
	jint width = int_call(env, bitmap, bitmapClass, "getWidth");
	jint height = int_call(env, bitmap, bitmapClass, "getHeight");
	if ((*env)->ExceptionCheck(env))
		goto done;
	if (x1 > width)
		x1 = width;
	if (y1 > height)
		y1 = height;
	if (x0 >= x1 || y0 >= y1)
		goto done;

	jint color = (tileX + tileY) % 2 == 0 ? LAND_COLOR : LAND_COLOR_ODD;
	if (x0 == 0 && y0 == 0 && x1 == width && y1 == height) {
		jmethodID erase = (*env)->GetMethodID(env, bitmapClass, "eraseColor", "(I)V");
		if (erase != NULL)
			(*env)->CallVoidMethod(env, bitmap, erase, color);
		goto done;
	}

	jint w = x1 - x0, h = y1 - y0;
	jmethodID setPixels = (*env)->GetMethodID(env, bitmapClass, "setPixels", "([IIIIIII)V");
	if (setPixels == NULL)
		goto done;
	jintArray pixels = (*env)->NewIntArray(env, w * h);
	if (pixels == NULL)
		goto done;
	jint *fill = malloc(sizeof(jint) * (size_t) (w * h));
	if (fill == NULL) {
		throw_new(env, "java/lang/OutOfMemoryError", "tile fill");
		(*env)->DeleteLocalRef(env, pixels);
		goto done;
	}
	for (jint i = 0; i < w * h; i++)
		fill[i] = color;
	(*env)->SetIntArrayRegion(env, pixels, 0, w * h, fill);
	free(fill);
	(*env)->CallVoidMethod(env, bitmap, setPixels, pixels, 0, w, x0, y0, w, h);
	(*env)->DeleteLocalRef(env, pixels);
done:
	(*env)->DeleteLocalRef(env, bitmapClass);
}
