/*
 * Plain stand-in for the native game engine libgshell, which RiverSlotsActivity loads with
 * System.loadLibrary("gshell"). Each of the activity's four natives prints one line with all
 * that it received; initModalFormFieldJNI keeps the activity as the modal-form hook.
 */
#include <jni.h>
#include <stdio.h>

static jobject modal_form_hook;

static void print_string(JNIEnv *env, const char *name, jstring value)
{
	const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
	printf("gshell: %s: %s\n", name, chars);
	fflush(stdout);
	(*env)->ReleaseStringUTFChars(env, value, chars);
}

JNIEXPORT void JNICALL
Java_com_jalrozo_android_RiverSlotsActivity_setAssetPaths(JNIEnv *env, jclass cls, jstring list)
{
	print_string(env, "setAssetPaths", list);
}

JNIEXPORT void JNICALL
Java_com_jalrozo_android_RiverSlotsActivity_setDeviceConfiguration(JNIEnv *env, jclass cls,
		jstring osVersion, jstring name, jstring uuid, jint screenWidth, jint screenHeight,
		jfloat xdp, jfloat ydp, jstring userAgent, jlong mem)
{
	const char *os = (*env)->GetStringUTFChars(env, osVersion, NULL);
	const char *device = (*env)->GetStringUTFChars(env, name, NULL);
	const char *id = (*env)->GetStringUTFChars(env, uuid, NULL);
	const char *agent = (*env)->GetStringUTFChars(env, userAgent, NULL);
	printf("gshell: setDeviceConfiguration: os=%s name=%s uuid=%s screen=%dx%d inches=%.2fx%.2f "
	       "userAgent=%s mem=%lld MiB\n", os, device, id, (int) screenWidth, (int) screenHeight,
	       (double) xdp, (double) ydp, agent, (long long) mem);
	fflush(stdout);
	(*env)->ReleaseStringUTFChars(env, osVersion, os);
	(*env)->ReleaseStringUTFChars(env, name, device);
	(*env)->ReleaseStringUTFChars(env, uuid, id);
	(*env)->ReleaseStringUTFChars(env, userAgent, agent);
}

JNIEXPORT void JNICALL
Java_com_jalrozo_android_RiverSlotsActivity_initModalFormFieldJNI(JNIEnv *env, jclass cls,
		jobject activity)
{
	if (modal_form_hook != NULL)
		(*env)->DeleteGlobalRef(env, modal_form_hook);
	modal_form_hook = (*env)->NewGlobalRef(env, activity);
	printf("gshell: initModalFormFieldJNI: activity hook %s\n", activity ? "set" : "null");
	fflush(stdout);
}

JNIEXPORT void JNICALL
Java_com_jalrozo_android_RiverSlotsActivity_WebFormCallback(JNIEnv *env, jclass cls, jstring dom)
{
	print_string(env, "WebFormCallback", dom);
}
