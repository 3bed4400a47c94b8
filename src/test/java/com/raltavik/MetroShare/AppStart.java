package com.raltavik.MetroShare;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.*;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.LooperMode;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start (README "Start"): runs the app from the manifest's launcher as a phone would and plays the
 * host's part: it takes the actions listed in the file -Dstart.file, starts the activities and services
 * that the app starts, lets background work and time pass, plays a WebView's renderer, and prints each
 * screen and saves it as a PNG in -Dstart.screens. Not a test: its name is outside surefire's includes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(shadows = AppStart.Renderer.class)
public class AppStart {

	/** Keeps each page handed to a WebView (from any thread) for the renderer's part. */
	@Implements(WebView.class)
	public static class Renderer extends ShadowWebView {
		static final List<Object[]> LOADS = Collections.synchronizedList(new ArrayList<>());
		@RealObject WebView real;

		@Implementation @Override
		protected void loadUrl(String url, Map<String, String> headers) {
			super.loadUrl(url, headers);
			LOADS.add(new Object[] {real, url, null});
		}

		@Implementation @Override
		protected void loadData(String data, String mimeType, String encoding) {
			super.loadData(data, mimeType, encoding);
			LOADS.add(new Object[] {real, "about:blank", data});
		}

		@Implementation @Override
		protected void loadDataWithBaseURL(String base, String data, String mimeType, String encoding, String history) {
			super.loadDataWithBaseURL(base, data, mimeType, encoding, history);
			LOADS.add(new Object[] {real, base == null ? "about:blank" : base, data});
		}
	}

	final Application app = RuntimeEnvironment.getApplication();
	final ShadowLooper main = shadowOf(Looper.getMainLooper());
	final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	final Map<Activity, Integer> requestCodes = new HashMap<>();
	final Set<Activity> resumed = new HashSet<>(), stopped = new HashSet<>();
	final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
	final Set<Object> seen = Collections.newSetFromMap(new IdentityHashMap<>()); // toasts, notifications printed
	Set<Thread> hostThreads;
	ShadowActivity any; // reads the intents started by the app (the instrumentation keeps them for all)
	Object[] pending; // an outside app's activity on top: {activity, requestCode, intent}
	WebView lastWeb;
	File screens;
	int step, startId;

	@Test
	public void start() throws Exception {
		String file = System.getProperty("start.file");
		List<String> actions = file == null ? List.of() : Files.readAllLines(Paths.get(file), UTF_8);
		screens = new File(System.getProperty("start.screens", "target/screens"));
		screens.mkdirs();
		for (File f : screens.listFiles()) f.delete();
		hostThreads = new HashSet<>(Thread.getAllStackTraces().keySet());
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		System.out.println("== start");
		open(launcher, -1);
		after("start", 3000);
		for (String a : actions) {
			if (a.isBlank()) continue;
			System.out.println("\n== " + a.trim());
			after(a.trim(), act(a.trim()));
			if (stack.isEmpty()) {
				System.out.println("(the app has closed)");
				return;
			}
		}
	}

