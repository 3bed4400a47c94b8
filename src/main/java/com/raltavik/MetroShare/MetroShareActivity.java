/*
 * Runs the main screen as two side-by-side panels in a custom horizontal scroll view: the tab
 * menu, and a player panel that lists live channels and drives a shared LibVLC instance. Channel
 * list, rolling text and index figures are fetched by background tasks whose onPostExecute fills
 * the views on the UI thread. Playback state is shared by the play and stop tasks and the LibVLC
 * event handler through isBuffering, isStopping, isStopped and pendingURL, so a URL opened while a
 * stop is still settling is replayed once the stopped event arrives. Push broadcasts set action
 * flags that become a dialog once the window has focus, and per-screen Callback objects are stored
 * here for fragments to fetch.
 */
package com.raltavik.MetroShare;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.comscore.analytics.comScore;
import com.google.analytics.tracking.android.EasyTracker;
import com.lorvera.android.staticclass.LorveraActivityMonitor;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.videolan.vlc.EventManager;
import org.videolan.vlc.LibVLC;
import org.videolan.vlc.LibVlcException;

public class MetroShareActivity extends FragmentActivity implements SurfaceHolder.Callback, LibVLC.SurfaceCallback {
	private static final int FADE_OUT = 1;
	private static final int HIDE_NAV = 5;
	private static final int SHOW_PROGRESS = 2;
	private static final int FADE_OUT_INFO = 4;
	private static final int OVERLAY_TIMEOUT = 4000;
	private static final int OVERLAY_INFINITE = 3600000;
	private static final int SURFACE_BEST_FIT = 0;
	private static final int SURFACE_FIT_HORIZONTAL = 1;
	private static final int SURFACE_FIT_VERTICAL = 2;
	private static final int SURFACE_FILL = 3;
	private static final int SURFACE_16_9 = 4;
	private static final int SURFACE_4_3 = 5;
	private static final int SURFACE_ORIGINAL = 6;
	private static final int SURFACE_SIZE = 3;
	public static final String TAG = "VLC/VideoPlayerActivity";

	View back_btn;
	View logo_btn;
	Handler handler = new Handler();
	/**
	 * Tab number taken from the launching intent, 1-based: it is passed to changeTab as mode - 1,
	 * so the default of 1 opens tab index 0.
	 */
	int mode = 0;
	/**
	 * When true, the next window focus gain slides to the player panel; it is set from the intent
	 * or the push dialog's positive button and cleared by slideToPlayer.
	 */
	boolean live_slide = false;
	/**
	 * Static so the static ClickListenerForScrolling can reach it; it is visible exactly while the
	 * player panel is out, and tapping it slides back.
	 */
	static View fragmentMasker;
	private Callback mCallback;
	/**
	 * Static flag, true while the player panel is showing; the slide button, the mask, the back
	 * key and the seekbar update in the event handler all read or write this one value.
	 */
	static boolean menuOut_1 = false;

	/**
	 * Each of these is only stored and returned through its setter and getter pair; nothing in
	 * this class calls onPublishComplete on them.
	 */
	private Callback mMusicListCallback;
	private Callback mLifeDetailsCallback;
	private Callback mLifeListCallback;
	private Callback mTalentDetailsCallback;
	private Callback mTalentListCallback;
	private Callback mNewsDetailsCallback;
	private Callback mNewsSubCatCallback;
	private Callback mReplaySubCatCallback;
	private Callback mReplayListCallback;
	private Callback mReplayDetailsCallback;

	/**
	 * Receives LibVLC events through EventManager; each message carries the event code in its data
	 * bundle under "event".
	 */
	public Handler mHandler;
	/**
	 * Guards updateHSIndecies so no new fetch starts while a running one has marked itself busy;
	 * updateHSIndeciesLabel clears it.
	 */
	boolean hs_refreshing = false;
	/**
	 * The three action flags are written by the push receiver and consumed, then cleared, by
	 * showalert.
	 */
	boolean action_perform = false;
	boolean action_tab_perform = false;
	boolean action_slide_perform = false;

	public boolean back_to_landing = false;
	/**
	 * Mirrors window focus, so a broadcast raises its dialog at once only while the screen is in
	 * front; otherwise the flags wait for the next focus gain.
	 */
	boolean page_showing = false;
	CustomerHorizontalScrollView scrollView;
	View mainmenu;
	View playermenu;

	/**
	 * 1-based tab number from the push broadcast, applied as perform_mode - 1 when the user
	 * accepts the dialog.
	 */
	int perform_mode = 0;
	String perform_msg = "";
	View hsindeciesBar;
	/**
	 * Both lists are filled on background threads and stay null until their first fetch succeeds;
	 * the UI reads them only after onPostExecute.
	 */
	List<NavBarRollingTextItem> resultList = null;
	List<LiveStreamingChannelItem> LiveList = null;
	
	/**
	 * Type code and display name of the last channel picked through an audio button;
	 * GetCurrPlayingProgramAsyncTask queries by the code and shows the name.
	 */
	String currChannel = "";
	String currChannelName = "";

	/**
	 * Empty means the rolling text has no target, and a tap on it does nothing.
	 */
	String rollingtext_link = "";

	TextView txt_HS_total;
	TextView txt_HS_change;
	TextView txt_HS_percent;
	ImageView icon_HS_change;
	ImageView icon_HS_percent;
	TextView txt_rolling_text;
	int btnWidth;

	ImageView btnSlide;
	TextView txt_player_title;
	ImageView player_play_btn;
	View player_time_label;
	TextView txt_player_starttime;
	TextView txt_player_endtime;
	SeekBar playerseekbar;
	TableLayout player_contentTable;
	/**
	 * Last URL handed to playLink or playProgram; the play button restarts or resumes from it.
	 */
	String mediaLink = "";
	/**
	 * Title restored on the player whenever playback starts, so a title set before the stream is
	 * ready shows up again when it plays.
	 */
	String playerDisplayStr = "";

	LibVLC mLibVLC;
	EventManager mEventManager;
	private SurfaceView mSurface;
	private SurfaceHolder mSurfaceHolder;
	private int mCurrentSize = 0;
	/**
	 * Playback state starts as stopped; isStopping covers the gap between stop returning and the
	 * stopped event reaching mHandler.
	 */
	private boolean isBuffering = false;
	private boolean isStopping = false;
	private boolean isStopped = true;


	/**
	 * URL parked by dispatchPlayURL while a stop is settling; the stopped handlers replay it once
	 * and then clear it.
	 */
	private String pendingURL = null;

