/* JNI side of com.quanonix.libmp3lame.LAMEWrapper: mono 16-bit PCM to MP3 through libmp3lame. */
#include <jni.h>
#include <stdint.h>
#include <lame/lame.h>

#define GF(p) ((lame_global_flags *) (intptr_t) (p))

JNIEXPORT jlong JNICALL Java_com_quanonix_libmp3lame_LAMEWrapper_nativeInit(JNIEnv *env, jobject self,
		jint sampleRate, jint bitRate) {
	lame_global_flags *gf = lame_init();
	if (gf == NULL)
		return 0;
	lame_set_in_samplerate(gf, sampleRate);
	lame_set_num_channels(gf, 1);
	lame_set_mode(gf, MONO);
	lame_set_brate(gf, bitRate);
	if (lame_init_params(gf) < 0) {
		lame_close(gf);
		return 0;
	}
	return (jlong) (intptr_t) gf;
}

JNIEXPORT jint JNICALL Java_com_quanonix_libmp3lame_LAMEWrapper_nativeEncodePCM(JNIEnv *env, jobject self,
		jlong gfp, jshortArray pcm, jint pcmLength, jbyteArray mp3Buffer, jint mp3BufferLength) {
	jshort *in = (*env)->GetShortArrayElements(env, pcm, NULL);
	jbyte *out = (*env)->GetByteArrayElements(env, mp3Buffer, NULL);
	int n = lame_encode_buffer(GF(gfp), in, in, pcmLength, (unsigned char *) out, mp3BufferLength);
	(*env)->ReleaseShortArrayElements(env, pcm, in, JNI_ABORT);
	(*env)->ReleaseByteArrayElements(env, mp3Buffer, out, 0);
	return n;
}

JNIEXPORT jint JNICALL Java_com_quanonix_libmp3lame_LAMEWrapper_nativeFlush(JNIEnv *env, jobject self,
		jlong gfp, jbyteArray mp3Buffer, jint mp3BufferLength) {
	jbyte *out = (*env)->GetByteArrayElements(env, mp3Buffer, NULL);
	int n = lame_encode_flush(GF(gfp), (unsigned char *) out, mp3BufferLength);
	(*env)->ReleaseByteArrayElements(env, mp3Buffer, out, 0);
	return n;
}

/* The ID3v1 tag that goes at the end of the file (0 bytes when no tag fields were set). */
JNIEXPORT jint JNICALL Java_com_quanonix_libmp3lame_LAMEWrapper_nativeWriteTag(JNIEnv *env, jobject self,
		jlong gfp, jbyteArray mp3Buffer, jint mp3BufferLength) {
	jbyte *out = (*env)->GetByteArrayElements(env, mp3Buffer, NULL);
	int n = (int) lame_get_id3v1_tag(GF(gfp), (unsigned char *) out, (size_t) mp3BufferLength);
	(*env)->ReleaseByteArrayElements(env, mp3Buffer, out, 0);
	return n;
}

JNIEXPORT void JNICALL Java_com_quanonix_libmp3lame_LAMEWrapper_nativeClose(JNIEnv *env, jobject self, jlong gfp) {
	lame_close(GF(gfp));
}
