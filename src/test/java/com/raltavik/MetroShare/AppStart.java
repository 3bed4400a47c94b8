/*
 * Drives the app under Robolectric's paused looper as a phone and its system would. start reads
 * one action per line, and act performs each one. after then moves the virtual clock in 100 ms
 * steps, calling quiet to drain the main looper and host, and show prints the screen's texts and
 * saves a PNG. open, close, back and answer change a shared state together: the activity stack,
 * the resumed and stopped sets, the started services and a pending foreign activity. The
 * class-level shadows replace WebView loading and drawing, SurfaceView holders and TabHost, and
 * Media serves content Uris for files.
 */
package com.raltavik.MetroShare;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.*;
import android.net.Uri;
import android.os.*;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.*;
import android.webkit.*;
import android.widget.*;
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.time.Duration;
import java.util.*;
import java.util.function.Predicate;
import java.util.regex.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.*;
import org.robolectric.annotation.*;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The start (README "Start"): runs the app from the manifest's launcher as a phone would and does the host's
 * part: it takes the actions listed in the file -Dstart.file, starts the activities and services that the app
 * starts, lets background work and the clock run, plays a WebView's renderer and the phone's media store, and
 * prints each screen and saves it as a PNG in -Dstart.screens. Its name is outside surefire's test includes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(shadows = {AppStart.Renderer.class, AppStart.RealTabHost.class, AppStart.RealTabSpec.class, AppStart.Display.class})
public class AppStart {

	/** The display's part of a SurfaceView (Robolectric's holder has no surface and tells its callbacks nothing). */
	@Implements(SurfaceView.class)
	public static class Display extends ShadowSurfaceView {
		/**
		 * SurfaceViews that currently hold a surface. update walks it to take surfaces back from
		 * views that left their window or whose activity is finishing.
		 */
		static final List<Display> LIVE = new ArrayList<>();
		@RealObject SurfaceView real;
		Surface surface;
		/**
		 * The holder hands out whatever surface update last set: null before the first layout and
		 * after destruction.
		 */
		final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
			@Override public Surface getSurface() { return surface; }
		};

		@Implementation @Override protected SurfaceHolder getHolder() { return holder; }