	/** Does one action; returns how long the phone then runs (ms). */
	long act(String a) throws Exception {
		int colon = a.indexOf(':');
		String verb = colon < 0 ? a : a.substring(0, colon), arg = colon < 0 ? "" : a.substring(colon + 1);
		switch (verb) {
		case "tap": {
			String[] p = arg.split("#");
			int id = id(p[0]);
			click(one(arg, shown(v -> v.getId() == id), p.length > 1 ? Integer.parseInt(p[1]) : 1));
			break;
		}
		case "row": {
			Predicate<View> has = v -> v instanceof TextView && flat(((TextView) v).getText()).contains(arg);
			if (shown(has).isEmpty()) scrollTo(has);
			click(one("\"" + arg + "\"", shown(has), 1));
			break;
		}
		case "type": {
			int eq = arg.indexOf('=');
			int id = id(arg.substring(0, eq));
			View v = one(arg.substring(0, eq), shown(w -> w.getId() == id && w instanceof EditText), 1);
			v.requestFocus();
			((EditText) v).setText(arg.substring(eq + 1));
			break;
		}
		case "back":
			back();
			break;
		case "wait":
			return Long.parseLong(arg) * 1000;
		case "broadcast": {
			String[] p = arg.split(",");
			Intent i = new Intent(p[0]).setPackage(app.getPackageName());
			for (int k = 1; k < p.length; k++) i.putExtra(p[k].substring(0, p[k].indexOf('=')), p[k].substring(p[k].indexOf('=') + 1));
			app.sendBroadcast(i);
			break;
		}
		case "background":
			stop(top());
			break;
		case "foreground":
			resume(top());
			break;
		case "link": {
			WebView w = web();
			if (!override(w, arg)) w.loadUrl(arg);
			break;
		}
		case "file":
			answer(new File(arg).getAbsoluteFile());
			break;
		case "swipe": {
			ViewPager pager = (ViewPager) one("pager", shown(v -> v instanceof ViewPager), 1);
			pager.setCurrentItem(pager.getCurrentItem() + (arg.equals("prev") ? -1 : 1), false);
			break;
		}
		case "date": {
			String[] d = arg.split("-");
			((DatePicker) one("date picker", shown(v -> v instanceof DatePicker), 1))
					.updateDate(Integer.parseInt(d[0]), Integer.parseInt(d[1]) - 1, Integer.parseInt(d[2]));
			break;
		}
		case "notification": {
			List<Notification> all = notifications();
			if (all.isEmpty()) throw new AssertionError("no notification");
			all.get(all.size() - 1).contentIntent.send();
			break;
		}
		case "shot":
			return 0;
		default:
			throw new IllegalArgumentException("unknown action " + a);
		}
		return 3000;
	}

	/** Lets the phone run for ms of its clock, 100 ms at a time, each step until the app is quiet. */
	void after(String action, long ms) throws Exception {
		quiet();
		for (long t = 0; t < ms; t += 100) {
			main.idleFor(Duration.ofMillis(100));
			quiet();
		}
		if (!stack.isEmpty()) show(action);
	}

	/** Runs the main looper and the host until no task is due and no thread of the app is working. */
	void quiet() throws Exception {
		long end = System.currentTimeMillis() + 30000;
		for (int calm = 0; calm < 3; Thread.sleep(5)) {
			main.idle();
			host();
			List<String> busy = new ArrayList<>();
			for (Thread t : Thread.getAllStackTraces().keySet())
				if (!hostThreads.contains(t) && t != Thread.currentThread()
						&& (t.getState() == Thread.State.RUNNABLE || t.getState() == Thread.State.BLOCKED)) busy.add(t.getName());
			calm = busy.isEmpty() && main.isIdle() ? calm + 1 : 0;
			if (System.currentTimeMillis() > end) {
				System.out.println("(still working after 30 s: " + busy + ")");
				return;
			}
		}
	}

	/** The host's part: starts what the app started, takes finished activities away, renders pages. */
	void host() throws Exception {
		for (Intent s; (s = shadowOf(app).getNextStartedService()) != null; ) service(s);
		List<IntentForResult> started = new ArrayList<>();
		for (IntentForResult r; any != null && (r = any.getNextStartedActivityForResult()) != null; ) started.add(0, r);
		for (IntentForResult r : started) open(r.intent, r.requestCode);
		for (int i = stack.size() - 1; i >= 0; i--) if (i < stack.size() && stack.get(i).get().isFinishing()) close(i);
		services.values().removeIf(c -> shadowOf(c.get()).isStoppedBySelf() && c.destroy() != null);
		render();
	}

	void service(Intent s) {
		Class<?> cls = appClass(s, Service.class);
		System.out.println((cls == null ? "service of another app: " : "service ") + describe(s));
		if (cls == null) return;
		ServiceController<? extends Service> c = services.get(cls);
		if (c == null) services.put(cls, c = Robolectric.buildService(cls.asSubclass(Service.class), s).create());
		c.withIntent(s).startCommand(0, ++startId);
	}

