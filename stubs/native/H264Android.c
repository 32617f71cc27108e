/* Stand-in for the H.264 decoder library behind VView: it decodes nothing. A packet is an
 * Annex B NAL unit (4-byte start code, 1-byte NAL header); DecoderNal copies the bytes after
 * those 5 into out as raw RGB565 pixels, as many as fit in one width x height frame, and
 * returns how many it copied (more than 0 means a frame is ready). */
#include <jni.h>

#define NAL_HEAD 5

static int frame_size = 0;

JNIEXPORT jint JNICALL Java_com_belrifen_remo2_VView_InitDecoder(JNIEnv *env, jobject obj,
		jint width, jint height)
{
	frame_size = width * height * 2;
	return 1;
}

JNIEXPORT jint JNICALL Java_com_belrifen_remo2_VView_UninitDecoder(JNIEnv *env, jobject obj)
{
	frame_size = 0;
	return 1;
}

JNIEXPORT jint JNICALL Java_com_belrifen_remo2_VView_DecoderNal(JNIEnv *env, jobject obj,
		jbyteArray in, jint insize, jbyteArray out)
{
	jint len = insize - NAL_HEAD;
	jint max = (*env)->GetArrayLength(env, out);
	jbyte *data;

	if (frame_size > 0 && max > frame_size)
		max = frame_size;
	if (len > max)
		len = max;
	if (len > (*env)->GetArrayLength(env, in) - NAL_HEAD)
		len = (*env)->GetArrayLength(env, in) - NAL_HEAD;
	if (len <= 0)
		return 0;
	data = (*env)->GetByteArrayElements(env, in, NULL);
	if (data == NULL)
		return 0;
	(*env)->SetByteArrayRegion(env, out, 0, len, data + NAL_HEAD);
	(*env)->ReleaseByteArrayElements(env, in, data, JNI_ABORT);
	return len;
}
