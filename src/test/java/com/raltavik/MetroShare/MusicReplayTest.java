/*
 * Robolectric tests of the Music and Replay tabs' screens against a local server. open starts the
 * server and builds a main screen in a tab mode. Every screen is kept in SCREENS so the @After
 * hook can destroy it and stop the player. table polls, through LoginPageActivityTest.until, until
 * the fragment tagged with the tab is of the expected class and its table has the wanted row
 * count. The default time zone is saved at class load and restored after each test, because one
 * test switches to UTC.
 */
package com.raltavik.MetroShare;

import static com.raltavik.MetroShare.LoginPageActivityTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.TableLayout;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.videolan.vlc.LibVLC;

/** Music charts, sponsored replays and full programme replays, from the Music and Replay tabs. */
@RunWith(RobolectricTestRunner.class)
public class MusicReplayTest {

	/**
	 * Captured once at class load, before any test changes the default.
	 */
	static final TimeZone ZONE = TimeZone.getDefault();

	@After
	public void restoreZone() throws Exception {
		TimeZone.setDefault(ZONE);
		closeMainScreens();
	}

	static MetroShareActivity open(int mode) throws Exception {
		StandInServerProcess.ensureRunning();
		return mainScreen(new Intent().putExtra("mode", mode)).get();
	}

	/**
	 * Static and shared by all tests in this class and by MainScreenTest and MetroSharePushTest.
	 */
	static final List<ActivityController<MetroShareActivity>> SCREENS = new ArrayList<>();

	/** Sets up a main screen, which closeMainScreens destroys after the test. */
	static ActivityController<MetroShareActivity> mainScreen(Intent i) {
		ActivityController<MetroShareActivity> screen = Robolectric.buildActivity(MetroShareActivity.class, i).setup();
		SCREENS.add(screen);
		return screen;
	}

	/**
	 * Destroys the main screens the test opened: until then each one's navigation-bar poller holds one
	 * of AsyncTask's pool threads, and with 25 of them left by earlier tests no task runs. The player a
	 * destroyed screen stops in the background is stopped here, so its stopped event reaches no later test.
	 */
	static void closeMainScreens() throws Exception {
		for (ActivityController<MetroShareActivity> s : SCREENS)
			if (!s.get().isDestroyed()) s.pause().stop().destroy();
		SCREENS.clear();
		// Stops the player library's shared instance, whatever screen last used it.
		LibVLC.getInstance().stop();
	}

	/** The table of the newest screen of the tab, once it is that screen and has n rows (n < 0: some). */
	static TableLayout table(MetroShareActivity main, String tab, Class<?> screen, int id, int n) throws InterruptedException {
		// A one-element array, because the lambda cannot assign to a local variable.
		TableLayout[] t = new TableLayout[1];
		until(() -> {
			Fragment f = main.getSupportFragmentManager().findFragmentByTag(tab);
			// Null until the tagged fragment is of the expected class and has a view.
			t[0] = screen.isInstance(f) && f.getView() != null ? (TableLayout) f.getView().findViewById(id) : null;
			// With n = 0, the wait ends as soon as an empty table exists.
			return t[0] != null && (n < 0 ? t[0].getChildCount() > 0 : t[0].getChildCount() == n);
		});
		return t[0];
	}

	static String text(View row, int id) { return ((TextView) row.findViewById(id)).getText().toString(); }

