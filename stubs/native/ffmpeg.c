/* Stand-in for the FFmpeg library the app loads at start: nothing of it is called, so it only
 * has to load. */
#include <jni.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
	return JNI_VERSION_1_6;
}
