/* Stand-in for the H.264 decoder library behind VView: it decodes nothing. A packet is a slice:
 * an Annex B NAL unit head (4-byte start code, 1-byte NAL header), the slice's first row (2 bytes,
 * big-endian), then raw RGB565 rows. DecoderNal copies the rows into out at that row of one
 * width x height frame and returns the frame's size once a slice reaches its last row (more
 * than 0 means a frame is ready), else 0. */
#include <jni.h>

#define NAL_HEAD 5
#define SLICE_HEAD 2

static int frame_size = 0;
static int row_size = 0;

JNIEXPORT jint JNICALL Java_com_belrifen_remo2_VView_InitDecoder(JNIEnv *env, jobject obj,
		jint width, jint height)
{
	row_size = width * 2;
	frame_size = row_size * height;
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
	jint head = NAL_HEAD + SLICE_HEAD;
	jint len, at;
	jbyte *data;

	if (frame_size <= 0 || insize <= head || insize > (*env)->GetArrayLength(env, in)
			|| (*env)->GetArrayLength(env, out) < frame_size)
		return 0;
	data = (*env)->GetByteArrayElements(env, in, NULL);
	if (data == NULL)
		return 0;
	at = (((unsigned char) data[NAL_HEAD] << 8) | (unsigned char) data[NAL_HEAD + 1]) * row_size;
	len = insize - head;
	if (at + len > frame_size)
		len = frame_size - at;
	if (len > 0)
		(*env)->SetByteArrayRegion(env, out, at, len, data + head);
	(*env)->ReleaseByteArrayElements(env, in, data, JNI_ABORT);
	return len > 0 && at + len == frame_size ? frame_size : 0;
}