	private float mWidthHeightRatio = 0;

	/**
	 * Actions run by dispatchStop after the player has stopped: finish the activity, or open
	 * PlayerActivity with video_url.
	 */
	private boolean gonnaQuit = false;
	private boolean gonnaVideo = false;
	private String video_url = "";

	/**
	 * Playback mode, set as a pair by playLink (live channel, resumeChannel) or playProgram
	 * (seekable programme, resumeMP3), so only one of them is true after either call.
	 */
	private boolean resumeChannel = false;
	private boolean resumeMP3 = false;
	String ProgramName = "";
	/**
	 * Kept so onDestroy can cancel its polling loop.
	 */
	updateNavigationBar NavBarUpdate;

	/**
	 * Push receiver: "live_slide" asks for the player panel, and "mode" names a tab, where the
	 * default 6 means no tab change. For example, mode 3 sets action_tab_perform with perform_mode
	 * 3, and accepting the dialog then opens tab index 2.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i("MShare", "boardcast received");
			action_perform = true;
			action_slide_perform = intent.getBooleanExtra("live_slide", false);
			perform_msg = intent.getStringExtra("msg");
			if (intent.getIntExtra("mode", 6) == 6) {
				action_tab_perform = false;
			} else {
				action_tab_perform = true;
				perform_mode = intent.getIntExtra("mode", 6);
			}
			// Off screen, the flags are kept, and onWindowFocusChanged calls showalert on the next
			// focus gain.
			if (page_showing) {
				showalert();
			}
		}
	};
	
	/**
	 * Builds both panels, wires their listeners, hooks LibVLC events into mHandler and starts the
	 * navigation, rolling text and live channel tasks, in that order.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("Sam's","MetroShare Written By Sam Lee under Example Studio at 7-Sept-2012");
		// Registered here and unregistered in onDestroy.
		registerReceiver(mReceiver, new IntentFilter(Constants.PUSH_BROADCAST_NAME));
		
		// Analytics start only when the caller passes comScoreStart, so reopening this screen from
		// elsewhere does not start them again.
		if (getIntent().getBooleanExtra("comScoreStart", false)) {
			comScore
					.setAppContext(this.getApplicationContext());
			comScore.setAppName(Constants.COMSCORE_APPNAME);
			comScore.start();
			EasyTracker.getInstance()
					.setContext(this.getApplicationContext());
			EasyTracker.getTracker().setAppName(
					Constants.COMSCORE_APPNAME);
		}

		LayoutInflater inflater = LayoutInflater.from(this);

		// The root is the horizontal scroll view; the main and player panels are inflated on their
		// own and handed to it by initViews further down.
		scrollView = (CustomerHorizontalScrollView) inflater.inflate(
				R.layout.main, null);
		setContentView(scrollView);

		mainmenu = inflater.inflate(R.layout.maintab, null);
		playermenu = inflater.inflate(R.layout.player, null);

		player_contentTable = (TableLayout) playermenu
				.findViewById(R.id.player_content_table);

		fragmentMasker = mainmenu.findViewById(R.id.tabs_fragment_mask);
		fragmentMasker.setVisibility(View.GONE);

		fragmentMasker.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Tapping the mask does the same as closing the player panel with the slide
				// button.
				scrollView.smoothScrollTo(0, 0);
				menuOut_1 = false;
				fragmentMasker.setVisibility(View.GONE);
			}
		});

		// HS INDECIES//
		txt_HS_total = (TextView) mainmenu
				.findViewById(R.id.maintab_hs_indeses_total);
		txt_HS_change = (TextView) mainmenu
				.findViewById(R.id.maintab_hs_indeses_change);
		txt_HS_percent = (TextView) mainmenu
				.findViewById(R.id.maintab_hs_indeses_percent);

		icon_HS_change = (ImageView) mainmenu
				.findViewById(R.id.maintab_hs_indeses_change_img);
		icon_HS_percent = (ImageView) mainmenu
				.findViewById(R.id.maintab_hs_indeses_percent_img);

		hsindeciesBar = mainmenu.findViewById(R.id.maintab_hs_indeses_bar);

		txt_rolling_text = (TextView) mainmenu
				.findViewById(R.id.maintab_hs_indeses_news);

		txt_rolling_text.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (rollingtext_link.length() != 0) {
					Intent i = new Intent(MetroShareActivity.this, InAppWebView.class);
					i.putExtra("url", rollingtext_link);
					startActivity(i);
				}
			}
		});

		txt_player_title = (TextView) playermenu
				.findViewById(R.id.player_title);
		// The title starts with the default text until a channel or programme sets its own.
		txt_player_title.setSelected(true);

		player_play_btn = (ImageView) playermenu
				.findViewById(R.id.player_play_btn);

		txt_player_title
				.setText("歡迎使用新城音樂娛樂，請選擇下列項目收聽/收看");

		player_time_label = playermenu.findViewById(R.id.player_time_label);
		// Hidden until seekable programme media reports a length, and hidden again on every stop.
		player_time_label.setVisibility(View.GONE);

		txt_player_starttime = (TextView) player_time_label
				.findViewById(R.id.player_starttime);
		txt_player_endtime = (TextView) player_time_label
				.findViewById(R.id.player_endtime);

		playerseekbar = (SeekBar) playermenu.findViewById(R.id.player_seekBar);
		playerseekbar
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					public void onStopTrackingTouch(SeekBar seekBar) {

					}

					public void onStartTrackingTouch(SeekBar seekBar) {

					}

					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						Log.i("MShare", "onProgressChanged:" + progress);
						// Only user drags seek. Progress is in seconds and LibVLC takes
						// milliseconds, so a drag to 90 seeks to 90000; setProgress from
						// updateProgressSeekbar passes fromUser false, so it never seeks back.
						if (fromUser) {
							Log.i("MShare",
									"onStopTrackingTouch:"
											+ seekBar.getProgress());
							mLibVLC.setTime(((long) progress) * 1000);
						}
					}
				});

		logo_btn = mainmenu.findViewById(R.id.maintab_logo);
		logo_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Leaves for the landing page and finishes this activity, marking back_to_landing
				// first.
				Intent startMain = new Intent(MetroShareActivity.this,
						LandingPageActivity.class);
				startActivity(startMain);
				back_to_landing = true;
				finish();
			}
		});

		back_btn = mainmenu.findViewById(R.id.maintab_back);
		back_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				removeFragmentByBack();
			}
		});

		mode = getIntent().getIntExtra("mode", 1);
		live_slide = getIntent().getBooleanExtra("live_slide", false);

		btnSlide = (ImageView) mainmenu.findViewById(R.id.maintab_live_btn);

		try {
			// Translates LibVLC events into button icons, titles and the three state flags; the
			// cases are matched by raw code.
			mHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);

					try {
						int event = msg.getData().getInt("event");
						msg.getData().getInt("data");
						// LibVLC player event codes
						switch (event) {
						// Shows the pause and live-on icons and restores playerDisplayStr, without
						// touching the state flags.
						case 258:
							player_play_btn
									.setImageResource(R.drawable.radio_btn_pause);
							btnSlide.setImageResource(R.drawable.navigation_btn_live_on);
							txt_player_title.setText(playerDisplayStr);
							break;
						case 259:
							// Marks the player busy, so the play button and dispatchPlayURL treat
							// it as running before it reports playing.
							isBuffering = true;
							break;
						case 260:
							// Clears all three flags, so the play button now sees a running stream
							// through isPlaying.
							isBuffering = false;
							isStopping = false;
							isStopped = false;

							player_play_btn
									.setImageResource(R.drawable.radio_btn_pause);
							btnSlide.setImageResource(R.drawable.navigation_btn_live_on);
							txt_player_title.setText(playerDisplayStr);
							
							// Only programme mode shows a seekbar; the length comes in
							// milliseconds, so 185000 gives a max of 185 seconds, shown as 03:05.
							if (resumeMP3) {
								Long media_length = mLibVLC.getLength();
								if (media_length > 0) {
									player_time_label.setVisibility(View.VISIBLE);
									setUpseekbar((int) (media_length / 1000));
								}
							}
							
							break;
						case 261:
							// Only the icon changes; isStopped stays false, which lets the play
							// button in programme mode resume with play() instead of reopening the
							// URL.
							player_play_btn
									.setImageResource(R.drawable.radio_btn_play);
							break;
						case 262:
							// Marks the player fully stopped before replaying any URL parked while
							// the stop settled, and clears it after one dispatch.
							isStopping = false;
							isBuffering = false;
							isStopped = true;

							player_play_btn
									.setImageResource(R.drawable.radio_btn_play);
							btnSlide.setImageResource(R.drawable.navigation_btn_live_off);
							txt_player_title
									.setText("歡迎使用新城音樂娛樂，請選擇下列項目收聽/收看");

							if (pendingURL != null) {
								dispatchPlayURL(pendingURL);
								pendingURL = null;
							}
							
							player_time_label.setVisibility(View.GONE);
							break;
						case 265:
							// Same handling as the stopped case, but it resets LibVLC before
							// replaying a parked URL.
							isStopping = false;
							isBuffering = false;
							isStopped = true;

							player_play_btn
									.setImageResource(R.drawable.radio_btn_play);
							btnSlide.setImageResource(R.drawable.navigation_btn_live_off);
							txt_player_title
									.setText("歡迎使用新城音樂娛樂，請選擇下列項目收聽/收看");

							mLibVLC.reset();
							if (pendingURL != null) {
								dispatchPlayURL(pendingURL);
								pendingURL = null;
							}
							
							player_time_label.setVisibility(View.GONE);
							break;
						case 266:
							// Drops any queued quit or video launch and stops the player,
							// resetting the panel to its idle look.
							gonnaQuit = false;
							gonnaVideo = false;
							video_url = "";
							dispatchStop();

							player_play_btn
									.setImageResource(R.drawable.radio_btn_play);
							btnSlide.setImageResource(R.drawable.navigation_btn_live_off);
							txt_player_title
									.setText("歡迎使用新城音樂娛樂，請選擇下列項目收聽/收看");

							player_time_label.setVisibility(View.GONE);
							break;
						case 267:
							// Updates the seekbar only in programme mode and while the player
							// panel is out; the time is cast to int and then divided, so 61500 ms
							// shows as 61 seconds, 01:01.
							if (resumeMP3 && menuOut_1) {
								updateProgressSeekbar((int)mLibVLC.getTime()/1000);
							}
							break;
						default:
							break;
						}

					} catch (Exception ex) {
						// Any failure while handling an event clears the queued actions and stops
						// playback, leaving the panel idle.
						ex.printStackTrace();

						gonnaQuit = false;
						gonnaVideo = false;
						video_url = "";
						dispatchStop();
					}
				}
			};

			// If any of this throws, the exception is only printed, and mLibVLC and mEventManager
			// keep whatever values they had.
			LibVLC.useIOMX(this);
			mEventManager = EventManager.getIntance();
			mEventManager.addHandler(mHandler);
			mLibVLC = LibVLC.getInstance();
			mLibVLC.changeVerbosity(false);
		} catch (Exception e) {
			e.printStackTrace();
		}

		playermenu.findViewById(R.id.player_play_btn).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						gonnaQuit = false;
						gonnaVideo = false;
						video_url = "";

						// A running or buffering player is paused in programme mode and stopped in
						// channel mode, since a live stream has nothing to resume.
						if (mLibVLC.isPlaying()||isBuffering) {
							if (resumeMP3)
								mLibVLC.pause();
							else
								dispatchStop();
							}
						else {
							if (mediaLink != null && mediaLink.length() != 0) {
								// A live channel is reopened from its URL and its now-playing
								// title is fetched again.
								if (resumeChannel) { // reset stream
									dispatchPlayURL(mediaLink);
									GetCurrPlayingProgramAsyncTask updatesession = new GetCurrPlayingProgramAsyncTask();
									updatesession.execute(new Object[] { null });
								}
								// A programme resumes only after a pause; once stopped, isStopped
								// is true and the button does nothing here.
								if (resumeMP3 && !isStopped) { // mp3 exist
									mLibVLC.play();
									txt_player_title.setText(ProgramName);
								}
									
							}
						}
					}
				});

		btnSlide.setOnClickListener(new ClickListenerForScrolling(scrollView,
				mainmenu));

		// Set up the Activity for the left-right scrolling
		View[] children = new View[] { mainmenu, playermenu };
		int scrollToViewIdx = 0;
		scrollView.initViews(children, scrollToViewIdx,
				new SizeCallbackForMenu(btnSlide));

		// The tab fragment is expected in the main layout, since its result is used without a null
		// check.
		FragmentManager fm = getSupportFragmentManager();
		TabsFragment tabFragment = (TabsFragment) fm
				.findFragmentById(R.id.tabs_fragment);
		tabFragment.changeTab(mode - 1);

		NavBarUpdate = new updateNavigationBar();
		// Runs on the thread pool because its loop never ends until cancelled; on the serial
		// executor that execute() uses, it would hold up the two tasks below and every later
		// execute() call.
		NavBarUpdate.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Object[] { null });
		
		updateRollingText RollingTextUpdate = new updateRollingText();
		RollingTextUpdate.execute(new Object[] { null });
		
		GetLiveStreamAsyncTask LiveListUpdate = new GetLiveStreamAsyncTask();
		LiveListUpdate.execute(new Object[] { null });
	}

	// Instance state is intentionally not saved
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	}

	/**
	 * Toggles the player panel in and out when the slide button is clicked.
	 */
	static class ClickListenerForScrolling implements View.OnClickListener {
		HorizontalScrollView scrollView;
		View menu;
		/**
		 * Menu must NOT be out/shown to start with.
		 */
		boolean menuOut = false;