	/**
	 * Returns the latest alert dialog, which is an older one if the click opened none.
	 */
	static AlertDialog click(View v) {
		v.performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void chartSongOfAnotherWeekPlaysInThePanel() throws Exception {
		MetroShareActivity main = open(2);
		// Three chart rows are expected on the music home screen.
		TableLayout charts = table(main, "2", MusicCategoryFragement.class, R.id.news_cat_list_table, 3);
		assertEquals("勁爆本地榜", text(charts.getChildAt(0), R.id.news_cat_list_cell_title));
		charts.getChildAt(0).performClick();
		TableLayout songs = table(main, "2", MusicListsFragement.class, R.id.music_list_list_table, 4);
		assertEquals("霓虹", text(songs.getChildAt(0), R.id.music_list_list_cell_song_name));

		AlertDialog weeks = click(main.findViewById(R.id.musiclist_date_btn));
		assertEquals("第2周", weeks.getListView().getAdapter().getItem(1));
		// Picks the second week, whose list has three songs.
		shadowOf(weeks).clickOnItem(1);
		until(() -> songs.getChildCount() == 3 && "回憶錄".equals(text(songs.getChildAt(0), R.id.music_list_list_cell_song_name)));
		assertEquals("第2周", ((TextView) main.findViewById(R.id.music_list_week)).getText().toString());

		// Plays the second song of the reloaded week.
		songs.getChildAt(1).findViewById(R.id.music_list_list_cell_play_btn).performClick();
		assertEquals("http://www.radio.example/media/local_w2_2.mp3", main.mediaLink);
		assertEquals("播放中\ufe55 \n晴天街角\n周樂", main.txt_player_title.getText().toString());
		// Playing opens the live panel, whose mask becomes visible.
		until(() -> main.findViewById(R.id.tabs_fragment_mask).getVisibility() == View.VISIBLE);
	}

	@Test
	public void aReloadWithNoChartsTakesAwayTheChartRowsItsClicksWouldRead() throws Exception {
		MetroShareActivity main = open(2);
		TableLayout charts = table(main, "2", MusicCategoryFragement.class, R.id.news_cat_list_table, 3);
		MusicCategoryFragement home = (MusicCategoryFragement) main.getSupportFragmentManager().findFragmentByTag("2");
		charts.getChildAt(0).performClick();
		table(main, "2", MusicListsFragement.class, R.id.music_list_list_table, 4);
		// Changes the week the home screen asks for when it reloads.
		home.WeekOfYear = "9"; // a week the server has no charts for
		main.removeFragmentByBack(); // the charts reload
		// The reload fails with the connection toast, and its progress dialog has closed.
		until(() -> "與伺服器連線發生問題".equals(ShadowToast.getTextOfLatestToast()) && !ShadowDialog.getLatestDialog().isShowing());
		// Clicks on any rows still present must not reach the charts that are gone.
		for (int i = 0; i < charts.getChildCount(); i++) charts.getChildAt(i).performClick();
		// The reload leaves no rows to click.
		assertEquals(0, charts.getChildCount());
	}

	/** Taps the row and leaves the screen it opens once that screen has asked the server, before the answer is handled. */
	static void leaveBeforeTheAnswer(MetroShareActivity main, View row, Runnable whileAsking) throws InterruptedException {
		// Tasks started with execute() stay blocked until the latch is counted down.
		CountDownLatch held = LiveRadioTest.hold(); // holds back the tasks started with execute()
		try {
			// The row's screen is shown and has sent its request, but the answer is not handled
			// yet.
			click(row);
			whileAsking.run();
			// The screen is left while its task is still held.
			main.removeFragmentByBack();
			shadowOf(android.os.Looper.getMainLooper()).idle();
		} finally {
			// Released in finally, so held tasks run even when an assertion fails.
			held.countDown();
		}
		// Waits for the released tasks to finish and their loading dialog to close.
		until(() -> !ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void leavingReplayScreensBeforeTheirAnswersKeepsTheAppRunning() throws Exception {
		MetroShareActivity main = open(5);
		TableLayout home = table(main, "5", ReplayCategoryFragement.class, R.id.news_cat_list_table, 2);
		leaveBeforeTheAnswer(main, home.getChildAt(0), () -> {}); // the sponsored categories
		leaveBeforeTheAnswer(main, home.getChildAt(1), () -> {}); // the channels
		home.getChildAt(1).performClick();
		TableLayout channels = table(main, "5", ReplayChannelFragment.class, R.id.news_cat_list_table, 3);
		leaveBeforeTheAnswer(main, channels.getChildAt(1), // the schedule
				() -> assertTrue(main.getSupportFragmentManager().findFragmentByTag("5") instanceof ReplayListsFragement));
		// After leaving the schedule, the channel screen is back with its three rows.
		assertEquals(3, table(main, "5", ReplayChannelFragment.class, R.id.news_cat_list_table, 3).getChildCount());
	}

	/** What the page's renderer does with a link that is no page: hands it to the download listener with the server's type. */
	static void download(MetroShareActivity main) throws Exception {
		Fragment details = main.getSupportFragmentManager().findFragmentByTag("5");
		WebView web = details.getView().findViewById(R.id.price_details_search_contentView);
		String url = shadowOf(web).getLastLoadedUrl();
		// A real HTTP request made from the test thread learns the content type the server gives
		// the URL.
		String type = ((HttpURLConnection) new URL(url).openConnection()).getContentType();
		// Called with an empty user agent, no content disposition and zero length, as only the URL
		// and type are checked.
		shadowOf(web).getDownloadListener().onDownloadStart(url, "", null, type, 0);
	}

	@Test
	public void sponsoredReplayPlaysItsAudioAndOpensItsVideo() throws Exception {
		MetroShareActivity main = open(5);
		table(main, "5", ReplayCategoryFragement.class, R.id.news_cat_list_table, 2).getChildAt(0).performClick();
		TableLayout cats = table(main, "5", ReplaySponsorCatFragment.class, R.id.news_cat_list_table, 3);
		// The third category is empty.
		cats.getChildAt(2).performClick(); // a category with nothing in it
		// n = 0 passes as soon as the list screen's empty table exists.
		table(main, "5", ReplaySponsorListFragment.class, R.id.news_cat_list_table, 0);
		assertEquals("暫無重溫", ShadowToast.getTextOfLatestToast());
		main.removeFragmentByBack();

		cats.getChildAt(0).performClick();
		TableLayout items = table(main, "5", ReplaySponsorListFragment.class, R.id.news_cat_list_table, 3);
		items.getChildAt(0).performClick();
		until(() -> main.getSupportFragmentManager().findFragmentByTag("5") instanceof ReplaySponsorDetailsFragment);
		// The details screen hides the tab bar.
		assertEquals(View.GONE, main.findViewById(R.id.tabs_scrollView).getVisibility());
		download(main);
		until(() -> main.mediaLink.equals("http://www.radio.example/media/interview_chow.mp3")); // once a playing player has stopped
		assertEquals("專訪：周樂", main.txt_player_title.getText().toString());
		main.removeFragmentByBack();
		until(() -> main.getSupportFragmentManager().findFragmentByTag("5") instanceof ReplaySponsorListFragment);
		assertEquals(View.VISIBLE, main.findViewById(R.id.tabs_scrollView).getVisibility()); // the tab bar is back

		items.getChildAt(1).performClick(); // a video: the player stops and the phone's viewer opens it
		until(() -> main.getSupportFragmentManager().findFragmentByTag("5") instanceof ReplaySponsorDetailsFragment);
		download(main);
		Intent[] view = new Intent[1];
		until(() -> {
			// Drains all started intents and keeps the last VIEW intent seen.
			for (Intent i; (i = shadowOf(main).getNextStartedActivity()) != null; ) if (Intent.ACTION_VIEW.equals(i.getAction())) view[0] = i;
			return view[0] != null;
		});
		assertEquals("video/mp4", view[0].getType());
		assertEquals("http://www.radio.example/media/interview_ho.mp4", view[0].getDataString());
	}

	/** Opens the programme schedule of the channel in row n of the full-replay channels. */
	static TableLayout schedule(MetroShareActivity main, int n) throws InterruptedException {
		// Row 1 of the replay home opens the channels.
		table(main, "5", ReplayCategoryFragement.class, R.id.news_cat_list_table, 2).getChildAt(1).performClick();
		table(main, "5", ReplayChannelFragment.class, R.id.news_cat_list_table, 3).getChildAt(n).performClick();
		// n < 0: waits for any programme rows.
		return table(main, "5", ReplayListsFragement.class, R.id.replay_list_list_table, -1);
	}

	@Test
	public void programmeSlotAsksForALoginThenPlaysTheArchive() throws Exception {
		TimeZone.setDefault(TimeZone.getTimeZone("UTC")); // a phone not set to the station's zone
		MetroShareActivity main = open(5);
		TableLayout programmes = schedule(main, 1);
		// Today's date in the current default zone, UTC in this test.
		String today = new SimpleDateFormat("yyyyMMdd").format(Calendar.getInstance().getTime());
		assertEquals("104 音樂台(" + Utils.dateStrConvertFrom2(today) + ")", ((TextView) main.findViewById(R.id.replay_list_title)).getText().toString());
		// The second programme, whose row is tapped below.
		ProgramTableItem programme = ((ReplayListsFragement) main.getSupportFragmentManager().findFragmentByTag("5")).programList.get(1);

		AlertDialog slots = click(programmes.getChildAt(1).findViewById(R.id.replay_list_list_cell_play_btn));
		// The first slot's label starts with the programme's start time and a dash.
		assertTrue(slots.getListView().getAdapter().getItem(0).toString().startsWith(programme.getTimeFrom() + "-"));
		shadowOf(slots).clickOnItem(0);
		// A slot tapped without a login first opens the login page.
		Intent login = shadowOf(main).getNextStartedActivity();
		assertEquals(LoginPageActivity.class.getName(), login.getComponent().getClassName());

		LoginPageActivity page = LoginPageActivityTest.login(Robolectric.buildActivity(LoginPageActivity.class, login).setup().get(), "metrofan", "radio123");
		until(page::isFinishing);
		// The login result is delivered to the main screen, which then plays the slot.
		shadowOf(main).receiveResult(login, Activity.RESULT_OK, null);
		// Colons are removed from the start time, e.g. "09:30" becomes "0930", to match the
		// archive file name.
		String slot = programme.getTimeFrom().replace(":", "");
		until(() -> main.mediaLink.equals("http://www.radio.example/archive/104/" + today + "-" + slot + ".mp3"));
		assertEquals("節目足本重溫 - 104 音樂台\n" + programme.getName(), main.txt_player_title.getText().toString());
		// The server log shows the archive request was accepted for this user, channel, date and
		// slot.
		assertTrue(StandInServerProcess.log().contains("archive metrofan 104 " + today + " " + slot + " ok"));
	}

	static void pickDate(MetroShareActivity main, Calendar day) {
		main.findViewById(R.id.replay_list_list_date_btn).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// The date button must have opened a DatePickerDialog.
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	@Test
	public void storedLoginKeepsToTheChannelsDaysAndAWrongOneIsRefusedByTheServer() throws Exception {
		MetroShareActivity main = open(5);
		// Stores a login with a wrong password and per-channel day limits. The 60 matches the
		// 60-day window the 104 schedule is checked against below.
		Utils.writeLoginData(main, "metrofan", RC4_Transformer_Self.contentEncrypt("wrong"), "84", "60", "30");
		int logged = StandInServerProcess.log().length();
		schedule(main, 2); // 1044 is tracked as itself, not also as 104
		// The server log is read in a loop; an exception counts as not yet, so polling goes on.
		until(() -> { try { return StandInServerProcess.log().substring(logged).contains("code=Archive_1044 "); } catch (Exception e) { return false; } });
		assertFalse(StandInServerProcess.log().substring(logged).contains("code=Archive_104 "));
		// Two back steps return from the schedule to the replay home.
		for (int i = 0; i < 2; i++) {
			main.removeFragmentByBack();
			shadowOf(android.os.Looper.getMainLooper()).idle();
		}

		TableLayout programmes = schedule(main, 1); // 104: this login may go back 60 days
		Calendar day = Calendar.getInstance();
		// Seventy days back, outside the 60-day window, is refused with the wrong-date toast.
		day.add(Calendar.DAY_OF_YEAR, -70);
		pickDate(main, day);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("錯誤日期!"));
		// Twenty days forward gives fifty days back, inside the window, so the schedule reloads
		// for that date.
		day.add(Calendar.DAY_OF_YEAR, 20);
		pickDate(main, day);
		String date = new SimpleDateFormat("yyyyMMdd").format(day.getTime());
		until(() -> ((TextView) main.findViewById(R.id.replay_list_title)).getText().toString().contains(Utils.dateStrConvertFrom2(date)));

		// The first slot of the first programme is tapped to play.
		shadowOf(click(programmes.getChildAt(0).findViewById(R.id.replay_list_list_cell_play_btn))).clickOnItem(0);
		until(() -> "讀取失敗，原因為﹕請先登入會員".equals(ShadowToast.getTextOfLatestToast()));
		// The refused request leaves no media link set.
		assertEquals("", main.mediaLink);
	}
}
