/*
 * Covers playback through the shared LibVLC instance: the live panel of MetroShareActivity with
 * its channel rows, now-playing title and special event, programme playback with times, pause and
 * seeking, PlayerActivity's video, LiveProgramTable's seven-day schedule, and the broadcasts that
 * stop the player. The looper is paused, so time moves only through MainScreenTest.run and real
 * sleeps. The static panel flag and the player are reset around each test. hold blocks AsyncTask's
 * serial queue, so a test can act while a task is still waiting.
 */
package com.raltavik.MetroShare;

import static com.raltavik.MetroShare.MainScreenTest.run;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ViewSwitcher;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.CountDownLatch;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.videolan.vlc.LibVLC;

/** The live panel, programme playback in it, the video player, a channel's schedule, and the stops on noisy/network/call. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(shadows = AppStart.Display.class)
public class LiveRadioTest {
	/**
	 * The title shown when nothing plays, as the stop step below expects.
	 */
	static final String WELCOME = "歡迎使用新城音樂娛樂，請選擇下列項目收聽/收看";
	final Application app = RuntimeEnvironment.getApplication();

	@BeforeClass
	public static void server() throws Exception {
		StandInServerProcess.ensureRunning();
	}

	@Before
	public void panelIn() {
		// menuOut_1 is static, so the panel state of an earlier test would carry over without this
		// reset.
		MetroShareActivity.menuOut_1 = false;
	}

	@After
	public void stopPlayer() throws Exception {
		// LibVLC.getInstance() is shared by all tests, so playback is stopped before the next one.
		LibVLC.getInstance().stop();
		MusicReplayTest.closeMainScreens();
	}

	/** Holds the tasks' serial queue until the latch is counted down. */
	static CountDownLatch hold() {
		// Tasks started with AsyncTask.execute run one at a time on SERIAL_EXECUTOR. Occupying it
		// with this waiting task keeps every later task queued until countDown.
		CountDownLatch busy = new CountDownLatch(1);
		// An interrupt only ends the hold early.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> { try { busy.await(); } catch (InterruptedException e) { } });
		return busy;
	}

	MetroShareActivity panel(boolean slide) throws InterruptedException {
		Intent i = new Intent(app, MetroShareActivity.class).putExtra("live_slide", slide);
		// Window focus is delivered because setup() does not give it. The "live_slide" extra
		// decides whether the panel starts slid out.
		MetroShareActivity a = MusicReplayTest.mainScreen(i).windowFocusChanged(true).get();
		// Gives the screen time to load its channel list before the test looks at it.
		run(3000);
		return a;
	}

	@Test
	public void livePanelListsChannelsPlaysOneWithNowPlayingAndStops() throws Exception {
		MetroShareActivity a = panel(true);
		assertTrue(MetroShareActivity.menuOut_1);
		assertEquals(View.VISIBLE, a.findViewById(R.id.tabs_fragment_mask).getVisibility());
		TableLayout table = a.findViewById(R.id.player_content_table);
		assertEquals(4, table.getChildCount()); // the SPECIAL channel gets the event button instead of a row
		TableRow news = (TableRow) table.getChildAt(0), music = (TableRow) table.getChildAt(1);
		TextView newsTitle = news.findViewById(R.id.player_table_cell_title);
		assertEquals("997 新聞台", newsTitle.getText().toString());
		// The first row's title is shown in Constants.player_highlight_color, and only that row
		// has the video button.
		assertEquals(Constants.player_highlight_color, newsTitle.getCurrentTextColor());
		assertEquals(View.VISIBLE, news.findViewById(R.id.player_table_cell_video_btn).getVisibility());
		assertEquals(View.GONE, music.findViewById(R.id.player_table_cell_video_btn).getVisibility());

		music.findViewById(R.id.player_table_cell_audio_btn).performClick();
		assertEquals("104 音樂台", ShadowToast.getTextOfLatestToast());
		run(2500);
		LibVLC vlc = LibVLC.getInstance();
		assertTrue(vlc.isPlaying());
		String title = a.txt_player_title.getText().toString();
		// The title is the live prefix, then the channel and a newline, then text after it. The
		// length check requires that text to be present.
		assertTrue(title, title.startsWith("直播中﹕104 音樂台-\n") && title.length() > "直播中﹕104 音樂台-\n".length());

		news.findViewById(R.id.player_table_cell_audio_btn).performClick(); // another channel while one plays
		Thread.sleep(2000); // the screen is busy until the player has started the new stream
		run(1000);
		assertTrue(vlc.isPlaying());
		assertTrue(a.txt_player_title.getText().toString().startsWith("直播中﹕997 新聞台-\n"));

		a.player_play_btn.performClick(); // a live channel stops
		run(1000);
		assertFalse(vlc.isPlaying());
		assertEquals(WELCOME, a.txt_player_title.getText().toString());

		// The special channel has its own button, and playing it shows the fixed title 特備節目.
		View special = a.findViewById(R.id.player_special_event_btn);
		assertEquals(View.VISIBLE, special.getVisibility());
		special.performClick();
		run(2500);
		assertTrue(vlc.isPlaying());
		assertEquals("特備節目", a.txt_player_title.getText().toString());
	}

	@Test
	public void programmeInPanelShowsTimesPausesResumesAndSeeks() throws Exception {
		// The panel is not slid out at start. playProgram and playerProgramsetAs are called
		// directly, as the tabs call them.
		MetroShareActivity a = panel(false);
		a.playProgram("http://www.radio.example/archive/997/20261214-0800.mp3"); // as the tabs call it
		a.playerProgramsetAs("晨早新聞天地");
		a.slideToPlayer();
		run(2500);
		LibVLC vlc = LibVLC.getInstance();
		SeekBar seek = a.playerseekbar;
		assertEquals(View.VISIBLE, a.player_time_label.getVisibility());
		// The programme lasts 185 s, so the seekbar's maximum is 185 and the end time reads 185 =
		// 3 × 60 + 5, that is "03:05".
		assertEquals(185, seek.getMax());
		assertEquals("03:05", a.txt_player_endtime.getText().toString());
		assertTrue(seek.getProgress() >= 1);
		// The start time is mm:ss of the progress in seconds. A progress of 7 reads "00:07", which
		// holds while the progress is below 60.
		assertEquals(String.format("00:%02d", seek.getProgress()), a.txt_player_starttime.getText().toString());

		a.player_play_btn.performClick(); // pause
		run(700);
		assertFalse(vlc.isPlaying());
		// The player's time is frozen while paused: another second of run must not change it.
		long pausedAt = vlc.getTime();
		run(1000);
		assertEquals(pausedAt, vlc.getTime());
		a.player_play_btn.performClick(); // play on
		run(700);
		assertTrue(vlc.isPlaying());
		assertEquals("晨早新聞天地", a.txt_player_title.getText().toString());

		long t = SystemClock.uptimeMillis();
		// A tap at the seekbar's middle should seek to about half of 185 s, which the check below
		// bounds loosely as more than 60.
		float x = seek.getWidth() / 2f, y = seek.getHeight() / 2f;
		seek.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		seek.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		assertTrue(seek.getProgress() > 60);
		// The player's time is in milliseconds, so after the seek it must be at least the progress
		// in seconds × 1000.
		assertTrue(vlc.getTime() >= seek.getProgress() * 1000L);
		run(1200);
		// The minutes come from progress / 60. A progress of 92 gives "01:".
		assertTrue(a.txt_player_starttime.getText().toString().startsWith("0" + (seek.getProgress() / 60) + ":"));
	}

	@Test
	public void videoPlayerShowsVideoOnVoutAndStopEndsIt() throws Exception {
		Intent i = new Intent(app, PlayerActivity.class).putExtra("media_url", "http://www.radio.example/live/997_video.m3u8");
		// The serial queue is held until setup() has returned, so the player's start is still
		// waiting when the activity has been built.
		CountDownLatch busy = hold();
		PlayerActivity p = Robolectric.buildActivity(PlayerActivity.class, i).setup().get();
		busy.countDown();
		Thread.sleep(2000); // the screen gets to the opened URL after the player has started it
		run(200);
		// The decor view is handed to AppStart.Display, the shadow this class registers, so the
		// video surface is taken into account.
		AppStart.Display.update(p.getWindow().getDecorView());
		run(2500);
		assertTrue(LibVLC.getInstance().isPlaying());
		// The switcher shows child 1 once the video plays.
		assertEquals(1, ((ViewSwitcher) p.findViewById(R.id.switcher)).getDisplayedChild());
		View stop = p.findViewById(R.id.btnStop);
		// The stop button stays hidden until the video surface is tapped.
		assertFalse(stop.isShown());
		p.findViewById(R.main.surfaceView).performClick();
		assertTrue(stop.isShown());
		stop.performClick();
		run(500);
		assertFalse(LibVLC.getInstance().isPlaying());
		assertTrue(p.isFinishing());
	}

	@Test
	public void scheduleHasSevenDaysAndToastsForTheEmptyOne() throws Exception {
		Intent i = new Intent(app, LiveProgramTable.class).putExtra("channel", "數碼音樂台").putExtra("channel_code", "MusicD");
		ActivityController<LiveProgramTable> screen = Robolectric.buildActivity(LiveProgramTable.class, i).setup();
		LiveProgramTable t = screen.get();
		run(1500);
		ViewPager pager = t.findViewById(R.id.timetable_pagerContent);
		// The schedule pager always holds seven pages, one per day starting today.
		assertEquals(7, pager.getAdapter().getCount());
		Calendar day = Calendar.getInstance();
		// day moves on with p, so page p is today plus p days.
		for (int p = 0; p < 7; p++, day.add(Calendar.DAY_OF_YEAR, 1)) {
			pager.setCurrentItem(p, false);
			run(1000);
			// The expected title is built as the screen builds it: the day as yyyyMMdd converted
			// through Utils.dateStrConvertFrom2.
			String title = "節目表 - 數碼音樂台 (" + Utils.dateStrConvertFrom2(new SimpleDateFormat("yyyyMMdd").format(day.getTime())) + ")";
			ViewGroup page = null;
			// The pager holds several pages as children, so the page is found by its title.
			for (int c = 0; c < pager.getChildCount(); c++)
				if (title.equals(((TextView) pager.getChildAt(c).findViewById(R.id.livetable_title)).getText().toString())) page = (ViewGroup) pager.getChildAt(c);
			assertNotNull(title, page);
			boolean sunday = day.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY; // the stand-in's digital channel is off on Sundays
			assertEquals(sunday ? 0 : 2, ((TableLayout) page.findViewById(R.id.livetable_table)).getChildCount());
			if (!sunday) assertEquals("數碼音樂（上）(00:00)", ((TextView) page.findViewById(R.id.replay_list_list_cell_program_name)).getText().toString());
		}
		// Over the seven pages exactly one toast appears, for the empty day, with the
		// connection-problem text.
		assertEquals(1, ShadowToast.shownToastCount());
		assertTrue(ShadowToast.showedToast("與伺服器連線發生問題"));

		// The reload of today's page is queued behind the hold, so its loading dialog is showing
		// when the screen is recreated.
		CountDownLatch busy = hold();
		pager.setCurrentItem(0, false); // today's page loads again
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading.isShowing());
		screen.recreate(); // the phone turns meanwhile
		busy.countDown();
		// Recreating the screen closed the old screen's dialog, and the task completing afterwards
		// does not show it again.
		assertFalse(loading.isShowing());
		run(1500);
		// After recreate the screen is a new activity, so the pager is looked up again from
		// screen.get().
		pager = screen.get().findViewById(R.id.timetable_pagerContent);
		assertEquals(7, pager.getAdapter().getCount());
		assertTrue(((TextView) pager.findViewById(R.id.livetable_title)).getText().toString().startsWith("節目表 - 數碼音樂台 ("));
	}

	@Test
	public void noisyNetworkAndCallStopThePlayer() throws Exception {
		LibVLC vlc = LibVLC.getInstance();
		// Each case pairs a broadcast action with the toast it must show. The phone-state case
		// must stop playback without a toast.
		String[][] cases = {{AudioManager.ACTION_AUDIO_BECOMING_NOISY, "耳機被拔除"}, {WifiManager.WIFI_STATE_CHANGED_ACTION, "網路連接狀態改變"},
				{TelephonyManager.ACTION_PHONE_STATE_CHANGED, null}};
		for (String[] c : cases) {
			// Playback is started on the player directly, with no screen open.
			vlc.readMedia("http://www.radio.example/live/104.m3u8", true);
			run(1500);
			assertTrue(vlc.isPlaying());
			int toasts = ShadowToast.shownToastCount();
			// The broadcast goes to the application, so it reaches receivers that hold no screen.
			app.sendBroadcast(new Intent(c[0]));
			run(500);
			assertFalse(c[0], vlc.isPlaying());
			// For a null expected text the toast count must stay unchanged, otherwise it must grow
			// by exactly one.
			assertEquals(c[1] == null ? toasts : toasts + 1, ShadowToast.shownToastCount());
			if (c[1] != null) assertEquals(c[1], ShadowToast.getTextOfLatestToast());
		}
		int toasts = ShadowToast.shownToastCount(); // nothing playing: no toast
		app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		run(300);
		assertEquals(toasts, ShadowToast.shownToastCount());
	}
}