		public ClickListenerForScrolling(HorizontalScrollView scrollView,
				View menu) {
			super();
			this.scrollView = scrollView;
			this.menu = menu;
		}

		@Override
		public void onClick(View v) {
			menu.getContext();
			String msg = "Slide " + new Date();
			System.out.println(msg);
			// Scrolling by the main menu's measured width brings the player panel into view.
			int menuWidth = menu.getMeasuredWidth();

			int left = 0;
			int scrollTo = 0;
			// Ensure menu is visible
			menu.setVisibility(View.VISIBLE);

			// Re-read from the static flag on each click, so closes made by the back key or the
			// mask are seen and the next click opens instead of closing.
			menuOut = menuOut_1;

			if (!menuOut) {
				// Scroll over to show the player panel
				left = menuWidth;
				scrollView.smoothScrollTo(left, scrollTo);
				menuOut = true;

				fragmentMasker.setVisibility(View.VISIBLE);
			}

			else {
				// Scroll back to the main menu
				left = 0;
				scrollView.smoothScrollTo(left, scrollTo);
				menuOut = false;

				fragmentMasker.setVisibility(View.GONE);
			}

			// Written back so the other toggles see the new position.
			menuOut_1 = menuOut ? true : false;
		}
	}

	/**
	 * Class with a callback method to do stuff when the layout sizes
	 * are available
	 */
	static class SizeCallbackForMenu implements
			CustomerHorizontalScrollView.SizeCallback {
		int btnWidth;
		View btnSlide;

		public SizeCallbackForMenu(View btnSlide) {
			super();
			this.btnSlide = btnSlide;
		}

		public void onGlobalLayout() {
			// Read after layout, because before that the measured width is zero and getViewSize
			// would not narrow the player panel.
			btnWidth = btnSlide.getMeasuredWidth();
			System.out.println("btnWidth=" + btnWidth);
		}

		public void getViewSize(int idx, int w, int h, int[] dims) {
			dims[0] = w;
			dims[1] = h;
			final int menuIdx = 1;
			// Only the player panel is narrowed: with w 720 and a button 80 wide, it gets 640 and
			// the main menu keeps the full 720.
			if (idx == menuIdx) {
				dims[0] = w - btnWidth;
			}
		}
	}

