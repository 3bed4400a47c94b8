package com.quanonix.libmp3lame;

/**
 * Wrapper for native LAME library.
 */
public class LAMEWrapper {
	/**
	 * Native encoder context; a zero value is never kept because the constructor throws instead.
	 */
	final long gfPointer;

	/*
	 *  Load shared libraries.
	 */
	static {
		// mp3lame is loaded before lamewrapper, so it is present when lamewrapper loads.
		try {
			System.loadLibrary("mp3lame");
			System.loadLibrary("lamewrapper");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Initialize LAME
	 * 
	 * @param sampleRate
	 *            is Hz (e.g., 44100)
	 * @param bitRate
	 *            specified as kbps (e.g., 32)
	 * 
	 * @throws Exception
	 *            if the native initialization fails
	 */
	public LAMEWrapper(int sampleRate, int bitRate) throws Exception {
		gfPointer = nativeInit(sampleRate, bitRate);
		// Zero from nativeInit means the native setup failed.
		if (gfPointer == 0)
			throw new Exception("Failed to initialize, check your parameters");
			
	}

	/**
	 * Encode pcm data to mp3 file
	 * 
	 * @param pcm
	 *            buffer containing the PCM data to encode
	 * @param pcmLength
	 *            specified the length in shorts, not bytes
	 * @param mp3Buffer
	 *            buffer to hold encoded MP3 data
	 * 
	 * @return result of the native encoder
	 */
	public int encodePCM(short[] pcm, int pcmLength, byte[] mp3Buffer) {
		// The full mp3Buffer length is passed as its capacity. pcmLength counts shorts, so 1024
		// samples means 1024, not 2048.
		return nativeEncodePCM(gfPointer, pcm, pcmLength, mp3Buffer, mp3Buffer.length);
	}

	/**
	 * Finish encoding
	 * 
	 * @param mp3Buffer
	 *            buffer to hold flushed MP3 data
	 * @return result of the native flush
	 */
	public int flush(byte[] mp3Buffer) {
		// Call this after the last encodePCM to collect the remaining encoded data.
		return nativeFlush(gfPointer, mp3Buffer, mp3Buffer.length);
	}
	
	/**
	 * Write ID3 tag to buffer
	 * 
	 * @param mp3Buffer
	 *            buffer to hold ID3 tag
	 * 
	 * @return result of the native tag writer
	 */
	public int writeTag(byte[] mp3Buffer) {
		return nativeWriteTag(gfPointer, mp3Buffer, mp3Buffer.length);
	}
	
	/**
	 * Release resources for LAME
	 */
	public void release() {
		// gfPointer keeps its value after release, so no other method may be called on this
		// instance afterwards.
		nativeClose(gfPointer);
	}

	/* Native wrapper functions */
	/**
	 * Initialize LAME internal structures
	 * 
	 * @return native LAME context
	 */
	private native long nativeInit(int sampleRate, int bitRate);

	/**
	 * Encode pcm data to mp3 file
	 * 
	 * @param gfp native LAME context returned by nativeInit
	 * @param pcm buffer containing the PCM data to encode
	 * @param pcmLength specified the length in shorts, not bytes
	 * @param mp3Buffer buffer to hold encoded MP3 data
	 * @param mp3BufferLength size of provided mp3Buffer
	 */
	private native int nativeEncodePCM(long gfp, short[] pcm, int pcmLength, byte[] mp3Buffer, int mp3BufferLength);

	/**	
	 * Finish encoding
	 * 
	 * @param gfp native LAME context returned by nativeInit
	 * @param mp3Buffer buffer to hold flushed MP3 data
	 * @param mp3BufferLength size of provided mp3Buffer
	 */
	private native int nativeFlush(long gfp, byte[] mp3Buffer, int mp3BufferLength);

	/**
	 * Write ID3 tag to buffer
	 * 
	 * @param gfp native LAME context returned by nativeInit
	 * @param mp3Buffer buffer to hold ID3 tag
	 * @param mp3BufferLength size of provided mp3Buffer
	 */
	private native int nativeWriteTag(long gfp, byte[] mp3Buffer, int mp3BufferLength);

	/**
	 * Release resources for LAME
	 * 
	 * @param gfp native LAME context returned by nativeInit
	 */
	private native void nativeClose(long gfp);
}
