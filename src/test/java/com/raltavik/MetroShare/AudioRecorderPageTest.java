/*
 * Drives the recorder screen end to end under Robolectric. A microphone source set on
 * ShadowAudioRecord feeds a tone, and the test records, stops, plays back until playback ends by
 * itself, then accepts and reads the returned MP3 from disk. tearDown clears the source so later
 * tests don't read this tone.
 */
package com.raltavik.MetroShare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

/** A recording from the microphone comes back as the file:// Uri of an MP3 that LAMEWrapper's JNI code encoded. */
@RunWith(RobolectricTestRunner.class)
public class AudioRecorderPageTest {

	@After
	public void tearDown() {
		ShadowAudioRecord.clearSource();
	}

	@Test
	public void recordPlayAcceptReturnsMp3() throws Exception {
		// a 440 Hz tone delivered at the pace of a real microphone
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			// Sample counter kept across reads, so the sine carries on between buffers without a
			// phase jump; each sample advances it by 1/44100 s.
			long t;

			@Override
			public int readInShortArray(short[] a, int off, int size, boolean blocking) {
				for (int i = 0; i < size; i++)
					a[off + i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * (t++) / 44100.0));
				try {
					// Sleeping one sample period per sample paces delivery to real time: 4410
					// samples block for 100 ms.
					Thread.sleep(size * 1000L / 44100);
				} catch (InterruptedException e) {
				}
				return size;
			}
		});
		AudioRecorderPage page = Robolectric.buildActivity(AudioRecorderPage.class).setup().get();
		page.findViewById(R.id.btn_record).performClick();
		Thread.sleep(1000);
		// The timer is expected to show the two seconds of looper time advanced here, not the one
		// second of real time slept above; the real sleep is what lets audio accumulate.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals("00:02", ((TextView) page.findViewById(R.id.txt_timer)).getText().toString());
		page.findViewById(R.id.btn_record).performClick();

		TextView play = (TextView) page.findViewById(R.id.btn_play);
		play.performClick();
		assertEquals("停止", play.getText().toString());
		// the playback ends by itself at the end of the recording
		for (int i = 0; i < 200 && play.getText().toString().equals("停止"); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("播放", play.getText().toString());

		page.findViewById(R.id.accept_back).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
		Uri uri = shadowOf(page).getResultIntent().getData();
		assertEquals("file", uri.getScheme());
		byte[] mp3 = Files.readAllBytes(new File(uri.getPath()).toPath());
		// MPEG-1 layer III frame sync, and about one second at 64 kbit/s
		assertEquals((byte) 0xFF, mp3[0]);
		// Masking with 0xFE drops the protection bit, so headers with or without CRC both pass.
		assertEquals(0xFA, mp3[1] & 0xFE);
		// At 64 kbit/s one second is 8000 bytes; the bounds accept roughly 0.5 to 2.5 s of audio,
		// since about one real second elapsed while recording.
		assertTrue("mp3 bytes " + mp3.length, mp3.length > 4000 && mp3.length < 20000);
	}
}