	public void setUpseekbar(final int t_max) {
		// Posted to the UI thread so it can be called from any thread. t_max is in seconds and is
		// shown as mm:ss of that many milliseconds, for example 185 as 03:05; the minutes roll
		// over at 60.
		runOnUiThread(new Runnable() {

            public void run() {

            	playerseekbar.setMax(t_max);
            	playerseekbar.setProgress(0);
            	
                long max_inms = (long)t_max * 1000;
                DateFormat df = new SimpleDateFormat("mm:ss");
                txt_player_endtime.setText(df.format(new Date(max_inms)));

        		playerseekbar.invalidate();
        		txt_player_endtime.invalidate();
            }
        });
	}
	
	public void updateProgressSeekbar(final int t_progress) {
		// Same UI-thread posting and mm:ss formatting as setUpseekbar, for the elapsed time; 61
		// shows as 01:01.
		runOnUiThread(new Runnable() {

            public void run() {

            	playerseekbar.setProgress(t_progress);
            	
                long progress_inms = (long)t_progress * 1000;
                DateFormat df = new SimpleDateFormat("mm:ss");
                txt_player_starttime.setText(df.format(new Date(progress_inms)));

        		playerseekbar.invalidate();
        		txt_player_starttime.invalidate();
            }
        });
	}
	
	/**
	 * Notification hook that fragments register through the setters below.
	 */
	public interface Callback {
		void onPublishComplete();
	}

