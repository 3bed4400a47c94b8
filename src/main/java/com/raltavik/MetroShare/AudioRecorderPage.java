/*
 * Two worker threads do the audio work. The record thread reads the microphone and appends the raw
 * samples to a PCM file in the cache directory and the encoded frames to an MP3 on external
 * storage. The play thread streams that PCM file back through AudioTrack. The volatile recording
 * and playing flags are the only signal between the UI and the threads; each stop method clears
 * its flag and then joins, so the files are complete once it returns. A single Handler-driven
 * timer shows the elapsed time of whichever of the two is running.
 */
package com.raltavik.MetroShare;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.quanonix.libmp3lame.LAMEWrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Records from the microphone (16-bit mono PCM), encodes it to MP3 with LAMEWrapper while
 * recording, shows the time, plays the recording back and, on accept, returns the file:// Uri of
 * the MP3 as the result. Back cancels.
 */
public class AudioRecorderPage extends Activity {
	/**
	 * The recorder, the encoder and the playback track all use this rate, so the PCM file plays
	 * back at the speed it was recorded.
	 */
	private static final int SAMPLE_RATE = 44100;
	private static final int BIT_RATE = 64;

	private TextView txt_timer;
	private Button btn_play, btn_record;
	private File mp3File, pcmFile;
	/**
	 * Volatile because the worker threads poll these flags in their loops while the UI thread
	 * clears them.
	 */
	private volatile boolean recording = false, playing = false;
	private Thread recordThread, playThread;
	private long startTime;
	private final Handler handler = new Handler();
	/**
	 * Shows the minutes and seconds since startTime; for example, 125000 ms elapsed gives 125 s
	 * and the text 02:05. It then reposts itself every second until a stop method removes it.
	 */
	private final Runnable timerTask = new Runnable() {
		public void run() {
			long sec = (SystemClock.elapsedRealtime() - startTime) / 1000;
			txt_timer.setText(String.format("%02d:%02d", sec / 60, sec % 60));
			handler.postDelayed(this, 1000);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_recorder);
		mp3File = new File(Environment.getExternalStorageDirectory(), "MetroSharetmpAudio.mp3");
		pcmFile = new File(getCacheDir(), "MetroSharetmpAudio.pcm");
		// Leftovers from an earlier visit are deleted, so neither accept nor play can pick up an
		// old recording.
		mp3File.delete();
		pcmFile.delete();

		txt_timer = (TextView) findViewById(R.id.txt_timer);
		btn_play = (Button) findViewById(R.id.btn_play);
		btn_record = (Button) findViewById(R.id.btn_record);

		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		findViewById(R.id.accept_back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Both stops join their threads, so the MP3 is flushed and closed before its
				// length is checked below; a length of 0 counts as nothing recorded.
				stopRecording();
				stopPlaying();
				if (mp3File.length() > 0)
					setResult(RESULT_OK, new Intent().setData(Uri.fromFile(mp3File)));
				else
					setResult(RESULT_CANCELED);
				finish();
			}
		});
		btn_record.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (recording) {
					stopRecording();
				} else {
					// Playback reads pcmFile, which the new recording truncates and rewrites, so
					// playback is stopped first.
					stopPlaying();
					startRecording();
				}
			}
		});
		btn_play.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Play is ignored while recording, and also before any samples exist in the PCM
				// file.
				if (playing)
					stopPlaying();
				else if (!recording && pcmFile.length() > 0)
					startPlaying();
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Stops and joins both threads, so neither keeps the microphone or the audio track after
		// the screen is gone.
		stopRecording();
		stopPlaying();
		super.onDestroy();
	}

	private void startTimer() {
		startTime = SystemClock.elapsedRealtime();
		// Removing any pending tick first keeps a single timer chain, even when a second start
		// comes before a stop.
		handler.removeCallbacks(timerTask);
		handler.post(timerTask);
	}

	private void startRecording() {
		recording = true;
		btn_record.setText("停止");
		startTimer();
		recordThread = new Thread() {
			@Override
			public void run() {
				int minBuf = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
						AudioFormat.ENCODING_PCM_16BIT);
				AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
						AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, minBuf * 2);
				short[] pcm = new short[minBuf];
				// Output room of 1.25 times the sample count plus 7200 bytes; for example, 4096
				// samples give 5120 + 7200 = 12320 bytes.
				byte[] mp3 = new byte[(int) (1.25 * pcm.length) + 7200];
				// A little-endian byte copy of each chunk for the PCM file, which the play thread
				// later hands straight to AudioTrack as 16-bit samples.
				ByteBuffer raw = ByteBuffer.allocate(pcm.length * 2).order(ByteOrder.LITTLE_ENDIAN);
				FileOutputStream mp3Out = null, pcmOut = null;
				LAMEWrapper lame = null;
				try {
					lame = new LAMEWrapper(SAMPLE_RATE, BIT_RATE);
					mp3Out = new FileOutputStream(mp3File);
					pcmOut = new FileOutputStream(pcmFile);
					recorder.startRecording();
					while (recording) {
						int n = recorder.read(pcm, 0, pcm.length);
						if (n <= 0)
							continue;
						// clear() resets the position to 0 so the short view starts at the front
						// of the buffer; n samples fill n * 2 bytes.
						raw.clear();
						raw.asShortBuffer().put(pcm, 0, n);
						pcmOut.write(raw.array(), 0, n * 2);
						int len = lame.encodePCM(pcm, n, mp3);
						if (len > 0)
							mp3Out.write(mp3, 0, len);
					}
					// Runs once the flag clears: the microphone stops, then the encoder's
					// remaining frames are flushed into the MP3 before the streams close.
					recorder.stop();
					int len = lame.flush(mp3);
					if (len > 0)
						mp3Out.write(mp3, 0, len);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// Runs on every path, so the microphone, the encoder and both files are
					// released even when opening a stream fails partway through.
					recorder.release();
					if (lame != null)
						lame.release();
					close(mp3Out);
					close(pcmOut);
				}
			}
		};
		recordThread.start();
	}

	private void stopRecording() {
		if (!recording)
			return;
		recording = false;
		// Blocks the UI thread until the record loop sees the cleared flag and finishes its last
		// write and flush.
		join(recordThread);
		handler.removeCallbacks(timerTask);
		btn_record.setText("錄音");
	}

	private void startPlaying() {
		playing = true;
		btn_play.setText("停止");
		startTimer();
		playThread = new Thread() {
			@Override
			public void run() {
				int minBuf = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
						AudioFormat.ENCODING_PCM_16BIT);
				AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE,
						AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, minBuf, AudioTrack.MODE_STREAM);
				byte[] buf = new byte[minBuf];
				FileInputStream in = null;
				try {
					in = new FileInputStream(pcmFile);
					track.play();
					int n;
					while (playing && (n = in.read(buf)) > 0)
						track.write(buf, 0, n);
					track.stop();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					track.release();
					close(in);
				}
				// The thread captures itself so the UI-side check below can tell whether a newer
				// playback has replaced it.
				final Thread self = this;
				runOnUiThread(new Runnable() {
					public void run() {
						// the end of the recording: unless this playback was already stopped
						if (playThread == self)
							stopPlaying();
					}
				});
			}
		};
		playThread.start();
	}

	private void stopPlaying() {
		if (!playing)
			return;
		playing = false;
		join(playThread);
		handler.removeCallbacks(timerTask);
		btn_play.setText("播放");
	}

	private static void join(Thread t) {
		try {
			t.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Accepts null because a stream may never have been opened when an exception cut the setup
	 * short.
	 */
	private static void close(java.io.Closeable c) {
		try {
			if (c != null)
				c.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
