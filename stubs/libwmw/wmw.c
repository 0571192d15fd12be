/*
 * Stand-in for the native game engine libwmw: each native of WMWRenderer and BaseActivity
 * prints its name and arguments to stderr, keeps a record of the call and returns at once.
 * standin.Engine reads the record back.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char *record = NULL;
static size_t used = 0, size = 0;

/* appends one line to the record and prints it */
static void called(const char *format, ...)
{
	char line[2048];
	va_list args;
	va_start(args, format);
	vsnprintf(line, sizeof(line) - 1, format, args);
	va_end(args);
	strcat(line, "\n");
	fprintf(stderr, "libwmw: %s", line);
	pthread_mutex_lock(&lock);
	size_t len = strlen(line);
	if (used + len + 1 > size) {
		size = (used + len + 1) * 2;
		record = realloc(record, size);
	}
	memcpy(record + used, line, len + 1);
	used += len;
	pthread_mutex_unlock(&lock);
}

static const char *str(JNIEnv *env, jstring s, char *buf, size_t n)
{
	if (s == NULL)
		return "null";
	const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
	snprintf(buf, n, "\"%s\"", chars);
	(*env)->ReleaseStringUTFChars(env, s, chars);
	return buf;
}

/* the first count values of an array, as [a, b] */
static const char *floats(JNIEnv *env, jfloatArray a, int count, char *buf, size_t n)
{
	jfloat *v = (*env)->GetFloatArrayElements(env, a, NULL);
	size_t at = snprintf(buf, n, "[");
	for (int i = 0; i < count && at < n; i++)
		at += snprintf(buf + at, n - at, i ? ", %g" : "%g", v[i]);
	snprintf(buf + at, n > at ? n - at : 0, "]");
	(*env)->ReleaseFloatArrayElements(env, a, v, JNI_ABORT);
	return buf;
}

static const char *ints(JNIEnv *env, jintArray a, int count, char *buf, size_t n)
{
	jint *v = (*env)->GetIntArrayElements(env, a, NULL);
	size_t at = snprintf(buf, n, "[");
	for (int i = 0; i < count && at < n; i++)
		at += snprintf(buf + at, n - at, i ? ", %d" : "%d", v[i]);
	snprintf(buf + at, n > at ? n - at : 0, "]");
	(*env)->ReleaseIntArrayElements(env, a, v, JNI_ABORT);
	return buf;
}

#define RENDERER(name) Java_com_evtetec_common_WMWRenderer_##name
#define ACTIVITY(name) Java_com_evtetec_common_BaseActivity_##name

JNIEXPORT void JNICALL RENDERER(rendererDrawFrame)(JNIEnv *env, jobject self) { called("rendererDrawFrame()"); }
JNIEXPORT void JNICALL RENDERER(rendererResized)(JNIEnv *env, jobject self, jint w, jint h) { called("rendererResized(%d, %d)", w, h); }
JNIEXPORT void JNICALL RENDERER(notifyScreenResized)(JNIEnv *env, jobject self, jint w, jint h) { called("notifyScreenResized(%d, %d)", w, h); }
JNIEXPORT void JNICALL RENDERER(rendererReloadContextData)(JNIEnv *env, jobject self) { called("rendererReloadContextData()"); }

JNIEXPORT void JNICALL RENDERER(rendererInit)(JNIEnv *env, jobject self, jstring packagePath, jstring dataPath, jobject context, jstring app)
{
	char a[512], b[512], c[256], d[512];
	jclass cls = (*env)->GetObjectClass(env, context);
	jstring name = (*env)->CallObjectMethod(env, cls, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, cls), "getName", "()Ljava/lang/String;"));
	called("rendererInit(%s, %s, %s, %s)", str(env, packagePath, a, sizeof(a)), str(env, dataPath, b, sizeof(b)), str(env, name, c, sizeof(c)), str(env, app, d, sizeof(d)));
}

JNIEXPORT void JNICALL RENDERER(rendererTouchBegan)(JNIEnv *env, jobject self, jint n, jfloatArray x, jfloatArray y, jintArray ids)
{
	char a[512], b[512], c[512];
	called("rendererTouchBegan(%d, %s, %s, %s)", n, floats(env, x, n, a, sizeof(a)), floats(env, y, n, b, sizeof(b)), ints(env, ids, n, c, sizeof(c)));
}