	public void createTable() {
		// Rebuilds the whole table on each call; with a null or empty list the table is just left
		// empty.
		player_contentTable.removeAllViews();
		if ((LiveList != null) && (!LiveList.isEmpty())) {
			LayoutInflater inflater = getLayoutInflater();
			for (int i = 0; i < LiveList.size(); ++i) {
				
				// SPECIAL entries get the separate special button instead of a row; every other
				// entry gets a row tagged with its index, so listeners can look the channel up in
				// LiveList.
				if (!LiveList.get(i).getType().equals("SPECIAL")) {
					TableRow tr = (TableRow) inflater.inflate(
							R.layout.player_table_cell, player_contentTable,
							false);

					TextView lbl_title = (TextView) tr
							.findViewById(R.id.player_table_cell_title);
					lbl_title.setText(LiveList.get(i).getName());
					if (LiveList.get(i).getHighlight().equals("true"))
							lbl_title.setTextColor(Constants.player_highlight_color);

					ImageView img_audio = (ImageView) tr
							.findViewById(R.id.player_table_cell_audio_btn);
					img_audio.setTag(i);
					ImageView img_video = (ImageView) tr
							.findViewById(R.id.player_table_cell_video_btn);
					img_video.setTag(i);

					if (LiveList.get(i).getLinkList() != null
							&& !LiveList.get(i).getLinkList().isEmpty()) {
						boolean hasaudio = false;
						boolean hasvideo = false;
						for (LiveStreamingChannelLinkItem tmpItem : LiveList
								.get(i).getLinkList()) {
							if (tmpItem.getMediaType().equals("Audio"))
								hasaudio = true;
							if (tmpItem.getMediaType().equals("Video"))
								hasvideo = true;
						}

						// A channel with both media types shows both small buttons, yellow when
						// highlighted; one with audio only uses the big listen image.
						if (hasaudio && hasvideo) {
							img_audio.setVisibility(View.VISIBLE);
							img_video.setVisibility(View.VISIBLE);
							
							if (LiveList.get(i).getHighlight().equals("true")) {
								img_audio.setImageResource(R.drawable.radio_btn_listen_small_yellow);
								img_video.setImageResource(R.drawable.radio_btn_watch_small_yellow);
							}
						} else {
							if (hasaudio) {
								img_audio.setVisibility(View.VISIBLE);
								if (LiveList.get(i).getHighlight().equals("true")) {
									img_audio.setImageResource(R.drawable.radio_btn_listen_big_yellow);
								} else {
									img_audio.setImageResource(R.drawable.radio_btn_listen_big);
								}
							}
							
							if (hasvideo) {
								img_video.setVisibility(View.VISIBLE);
								if (LiveList.get(i).getHighlight().equals("true")) {
									img_video.setImageResource(R.drawable.radio_btn_watch_small_yellow);
								}
							}
						}
					}

					tr.setTag(i);
					player_contentTable.addView(tr);
				} else {
					// If several entries are SPECIAL, each one reloads the image and the last
					// one's index stays on the button.
					ImageView special_event_btn = (ImageView) findViewById(R.id.player_special_event_btn);
					UrlImageViewHelper.setUrlDrawable(special_event_btn,
							LiveList.get(i).getImgUrl());
					special_event_btn.setVisibility(View.VISIBLE);
					special_event_btn.setTag(i);
					special_event_btn
							.setOnClickListener(new View.OnClickListener() { // audio / video
								public void onClick(View v) {
									ImageView clickedButton = (ImageView) v;
									int tag = (Integer) clickedButton.getTag();
									Toast.makeText(MetroShareActivity.this,
											LiveList.get(tag).getName(),
											Toast.LENGTH_SHORT)
											.show();

									// Only the first link of the special entry is used. Audio goes
									// through playProgram, which makes it seekable programme
									// playback, and Video opens PlayerActivity.
									if (LiveList
											.get(tag)
											.getLinkList()
											.get(0)
											.getMediaType()
											.equals("Audio")) {
										Utils.ac_neilson_code(
												LiveList.get(tag)
														.getAcNielsenCodeAudio(),
												MetroShareActivity.this);
										playProgram(LiveList.get(tag)
												.getLinkList().get(0).getUrl());
										playerProgramsetAs(LiveList.get(tag).getName());
									} else if (LiveList.get(tag).getLinkList()
											.get(0).getMediaType()
											.equals("Video")) {
										Utils.ac_neilson_code(
												LiveList.get(tag)
														.getAcNielsenCodeVideo(),
												MetroShareActivity.this);

										// A busy player is stopped first; dispatchStop then opens
										// PlayerActivity with video_url once the stop has
										// returned, and any parked URL is dropped.
										if (mLibVLC.isPlaying() || isBuffering) {
											gonnaQuit = false;
											pendingURL = null;
											gonnaVideo = true;
											video_url = LiveList.get(tag)
													.getLinkList().get(0)
													.getUrl();
											dispatchStop();
										} else {
											video_url = LiveList.get(tag)
													.getLinkList().get(0)
													.getUrl();
											Intent i = new Intent(
													MetroShareActivity.this,
													PlayerActivity.class);
											i.putExtra("media_url", video_url);
											startActivity(i);
										}

									}
								}
							});
				}
			}

			// Listeners are attached in a second pass over the built rows; only TableRows are
			// wired.
			int count = player_contentTable.getChildCount();
			for (int i = 0; i < count; i++) {
				View v = player_contentTable.getChildAt(i);
				if (v instanceof TableRow) {
					v.setOnClickListener(new View.OnClickListener() { // Table row
						public void onClick(View arg) {
							TableRow clickedButton = (TableRow) arg;
							int tag = (Integer) clickedButton.getTag();

							// A row tap opens that channel's programme table by name and type
							// code.
							Intent i = new Intent(MetroShareActivity.this,
									LiveProgramTable.class);
							i.putExtra("channel", LiveList.get(tag).getName());
							i.putExtra("channel_code", LiveList.get(tag).getType());
							startActivity(i);
						}
					});

					View btn_audio = v
							.findViewById(R.id.player_table_cell_audio_btn);
					btn_audio
							.setOnClickListener(new View.OnClickListener() { // audio
								public void onClick(View v) {
									ImageView clickedButton = (ImageView) v;
									int tag = (Integer) clickedButton.getTag();
									Toast.makeText(MetroShareActivity.this,
											LiveList.get(tag).getName(),
											Toast.LENGTH_SHORT).show();
									// Recorded before playback so the now-playing task below
									// queries and shows this channel.
									currChannelName = LiveList.get(tag).getName();
									currChannel = LiveList.get(tag).getType();
									
									Utils.ac_neilson_code(LiveList.get(tag).getAcNielsenCodeAudio(), MetroShareActivity.this);
									// Each Audio link is passed to playLink in turn, and each call
									// sets channel mode and dispatches that URL.
									for (LiveStreamingChannelLinkItem tmpItem : LiveList.get(tag).getLinkList()) {
										if (tmpItem.getMediaType().equals("Audio"))
											playLink(tmpItem.getUrl());
									}

									GetCurrPlayingProgramAsyncTask updatesession = new GetCurrPlayingProgramAsyncTask();
									updatesession.execute(new Object[] { null });
								}
							});

					View btn_video = v
							.findViewById(R.id.player_table_cell_video_btn);
					btn_video
							.setOnClickListener(new View.OnClickListener() { // video
								public void onClick(View v) {
									ImageView clickedButton = (ImageView) v;
									int tag = (Integer) clickedButton.getTag();
									Toast.makeText(MetroShareActivity.this,
											LiveList.get(tag).getName(),
											Toast.LENGTH_SHORT).show();

									Utils.ac_neilson_code(LiveList.get(tag)
											.getAcNielsenCodeVideo(),
											MetroShareActivity.this);

									// Each Video link is launched the same way as the special
									// button's video path: a stop first if the player is busy,
									// otherwise PlayerActivity straight away.
									for (LiveStreamingChannelLinkItem tmpItem : LiveList.get(tag).getLinkList()) {
										if (tmpItem.getMediaType().equals("Video")) {
											if (mLibVLC.isPlaying() || isBuffering) {
												gonnaQuit = false;
												pendingURL = null;
												gonnaVideo = true;
												video_url = tmpItem.getUrl();
												dispatchStop();
											} else {
												video_url = tmpItem.getUrl();
												Intent i = new Intent(
														MetroShareActivity.this,
														PlayerActivity.class);
												i.putExtra("media_url",
														video_url);
												startActivity(i);
											}
										}
									}

								}
							});
				}
			}
			
		}
	}

