/*
 * Stand-in for the map engine's native library (libruntimecore_java.so), which can't be had.
 *
 * It implements only the JNI methods the app's paths reach: the map surface (create, layers,
 * centre, resolution, extent, zoom, pan, pause), tiled and graphics layers (create, name,
 * scales, extents, tiling scheme, graphics and their object ids, renderer), the spatial
 * reference look-ups, and the licence checks. Nothing is drawn. The map keeps its state
 * (centre, resolution, view size, spatial reference, level limits, layer handles, graphics),
 * so every result follows from what Java handed in; settings nothing here reads (layer name,
 * scales, dpi, cache path, tile size, rendering modes, pause and interaction) are dropped.
 * When a tiled layer is initialised while in a map (or added to a map once initialised), the
 * map takes the layer's spatial reference and extent if it has none yet, and Java is told:
 * MapSurface.spatialReferenceInitialized() and Layer.updateSpatialReferenceStatus(int). The lock is released before any call into Java.
 *
 * The licence methods always refuse: no client id or licence is valid, the level is the lowest,
 * there is no expiry and no licence string.
 *
 * Handles are small non-zero numbers (table index + 1), never pointers; 0 means failure, and an
 * unknown or released handle is ignored.
 *
 * Built by the Maven build with gcc into target/native (see pom.xml).
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

enum { KIND_TILED = 1, KIND_GRAPHICS = 2 };

typedef struct {
	jint id;
	jbyte *shape;
	jsize shapeLen;
	char *symbol;
	char *info;
	char *attrs;
	jint drawOrder;
} Graphic;

typedef struct {
	int kind;
	jweak obj;
	jlong map; /* the map the layer is in, 0 if none */
	int hasInitialExtent;
	double initialExtent[4];
	int hasFullExtent;
	double fullExtent[4];
	int wkid;
	char *wkt;
	int initialized;
	/* tiled */
	double *resolutions;
	int levels;
	/* graphics */
	char *renderer;
	Graphic *graphics;
	int graphicCount, graphicCap;
	jint nextGraphicId;
} Layer;

typedef struct {
	jweak obj;
	int width, height;
	int hasSR;
	int wkid;
	char *wkt;
	double cx, cy, res;
	double minRes, maxRes; /* 0 while no level limits are known */
	jlong *layers;
	int layerCount, layerCap;
} Map;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static Map **maps;
static int mapCount;
static Layer **layers;
static int layerCount;
static jlong deviceCount;

static const char WKT_4326[] =
		"GEOGCS[\"GCS_WGS_1984\",DATUM[\"D_WGS_1984\",SPHEROID[\"WGS_1984\",6378137.0,298.257223563]],"
		"PRIMEM[\"Greenwich\",0.0],UNIT[\"Degree\",0.0174532925199433]]";
static const char WKT_102100[] =
		"PROJCS[\"WGS_1984_Web_Mercator_Auxiliary_Sphere\",GEOGCS[\"GCS_WGS_1984\",DATUM[\"D_WGS_1984\","
		"SPHEROID[\"WGS_1984\",6378137.0,298.257223563]],PRIMEM[\"Greenwich\",0.0],"
		"UNIT[\"Degree\",0.0174532925199433]],PROJECTION[\"Mercator_Auxiliary_Sphere\"],"
		"PARAMETER[\"False_Easting\",0.0],PARAMETER[\"False_Northing\",0.0],"
		"PARAMETER[\"Central_Meridian\",0.0],PARAMETER[\"Standard_Parallel_1\",0.0],"
		"PARAMETER[\"Auxiliary_Sphere_Type\",0.0],UNIT[\"Meter\",1.0]]";
static const char WKT_102113[] =
		"PROJCS[\"WGS_1984_Web_Mercator\",GEOGCS[\"GCS_WGS_1984_Major_Auxiliary_Sphere\","
		"DATUM[\"D_WGS_1984_Major_Auxiliary_Sphere\",SPHEROID[\"WGS_1984_Major_Auxiliary_Sphere\","
		"6378137.0,0.0]],PRIMEM[\"Greenwich\",0.0],UNIT[\"Degree\",0.0174532925199433]],"
		"PROJECTION[\"Mercator\"],PARAMETER[\"False_Easting\",0.0],PARAMETER[\"False_Northing\",0.0],"
		"PARAMETER[\"Central_Meridian\",0.0],PARAMETER[\"Standard_Parallel_1\",0.0],UNIT[\"Meter\",1.0]]";

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
	return JNI_VERSION_1_6;
}

/* ---- helpers ---- */

static char *copyString(JNIEnv *env, jstring s) {
	if (s == NULL)
		return NULL;
	const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
	if (chars == NULL)
		return NULL;
	char *copy = strdup(chars);
	(*env)->ReleaseStringUTFChars(env, s, chars);
	return copy;
}

static char *copyText(const char *s) {
	return s == NULL ? NULL : strdup(s);
}

static Map *findMap(jlong handle) {
	return (handle > 0 && handle <= mapCount) ? maps[handle - 1] : NULL;
}