JNIEXPORT void JNICALL RENDERER(rendererTouchMoved)(JNIEnv *env, jobject self, jint n, jfloatArray x, jfloatArray y, jfloatArray lastX, jfloatArray lastY, jintArray ids)
{
	char a[512], b[512], c[512], d[512], e[512];
	called("rendererTouchMoved(%d, %s, %s, %s, %s, %s)", n, floats(env, x, n, a, sizeof(a)), floats(env, y, n, b, sizeof(b)),
		floats(env, lastX, n, c, sizeof(c)), floats(env, lastY, n, d, sizeof(d)), ints(env, ids, n, e, sizeof(e)));
}

JNIEXPORT void JNICALL RENDERER(rendererTouchEnded)(JNIEnv *env, jobject self, jint n, jfloatArray x, jfloatArray y, jintArray ids)
{
	char a[512], b[512], c[512];
	called("rendererTouchEnded(%d, %s, %s, %s)", n, floats(env, x, n, a, sizeof(a)), floats(env, y, n, b, sizeof(b)), ints(env, ids, n, c, sizeof(c)));
}

JNIEXPORT void JNICALL ACTIVITY(onGameResume)(JNIEnv *env, jobject self) { called("onGameResume()"); }
JNIEXPORT void JNICALL ACTIVITY(onGamePause)(JNIEnv *env, jobject self) { called("onGamePause()"); }
JNIEXPORT void JNICALL ACTIVITY(onRegainedFocus)(JNIEnv *env, jobject self) { called("onRegainedFocus()"); }
JNIEXPORT void JNICALL ACTIVITY(onLostFocus)(JNIEnv *env, jobject self) { called("onLostFocus()"); }
JNIEXPORT void JNICALL ACTIVITY(backKeyPressed)(JNIEnv *env, jobject self) { called("backKeyPressed()"); }
JNIEXPORT void JNICALL ACTIVITY(notifyIAPAvailability)(JNIEnv *env, jobject self, jboolean available) { called("notifyIAPAvailability(%s)", available ? "true" : "false"); }
JNIEXPORT void JNICALL ACTIVITY(notifyFacebookLoggedIn)(JNIEnv *env, jobject self, jboolean in) { called("notifyFacebookLoggedIn(%s)", in ? "true" : "false"); }
JNIEXPORT void JNICALL ACTIVITY(notifyTwitterLoggedIn)(JNIEnv *env, jobject self, jboolean in) { called("notifyTwitterLoggedIn(%s)", in ? "true" : "false"); }

JNIEXPORT void JNICALL ACTIVITY(notifyPurchaseSuccess)(JNIEnv *env, jobject self, jstring sku, jboolean restored)
{
	char a[512];
	called("notifyPurchaseSuccess(%s, %s)", str(env, sku, a, sizeof(a)), restored ? "true" : "false");
}

JNIEXPORT void JNICALL ACTIVITY(notifyPurchaseCancelled)(JNIEnv *env, jobject self, jstring sku) { char a[512]; called("notifyPurchaseCancelled(%s)", str(env, sku, a, sizeof(a))); }
JNIEXPORT void JNICALL ACTIVITY(notifyPurchaseFailed)(JNIEnv *env, jobject self, jstring sku) { char a[512]; called("notifyPurchaseFailed(%s)", str(env, sku, a, sizeof(a))); }
JNIEXPORT void JNICALL ACTIVITY(notifyProductInfoFailed)(JNIEnv *env, jobject self, jstring sku) { char a[512]; called("notifyProductInfoFailed(%s)", str(env, sku, a, sizeof(a))); }

JNIEXPORT void JNICALL ACTIVITY(notifyProductInfo)(JNIEnv *env, jobject self, jstring sku, jstring price, jstring title)
{
	char a[512], b[512], c[512];
	called("notifyProductInfo(%s, %s, %s)", str(env, sku, a, sizeof(a)), str(env, price, b, sizeof(b)), str(env, title, c, sizeof(c)));
}

/* the stand-in's own hook: standin.Engine */
JNIEXPORT jstring JNICALL Java_standin_Engine_calls(JNIEnv *env, jclass cls)
{
	pthread_mutex_lock(&lock);
	jstring result = (*env)->NewStringUTF(env, record ? record : "");
	pthread_mutex_unlock(&lock);
	return result;
}

JNIEXPORT void JNICALL Java_standin_Engine_clear(JNIEnv *env, jclass cls)
{
	pthread_mutex_lock(&lock);
	used = 0;
	if (record)
		record[0] = '\0';
	pthread_mutex_unlock(&lock);
}