	/**
	 * A stream still playing or buffering is stopped first, and the URL is then opened on a
	 * background thread. If a stop is in progress when that returns, the URL is parked in
	 * pendingURL; the stopped event replays it.
	 */
	private void dispatchPlayURL(final String url) {
		new AsyncTask<Object, Object, Object>() {
			ProgressDialog pd;

			@Override
			protected void onPostExecute(Object result) {
				super.onPostExecute(result);

				// A stop still settling when readMedia returns parks the URL, so the stopped event
				// replays it.
				if (isStopping) {
					pendingURL = url;
					this.cancel(true);
				}

			}

			@Override
			protected Object doInBackground(Object... params) {
				// readMedia runs off the UI thread, since opening a stream can block.
				mLibVLC.readMedia(url, true);
				return null;
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();

				// dispatchStop is called here, before this task is queued, so on the serial
				// executor its stop runs before this task's readMedia.
				if (isBuffering || mLibVLC.isPlaying()) {
					gonnaQuit = false;
					gonnaVideo = false;
					video_url = "";
					dispatchStop();
				}
			}
		}.execute(this);
	}

	private void dispatchStop() {
		// Blocks the screen with a progress dialog while LibVLC stops on a background thread, then
		// resets the panel and runs any queued quit or video launch.
		new AsyncTask<Object, Object, Object>() {
			ProgressDialog pd;

			@Override
			protected void onPostExecute(Object result) {
				super.onPostExecute(result);

				// The player has stopped once stop returns. If its stopped event has not arrived
				// yet, the state is also marked as stopping, so a URL opened meanwhile waits for it.
				if (!isStopping && !isStopped)
					isStopping = true;

				pd.dismiss();

				player_play_btn
						.setImageResource(R.drawable.radio_btn_play);
				txt_player_title
						.setText("歡迎使用新城音樂娛樂，請選擇下列項目收聽/收看");
				
				this.cancel(true);

				// Runs after the stop has returned, so finishing or opening the video player never
				// overlaps a running stream.
				if (gonnaQuit)
					finish();

				if (gonnaVideo) {
					Intent i = new Intent(MetroShareActivity.this,
							PlayerActivity.class);
					i.putExtra("media_url", video_url);
					startActivity(i);
				}
			}

			@Override
			protected Object doInBackground(Object... params) {
				mLibVLC.stop();

				return null;
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				pd = ProgressDialog.show(MetroShareActivity.this, null,
						"請稍候", true);
			}
		}.execute(this);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Focus returns after dialogs close as well, so accepting the slide dialog leads here, and
		// the panel slides.
		if (hasFocus) {
			page_showing = true;
			if (live_slide)
				slideToPlayer();
			showalert();
		} else {
			page_showing = false;
		}

	}

	/**
	 * Each setter and getter pair below just stores and returns one fragment's callback.
	 */
	public void setMusicListCallback(Callback callback) {
		mMusicListCallback = callback;
	}

	public Callback getMusicListCallback() {
		return mMusicListCallback;
	}

	public void setLifeListCallback(Callback callback) {
		mLifeListCallback = callback;
	}

	public Callback getLifeListCallback() {
		return mLifeListCallback;
	}

	public void setLifeDetailsCallback(Callback callback) {
		mLifeDetailsCallback = callback;
	}

	public Callback getLifeDetailsCallback() {
		return mLifeDetailsCallback;
	}

	public void setTalentListCallback(Callback callback) {
		mTalentListCallback = callback;
	}

	public Callback getTalentListCallback() {
		return mTalentListCallback;
	}

	public void setTalentDetailsCallback(Callback callback) {
		mTalentDetailsCallback = callback;
	}

	public Callback getTalentDetailsCallback() {
		return mTalentDetailsCallback;
	}

	public void setPublishCallback(Callback callback) {
		mCallback = callback;
	}

	public Callback getPublishCallback() {
		return mCallback;
	}

	public void setNewsDetailsCallback(Callback callback) {
		mNewsDetailsCallback = callback;
	}

	public Callback getNewsDetailsCallback() {
		return mNewsDetailsCallback;
	}

	public void setNewsSubCatCallback(Callback callback) {
		mNewsSubCatCallback = callback;
	}

	public Callback getNewsSubCatCallback() {
		return mNewsSubCatCallback;
	}

	public void setReplaySubCatCallback(Callback callback) {
		mReplaySubCatCallback = callback;
	}

	public Callback getReplaySubCatCallback() {
		return mReplaySubCatCallback;
	}

	public void setReplayListCallback(Callback callback) {
		mReplayListCallback = callback;
	}

	public Callback getReplayListCallback() {
		return mReplayListCallback;
	}

	public void setReplayDetailsCallback(Callback callback) {
		mReplayDetailsCallback = callback;
	}

	public Callback getReplayDetailsCallback() {
		return mReplayDetailsCallback;
	}

	public void removeFragmentByBack() {
		FragmentManager fm = getSupportFragmentManager();
		TabsFragment tabFragment = (TabsFragment) fm
				.findFragmentById(R.id.tabs_fragment);
		// Fragments are tagged with their 1-based tab number as a string, so current tab index 2
		// removes the fragment tagged "3".
		String tabname = "" + (tabFragment.returnCurrentTab() + 1);

		fm.beginTransaction().remove(fm.findFragmentByTag(tabname)).commit();
		getSupportFragmentManager();

		// Also brings the main menu back into view, in case the player panel was out.
		fixScrollToMainMenu();
	}

	public void slideToPlayer() {
		// Leaves the same state as opening the panel with the slide button: scrolled by the menu
		// width, flag set, mask shown.
		int left = mainmenu.getMeasuredWidth();
		scrollView.smoothScrollTo(left, 0);
		live_slide = false;
		menuOut_1 = true;
		fragmentMasker.setVisibility(View.VISIBLE);
	}

	public void playerTitlesetAs(String t_title) {
		playerDisplayStr = t_title;
		txt_player_title.setText(t_title);
	}
	/**
	 * Starts a live channel: channel mode, no seekbar, and the play button restarts the stream.
	 */
	public void playLink(String t_link) {
		mediaLink = t_link;
	
		resumeChannel = true;
		resumeMP3 = false;
		dispatchPlayURL(mediaLink);
	}
	public void playerProgramsetAs(String t_title) {
		ProgramName = t_title;
		playerDisplayStr = t_title;
		txt_player_title.setText(ProgramName);
	}
	