static Layer *findLayer(jlong handle) {
	return (handle > 0 && handle <= layerCount) ? layers[handle - 1] : NULL;
}

static Layer *findKind(jlong handle, int kind) {
	Layer *l = findLayer(handle);
	return (l != NULL && l->kind == kind) ? l : NULL;
}

static jlong newLayer(JNIEnv *env, jobject thiz, int kind) {
	Layer *l = calloc(1, sizeof(Layer));
	if (l == NULL)
		return 0;
	l->kind = kind;
	l->obj = (*env)->NewWeakGlobalRef(env, thiz);
	l->wkid = -1;
	l->nextGraphicId = 1;
	pthread_mutex_lock(&lock);
	Layer **grown = realloc(layers, (layerCount + 1) * sizeof(Layer *));
	jlong handle = 0;
	if (grown != NULL) {
		layers = grown;
		layers[layerCount++] = l;
		handle = layerCount;
	}
	pthread_mutex_unlock(&lock);
	if (handle == 0) {
		(*env)->DeleteWeakGlobalRef(env, l->obj);
		free(l);
	}
	return handle;
}

static int isWebMercator(int wkid) {
	return wkid == 102100 || wkid == 102113 || wkid == 3857;
}

static int sameSR(int wkid1, const char *wkt1, int wkid2, const char *wkt2) {
	if (wkid1 > 0 && wkid2 > 0)
		return wkid1 == wkid2 || (isWebMercator(wkid1) && isWebMercator(wkid2));
	return wkt1 != NULL && wkt2 != NULL && strcmp(wkt1, wkt2) == 0;
}

static double clampRes(const Map *m, double r) {
	if (m->maxRes > 0 && r > m->maxRes)
		r = m->maxRes;
	if (m->minRes > 0 && r < m->minRes)
		r = m->minRes;
	return r;
}

static void removeFromMap(jlong layerHandle, Layer *l) {
	Map *m = findMap(l->map);
	if (m != NULL) {
		for (int i = 0; i < m->layerCount; i++) {
			if (m->layers[i] == layerHandle) {
				memmove(&m->layers[i], &m->layers[i + 1], (m->layerCount - i - 1) * sizeof(jlong));
				m->layerCount--;
				break;
			}
		}
	}
	l->map = 0;
}

static void freeGraphic(Graphic *g) {
	free(g->shape);
	free(g->symbol);
	free(g->info);
	free(g->attrs);
}

/*
 * With the lock held, for an initialised tiled layer that is in its map: the map takes the
 * layer's spatial reference, centre (initial extent, else full extent), resolution (the extent
 * fitted to the view, within the layer's levels) and level limits if it has no spatial
 * reference yet. Returns local references to the map surface and the layer for deliverLoad.
 */
static void prepareLoad(JNIEnv *env, Layer *l, jobject *surface, int *srInitialized,
		jobject *layer, int *status) {
	Map *m = findMap(l->map);
	*surface = NULL;
	*layer = NULL;
	*srInitialized = 0;
	if (m == NULL || l->kind != KIND_TILED || !l->initialized)
		return;
	if (!m->hasSR) {
		const double *e = l->hasInitialExtent ? l->initialExtent : l->fullExtent;
		int w = m->width > 0 ? m->width : 1;
		int h = m->height > 0 ? m->height : 1;
		m->hasSR = 1;
		m->wkid = l->wkid;
		free(m->wkt);
		m->wkt = copyText(l->wkt);
		m->minRes = m->maxRes = 0;
		for (int i = 0; i < l->levels; i++) {
			double r = l->resolutions[i];
			if (r > 0 && (m->maxRes == 0 || r > m->maxRes))
				m->maxRes = r;
			if (r > 0 && (m->minRes == 0 || r < m->minRes))
				m->minRes = r;
		}
		m->cx = (e[0] + e[2]) / 2;
		m->cy = (e[1] + e[3]) / 2;
		double rw = (e[2] - e[0]) / w, rh = (e[3] - e[1]) / h;
		m->res = clampRes(m, rw > rh ? rw : rh);
		*srInitialized = 1;
	}
	*status = sameSR(m->wkid, m->wkt, l->wkid, l->wkt) ? 1 : 0;
	*surface = (*env)->NewLocalRef(env, m->obj);
	*layer = (*env)->NewLocalRef(env, l->obj);
}

/* Without the lock: tells Java what prepareLoad found. */
static void deliverLoad(JNIEnv *env, jobject surface, int srInitialized, jobject layer, int status) {
	if (surface != NULL && srInitialized) {
		jclass cls = (*env)->GetObjectClass(env, surface);
		jmethodID mid = (*env)->GetMethodID(env, cls, "spatialReferenceInitialized", "()V");
		if (mid != NULL)
			(*env)->CallVoidMethod(env, surface, mid);
		(*env)->DeleteLocalRef(env, cls);
	}
	if (layer != NULL && surface != NULL && !(*env)->ExceptionCheck(env)) {
		jclass cls = (*env)->GetObjectClass(env, layer);
		jmethodID mid = (*env)->GetMethodID(env, cls, "updateSpatialReferenceStatus", "(I)V");
		if (mid != NULL)
			(*env)->CallVoidMethod(env, layer, mid, status);
		(*env)->DeleteLocalRef(env, cls);
	}
	if (surface != NULL)
		(*env)->DeleteLocalRef(env, surface);
	if (layer != NULL)
		(*env)->DeleteLocalRef(env, layer);
}