		/** Gives the laid-out SurfaceViews under root their surface and takes it from those gone, telling their callbacks. */
		public static void update(View root) {
			// Loops over copies, because entries are removed during the loop and a callback may
			// unregister itself.
			for (Display d : new ArrayList<>(LIVE))
				if (!d.real.isAttachedToWindow() || d.real.getContext() instanceof Activity && ((Activity) d.real.getContext()).isFinishing()) {
					LIVE.remove(d);
					for (SurfaceHolder.Callback c : new ArrayList<>(d.holder.getCallbacks())) c.surfaceDestroyed(d.holder);
					d.surface = null;
				}
			List<View> found = new ArrayList<>();
			// Only attached views that are already laid out (nonzero width) get a surface, so
			// surfaceChanged can report a real size.
			collect(root, v -> v instanceof SurfaceView && v.getWidth() > 0 && v.isAttachedToWindow(), found);
			for (View v : found) {
				Display d = Shadow.extract(v);
				// A view keeps its surface between calls, so its callbacks hear surfaceCreated
				// only once until the surface is destroyed.
				if (d.surface != null) continue;
				d.surface = new Surface(new SurfaceTexture(0));
				LIVE.add(d);
				for (SurfaceHolder.Callback c : new ArrayList<>(d.holder.getCallbacks())) {
					c.surfaceCreated(d.holder);
					// surfaceChanged follows surfaceCreated with the view's size, for example 480
					// by 320 for a view laid out at that size.
					c.surfaceChanged(d.holder, PixelFormat.RGBX_8888, v.getWidth(), v.getHeight());
				}
			}
		}
	}

	/** TabHost as the platform has it (Robolectric's own shows no tab buttons and never hides the other tabs). */
	@Implements(TabHost.class) public static class RealTabHost extends ShadowViewGroup {}
	// Paired with RealTabHost, so tab specs also run the framework's own code.
	@Implements(TabHost.TabSpec.class) public static class RealTabSpec {}

	/** The renderer's part of a WebView (Robolectric's has no size, draws and loads nothing): keeps the pages given to it. */
	@Implements(WebView.class)
	public static class Renderer extends ShadowWebView {
		/**
		 * Synchronized because loads may be called from any thread; render drains the list in
		 * order.
		 */
		static final List<Object[]> LOADS = Collections.synchronizedList(new ArrayList<>()); // {WebView, url, html or null}
		/**
		 * Weak keys let WebViews that are no longer referenced drop out. render writes the label
		 * here, and onDraw and texts read it.
		 */
		static final Map<WebView, String> TITLES = new WeakHashMap<>();
		@RealObject WebView real;

		@Implementation protected void onMeasure(int widthSpec, int heightSpec) { // fills the room its layout gives it
			// setWillNotDraw(false) makes the view draw, so onDraw below reaches screenshots.
			real.setWillNotDraw(false);
			// getDefaultSize(0, spec) takes the spec's size for EXACTLY and AT_MOST, and 0 for
			// UNSPECIFIED.
			ReflectionHelpers.callInstanceMethod(View.class, real, "setMeasuredDimension",
					ClassParameter.from(int.class, View.getDefaultSize(0, widthSpec)), ClassParameter.from(int.class, View.getDefaultSize(0, heightSpec)));
		}

		/**
		 * Stores the new bounds directly and reports whether any of them changed, so layout can
		 * place the WebView.
		 */
		@Implementation protected boolean setFrame(int left, int top, int right, int bottom) {
			boolean changed = real.getLeft() != left || real.getTop() != top || real.getRight() != right || real.getBottom() != bottom;
			real.setLeft(left); real.setTop(top); real.setRight(right); real.setBottom(bottom);
			return changed;
		}

		@Implementation protected void onDraw(Canvas c) { // a white sheet with the page's title
			// A background colour set on the page wins; 0 means none was set.
			c.drawColor(getBackgroundColor() != 0 ? getBackgroundColor() : Color.WHITE);
			Paint p = new Paint();
			p.setColor(Color.GRAY);
			p.setTextSize(12);
			// String.valueOf prints "null" for a WebView that render has not handled yet.
			c.drawText(String.valueOf(TITLES.get(real)), 4, 14, p);
		}

		/**
		 * Each load first calls the default shadow, which keeps its last-loaded URL, then queues
		 * the request. loadData records about:blank as its URL and carries the HTML along.
		 */
		@Implementation @Override protected void loadUrl(String url, Map<String, String> headers) { super.loadUrl(url, headers); LOADS.add(new Object[] {real, url, null}); }
		@Implementation @Override protected void loadData(String data, String mime, String enc) { super.loadData(data, mime, enc); LOADS.add(new Object[] {real, "about:blank", data}); }
		@Implementation @Override protected void loadDataWithBaseURL(String base, String data, String mime, String enc, String history) {
			super.loadDataWithBaseURL(base, data, mime, enc, history);
			LOADS.add(new Object[] {real, base == null ? "about:blank" : base, data});
		}
	}

	/** The phone's media store, as far as a picked or captured file needs it: its content Uri, path (DATA), name, size, bytes. */
	public static class Media extends ContentProvider {
		/**
		 * A file's index in this list is its Uri's id. add appends and builds .../collection/N
		 * with N the new index, so the first image gives .../images/media/0, and file maps the id
		 * back.
		 */
		static final List<File> FILES = new ArrayList<>();
		static File file(Uri uri) { return FILES.get((int) ContentUris.parseId(uri)); }
		static Uri add(File f, String collection) { FILES.add(f); return Uri.parse("content://media/external/" + collection + "/" + (FILES.size() - 1)); }
		@Override public boolean onCreate() { return true; }
		/**
		 * guessContentTypeFromName can give null for an unknown extension.
		 */
		@Override public String getType(Uri uri) { return URLConnection.guessContentTypeFromName(file(uri).getName()); }
		/**
		 * Writes are ignored: insert returns no Uri, and delete and update report no rows.
		 */
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String where, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
		@Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException { return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY); }

		@Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
			// Builds one row from the file the Uri names. Requested columns are filled from it in
			// their order, and unknown names get null; asking for _data and title yields the path
			// and null.
			Map<String, Object> row = Map.of(MediaStore.MediaColumns._ID, ContentUris.parseId(uri), MediaStore.MediaColumns.DATA, file(uri).getPath(),
					MediaStore.MediaColumns.DISPLAY_NAME, file(uri).getName(), MediaStore.MediaColumns.SIZE, file(uri).length());
			MatrixCursor c = new MatrixCursor(columns != null ? columns : row.keySet().toArray(new String[0]));
			c.addRow(Arrays.stream(c.getColumnNames()).map(row::get).toArray());
			return c;
		}

		@Override public Bundle call(String method, String path, Bundle extras) { // "scan_file": the platform indexes a file that an intent names
			Bundle b = new Bundle();
			// The method name is not checked, so every call indexes the path under the file
			// collection and returns its new Uri in EXTRA_STREAM.
			b.putParcelable(Intent.EXTRA_STREAM, add(new File(path), "file"));
			return b;
		}
	}

	final Application app = RuntimeEnvironment.getApplication();
	final ShadowLooper main = shadowOf(Looper.getMainLooper());
	// The app's activities, bottom first; top() is the last. open and close keep it in step with
	// requestCodes, resumed and stopped.
	final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	// The request code each activity was started with, or -1 when it was not started for a result.
	final Map<Activity, Integer> requestCodes = new HashMap<>();
	// Membership decides whether pause, stop or resume still has to call the controller, so no
	// lifecycle step runs twice in a row.
	final Set<Activity> resumed = new HashSet<>(), stopped = new HashSet<>();
	// One controller per service class; a later start reuses it and only sends another
	// onStartCommand.
	final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
	final Map<View, Bitmap> drawn = new IdentityHashMap<>(); // views drawn to see what they cover
	final Set<Object> seen = Collections.newSetFromMap(new IdentityHashMap<>()); // toasts and notifications printed
	// Threads that were alive before the app started; quiet ignores them when deciding whether the
	// app is still working.
	Set<Thread> hostThreads;
	ShadowActivity any; // reads the activities started by the app (the instrumentation keeps them for all)
	Object[] pending; // another app's activity on top: {activity, requestCode, intent}
	// The WebView that render handled last; web() falls back to it when no WebView is shown.
	WebView lastWeb;
	File screens;
	// step numbers the PNG files, and startId is the rising start id handed to services.
	int step, startId;
	// Wall-clock deadline for quiet. It becomes 0 once passed, which keeps the message to one per
	// action.
	long patience;

	@Test
	public void start() throws Exception {
		List<String> actions = new ArrayList<>(List.of("start"));
		// "start" always comes first, and the file's non-blank lines follow, trimmed, for example
		// "tap:button1" or "wait:5".
		if (System.getProperty("start.file") != null)
			for (String a : Files.readAllLines(Paths.get(System.getProperty("start.file")), UTF_8)) if (!a.isBlank()) actions.add(a.trim());
		screens = new File(System.getProperty("start.screens", "target/screens"));
		screens.mkdirs();
		// Old screenshots are deleted, so the numbered files all belong to this run.
		for (File f : screens.listFiles()) f.delete();
		// The snapshot is taken before the app runs, so only threads the app creates count as its
		// work.
		hostThreads = new HashSet<>(Thread.getAllStackTraces().keySet());
		Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
		ShadowAudioRecord.setSourceProvider(rec -> new ShadowAudioRecord.AudioRecordSource() { // the microphone: silence, in real time
			@Override public int readInShortArray(short[] pcm, int offset, int n, boolean blocking) { return listen(rec, n); }
			@Override public int readInByteArray(byte[] pcm, int offset, int n, boolean blocking) { return listen(rec, n / 2) * 2; }
		});
		for (String a : actions) {
			System.out.println((a.equals("start") ? "" : "\n") + "== " + a);
			try {
				// Only the first action launches the app, from the launcher intent, with -1
				// meaning no request code.
				if (a.equals("start")) open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), -1);
				// The dialog's state is read before the action, so a dialog the action closes can
				// be noticed afterwards.
				Dialog d = ShadowDialog.getLatestDialog();
				boolean open = d != null && d.isShowing();
				// The launch gets 3 s of clock; for any other action, act returns the time.
				long ms = a.equals("start") ? 3000 : act(a);
				shadowOf(Looper.getMainLooper()).idle(); // a dialog button dismisses its dialog through the looper
				if (open && !d.isShowing() && !stack.isEmpty()) top().windowFocusChanged(true); // a closed dialog hands the focus back
				after(a, ms);
			} catch (Throwable e) { // the app crashed, or the action found nothing to act on
				if (!(e instanceof AssertionError)) e.printStackTrace(System.out);
				// Any failure becomes an AssertionError that names the action and carries no stack
				// trace, so the run ends with a one-line reason. Errors that are not assertions
				// are printed first.
				AssertionError stop = new AssertionError("stopped at " + a + ": " + e.getMessage());
				stop.setStackTrace(new StackTraceElement[0]);
				throw stop;
			}
			// An empty stack means the last activity finished, so the remaining actions are
			// skipped.
			if (stack.isEmpty()) {
				System.out.println("(the app has closed)");
				return;
			}
		}
	}

	// Sleeps as long as the samples last at the recording's rate, then reports them all read
	// without writing into the buffer. For example, 1600 mono samples at 16000 Hz give
	// 1600*1000/16000/1 = 100 ms.
	static int listen(android.media.AudioRecord rec, int samples) {
		try {
			Thread.sleep(samples * 1000L / rec.getSampleRate() / rec.getChannelCount());
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return samples;
	}

	/** Does one action; returns how long the phone then runs (ms). */
	long act(String a) throws Exception {
		// The verb is the text before the first colon and arg the rest: "type:search=metro" gives
		// verb type and arg "search=metro". has matches TextViews whose flattened text contains
		// arg.
		String verb = a.replaceFirst(":.*", ""), arg = a.contains(":") ? a.substring(a.indexOf(':') + 1) : "";
		Predicate<View> has = v -> v instanceof TextView && flat(((TextView) v).getText()).contains(arg);
		switch (verb) {
		case "tap" -> {
			if (arg.matches("\\d+,\\d+")) { // screen pixels
				Rect at = at(topWindow());
				// Screen pixels become the top window's own coordinates by subtracting where at()
				// places that window.
				touch(topWindow(), Integer.parseInt(arg.split(",")[0]) - at.left, Integer.parseInt(arg.split(",")[1]) - at.top);
			} else {
				// name#n picks the n-th match, counting on-screen views first; without # the first
				// match is used.
				int id = id(arg.replaceFirst("#.*", ""));
				tap(one(arg, shown(v -> v.getId() == id), arg.contains("#") ? Integer.parseInt(arg.replaceFirst(".*#", "")) : 1));
			}
		}
		case "row" -> {
			// A row that is not shown is first scrolled to in its list.
			if (shown(has).isEmpty()) scrollTo(has);
			tap(one("\"" + arg + "\"", shown(has), 1));
		}
		case "type" -> {
			int id = id(arg.replaceFirst("=.*", ""));
			EditText field = (EditText) one(arg, shown(v -> v.getId() == id && v instanceof EditText), 1);
			// Focus comes first, as with a finger, so focus listeners run before the text changes.
			field.requestFocus();
			field.setText(arg.substring(arg.indexOf('=') + 1));
		}
		case "broadcast" -> {
			// The format is action,key=value,...; every extra is a string, and the broadcast is
			// limited to the app's package.
			String[] p = arg.split(",");
			Intent i = new Intent(p[0]).setPackage(app.getPackageName());
			for (int k = 1; k < p.length; k++) i.putExtra(p[k].replaceFirst("=.*", ""), p[k].substring(p[k].indexOf('=') + 1));
			app.sendBroadcast(i);
		}
		case "link" -> {
			WebView w = web();
			shadowOf(w).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, arg)); // a tapped link
			// As with a real tap, the page's client may take the link; otherwise the WebView loads
			// it, and render fetches it later.
			if (!override(w, arg)) w.loadUrl(arg);
		}
		case "swipe" -> {
			ViewPager pager = (ViewPager) one("pager", shown(v -> v instanceof ViewPager), 1);
			// prev moves one page back and anything else one page forward, without animation.
			pager.setCurrentItem(pager.getCurrentItem() + (arg.equals("prev") ? -1 : 1), false);
		}
		case "date" -> {
			// The text is year-month-day; DatePicker months start at 0, so a month of 3 becomes
			// index 2.
			String[] d = arg.split("-");
			((DatePicker) one("date picker", shown(v -> v instanceof DatePicker), 1)).updateDate(Integer.parseInt(d[0]), Integer.parseInt(d[1]) - 1, Integer.parseInt(d[2]));
		}
		case "notification" -> {
			List<Notification> all = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
			if (all.isEmpty()) throw new AssertionError("no notification");
			// Fires the content intent of the newest notification, the last one in the list.
			all.get(all.size() - 1).contentIntent.send();
		}
		case "back" -> back();
		case "background" -> stop(top());
		case "foreground" -> resume(top());
		case "file" -> answer(new File(arg).getAbsoluteFile());
		// wait:N runs N seconds and shot runs none, so shot only takes a picture; every other
		// action gets 3 s.
		case "wait" -> { return Long.parseLong(arg) * 1000; }
		case "shot" -> { return 0; }
		default -> throw new AssertionError("unknown action");
		}
		return 3000;
	}

	/** Lets the phone run ms of its clock (a wait: also of real time), 100 ms at a time, each step until the app is quiet, then draws a frame. */
	void after(String action, long ms) throws Exception {
		// The app gets 30 s of real time in total for this action, shared by all the quiet calls
		// below.
		patience = System.currentTimeMillis() + 30000;
		quiet();
		// An ms of 3000 makes 30 steps of 100 ms; the loop ends early once the app has closed.
		for (long t = 0, t0 = System.currentTimeMillis(); t < ms && !stack.isEmpty(); t += 100) {
			main.idleFor(Duration.ofMillis(100));
			quiet();
			// Drawing a frame on every step lets view animations move on with the clock.
			if (!stack.isEmpty()) frame();
			if (action.startsWith("wait:")) Thread.sleep(Math.max(0, t0 + t - System.currentTimeMillis())); // threads that sleep in real time
		}
		if (stack.isEmpty()) return;
		// A stopped top activity shows nothing, so no screen is printed or saved.
		if (stopped.contains(top().get())) System.out.println("(the app is in the background)");
		else show(action);
	}

	/** Runs the main looper and the host until no task is due and no thread of the app is working. */
	void quiet() throws Exception {
		// Quiet means three calm rounds in a row, 5 ms apart, since a thread can sit between tasks
		// for a moment; any busy round resets the count.
		for (int calm = 0; calm < 3; Thread.sleep(5)) {
			main.idle();
			host();
			List<String> busy = new ArrayList<>();
			for (Thread t : Thread.getAllStackTraces().keySet())
				if (!hostThreads.contains(t) && t != Thread.currentThread() && !t.getName().equals("RenderThread") // native graphics
						&& (t.getState() == Thread.State.RUNNABLE || t.getState() == Thread.State.BLOCKED)) busy.add(t.getName());
			// A round is calm when no app thread is runnable or blocked and the main looper has
			// nothing due now.
			calm = busy.isEmpty() && main.isIdle() ? calm + 1 : 0;
			// Past the deadline, the busy threads are reported once and quiet gives up, so a stuck
			// thread cannot hang the run.
			if (calm == 0 && System.currentTimeMillis() > patience) {
				if (patience > 0) System.out.println("(still working after 30 s: " + busy + ")");
				patience = 0;
				return;
			}
		}
	}

	/** The host's part: starts what the app started, takes finished activities away, renders pages. */
	void host() {
		// Each service the app started is created if needed and then started.
		for (Intent s; (s = shadowOf(app).getNextStartedService()) != null; ) service(s);
		List<IntentForResult> started = new ArrayList<>();
		// Every pending start is drained before any is opened; adding at the front reverses the
		// order in which they were read.
		for (IntentForResult r; any != null && (r = any.getNextStartedActivityForResult()) != null; ) started.add(0, r);
		// A NEW_TASK start is opened without a request code, so no result returns to the starter.
		for (IntentForResult r : started) open(r.intent, (r.intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0 ? -1 : r.requestCode);
		// Walks from the top down, so closing an entry does not shift the ones still to be
		// checked.
		for (int i = stack.size() - 1; i >= 0; i--) if (i < stack.size() && stack.get(i).get().isFinishing()) close(i);
		// A service that stopped itself is destroyed and forgotten; destroy returns its
		// controller, so the condition holds exactly then.
		services.values().removeIf(c -> shadowOf(c.get()).isStoppedBySelf() && c.destroy() != null);
		// Surfaces follow the top activity's window only.
		if (!stack.isEmpty()) Display.update(top().get().getWindow().getDecorView());
		render();
	}

	void service(Intent s) {
		// Null when the intent names no class of this app of that kind.
		Class<?> cls = appClass(s, Service.class);
		System.out.println((cls == null ? "service of another app: " : "service ") + describe(s));
		if (cls == null) return;
		if (!services.containsKey(cls)) services.put(cls, Robolectric.buildService(cls.asSubclass(Service.class), s).create());
		// Each start gets the next start id (1, 2, ...) counted across all services, along with
		// its intent.
		services.get(cls).withIntent(s).startCommand(0, ++startId);
	}

	void open(Intent i, int rc) {
		Class<?> cls = appClass(i, Activity.class);
		String forResult = rc >= 0 ? " (for result " + rc + ")" : "";
		if (cls == null) {
			System.out.println("activity of another app: " + describe(i) + forResult + " (back leaves it" + (rc >= 0 ? ", file: answers it)" : ")"));
			// Recorded so that back or file: can end it and, for a result, answer the activity
			// below.
			pending = new Object[] {stack.isEmpty() ? null : top().get(), rc, i};
			return;
		}
		// With CLEAR_TOP, searches from the top for an activity of the same class.
		int at = stack.size() - 1;
		while ((i.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 && at >= 0 && stack.get(at).get().getClass() != cls) at--;
		if ((i.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 && at >= 0) { // the activities above it go
			while (stack.size() > at + 1) close(stack.size() - 1);
			// CLEAR_TOP with SINGLE_TOP keeps that instance and delivers the intent to it.
			// CLEAR_TOP alone also finishes it and starts a fresh one.
			if ((i.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
				System.out.println("new intent to " + describe(i));
				resume(top());
				top().newIntent(i);
				return;
			}
			close(at);
		}
		System.out.println("start " + describe(i) + forResult);
		ActivityController<? extends Activity> below = stack.isEmpty() ? null : top(), c = Robolectric.buildActivity(cls.asSubclass(Activity.class), i);
		// The old top pauses before the new activity is created. It is stopped afterwards, and
		// only when the new activity is not translucent.
		if (below != null) pause(below);
		stack.add(c);
		requestCodes.put(c.get(), rc);
		// setup runs create, start, postCreate, resume and visible, so the activity is recorded as
		// resumed right after.
		c.setup().windowFocusChanged(true);
		resumed.add(c.get());
		if (any == null) any = shadowOf(c.get());
		if (below != null && !translucent(c.get())) stop(below);
	}

	void close(int i) {
		ActivityController<? extends Activity> c = stack.remove(i);
		Activity a = c.get();
		System.out.println("finish " + a.getClass().getSimpleName());
		// Paused first, so the activity below resumes before this one stops.
		pause(c);
		Integer rc = requestCodes.remove(a);
		if (i == stack.size() && !stack.isEmpty()) { // the one below comes back, with the result if it asked for one
			ActivityController<? extends Activity> below = top();
			// A stopped activity restarts before it gets the result, and onActivityResult comes
			// before its resume.
			if (stopped.remove(below.get())) below.restart();
			if (rc != null && rc >= 0) {
				System.out.println("result " + shadowOf(a).getResultCode() + (shadowOf(a).getResultIntent() == null ? "" : " " + describe(shadowOf(a).getResultIntent())));
				shadowOf(below.get()).callOnActivityResult(rc, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
			}
			resume(below);
		}
		// Stop and destroy come last, after the activity below has resumed.
		stop(c);
		c.destroy();
	}

	// Each helper checks the sets first, so repeated calls do nothing.
	void pause(ActivityController<? extends Activity> c) { if (resumed.remove(c.get())) c.pause().windowFocusChanged(false); }

	// Stopping always pauses first.
	void stop(ActivityController<? extends Activity> c) { pause(c); if (stopped.add(c.get())) c.stop(); }

	// A stopped activity goes through restart before resume.
	void resume(ActivityController<? extends Activity> c) {
		if (stopped.remove(c.get())) c.restart();
		if (resumed.add(c.get())) c.resume().windowFocusChanged(true);
	}

	ActivityController<? extends Activity> top() { return stack.get(stack.size() - 1); }

	/** The back key goes to the topmost window: another app's activity, a dialog or popup, or the activity. */
	void back() {
		// A foreign activity on top takes the back press. If it was opened for a result, the
		// waiting activity gets RESULT_CANCELED with no data.
		if (pending != null) {
			System.out.println("leaves the other app's activity");
			if ((int) pending[1] >= 0) shadowOf((Activity) pending[0]).callOnActivityResult((int) pending[1], Activity.RESULT_CANCELED, null);
			pending = null;
			return;
		}
		View w = topWindow();
		// Down and up go to the topmost window's view, so a dialog or popup receives them before
		// the activity does.
		w.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		w.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	/**
	 * Answers the other app's activity with RESULT_OK and the file, as a phone's apps do: a camera given EXTRA_OUTPUT
	 * writes the file there and returns no data; a picker, or a camera without it, returns the file's media store Uri.
	 */
	void answer(File f) throws IOException {
		// Only a foreign activity opened for a result (request code 0 or more) can be answered.
		if (pending == null || (int) pending[1] < 0) throw new AssertionError("no activity waits for a file");
		Intent asked = (Intent) pending[2], data = null;
		// A chooser wraps the real request in EXTRA_INTENT, and the inner intent decides.
		if (asked.getParcelableExtra(Intent.EXTRA_INTENT) != null) asked = asked.getParcelableExtra(Intent.EXTRA_INTENT);
		Uri out = asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// Type and action are joined so that either can name the media. "audio" is matched
		// case-sensitively and video in any case, so the uppercase video capture action counts.
		String kind = asked.getType() + asked.getAction();
		// A content output Uri must be one that Media issued; the file is copied over whatever is
		// there.
		if (out != null) Files.copy(f.toPath(), ("content".equals(out.getScheme()) ? Media.file(out) : new File(out.getPath())).toPath(), StandardCopyOption.REPLACE_EXISTING);
		else data = new Intent().setData(Media.add(f, kind.contains("audio") ? "audio/media" : kind.matches("(?i).*video.*") ? "video/media" : "images/media"));
		System.out.println("result " + Activity.RESULT_OK + " " + (out != null ? f + " written to " + out : data.getData() + " (" + f + ")"));
		// pending is cleared before the callback, so onActivityResult may open another foreign
		// activity.
		Object[] p = pending;
		pending = null;
		shadowOf((Activity) p[0]).callOnActivityResult((int) p[1], Activity.RESULT_OK, data);
	}

	/** The renderer's part for each page given to a WebView: fetches it, follows a redirect, reports it loaded. */
	void render() {
		// Loads queued during rendering, such as redirects or loads made by page callbacks, are
		// handled in the same pass.
		while (!Renderer.LOADS.isEmpty()) {
			Object[] l = Renderer.LOADS.remove(0);
			WebView w = (WebView) l[0];
			String url = (String) l[1], page = (String) l[2];
			ShadowWebView sw = shadowOf(w);
			// Loads of a destroyed WebView are dropped.
			if (sw.wasDestroyCalled()) continue;
			// A plain WebViewClient is used when the app set none, so the callbacks below always
			// have a target.
			WebViewClient client = sw.getWebViewClient() == null ? new WebViewClient() : sw.getWebViewClient();
			lastWeb = w;
			client.onPageStarted(w, url, null);
			// Only http(s) loads without given HTML are fetched; any other load goes straight to
			// finished.
			if (page == null && url.matches("(?i)https?:.*")) {
				try {
					HttpURLConnection h = (HttpURLConnection) new URL(url).openConnection();
					// Redirects are handled by hand so the app's client can take the new URL
					// first.
					h.setInstanceFollowRedirects(false);
					// For a 3xx response with a Location header, the target, resolved against this
					// URL, is loaded anew, and this load ends without finishing.
					if (h.getResponseCode() / 100 == 3 && h.getHeaderField("Location") != null) {
						String to = resolve(url, h.getHeaderField("Location"));
						System.out.println("web: " + url + " redirects to " + to);
						if (!override(w, to)) w.loadUrl(to);
						continue;
					}
					String type = String.valueOf(h.getContentType()).replaceFirst(";.*", "");
					// A successful response of a non-page type, when a download listener is set,
					// becomes a download instead of a page.
					if (h.getResponseCode() < 400 && type.matches("(audio|video|application)/.*") && sw.getDownloadListener() != null) { // not a page: a download
						System.out.println("web: " + url + " downloads (" + type + ")");
						sw.getDownloadListener().onDownloadStart(url, "", h.getHeaderField("Content-Disposition"), type, h.getContentLengthLong());
						continue;
					}
					// Error pages are read from the error stream and still finish loading, but
					// they do not enter history.
					InputStream in = h.getResponseCode() < 400 ? h.getInputStream() : h.getErrorStream();
					page = in == null ? "" : new String(in.readAllBytes(), UTF_8);
					if (h.getResponseCode() >= 400) System.out.println("web: " + url + " HTTP " + h.getResponseCode());
					else sw.pushEntryToHistory(url);
				} catch (IOException e) {
					System.out.println("web: " + url + " failed: " + e);
					client.onReceivedError(w, WebViewClient.ERROR_CONNECT, e.toString(), url);
					continue;
				}
			}
			// Progress reaches 100 before onPageFinished.
			if (sw.getWebChromeClient() != null) sw.getWebChromeClient().onProgressChanged(w, 100);
			client.onPageFinished(w, url);
			String text = page == null ? "" : page, first = null;
			// The title and each href are taken from the text by regex; &amp; is unescaped, and
			// each href is resolved against the page URL.
			Matcher title = Pattern.compile("(?is)<title>(.*?)</title>").matcher(text), links = Pattern.compile("(?i)href=[\"']([^\"']+)").matcher(text);
			String t = title.find() ? " \"" + title.group(1).trim() + "\"" : "";
			StringBuilder b = new StringBuilder("web: loaded " + url + t);
			while (links.find()) {
				String href = resolve(url, links.group(1).replace("&amp;", "&"));
				first = first == null ? href : first;
				b.append("\n  link: ").append(href);
			}
			System.out.println(b);
			// The drawn label is the URL for a fetched page, or "html" with its first link for
			// given HTML, plus the quoted title when there is one.
			Renderer.TITLES.put(w, (l[2] == null ? url : "html" + (first != null ? " " + first : "")) + t);
		}
	}

	static String resolve(String base, String href) {
		try {
			// Only http(s) bases resolve relative hrefs: "b.html" on a base ending in /a/ becomes
			// that folder's b.html. A malformed reference comes back unchanged.
			return base.matches("(?i)https?:.*") ? URI.create(base).resolve(href).toString() : href;
		} catch (IllegalArgumentException e) {
			return href;
		}
	}

	/** Hands a followed link to the page's client, as the renderer does; true if the app took it. */
	boolean override(WebView w, String url) {
		// Without a client nothing is taken, and the WebView loads the URL itself.
		boolean taken = shadowOf(w).getWebViewClient() != null && shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, url);
		System.out.println("web: " + url + (taken ? " taken by the app" : " loads"));
		return taken;
	}

	/** The web page the user looks at: the biggest shown WebView, else the one that loaded last outside any window. */
	WebView web() {
		// A WebView outside any window counts only if it loaded last; any shown WebView with a
		// larger area replaces it.
		WebView best = lastWeb != null && !lastWeb.isAttachedToWindow() ? lastWeb : null;
		for (View v : shown(v -> v instanceof WebView)) if (best == null || v.getWidth() * v.getHeight() > best.getWidth() * best.getHeight()) best = (WebView) v;
		if (best == null) throw new AssertionError("no web page on the screen");
		return best;
	}

	/** The windows of the activity: its own, then its dialogs and popups, topmost last. */
	List<View> windows(Activity a) {
		List<View> w = new ArrayList<>(List.of(a.getWindow().getDecorView()));
		for (View v : WindowManagerGlobal.getInstance().getWindowViews()) {
			Context c = v.getContext();
			while (!(c instanceof Activity) && c instanceof ContextWrapper) c = ((ContextWrapper) c).getBaseContext();
			// Windows come in the window manager's order; the decor view is never added twice.
			if (c == a && v != w.get(0) && v.getVisibility() == View.VISIBLE && v.isAttachedToWindow()) w.add(v);
		}
		return w;
	}

	View topWindow() { List<View> w = windows(top().get()); return w.get(w.size() - 1); }

	/** The views of the topmost window that match and that the user can reach, those on the screen first. */
	List<View> shown(Predicate<View> p) {
		List<View> out = new ArrayList<>();
		// Cached drawings are dropped, since the screen may have changed since the last look.
		drawn.clear();
		collect(topWindow(), p.and(this::reachable), out);
		// The stable sort puts on-screen views first (false sorts before true), then those below
		// in a scroll view, keeping tree order within each group.
		out.sort(Comparator.comparing(v -> !v.getGlobalVisibleRect(new Rect())));
		return out;
	}

	static void collect(View v, Predicate<View> p, List<View> out) {
		// Depth-first in child order; a view that is not VISIBLE is skipped together with
		// everything inside it.
		if (v.getVisibility() != View.VISIBLE) return;
		if (p.test(v)) out.add(v);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), p, out);
	}

	/** On the screen and not under other views, or inside such a scrolled view (below the screen). */
	boolean reachable(View v) {
		// An on-screen view is reachable unless it is covered. An off-screen view is reachable
		// only when an ancestor ScrollView is on screen and uncovered, since scrolling can bring
		// it in.
		if (v.getGlobalVisibleRect(new Rect())) return !hidden(v);
		for (ViewParent p = v.getParent(); p instanceof View; p = p.getParent())
			if (p instanceof ScrollView) return ((View) p).getGlobalVisibleRect(new Rect()) && !hidden((View) p);
		return false;
	}

	/** Whether views drawn later (a fragment over another) paint opaque pixels over (nearly) all of the view. */
	boolean hidden(View v) {
		Rect r = new Rect(), or = new Rect();
		v.getGlobalVisibleRect(r);
		// Checks later siblings at each level up to the root, since they draw over the view.
		for (View a = v; a.getParent() instanceof ViewGroup; a = (View) a.getParent()) {
			ViewGroup g = (ViewGroup) a.getParent();
			for (int j = g.indexOfChild(a) + 1; j < g.getChildCount(); j++) {
				View o = g.getChildAt(j);
				// Only a sibling whose visible rect holds the view's whole visible rect can cover
				// it.
				if (o.getVisibility() != View.VISIBLE || !o.getGlobalVisibleRect(or) || !or.contains(r)) continue;
				// Each covering view is drawn once per look and cached in drawn.
				Bitmap bm = drawn.computeIfAbsent(o, k -> {
					Bitmap m = Bitmap.createBitmap(k.getWidth(), k.getHeight(), Bitmap.Config.ARGB_8888);
					k.draw(new Canvas(m));
					return m;
				});
				int[] xy = new int[2];
				o.getLocationInWindow(xy);
				int all = 0, opaque = 0;
				// Samples every 4th pixel in both directions, clamped to the bitmap's edge. A 40
				// by 40 area gives 100 samples, and 90 fully opaque ones mark it hidden.
				for (int x = r.left; x < r.right; x += 4)
					for (int y = r.top; y < r.bottom; y += 4, all++)
						if (Color.alpha(bm.getPixel(Math.min(x - xy[0], bm.getWidth() - 1), Math.min(y - xy[1], bm.getHeight() - 1))) == 255) opaque++;
				if (opaque >= all * 0.9) return true;
			}
		}
		return false;
	}

	/** Scrolls the list that holds a row matching p (beyond the screen) to that row. */
	void scrollTo(Predicate<View> p) throws Exception {
		for (View l : shown(v -> v instanceof AdapterView))
			for (int i = 0; ((AdapterView<?>) l).getAdapter() != null && i < ((AdapterView<?>) l).getAdapter().getCount(); i++) {
				List<View> hits = new ArrayList<>();
				// Each adapter row is built fresh and searched, so rows that are not laid out can
				// be found; the first list and row that match win.
				collect(((AdapterView<?>) l).getAdapter().getView(i, null, (AdapterView<?>) l), p, hits);
				if (hits.isEmpty()) continue;
				((AdapterView<?>) l).setSelection(i);
				// A clock step and a quiet pass let the list lay out the selected row.
				main.idleFor(Duration.ofMillis(100));
				quiet();
				return;
			}
	}

	/** A finger's tap at the middle of the view's part on the screen (scrolled to it first if need be). */
	void tap(View v) throws Exception {
		Rect r = new Rect();
		// A view cut off by the screen or by a scrolling parent is first asked onto the screen at
		// once, then given time to lay out.
		if (!v.getGlobalVisibleRect(r) || r.width() < v.getWidth() || r.height() < v.getHeight()) {
			v.requestRectangleOnScreen(new Rect(0, 0, v.getWidth(), v.getHeight()), true);
			main.idleFor(Duration.ofMillis(100));
			quiet();
		}
		if (!v.getGlobalVisibleRect(r)) throw new AssertionError("it is not on the screen");
		// Taps the centre of the visible part: a visible rect from 0,100 to 200,140 is tapped at
		// 100,120.
		touch(v.getRootView(), r.exactCenterX(), r.exactCenterY());
	}

	// Down and up share one timestamp, so the gesture reads as a tap, not a long press.
	static void touch(View root, float x, float y) {
		long t = SystemClock.uptimeMillis();
		root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
	}

	// n counts from 1; fewer matches than n fail with a message naming what was sought.
	static View one(String what, List<View> found, int n) {
		if (found.size() < n) throw new AssertionError("no " + what + " on the screen");
		return found.get(n - 1);
	}

	int id(String name) { // "name" of type id, "type/name" (main/surfaceView), or "android:name" (a dialog's button1)
		String pkg = name.startsWith("android:") ? "android" : app.getPackageName();
		name = name.replaceFirst("^android:", "");
		int id = app.getResources().getIdentifier(name.replaceFirst(".*/", ""), name.contains("/") ? name.replaceFirst("/.*", "") : "id", pkg);
		if (id == 0) throw new AssertionError("no id " + name);
		return id;
	}

	static String idName(View v) {
		// Only the app package's own resource ids (top byte 0x7f) get a name; all others give
		// null.
		if ((v.getId() >>> 24) != 0x7f) return null;
		try {
			String type = v.getResources().getResourceTypeName(v.getId());
			// Ids are written bare and other types with a prefix, for example "layout/main".
			return (type.equals("id") ? "" : type + "/") + v.getResources().getResourceEntryName(v.getId());
		} catch (RuntimeException e) {
			return null;
		}
	}

	// Trims the text and turns each line break and its surrounding spaces into " / ", so the lines
	// "Hi" and "there" print as "Hi / there"; null gives an empty string.
	static String flat(CharSequence s) { return s == null ? "" : s.toString().trim().replaceAll("\\s*\n\\s*", " / "); }

	/** Prints what the screen shows, the new toasts and notifications, and saves the screen as a PNG. */
	void show(String action) throws IOException {
		StringBuilder b = new StringBuilder();
		drawn.clear();
		// Each visible activity is printed bottom first, with its own window first and then its
		// dialogs and popups.
		for (Activity a : onScreen()) {
			b.append(b.length() == 0 ? "screen: " : "\n  over it: ").append(a.getClass().getSimpleName());
			for (View w : windows(a)) {
				if (w != a.getWindow().getDecorView()) b.append(w.getClass().getSimpleName().contains("Popup") ? "\n  -- popup" : "\n  -- dialog");
				texts(w, b, false);
			}
		}
		// seen lets each toast and notification print only once across all screens.
		for (Toast t : shadowOf(app).getShownToasts()) if (seen.add(t)) b.append("\n  toast: ").append((String) ReflectionHelpers.getField(Shadow.extract(t), "text"));
		for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
			if (seen.add(n)) b.append("\n  notification: ").append(n.extras.getCharSequence(Notification.EXTRA_TITLE)).append(" / ").append(n.extras.getCharSequence(Notification.EXTRA_TEXT, n.tickerText));
		// shot:name saves name.png. Other actions get the step number and the action with other
		// characters turned into _, cut to 40, so step 3 "tap:ok" gives 03-tap_ok.png.
		File png = new File(screens, action.startsWith("shot:") ? action.substring(5) + ".png" : String.format("%02d-%.40s.png", step++, action.replaceAll("[^\\w.-]+", "_")));
		try (FileOutputStream out = new FileOutputStream(png)) {
			frame().compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println(b + "\n  (" + png.getPath() + ")");
	}

	/** Prints the view's text (and those inside it) if it is on the screen, or below it in a scrolled view. */
	void texts(View v, StringBuilder b, boolean scrolled) {
		boolean on = v.getGlobalVisibleRect(new Rect());
		// An off-screen view prints only inside an on-screen ScrollView, and only if it has a
		// size.
		if (v.getVisibility() != View.VISIBLE || !(on || scrolled && v.getWidth() > 0 && v.getHeight() > 0)) return;
		String id = idName(v), s = null;
		// Web pages print their label, fields and checkboxes print in brackets, and text is
		// flattened. Determinate progress bars with an id print as progress/max.
		if (v instanceof WebView) s = "[web " + Renderer.TITLES.getOrDefault(v, shadowOf((WebView) v).getLastLoadedUrl()) + "]";
		else if (v instanceof EditText) s = "[" + flat(((TextView) v).getText()) + "]";
		else if (v instanceof CompoundButton) s = (((CompoundButton) v).isChecked() ? "[x] " : "[ ] ") + flat(((TextView) v).getText());
		else if (v instanceof TextView && !flat(((TextView) v).getText()).isEmpty()) s = flat(((TextView) v).getText());
		else if (v instanceof ProgressBar && id != null && !((ProgressBar) v).isIndeterminate()) s = ((ProgressBar) v).getProgress() + "/" + ((ProgressBar) v).getMax();
		// A view prints if it has text, or if it is clickable and has an id, unless it is on
		// screen but covered.
		if ((s != null || id != null && v.isClickable()) && !(on && hidden(v)))
			b.append("\n  ").append(id == null ? "" : id + (s == null ? "" : ": ")).append(s == null ? "" : s).append(v.isClickable() ? " [tap]" : "").append(on ? "" : " (below)");
		// A WebView's children are not walked. An uncovered on-screen ScrollView lets its children
		// print even below the screen.
		for (int i = 0; v instanceof ViewGroup && !(v instanceof WebView) && i < ((ViewGroup) v).getChildCount(); i++)
			texts(((ViewGroup) v).getChildAt(i), b, scrolled || on && v instanceof ScrollView && !hidden(v));
	}

	/** The top activity and, while it is translucent, those below it that show through; bottom first. */
	List<Activity> onScreen() {
		// Walks down while the activity is translucent; the bottom activity always shows.
		int at = stack.size() - 1;
		while (at > 0 && translucent(stack.get(at).get())) at--;
		List<Activity> l = new ArrayList<>();
		for (int i = at; i < stack.size(); i++) l.add(stack.get(i).get());
		return l;
	}

	/** Draws a frame of the screen, as the phone's display does (view animations move on with the frames). */
	Bitmap frame() {
		View d = top().get().getWindow().getDecorView();
		// At least 1 by 1, because a bitmap cannot be empty before the decor is laid out.
		Bitmap bm = Bitmap.createBitmap(Math.max(1, d.getWidth()), Math.max(1, d.getHeight()), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bm);
		for (Activity a : onScreen())
			for (View w : windows(a)) {
				WindowManager.LayoutParams lp = (WindowManager.LayoutParams) w.getLayoutParams();
				// A window that dims behind darkens what has been drawn so far: dimAmount 0.5
				// gives black at alpha 127.
				if ((lp.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) c.drawColor(Color.argb((int) (lp.dimAmount * 255), 0, 0, 0));
				// Setting the drawing time to the clock makes view animations step to the current
				// time on this frame.
				ReflectionHelpers.setField(ReflectionHelpers.getField(w, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
				c.save();
				c.translate(at(w).left, at(w).top);
				w.draw(c);
				c.restore();
			}
		return bm;
	}

	/** Where the window manager puts a window on the screen (a dialog in the middle, a popup where the app asked). */
	Rect at(View w) {
		WindowManager.LayoutParams lp = (WindowManager.LayoutParams) w.getLayoutParams();
		View d = top().get().getWindow().getDecorView();
		Rect r = new Rect();
		// Gravity places the window within the top decor, centred when none is set and offset by x
		// and y. A 200 by 100 dialog on a 480 by 800 screen lands at 140,350.
		Gravity.apply(lp.gravity == 0 ? Gravity.CENTER : lp.gravity, w.getWidth(), w.getHeight(), new Rect(0, 0, d.getWidth(), d.getHeight()), lp.x, lp.y, r);
		return r;
	}

	// Reads the windowIsTranslucent theme attribute, which is false when unset.
	static boolean translucent(Activity a) { return a.obtainStyledAttributes(new int[] {android.R.attr.windowIsTranslucent}).getBoolean(0, false); }

	static Class<?> appClass(Intent i, Class<?> kind) { // the app's own activity or service that the intent names
		try {
			// A missing component, an unknown class or a class of another kind all give null.
			return Class.forName(i.getComponent().getClassName()).asSubclass(kind);
		} catch (Exception e) {
			return null;
		}
	}

	static String describe(Intent i) {
		// Starts with the short class name, or else the action. Data, type and the extras sorted
		// by key follow, and a nested Intent extra is described in parentheses.
		StringBuilder b = new StringBuilder(i.getComponent() != null ? i.getComponent().getClassName().replaceFirst(".*\\.", "") : i.getAction() != null ? i.getAction() : "");
		if (i.getData() != null) b.append(b.length() > 0 ? " " : "").append(i.getData());
		if (i.getType() != null) b.append(' ').append(i.getType());
		Bundle e = i.getExtras();
		for (String k : e == null ? Set.<String>of() : new TreeSet<>(e.keySet())) b.append(' ').append(k).append('=').append(e.get(k) instanceof Intent ? "(" + describe((Intent) e.get(k)) + ")" : e.get(k));
		return b.toString();
	}
}