	void open(Intent i, int rc) {
		Class<?> cls = appClass(i, Activity.class);
		String forResult = rc >= 0 ? " (for result " + rc + ")" : "";
		if (cls == null) {
			System.out.println("activity of another app: " + describe(i) + forResult + " (back leaves it"
					+ (rc >= 0 ? ", file: answers it)" : ")"));
			pending = new Object[] {stack.isEmpty() ? null : top().get(), rc, i};
			return;
		}
		if ((i.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
			int at = stack.size() - 1;
			while (at >= 0 && stack.get(at).get().getClass() != cls) at--;
			if (at >= 0) {
				while (stack.size() > at + 1) close(stack.size() - 1);
				if ((i.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
					System.out.println("new intent to " + describe(i));
					resume(top());
					top().newIntent(i);
					return;
				}
				close(at);
			}
		}
		System.out.println("start " + describe(i) + forResult);
		ActivityController<? extends Activity> below = stack.isEmpty() ? null : top(), c = Robolectric.buildActivity(cls.asSubclass(Activity.class), i);
		if (below != null) pause(below);
		stack.add(c);
		requestCodes.put(c.get(), rc);
		c.setup().windowFocusChanged(true);
		resumed.add(c.get());
		if (any == null) any = shadowOf(c.get());
		if (below != null && !translucent(c.get())) stop(below);
	}

	void close(int i) {
		ActivityController<? extends Activity> c = stack.remove(i);
		Activity a = c.get();
		System.out.println("finish " + a.getClass().getSimpleName());
		pause(c);
		Integer rc = requestCodes.remove(a);
		if (i == stack.size() && !stack.isEmpty()) {
			ActivityController<? extends Activity> below = top();
			if (stopped.remove(below.get())) below.restart();
			if (rc != null && rc >= 0) {
				int code = shadowOf(a).getResultCode();
				Intent data = shadowOf(a).getResultIntent();
				System.out.println("result " + code + (data == null ? "" : " " + describe(data)) + " to " + below.get().getClass().getSimpleName());
				shadowOf(below.get()).callOnActivityResult(rc, code, data);
			}
			resume(below);
		}
		stop(c);
		c.destroy();
	}

	void pause(ActivityController<? extends Activity> c) {
		if (resumed.remove(c.get())) c.pause().windowFocusChanged(false);
	}

	void stop(ActivityController<? extends Activity> c) {
		pause(c);
		if (stopped.add(c.get())) c.stop();
	}

	void resume(ActivityController<? extends Activity> c) {
		if (stopped.remove(c.get())) c.restart();
		if (resumed.add(c.get())) c.resume().windowFocusChanged(true);
	}

	ActivityController<? extends Activity> top() {
		return stack.get(stack.size() - 1);
	}

	void back() {
		if (pending != null) {
			Object[] p = pending;
			pending = null;
			System.out.println("leaves the other app's activity");
			if ((int) p[1] >= 0) shadowOf((Activity) p[0]).callOnActivityResult((int) p[1], Activity.RESULT_CANCELED, null);
			return;
		}
		List<View> w = windows(top().get());
		View topmost = w.get(w.size() - 1);
		topmost.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		topmost.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		if (shadowOf(top().get()).isTaskMovedToBack()) {
			System.out.println("the app goes to the background");
			stop(top());
		}
	}

	/** Answers the other app's activity (a picker, the camera) with RESULT_OK and the file. */
	void answer(File f) throws IOException {
		if (pending == null || (int) pending[1] < 0) throw new AssertionError("no activity waits for a file");
		Object[] p = pending;
		pending = null;
		Intent asked = (Intent) p[2];
		if (asked.getParcelableExtra(Intent.EXTRA_INTENT) != null) asked = asked.getParcelableExtra(Intent.EXTRA_INTENT);
		Uri uri = Uri.fromFile(f), out = asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		if (out != null) {
			Files.copy(f.toPath(), Paths.get(out.getPath()), StandardCopyOption.REPLACE_EXISTING);
			uri = out;
		}
		System.out.println("result " + Activity.RESULT_OK + " " + uri);
		shadowOf((Activity) p[0]).callOnActivityResult((int) p[1], Activity.RESULT_OK, new Intent().setData(uri));
	}

	/** The renderer's part for each page given to a WebView: fetches it, follows a redirect, reports it loaded. */
	void render() {
		while (!Renderer.LOADS.isEmpty()) {
			Object[] l = Renderer.LOADS.remove(0);
			WebView w = (WebView) l[0];
			String url = (String) l[1], page = (String) l[2];
			ShadowWebView sw = shadowOf(w);
			if (sw.wasDestroyCalled()) continue;
			WebViewClient client = sw.getWebViewClient() == null ? new WebViewClient() : sw.getWebViewClient();
			lastWeb = w;
			client.onPageStarted(w, url, null);
			if (page == null && url.matches("(?i)https?:.*")) {
				try {
					HttpURLConnection h = (HttpURLConnection) new URL(url).openConnection();
					h.setInstanceFollowRedirects(false);
					int code = h.getResponseCode();
					if (code / 100 == 3 && h.getHeaderField("Location") != null) {
						String to = new URL(new URL(url), h.getHeaderField("Location")).toString();
						System.out.println("web: " + url + " redirects to " + to);
						if (!override(w, to)) w.loadUrl(to);
						continue;
					}
					InputStream in = code < 400 ? h.getInputStream() : h.getErrorStream();
					page = in == null ? "" : new String(in.readAllBytes(), UTF_8);
					if (code >= 400) System.out.println("web: " + url + " HTTP " + code);
				} catch (IOException e) {
					System.out.println("web: " + url + " failed: " + e);
					client.onReceivedError(w, WebViewClient.ERROR_CONNECT, e.toString(), url);
					continue;
				}
			}
			WebChromeClient chrome = sw.getWebChromeClient();
			if (chrome != null) chrome.onProgressChanged(w, 100);
			client.onPageFinished(w, url);
			System.out.println("web: loaded " + url + summary(url, page));
		}
	}

	static String summary(String url, String page) {
		if (page == null) return "";
		Matcher t = Pattern.compile("(?is)<title>(.*?)</title>").matcher(page), a = Pattern.compile("(?i)href=[\"']([^\"']+)").matcher(page);
		StringBuilder b = new StringBuilder(t.find() ? " \"" + t.group(1).trim() + "\"" : "");
		while (a.find()) {
			String href = a.group(1).replace("&amp;", "&");
			try {
				if (url.matches("(?i)https?:.*")) href = new URL(new URL(url), href).toString();
			} catch (IOException e) { /* printed as written */ }
			b.append("\n  link: ").append(href);
		}
		return b.toString();
	}

	boolean override(WebView w, String url) {
		WebViewClient c = shadowOf(w).getWebViewClient();
		boolean taken = c != null && c.shouldOverrideUrlLoading(w, new WebResourceRequest() {
			public Uri getUrl() { return Uri.parse(url); }
			public boolean isForMainFrame() { return true; }
			public boolean isRedirect() { return false; }
			public boolean hasGesture() { return true; }
			public String getMethod() { return "GET"; }
			public Map<String, String> getRequestHeaders() { return Map.of(); }
		});
		System.out.println("web: " + url + (taken ? " taken by the app" : " loads"));
		return taken;
	}

	/** The WebView the user looks at: the biggest shown one, else the one that loaded last. */
	WebView web() {
		WebView best = lastWeb;
		for (View v : shown(v -> v instanceof WebView))
			if (best == null || !best.isShown() || v.getWidth() * v.getHeight() > best.getWidth() * best.getHeight()) best = (WebView) v;
		if (best == null) throw new AssertionError("no web page");
		return best;
	}

	/** The windows of the activity: its own, then its dialogs and popups, topmost last. */
	List<View> windows(Activity a) {
		List<View> w = new ArrayList<>(List.of(a.getWindow().getDecorView()));
		for (View v : WindowManagerGlobal.getInstance().getWindowViews()) {
			Context c = v.getContext();
			while (!(c instanceof Activity) && c instanceof ContextWrapper) c = ((ContextWrapper) c).getBaseContext();
			if (c == a && v != w.get(0) && v.getVisibility() == View.VISIBLE && v.isAttachedToWindow()) w.add(v);
		}
		return w;
	}

	/** The shown views of the topmost window that match, those on the screen first. */
	List<View> shown(Predicate<View> p) {
		List<View> w = windows(top().get()), out = new ArrayList<>();
		collect(w.get(w.size() - 1), p, out);
		out.sort(Comparator.comparing(v -> !v.getGlobalVisibleRect(new Rect())));
		return out;
	}

	static void collect(View v, Predicate<View> p, List<View> out) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (p.test(v)) out.add(v);
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), p, out);
	}

	static View one(String what, List<View> found, int n) {
		if (found.size() < n) throw new AssertionError("no " + what + " on the screen");
		return found.get(n - 1);
	}

	/** Scrolls the list that holds a row matching p (beyond the screen) to that row. */
	void scrollTo(Predicate<View> p) throws Exception {
		for (View l : shown(v -> v instanceof AdapterView)) {
			AdapterView<?> list = (AdapterView<?>) l;
			Adapter ad = list.getAdapter();
			for (int i = 0; ad != null && i < ad.getCount(); i++) {
				List<View> hits = new ArrayList<>();
				collect(ad.getView(i, null, list), p, hits);
				if (!hits.isEmpty()) {
					list.setSelection(i);
					main.idleFor(Duration.ofMillis(100));
					quiet();
					return;
				}
			}
		}
	}

	/** A tap: the view's click, or the nearest clickable view around it, or its list's row. */
	static void click(View v) {
		for (View u = v; u != null; u = u.getParent() instanceof View ? (View) u.getParent() : null) {
			if (!u.isEnabled()) {
				System.out.println("(not enabled)");
				return;
			}
			if (u.isClickable()) {
				u.performClick();
				return;
			}
			if (u.getParent() instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) u.getParent();
				int pos = list.getPositionForView(u);
				list.performItemClick(u, pos, list.getItemIdAtPosition(pos));
				return;
			}
		}
		v.performClick();
	}

	int id(String name) {
		int slash = name.indexOf('/');
		int id = app.getResources().getIdentifier(name.substring(slash + 1), slash < 0 ? "id" : name.substring(0, slash), app.getPackageName());
		if (id == 0) throw new AssertionError("no id " + name);
		return id;
	}

	static String idName(View v) {
		if (v.getId() == View.NO_ID || (v.getId() >>> 24) != 0x7f) return null;
		try {
			Resources res = v.getResources();
			String type = res.getResourceTypeName(v.getId());
			return (type.equals("id") ? "" : type + "/") + res.getResourceEntryName(v.getId());
		} catch (Resources.NotFoundException e) {
			return null;
		}
	}

	static String flat(CharSequence s) {
		return s == null ? "" : s.toString().trim().replaceAll("\\s*\n\\s*", " / ");
	}

	/** Prints what the screen shows, the new toasts and notifications, and saves the screen as a PNG. */
	void show(String action) throws IOException {
		Activity a = top().get();
		StringBuilder b = new StringBuilder("screen: " + a.getClass().getSimpleName());
		for (View w : windows(a)) {
			if (w != a.getWindow().getDecorView()) b.append(w.getClass().getSimpleName().contains("Popup") ? "\n  -- popup" : "\n  -- dialog");
			texts(w, b);
		}
		for (Toast t : shadowOf(app).getShownToasts())
			if (seen.add(t)) b.append("\n  toast: ").append((String) ReflectionHelpers.getField(Shadow.extract(t), "text"));
		for (Notification n : notifications())
			if (seen.add(n)) b.append("\n  notification: ").append(n.extras.getCharSequence(Notification.EXTRA_TITLE))
					.append(" / ").append(n.extras.getCharSequence(Notification.EXTRA_TEXT, n.tickerText));
		File png = new File(screens, action.startsWith("shot:") ? action.substring(5) + ".png"
				: String.format("%02d-%.40s.png", step++, action.replaceAll("[^\\w.-]+", "_")));
		save(a, png);
		System.out.println(b + "\n  (" + png.getPath() + ")");
	}

	void texts(View v, StringBuilder b) {
		if (v.getVisibility() != View.VISIBLE || !v.getGlobalVisibleRect(new Rect())) return;
		String id = idName(v), s = null;
		if (v instanceof WebView) s = "[web " + (shadowOf((WebView) v).getLastLoadedUrl() == null ? "page" : shadowOf((WebView) v).getLastLoadedUrl()) + "]";
		else if (v instanceof EditText) s = "[" + flat(((TextView) v).getText()) + "]";
		else if (v instanceof CompoundButton) s = (((CompoundButton) v).isChecked() ? "[x] " : "[ ] ") + flat(((TextView) v).getText());
		else if (v instanceof TextView && !flat(((TextView) v).getText()).isEmpty()) s = flat(((TextView) v).getText());
		else if (v instanceof ProgressBar && id != null && !((ProgressBar) v).isIndeterminate()) s = ((ProgressBar) v).getProgress() + "/" + ((ProgressBar) v).getMax();
		if (s != null || (id != null && v.isClickable()))
			b.append("\n  ").append(id == null ? "" : id + (s == null ? "" : ": ")).append(s == null ? "" : s).append(v.isClickable() ? " [tap]" : "");
		if (v instanceof ViewGroup && !(v instanceof WebView))
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), b);
	}

	void save(Activity a, File png) throws IOException {
		View d = a.getWindow().getDecorView();
		Bitmap bm = Bitmap.createBitmap(Math.max(1, d.getWidth()), Math.max(1, d.getHeight()), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bm);
		int at = stack.indexOf(top());
		if (translucent(a) && at > 0) stack.get(at - 1).get().getWindow().getDecorView().draw(c);
		for (View w : windows(a)) {
			if (w != d && w.getLayoutParams() instanceof WindowManager.LayoutParams) {
				WindowManager.LayoutParams lp = (WindowManager.LayoutParams) w.getLayoutParams();
				if ((lp.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) c.drawColor(Color.argb((int) (lp.dimAmount * 255), 0, 0, 0));
			}
			int[] xy = new int[2];
			w.getLocationOnScreen(xy);
			c.save();
			c.translate(xy[0], xy[1]);
			w.draw(c);
			c.restore();
		}
		try (FileOutputStream out = new FileOutputStream(png)) {
			bm.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	static boolean translucent(Activity a) {
		TypedArray t = a.obtainStyledAttributes(new int[] {android.R.attr.windowIsTranslucent});
		boolean yes = t.getBoolean(0, false);
		t.recycle();
		return yes;
	}

	List<Notification> notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	static Class<?> appClass(Intent i, Class<?> kind) {
		try {
			Class<?> cls = Class.forName(i.getComponent().getClassName());
			return kind.isAssignableFrom(cls) ? cls : null;
		} catch (Exception e) {
			return null;
		}
	}

	static String describe(Intent i) {
		StringBuilder b = new StringBuilder(i.getComponent() != null ? i.getComponent().getClassName().replaceFirst(".*\\.", "") : String.valueOf(i.getAction()));
		if (i.getData() != null) b.append(' ').append(i.getData());
		if (i.getType() != null) b.append(' ').append(i.getType());
		Bundle e = i.getExtras();
		if (e != null) for (String k : new TreeSet<>(e.keySet())) {
			Object o = e.get(k);
			b.append(' ').append(k).append('=').append(o instanceof Intent ? "(" + describe((Intent) o) + ")" : o);
		}
		return b.toString();
	}
}