static jdoubleArray newDoubles(JNIEnv *env, const double *values, jsize n) {
	jdoubleArray a = (*env)->NewDoubleArray(env, n);
	if (a != NULL)
		(*env)->SetDoubleArrayRegion(env, a, 0, n, values);
	return a;
}

static jintArray newInts(JNIEnv *env, const jint *values, jsize n) {
	jintArray a = (*env)->NewIntArray(env, n);
	if (a != NULL && n > 0)
		(*env)->SetIntArrayRegion(env, a, 0, n, values);
	return a;
}

/* ---- MapSurface ---- */

JNIEXPORT jlong JNICALL Java_com_esri_android_map_MapSurface_nativeMapCreate(JNIEnv *env,
		jobject thiz, jstring cacheDir, jint w, jint h, jfloat dpi, jboolean billBoard) {
	Map *m = calloc(1, sizeof(Map));
	if (m == NULL)
		return 0;
	m->obj = (*env)->NewWeakGlobalRef(env, thiz);
	m->width = w;
	m->height = h;
	m->wkid = -1;
	pthread_mutex_lock(&lock);
	Map **grown = realloc(maps, (mapCount + 1) * sizeof(Map *));
	jlong handle = 0;
	if (grown != NULL) {
		maps = grown;
		maps[mapCount++] = m;
		handle = mapCount;
	}
	pthread_mutex_unlock(&lock);
	if (handle == 0) {
		(*env)->DeleteWeakGlobalRef(env, m->obj);
		free(m);
	}
	return handle;
}

JNIEXPORT jlong JNICALL Java_com_esri_android_map_MapSurface_nativeDeviceCreate(JNIEnv *env,
		jobject thiz) {
	pthread_mutex_lock(&lock);
	jlong handle = ++deviceCount;
	pthread_mutex_unlock(&lock);
	return handle;
}

