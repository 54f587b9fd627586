/*
 * Stand-in for the native game engine (libGameEngine.so), which is not part of this project and
 * is not rebuilt. It holds the JNI functions of the project's native methods; each writes one
 * line, the method's name then its arguments separated by spaces (a char as its number), to
 * android.util.Log under the tag "GameEngine". Nothing more.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

static void logLine(JNIEnv *env, const char *line) {
	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID i = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
	(*env)->CallStaticIntMethod(env, log, i, (*env)->NewStringUTF(env, "GameEngine"), (*env)->NewStringUTF(env, line));
}

/* appends " <s>" to line, "null" for a null string */
static void append(JNIEnv *env, char *line, size_t size, jstring s) {
	const char *chars = s ? (*env)->GetStringUTFChars(env, s, NULL) : "null";
	strncat(line, " ", size - strlen(line) - 1);
	strncat(line, chars, size - strlen(line) - 1);
	if (s) (*env)->ReleaseStringUTFChars(env, s, chars);
}

JNIEXPORT void JNICALL Java_extension_ShengQu_GHomeExtension_logined(JNIEnv *env, jobject self, jint code, jstring msg, jstring ticket, jstring userId) {
	char line[4096];
	snprintf(line, sizeof line, "logined %d", (int) code);
	append(env, line, sizeof line, msg);
	append(env, line, sizeof line, ticket);
	append(env, line, sizeof line, userId);
	logLine(env, line);
}

JNIEXPORT void JNICALL Java_extension_ShengQu_GHomeExtension_logouted(JNIEnv *env, jobject self) {
	logLine(env, "logouted");
}

JNIEXPORT void JNICALL Java_klb_android_GameEngine_PFInterface_clientControlEvent(JNIEnv *env, jobject self, jint type, jint code, jstring data, jstring extra) {
	char line[65536];
	snprintf(line, sizeof line, "clientControlEvent %d %d", (int) type, (int) code);
	append(env, line, sizeof line, data);
	append(env, line, sizeof line, extra);
	logLine(env, line);
}

JNIEXPORT void JNICALL Java_klb_android_GameEngine_PFInterface_inputDeviceKey(JNIEnv *env, jobject self, jint type, jchar key) {
	char line[64];
	snprintf(line, sizeof line, "inputDeviceKey %d %d", (int) type, (int) key);
	logLine(env, line);
}