	/**
	 * Starts seekable programme media: the playing event sets up the seekbar from its length, and
	 * the play button pauses and resumes.
	 */
	public void playProgram(String t_link) {
		mediaLink = t_link;
		
		resumeChannel = false;
		resumeMP3 = true;
		dispatchPlayURL(mediaLink);
	}


	public void fixScrollToMainMenu() {
		scrollView.smoothScrollTo(0, 0);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back first closes the player panel, then pops the tab's fragment while the back
			// button is shown, and only then asks whether to quit.
			if (menuOut_1) {
				scrollView.smoothScrollTo(0, 0);
				menuOut_1 = !menuOut_1;
				fragmentMasker.setVisibility(View.GONE);
				return false;
			} else {
				if (back_btn.isShown()) {
					removeFragmentByBack();
					return false;
				} else {
					new AlertDialog.Builder(MetroShareActivity.this)
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setTitle("提示").setMessage("你是否關閉本程式?")
							.setPositiveButton("是", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {										
									finish();
								}
							}).setNegativeButton("否",null).show();
					return true;
				}
	        } 
		}
        return super.onKeyDown(keyCode, event);
    }

	public void updateHSIndecies() {
		if (!hs_refreshing) {
			updateHSIndecies updatesession = new updateHSIndecies();
			updatesession.execute(new Object[] { null });
		}
	}

	public void updateHSIndeciesLabel(double t_currVal, double t_changeVal, double t_changePercentage) {

		hs_refreshing = false;

		// Zero is treated as no value and keeps the previous text, so a failed fetch, which leaves
		// all three at 0, changes nothing. A change of -12.5 gets the down arrow and colour, any
		// positive value the up ones, and a change of exactly 0 keeps the old text and arrow.
		if (t_currVal != 0) {
			txt_HS_total.setText("" + t_currVal);
		}
		
		if (t_changeVal != 0) {
			txt_HS_change.setText("" + t_changeVal);

			if (t_changeVal < 0) {
				icon_HS_change
						.setImageResource(R.drawable.hs_indeses_arrow_down);
				txt_HS_change.setTextColor(Constants.hs_indecies_down_color);
			} else {
				icon_HS_change
						.setImageResource(R.drawable.hs_indeses_arrow_up);
				txt_HS_change.setTextColor(Constants.hs_indecies_up_color);
			}
		}
		
		if (t_changePercentage != 0) {
			
			txt_HS_percent.setText(t_changePercentage + "%");

			if (t_changePercentage < 0) {
				icon_HS_percent
						.setImageResource(R.drawable.hs_indeses_arrow_down);
				txt_HS_percent.setTextColor(Constants.hs_indecies_down_color);
			} else {
				icon_HS_percent
						.setImageResource(R.drawable.hs_indeses_arrow_up);
				txt_HS_percent.setTextColor(Constants.hs_indecies_up_color);
			}
		}
	}
	
	public void updateRollingtext(int t_tab) {
		// Entries are matched by code against the current tab's code in Constants.RollingTextTab;
		// if several match, the last one's text and link win.
		if (resultList!= null){
			boolean found = false;
			NavBarRollingTextItem t_item = null;
			for (NavBarRollingTextItem tmpItem : resultList){
				if (tmpItem.getCode().equals(Constants.RollingTextTab[t_tab])){
					hsindeciesBar.setVisibility(View.GONE);
					txt_rolling_text.setText(tmpItem.getText());
					txt_rolling_text.setVisibility(View.VISIBLE);
					t_item = tmpItem;
					found = true;
				}
			}
			if (found){
				hsindeciesBar.setVisibility(View.GONE);
				txt_rolling_text.setVisibility(View.VISIBLE);
				// A null or empty URL disables the text and clears the link, so a tap cannot open
				// a stale address.
				if (t_item.getURL() == null || t_item.getURL().length() == 0) {
					txt_rolling_text.setEnabled(false);
					rollingtext_link = "";
				} else {
					txt_rolling_text.setEnabled(true);
					rollingtext_link = t_item.getURL();
				}
				
			}
			else {
				hsindeciesBar.setVisibility(View.VISIBLE);
				txt_rolling_text.setVisibility(View.GONE);
			}
		}
		else {
			// With no list yet, or no entry for this tab, the index bar shows in place of the
			// rolling text.
			hsindeciesBar.setVisibility(View.VISIBLE);
			txt_rolling_text.setVisibility(View.GONE);
		}
	}

	/**
	 * Fetches the index figures in the background; the fields start at 0, so a failed fetch hands
	 * zeros to updateHSIndeciesLabel, which then keeps the old labels.
	 */
	private class updateHSIndecies extends AsyncTask<Object, Object, Object> {
		double currVal = 0;
		double changeVal = 0;
		double changePercentage = 0;
		
		@Override
		protected Object doInBackground(Object... arg0) {
			hs_refreshing = true;
			GetHSIndeciesXMLHandler getHSIndecies = new GetHSIndeciesXMLHandler();
			try {
				getHSIndecies.GetHSIndeciesPostHandler();
				this.currVal = getHSIndecies.getCurrVal();
				this.changeVal = getHSIndecies.getChangeVal();
				this.changePercentage = getHSIndecies.getChangePercentage();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);

			updateHSIndeciesLabel(this.currVal, this.changeVal, this.changePercentage);
		}
	}
	
	/**
	 * The surface callbacks do nothing here; video URLs are handed to PlayerActivity instead.
	 */
	@Override
	public void setSurfaceSize(int width, int height) {
		
	}

	@Override
	public void surfaceChanged(SurfaceHolder arg0, int arg1, int arg2, int arg3) {
		
	}

	@Override
	public void surfaceCreated(SurfaceHolder arg0) {
		
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder arg0) {
		
	}

	@Override
	protected void onResume() {
		// Clears the push notification whenever the screen comes back.
		Utils.CancelNotification(this, R.string.notification_text);
		super.onResume();
		
		// When the player is not running, the flags, parked URL and panel are reset to stopped,
		// and the event handler is registered again.
		if (mLibVLC != null  && !mLibVLC.isPlaying()) {

			try {
				isBuffering = false;
				isStopping = false;
				isStopped = true;
				gonnaQuit = false;
				pendingURL = null;

				playerTitlesetAs("歡迎使用新城音樂娛樂，請選擇下列項目收聽/收看");
				player_play_btn.setImageResource(R.drawable.radio_btn_play);
				btnSlide.setImageResource(R.drawable.navigation_btn_live_off);
				
				mEventManager = EventManager.getIntance();
				mEventManager.addHandler(mHandler);
				mLibVLC = LibVLC.getInstance();
				mLibVLC.changeVerbosity(false);
			} catch (LibVlcException e) {
				e.printStackTrace();
			}
			
		}
		
		
		// activity monitor start
		String adCode1 = Constants.POPUP_CODE;
		String adCode2 = Constants.POPUP_X2_CODE;
		LorveraActivityMonitor.getInstance(this).activityOnResumed(this, adCode1, adCode2);	
		
		FragmentManager fm = getSupportFragmentManager();
		TabsFragment tabFragment = (TabsFragment) fm.findFragmentById(R.id.tabs_fragment);
		String tabname = "" + (tabFragment.returnCurrentTab() + 1);
		
		// Restarts the visible tab's fragment, found by its 1-based tab tag.
		if (fm.findFragmentByTag(tabname) != null)
			fm.findFragmentByTag(tabname).onStart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();

		LorveraActivityMonitor.getInstance(this).activityOnStopped(this);
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters the receiver, cancels the polling loop, and detaches from LibVLC events
		// before stopping any running stream off the UI thread.
		unregisterReceiver(mReceiver);
		NavBarUpdate.cancel(false);
		mEventManager.removeHandler(mHandler);
		
		if (mLibVLC != null && mLibVLC.isPlaying()) {
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					mLibVLC.stop();
					return null;
				}
			}.execute();
		}
	}
	
	/**
	 * Downloads the live channel list and then builds the player table on the UI thread; if the
	 * fetch throws, LiveList keeps its old value.
	 */
	private class GetLiveStreamAsyncTask extends
			AsyncTask<Object, Object, Object> {

		@Override
		protected Object doInBackground(Object... arg0) {

			GetLiveStreamingXMLHandler updatesession = new GetLiveStreamingXMLHandler();
			try {
				
				updatesession.GetLiveStreamingXMLPostHandler();
				LiveList = updatesession.getResultList();

			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			createTable();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	}

	/**
	 * Fills resultList in the background, then shows the current tab's rolling text.
	 */
	private class updateRollingText extends AsyncTask<Object, Object, Object> {
		
		@Override
		protected Object doInBackground(Object... arg0) {
			
				GetNavBarRollingTextXMLHandler updatesession = new GetNavBarRollingTextXMLHandler();
				try {
						updatesession.GetRollingTextPostHandler();
						resultList = updatesession.getResultList();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			// Rolling text is picked for whichever tab is current when the fetch completes.
			updateRollingtext(((TabsFragment) getSupportFragmentManager().findFragmentById(R.id.tabs_fragment)).returnCurrentTab());
		}
		
	}

	/**
	 * Keeps the visible tab's fragment refreshed: about every 50 ms it reads the current tab in
	 * the background and, on the UI thread, calls onResume on the fragment with that tab's tag,
	 * about twenty times a second.
	 */
	private class updateNavigationBar extends
			AsyncTask<Object, Object, Object> {

		FragmentManager fm;
	    String  tabname;
	    TabsFragment tabFragment;
	      
	    protected void onPreExecute() {

	    //executed on UI thread 

	    		fm = getSupportFragmentManager();
				tabFragment = (TabsFragment) fm.findFragmentById(R.id.tabs_fragment);
	    }
	      
	    //executed on BACKGROUND thread 
	    protected Object doInBackground(Object... arg0) {
	    	// Runs until onDestroy cancels it; cancel(false) only sets the flag this loop checks.
	    	while(!isCancelled()){
				
	    		tabname = "" + (tabFragment.returnCurrentTab() + 1);
    			publishProgress(new Object[] { null });
	    		
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}	        	
	    	}
			return null;
	    }
	      
	    protected void onProgressUpdate(Object... values) {
	       //executed on UI thread 
	    	super.onProgressUpdate(values);
	    	
			if (fm.findFragmentByTag(tabname) != null) {
				fm.findFragmentByTag(tabname).onResume();
			}
	    }	
	}

	public void showalert() {
        // A slide request takes precedence over a tab request, and both flags are cleared once a
        // dialog shows, so each broadcast raises one dialog at most.
        if (action_slide_perform) {
        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(perform_msg);
			builder.setCancelable(true);
			builder.setPositiveButton("\u67e5\u95b2", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
	                	// Only sets the flag; the slide happens in onWindowFocusChanged once the
	                	// dialog closes and focus returns.
	                	live_slide = true;
	    		}
			});
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {

				}
			});

			AlertDialog alert = builder.create();
			
			alert.show();
			action_slide_perform = false;
			action_tab_perform = false;
			Utils.CancelNotification(this, R.string.notification_text);
		} else if (action_tab_perform) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(perform_msg);
			builder.setCancelable(true);
			builder.setPositiveButton("\u67e5\u95b2", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					FragmentManager fm = getSupportFragmentManager();
					TabsFragment tabFragment = (TabsFragment) fm.findFragmentById(R.id.tabs_fragment);
					// Switches to the pushed tab, using the same 1-based to 0-based shift as
					// onCreate.
					tabFragment.changeTab(perform_mode-1);
					mode = perform_mode;
	    		}
			});
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					
				}
			});

			AlertDialog alert = builder.create();
			
			alert.show();
			action_slide_perform = false;
			action_tab_perform = false;
			Utils.CancelNotification(this, R.string.notification_text);
		}
	}
	
	/**
	 * Fetches what is now playing on currChannel and shows it under the channel name; str_result
	 * stays empty if the request throws or returns no status.
	 */
	private class GetCurrPlayingProgramAsyncTask extends
			AsyncTask<Object, Object, Object> {
		
		String str_result = "";

		@Override
		protected Object doInBackground(Object... params) {

			GetCurrentPlayingProgramXMLHandler updatesession = new GetCurrentPlayingProgramXMLHandler();
			try {
				updatesession.GetCurrProgramXMLGetHandler(currChannel, "tc");
				if (updatesession.getStatus() != null) {
					str_result = updatesession.getStatus();
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			
			// The title is a fixed prefix, the channel name, a line break and the status text;
			// playerTitlesetAs also stores it so the playing event restores it.
			playerTitlesetAs("\u76f4\u64ad\u4e2d\ufe55"+currChannelName+"-\n"+str_result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	}

}