JNIEXPORT void JNICALL Java_com_esri_android_map_MapSurface_nativeMapSetup(JNIEnv *env,
		jobject thiz, jlong handle, jint w, jint h) {
	pthread_mutex_lock(&lock);
	Map *m = findMap(handle);
	if (m != NULL && w > 0 && h > 0) {
		m->width = w;
		m->height = h;
	}
	pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL Java_com_esri_android_map_MapSurface_nativeMapAddLayer(JNIEnv *env,
		jobject thiz, jlong mapHandle, jlong layerHandle, jint index) {
	jobject surface = NULL, layer = NULL;
	int srInitialized = 0, status = 0;
	jint result = -1;
	pthread_mutex_lock(&lock);
	Map *m = findMap(mapHandle);
	Layer *l = findLayer(layerHandle);
	if (m != NULL && l != NULL) {
		removeFromMap(layerHandle, l);
		if (m->layerCount == m->layerCap) {
			jlong *grown = realloc(m->layers, (m->layerCap * 2 + 4) * sizeof(jlong));
			if (grown != NULL) {
				m->layers = grown;
				m->layerCap = m->layerCap * 2 + 4;
			}
		}
		if (m->layerCount < m->layerCap) {
			if (index < 0 || index > m->layerCount)
				index = m->layerCount;
			memmove(&m->layers[index + 1], &m->layers[index], (m->layerCount - index) * sizeof(jlong));
			m->layers[index] = layerHandle;
			m->layerCount++;
			l->map = mapHandle;
			result = index;
			prepareLoad(env, l, &surface, &srInitialized, &layer, &status);
		}
	}
	pthread_mutex_unlock(&lock);
	deliverLoad(env, surface, srInitialized, layer, status);
	return result;
}

JNIEXPORT void JNICALL Java_com_esri_android_map_MapSurface_nativeSetInteracting(JNIEnv *env,
		jobject thiz, jlong handle, jboolean interacting) {
}

JNIEXPORT void JNICALL Java_com_esri_android_map_MapSurface_nativeMapPause(JNIEnv *env,
		jobject thiz, jlong handle, jboolean pause, jlong device) {
}

JNIEXPORT void JNICALL Java_com_esri_android_map_MapSurface_nativeMapUnPause(JNIEnv *env,
		jobject thiz, jlong handle, jlong device) {
}

JNIEXPORT jobjectArray JNICALL Java_com_esri_android_map_MapSurface_nativeMapGetSpatialReference(
		JNIEnv *env, jobject thiz, jlong handle) {
	char id[16];
	char *wkt = NULL;
	int has = 0;
	pthread_mutex_lock(&lock);
	Map *m = findMap(handle);
	if (m != NULL && m->hasSR) {
		has = 1;
		snprintf(id, sizeof id, "%d", m->wkid);
		wkt = copyText(m->wkt);
	}
	pthread_mutex_unlock(&lock);
	if (!has)
		return NULL;
	jclass stringClass = (*env)->FindClass(env, "java/lang/String");
	jobjectArray result = (*env)->NewObjectArray(env, 2, stringClass, NULL);
	if (result != NULL) {
		(*env)->SetObjectArrayElement(env, result, 0, (*env)->NewStringUTF(env, id));
		if (wkt != NULL)
			(*env)->SetObjectArrayElement(env, result, 1, (*env)->NewStringUTF(env, wkt));
	}
	free(wkt);
	return result;
}

JNIEXPORT jdoubleArray JNICALL Java_com_esri_android_map_MapSurface_nativeQueryExtent(JNIEnv *env,
		jobject thiz, jlong handle) {
	double e[4];
	int has = 0;
	pthread_mutex_lock(&lock);
	Map *m = findMap(handle);
	if (m != NULL && m->hasSR) {
		double halfW = m->width * m->res / 2, halfH = m->height * m->res / 2;
		e[0] = m->cx - halfW;
		e[1] = m->cy - halfH;
		e[2] = m->cx + halfW;
		e[3] = m->cy + halfH;
		has = 1;
	}
	pthread_mutex_unlock(&lock);
	return has ? newDoubles(env, e, 4) : NULL;
}

JNIEXPORT jdoubleArray JNICALL Java_com_esri_android_map_MapSurface_nativeMapGetMapAnchor(
		JNIEnv *env, jobject thiz, jlong handle) {
	double c[2];
	int has = 0;
	pthread_mutex_lock(&lock);
	Map *m = findMap(handle);
	if (m != NULL && m->hasSR) {
		c[0] = m->cx;
		c[1] = m->cy;
		has = 1;
	}
	pthread_mutex_unlock(&lock);
	return has ? newDoubles(env, c, 2) : NULL;
}

JNIEXPORT jboolean JNICALL Java_com_esri_android_map_MapSurface_nativeMapSetMapAnchor(JNIEnv *env,
		jobject thiz, jlong handle, jdouble x, jdouble y, jboolean animating) {
	pthread_mutex_lock(&lock);
	Map *m = findMap(handle);
	if (m != NULL && isfinite(x) && isfinite(y)) {
		m->cx = x;
		m->cy = y;
	}
	pthread_mutex_unlock(&lock);
	return JNI_FALSE; /* nothing left to draw */
}

JNIEXPORT jboolean JNICALL Java_com_esri_android_map_MapSurface_nativeMapSetResolution(JNIEnv *env,
		jobject thiz, jlong handle, jdouble resolution, jboolean animating) {
	pthread_mutex_lock(&lock);
	Map *m = findMap(handle);
	if (m != NULL && resolution > 0 && isfinite(resolution))
		m->res = clampRes(m, resolution);
	pthread_mutex_unlock(&lock);
	return JNI_FALSE;
}

JNIEXPORT jdouble JNICALL Java_com_esri_android_map_MapSurface_nativeMapGetResolution(JNIEnv *env,
		jobject thiz, jlong handle) {
	double r = NAN;
	pthread_mutex_lock(&lock);
	Map *m = findMap(handle);
	if (m != NULL && m->hasSR)
		r = m->res;
	pthread_mutex_unlock(&lock);
	return r;
}

/* Zooms by factor (2 = in) keeping the map point under the pivot (screen px, y down) in place. */
JNIEXPORT jboolean JNICALL Java_com_esri_android_map_MapSurface_nativeMapZoomAt(JNIEnv *env,
		jobject thiz, jlong handle, jdouble factor, jfloat px, jfloat py, jboolean animating) {
	pthread_mutex_lock(&lock);
	Map *m = findMap(handle);
	if (m != NULL && m->hasSR && factor > 0) {
		double dx = px - m->width / 2.0, dy = py - m->height / 2.0;
		double mx = m->cx + dx * m->res, my = m->cy - dy * m->res;
		m->res = clampRes(m, m->res / factor);
		m->cx = mx - dx * m->res;
		m->cy = my + dy * m->res;
	}
	pthread_mutex_unlock(&lock);
	return JNI_FALSE;
}

/* Moves the map content by (x, y) screen px (y down): the centre moves the other way. */
JNIEXPORT jboolean JNICALL Java_com_esri_android_map_MapSurface_nativeMapPan(JNIEnv *env,
		jobject thiz, jlong handle, jfloat x, jfloat y, jboolean animating) {
	pthread_mutex_lock(&lock);
	Map *m = findMap(handle);
	if (m != NULL && m->hasSR) {
		m->cx -= x * m->res;
		m->cy += y * m->res;
	}
	pthread_mutex_unlock(&lock);
	return JNI_FALSE;
}

/* ---- Layer ---- */

JNIEXPORT void JNICALL Java_com_esri_android_map_Layer_nativeRelease(JNIEnv *env, jobject thiz,
		jlong handle) {
	pthread_mutex_lock(&lock);
	Layer *l = findLayer(handle);
	if (l != NULL) {
		layers[handle - 1] = NULL;
		removeFromMap(handle, l);
	}
	pthread_mutex_unlock(&lock);
	if (l == NULL)
		return;
	(*env)->DeleteWeakGlobalRef(env, l->obj);
	free(l->wkt);
	free(l->resolutions);
	free(l->renderer);
	for (int i = 0; i < l->graphicCount; i++)
		freeGraphic(&l->graphics[i]);
	free(l->graphics);
	free(l);
}

JNIEXPORT void JNICALL Java_com_esri_android_map_Layer_nativeSetName(JNIEnv *env, jobject thiz,
		jlong handle, jstring name) {
}

JNIEXPORT void JNICALL Java_com_esri_android_map_Layer_nativeSetMinScale(JNIEnv *env, jobject thiz,
		jlong handle, jdouble scale) {
}

JNIEXPORT void JNICALL Java_com_esri_android_map_Layer_nativeSetMaxScale(JNIEnv *env, jobject thiz,
		jlong handle, jdouble scale) {
}

JNIEXPORT void JNICALL Java_com_esri_android_map_Layer_nativeSetRenderPixelsPerInch(JNIEnv *env,
		jobject thiz, jlong handle, jfloat dpi) {
}

JNIEXPORT void JNICALL Java_com_esri_android_map_Layer_nativeSetInitialExtent(JNIEnv *env,
		jobject thiz, jlong handle, jdouble left, jdouble bottom, jdouble right, jdouble top) {
	pthread_mutex_lock(&lock);
	Layer *l = findLayer(handle);
	if (l != NULL) {
		l->initialExtent[0] = left;
		l->initialExtent[1] = bottom;
		l->initialExtent[2] = right;
		l->initialExtent[3] = top;
		l->hasInitialExtent = 1;
	}
	pthread_mutex_unlock(&lock);
}

/* null until an initial extent is set */
JNIEXPORT jdoubleArray JNICALL Java_com_esri_android_map_Layer_navtiveGetInitialExtent(JNIEnv *env,
		jobject thiz, jlong handle) {
	double e[4];
	int has = 0;
	pthread_mutex_lock(&lock);
	Layer *l = findLayer(handle);
	if (l != NULL && l->hasInitialExtent) {
		memcpy(e, l->initialExtent, sizeof e);
		has = 1;
	}
	pthread_mutex_unlock(&lock);
	return has ? newDoubles(env, e, 4) : NULL;
}

/* null until the layer is initialised with a full extent */
JNIEXPORT jdoubleArray JNICALL Java_com_esri_android_map_Layer_nativeGetFullExtent(JNIEnv *env,
		jobject thiz, jlong handle) {
	double e[4];
	int has = 0;
	pthread_mutex_lock(&lock);
	Layer *l = findLayer(handle);
	if (l != NULL && l->hasFullExtent) {
		memcpy(e, l->fullExtent, sizeof e);
		has = 1;
	}
	pthread_mutex_unlock(&lock);
	return has ? newDoubles(env, e, 4) : NULL;
}

/* ---- TiledServiceLayer ---- */

JNIEXPORT jlong JNICALL Java_com_esri_android_map_TiledServiceLayer_nativeCreateLayer(JNIEnv *env,
		jobject thiz) {
	return newLayer(env, thiz, KIND_TILED);
}

JNIEXPORT void JNICALL Java_com_esri_android_map_TiledServiceLayer_nativeSetCachePath(JNIEnv *env,
		jobject thiz, jlong handle, jstring path) {
}

/*
 * Takes the layer's spatial reference, full extent and level resolutions. Fails for no levels, arrays shorter
 * than the levels or an empty full extent. When the layer is in a map, Java hears of the load.
 */
JNIEXPORT jboolean JNICALL Java_com_esri_android_map_TiledServiceLayer_nativeInitialize(JNIEnv *env,
		jobject thiz, jlong handle, jint wkid, jstring wkt, jdouble originX, jdouble originY,
		jdouble xmin, jdouble ymin, jdouble xmax, jdouble ymax, jdoubleArray tileScales,
		jdoubleArray tileResolutions, jint levels, jint dpi, jint tileWidth, jint tileHeight) {
	if (levels <= 0 || tileScales == NULL || tileResolutions == NULL
			|| (*env)->GetArrayLength(env, tileScales) < levels
			|| (*env)->GetArrayLength(env, tileResolutions) < levels || !(xmax > xmin)
			|| !(ymax > ymin))
		return JNI_FALSE;
	double *resolutions = malloc(levels * sizeof(double));
	if (resolutions == NULL)
		return JNI_FALSE;
	char *wktCopy = copyString(env, wkt);
	(*env)->GetDoubleArrayRegion(env, tileResolutions, 0, levels, resolutions);

	jobject surface = NULL, layer = NULL;
	int srInitialized = 0, status = 0;
	jboolean result = JNI_FALSE;
	pthread_mutex_lock(&lock);
	Layer *l = findKind(handle, KIND_TILED);
	if (l != NULL) {
		l->wkid = wkid;
		free(l->wkt);
		l->wkt = wktCopy;
		l->fullExtent[0] = xmin;
		l->fullExtent[1] = ymin;
		l->fullExtent[2] = xmax;
		l->fullExtent[3] = ymax;
		l->hasFullExtent = 1;
		free(l->resolutions);
		l->resolutions = resolutions;
		l->levels = levels;
		l->initialized = 1;
		resolutions = NULL;
		wktCopy = NULL;
		result = JNI_TRUE;
		prepareLoad(env, l, &surface, &srInitialized, &layer, &status);
	}
	pthread_mutex_unlock(&lock);
	free(resolutions);
	free(wktCopy);
	deliverLoad(env, surface, srInitialized, layer, status);
	return result;
}

/* ---- GraphicsLayer ---- */

JNIEXPORT jlong JNICALL Java_com_esri_android_map_GraphicsLayer_nativeCreateLayer(JNIEnv *env,
		jobject thiz, jint renderingMode, jint markerRotationMode) {
	return newLayer(env, thiz, KIND_GRAPHICS);
}

/* Takes the spatial reference and extent (all zeros = none); no call back into Java. */
JNIEXPORT void JNICALL Java_com_esri_android_map_GraphicsLayer_nativeInitialize(JNIEnv *env,
		jobject thiz, jlong handle, jstring srText, jint srId, jdouble xmin, jdouble ymin,
		jdouble xmax, jdouble ymax) {
	char *copy = copyString(env, srText);
	pthread_mutex_lock(&lock);
	Layer *l = findKind(handle, KIND_GRAPHICS);
	if (l != NULL) {
		l->wkid = srId;
		free(l->wkt);
		l->wkt = copy;
		copy = NULL;
		l->hasFullExtent = xmin != 0 || ymin != 0 || xmax != 0 || ymax != 0;
		l->fullExtent[0] = xmin;
		l->fullExtent[1] = ymin;
		l->fullExtent[2] = xmax;
		l->fullExtent[3] = ymax;
		l->initialized = 1;
	}
	pthread_mutex_unlock(&lock);
	free(copy);
}

JNIEXPORT jbyteArray JNICALL Java_com_esri_android_map_GraphicsLayer_nativeGetRenderer(JNIEnv *env,
		jobject thiz, jlong handle) {
	char *json = NULL;
	pthread_mutex_lock(&lock);
	Layer *l = findKind(handle, KIND_GRAPHICS);
	if (l != NULL)
		json = copyText(l->renderer);
	pthread_mutex_unlock(&lock);
	if (json == NULL)
		return NULL;
	jsize n = (jsize) strlen(json);
	jbyteArray result = (*env)->NewByteArray(env, n);
	if (result != NULL)
		(*env)->SetByteArrayRegion(env, result, 0, n, (const jbyte *) json);
	free(json);
	return result;
}

JNIEXPORT jboolean JNICALL Java_com_esri_android_map_GraphicsLayer_nativeSetRenderer(JNIEnv *env,
		jobject thiz, jlong handle, jstring rendererJson) {
	char *copy = copyString(env, rendererJson);
	jboolean done = JNI_FALSE;
	pthread_mutex_lock(&lock);
	Layer *l = findKind(handle, KIND_GRAPHICS);
	if (l != NULL) {
		free(l->renderer);
		l->renderer = copy;
		copy = NULL;
		done = JNI_TRUE;
	}
	pthread_mutex_unlock(&lock);
	free(copy);
	return done;
}

JNIEXPORT void JNICALL Java_com_esri_android_map_GraphicsLayer_nativeRemoveAll(JNIEnv *env,
		jobject thiz, jlong handle) {
	pthread_mutex_lock(&lock);
	Layer *l = findKind(handle, KIND_GRAPHICS);
	if (l != NULL) {
		for (int i = 0; i < l->graphicCount; i++)
			freeGraphic(&l->graphics[i]);
		l->graphicCount = 0;
	}
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_esri_android_map_GraphicsLayer_nativeRemoveGraphicById(JNIEnv *env,
		jobject thiz, jlong handle, jint id) {
	pthread_mutex_lock(&lock);
	Layer *l = findKind(handle, KIND_GRAPHICS);
	for (int i = 0; l != NULL && i < l->graphicCount; i++) {
		if (l->graphics[i].id == id) {
			freeGraphic(&l->graphics[i]);
			memmove(&l->graphics[i], &l->graphics[i + 1], (l->graphicCount - i - 1) * sizeof(Graphic));
			l->graphicCount--;
			break;
		}
	}
	pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL Java_com_esri_android_map_GraphicsLayer_nativeGetNumberOfGraphics(
		JNIEnv *env, jobject thiz, jlong handle) {
	pthread_mutex_lock(&lock);
	Layer *l = findKind(handle, KIND_GRAPHICS);
	jint n = l != NULL ? l->graphicCount : 0;
	pthread_mutex_unlock(&lock);
	return n;
}

/* ids of the graphics, in the order they were added */
JNIEXPORT jintArray JNICALL Java_com_esri_android_map_GraphicsLayer_nativeGetGraphics(JNIEnv *env,
		jobject thiz, jlong handle) {
	jint *ids = NULL;
	jsize n = 0;
	pthread_mutex_lock(&lock);
	Layer *l = findKind(handle, KIND_GRAPHICS);
	if (l != NULL && l->graphicCount > 0 && (ids = malloc(l->graphicCount * sizeof(jint))) != NULL) {
		n = l->graphicCount;
		for (jsize i = 0; i < n; i++)
			ids[i] = l->graphics[i].id;
	}
	pthread_mutex_unlock(&lock);
	jintArray result = newInts(env, ids, n);
	free(ids);
	return result;
}

/* Nothing selects graphics here, so the selection is always empty. */
JNIEXPORT jintArray JNICALL Java_com_esri_android_map_GraphicsLayer_nativeGetSelectionIDs(
		JNIEnv *env, jobject thiz, jlong handle) {
	return newInts(env, NULL, 0);
}

/*
 * The integer value of attribute `name` in typed attribute JSON
 * ([{"n":"objectid","v":"7","t":1},...]), or -1 when it is absent or not a number.
 */
static jint attributeInt(const char *json, const char *name) {
	size_t len = strlen(name);
	for (const char *p = json; p != NULL && (p = strstr(p, "\"n\"")) != NULL;) {
		p += 3;
		while (*p == ' ' || *p == ':')
			p++;
		if (*p != '"' || strncmp(p + 1, name, len) != 0 || p[1 + len] != '"')
			continue;
		const char *end = strchr(p + 2 + len, '}');
		const char *v = strstr(p + 2 + len, "\"v\"");
		if (v == NULL || (end != NULL && v > end))
			return -1;
		v += 3;
		while (*v == ' ' || *v == ':' || *v == '"')
			v++;
		char *stop;
		long value = strtol(v, &stop, 10);
		return stop == v ? -1 : (jint) value;
	}
	return -1;
}

/* one value per graphic, in nativeGetGraphics order: the named attribute as an integer, or -1 */
JNIEXPORT jintArray JNICALL Java_com_esri_android_map_GraphicsLayer_nativeGetGraphicOIDs(
		JNIEnv *env, jobject thiz, jlong handle, jstring field) {
	char *name = copyString(env, field);
	jint *oids = NULL;
	jsize n = 0;
	pthread_mutex_lock(&lock);
	Layer *l = findKind(handle, KIND_GRAPHICS);
	if (l != NULL && l->graphicCount > 0 && (oids = malloc(l->graphicCount * sizeof(jint))) != NULL) {
		n = l->graphicCount;
		for (jsize i = 0; i < n; i++)
			oids[i] = (name != NULL && l->graphics[i].attrs != NULL)
					? attributeInt(l->graphics[i].attrs, name) : -1;
	}
	pthread_mutex_unlock(&lock);
	free(name);
	jintArray result = newInts(env, oids, n);
	free(oids);
	return result;
}

static char *bufferText(JNIEnv *env, jobjectArray buffers, jsize i) {
	jobject buffer = (*env)->GetObjectArrayElement(env, buffers, i);
	char *text = NULL;
	if (buffer != NULL) {
		const char *address = (*env)->GetDirectBufferAddress(env, buffer);
		jlong capacity = (*env)->GetDirectBufferCapacity(env, buffer);
		if (address != NULL && capacity > 0)
			text = strndup(address, (size_t) capacity);
		(*env)->DeleteLocalRef(env, buffer);
	}
	return text;
}

/*
 * Adds one graphic per slot (symbol/info/attributes as NUL-terminated JSON in direct buffers,
 * geometry as shape bytes); slots with nothing in them are skipped. Returns the new ids.
 */
JNIEXPORT jintArray JNICALL Java_com_esri_android_map_GraphicsLayer_nativeAddGraphics(JNIEnv *env,
		jobject thiz, jlong handle, jobjectArray symbols, jobjectArray geometries,
		jobjectArray infos, jobjectArray attributes, jintArray drawOrders) {
	jsize n = symbols == NULL ? 0 : (*env)->GetArrayLength(env, symbols);
	Graphic *added = calloc(n > 0 ? n : 1, sizeof(Graphic));
	jint *ids = calloc(n > 0 ? n : 1, sizeof(jint));
	jsize count = 0;
	if (added == NULL || ids == NULL) {
		free(added);
		free(ids);
		return NULL;
	}
	for (jsize i = 0; i < n; i++) {
		Graphic g = { 0 };
		g.symbol = bufferText(env, symbols, i);
		g.info = infos == NULL ? NULL : bufferText(env, infos, i);
		g.attrs = attributes == NULL ? NULL : bufferText(env, attributes, i);
		jbyteArray shape = geometries == NULL ? NULL
				: (jbyteArray) (*env)->GetObjectArrayElement(env, geometries, i);
		if (shape != NULL) {
			g.shapeLen = (*env)->GetArrayLength(env, shape);
			g.shape = malloc(g.shapeLen > 0 ? g.shapeLen : 1);
			if (g.shape != NULL)
				(*env)->GetByteArrayRegion(env, shape, 0, g.shapeLen, g.shape);
			(*env)->DeleteLocalRef(env, shape);
		}
		if (drawOrders != NULL && i < (*env)->GetArrayLength(env, drawOrders))
			(*env)->GetIntArrayRegion(env, drawOrders, i, 1, &g.drawOrder);
		if (g.symbol == NULL && g.shape == NULL && g.attrs == NULL && g.info == NULL)
			continue;
		added[count++] = g;
	}

	pthread_mutex_lock(&lock);
	Layer *l = findKind(handle, KIND_GRAPHICS);
	jsize kept = 0;
	if (l != NULL) {
		if (l->graphicCount + count > l->graphicCap) {
			int cap = l->graphicCount + count + 16;
			Graphic *grown = realloc(l->graphics, cap * sizeof(Graphic));
			if (grown != NULL) {
				l->graphics = grown;
				l->graphicCap = cap;
			}
		}
		if (l->graphicCount + count <= l->graphicCap) {
			for (jsize i = 0; i < count; i++) {
				added[i].id = l->nextGraphicId++;
				ids[i] = added[i].id;
				l->graphics[l->graphicCount++] = added[i];
			}
			kept = count;
		}
	}
	pthread_mutex_unlock(&lock);
	for (jsize i = kept; i < count; i++)
		freeGraphic(&added[i]);
	free(added);
	jintArray result = newInts(env, ids, kept);
	free(ids);
	return result;
}

/* ---- SpatialReference ---- */

JNIEXPORT jstring JNICALL Java_com_esri_core_geometry_SpatialReference_nativeGetWKT(JNIEnv *env,
		jclass cls, jint wkid) {
	switch (wkid) {
	case 4326:
		return (*env)->NewStringUTF(env, WKT_4326);
	case 102100:
	case 3857:
		return (*env)->NewStringUTF(env, WKT_102100);
	case 102113:
		return (*env)->NewStringUTF(env, WKT_102113);
	default:
		return NULL;
	}
}

/* The WKID a WKT names: the web mercators and WGS 84 by name, else a final EPSG authority, else 0. */
JNIEXPORT jint JNICALL Java_com_esri_core_geometry_SpatialReference_nativeGetWKID(JNIEnv *env,
		jclass cls, jstring wktString) {
	char *wkt = copyString(env, wktString);
	jint wkid = 0;
	if (wkt == NULL)
		return 0;
	const char *authority = NULL;
	for (const char *p = wkt; (p = strstr(p, "AUTHORITY[\"EPSG\"")) != NULL; p++)
		authority = p;
	if (strstr(wkt, "Web_Mercator_Auxiliary_Sphere") != NULL)
		wkid = 102100;
	else if (strstr(wkt, "WGS_1984_Web_Mercator") != NULL)
		wkid = 102113;
	else if (authority != NULL) {
		const char *v = authority + strlen("AUTHORITY[\"EPSG\"");
		while (*v == ',' || *v == ' ' || *v == '"')
			v++;
		wkid = (jint) strtol(v, NULL, 10);
	} else if (strstr(wkt, "PROJCS") == NULL
			&& (strstr(wkt, "GCS_WGS_1984") != NULL || strstr(wkt, "\"WGS 84\"") != NULL))
		wkid = 4326;
	free(wkt);
	return wkid;
}

/* ---- LicenseImpl: always refuses ---- */

JNIEXPORT jboolean JNICALL Java_com_esri_core_runtime_LicenseImpl_nativeIsClientIdValid(JNIEnv *env,
		jobject thiz, jstring clientId) {
	return JNI_FALSE;
}

JNIEXPORT jint JNICALL Java_com_esri_core_runtime_LicenseImpl_nativeGetLicenseLevel(JNIEnv *env,
		jobject thiz) {
	return 0; /* the lowest level */
}

JNIEXPORT jint JNICALL Java_com_esri_core_runtime_LicenseImpl_nativeIsLicenseInfoValid(JNIEnv *env,
		jobject thiz, jstring licenseInfo) {
	return 0; /* invalid */
}

JNIEXPORT jint JNICALL Java_com_esri_core_runtime_LicenseImpl_nativeIsLicenseStringValid(
		JNIEnv *env, jobject thiz, jstring licenseString) {
	return 0;
}

JNIEXPORT jint JNICALL Java_com_esri_core_runtime_LicenseImpl_nativeIsExtensionLicenseStringValid(
		JNIEnv *env, jobject thiz, jobjectArray licenses) {
	return 0;
}

JNIEXPORT jlong JNICALL Java_com_esri_core_runtime_LicenseImpl_nativeGetExpiry(JNIEnv *env,
		jobject thiz) {
	return 0; /* no expiry */
}

JNIEXPORT void JNICALL Java_com_esri_core_runtime_LicenseImpl_nativeUnlicense(JNIEnv *env,
		jobject thiz) {
}

JNIEXPORT jstring JNICALL Java_com_esri_core_runtime_LicenseImpl_nativeGenerateLicenseInfo(
		JNIEnv *env, jobject thiz, jboolean deviceProvided, jlong expTime) {
	return NULL; /* no licence string */
}
