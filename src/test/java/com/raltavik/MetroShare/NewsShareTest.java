/*
 * Drives the news tab and sharing through MetroShareActivity against the server that
 * StandInServerProcess runs. news opens the tab and waits for its category rows, and openItem goes
 * on through a list to an item's details pager. The static helpers always read views from the
 * fragment tagged with the tab's mode, which is the top screen of that tab. Screens load
 * asynchronously, so each step waits with until before it reads anything. AppStart.Renderer,
 * installed through @Config, records WebView loads so that the Twitter test can find its authorize
 * page.
 */
package com.raltavik.MetroShare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.raltavik.MetroShare.LoginPageActivityTest.until;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.simpleframework.xml.core.Persister;

/** News (categories, a category's news, the pager, font, back, sponsor page) and sharing (Facebook, Twitter, e-mail). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppStart.Renderer.class)
public class NewsShareTest {

	@After
	public void close() throws Exception { MusicReplayTest.closeMainScreens(); }

	MetroShareActivity news() throws Exception {
		// The news data comes from the server, so the server is started before the activity.
		StandInServerProcess.ensureRunning();
		MetroShareActivity a = MusicReplayTest.mainScreen(new Intent().putExtra("mode", 1)).get();
		// Category rows are built only after the server answers, so the test waits for them
		// instead of reading them at once.
		until(() -> rows(a, R.id.news_cat_list_table).getChildCount() > 0);
		return a;
	}

	/** The newest screen of the news tab. */
	static Fragment top(MetroShareActivity a) {
		// Mode 1 and tag "1" belong to the news tab.
		return top(a, "1");
	}

	static Fragment top(MetroShareActivity a, String tab) {
		return a.getSupportFragmentManager().findFragmentByTag(tab);
	}

	static TableLayout rows(MetroShareActivity a, int table) {
		// This always looks in the news tab's top fragment, whatever the table id.
		return (TableLayout) top(a).getView().findViewById(table);
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** The page of the news pager now shown. */
	static View page(MetroShareActivity a) {
		ViewPager pager = (ViewPager) top(a).getView().findViewById(R.id.news_details_pagerContent);
		// The current position is passed to the adapter's instantiateItem, and the view of the
		// fragment it returns is read.
		return ((Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem())).getView();
	}

	MetroShareActivity openItem() throws Exception {
		MetroShareActivity a = news();
		rows(a, R.id.news_cat_list_table).getChildAt(0).performClick();
		// The category screen and the list share R.id.news_cat_list_table, so the check also needs
		// the list fragment on top, with the three rows the server returns for this category.
		until(() -> top(a) instanceof NewsListsFragement && rows(a, R.id.news_cat_list_table).getChildCount() == 3);
		TableRow first = (TableRow) rows(a, R.id.news_cat_list_table).getChildAt(0);
		assertEquals("港鐵新線下月通車", text(first, R.id.news_list_list_cell_title));
		assertEquals("14/12/2026 08:30", text(first, R.id.news_list_list_cell_time));
		first.performClick();
		// The details fragment's view and the pager's adapter both appear after the click is
		// handled, so both are waited for before the pager is used.
		until(() -> top(a) instanceof NewsDetailsFragement && top(a).getView() != null
				&& ((ViewPager) top(a).getView().findViewById(R.id.news_details_pagerContent)).getAdapter() != null);
		return a;
	}

	@Test
	public void readsTwoItemsStepsTheFontGoesBackAndOpensASponsor() throws Exception {
		MetroShareActivity a = openItem();
		ViewPager pager = (ViewPager) top(a).getView().findViewById(R.id.news_details_pagerContent);
		assertTrue(text(page(a), R.id.news_details_content).startsWith("新鐵路線下月通車"));
		pager.setCurrentItem(1);
		// Idling lets the page change take effect before the shown page is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("天文台發出寒冷天氣警告", text(page(a), R.id.news_details_title));
		pager.setCurrentItem(0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("港鐵新線下月通車", text(page(a), R.id.news_details_title));

		TextView content = (TextView) page(a).findViewById(R.id.news_details_content);
		float sp = a.getResources().getDisplayMetrics().scaledDensity;
		// Each tap moves the font index on by one, modulo the four FONTSize entries, starting from
		// index 0. getTextSize reports pixels, so the expected value is FONTSize times
		// scaledDensity; with a density of 1.5, for example, a size of 16 reads as 24.
		for (int i = 1; i <= 4; i++) { // 1, 2, 3, then back to 0
			page(a).findViewById(R.id.news_details_font).performClick();
			assertEquals(Constants.FONTSize[i % 4] * sp, content.getTextSize(), 0.01);
		}

		a.findViewById(R.id.maintab_back).performClick();
		// the list reloads under its (modal) progress dialog, which keeps a user's back for later
		until(() -> top(a) instanceof NewsListsFragement && !ShadowDialog.getLatestDialog().isShowing());
		// The second back leaves the list for the category screen, whose sponsor rows sit in their
		// own table.
		a.findViewById(R.id.maintab_back).performClick();
		until(() -> top(a) instanceof NewsCategoryFragement && !ShadowDialog.getLatestDialog().isShowing());
		TableLayout sponsors = rows(a, R.id.news_dynamic_list_table);
		assertEquals("樓市半年回顧", text(sponsors.getChildAt(0), R.id.news_cat_list_cell_title));
		sponsors.getChildAt(0).performClick();
		until(() -> top(a) instanceof ReplaySponsorDetailsFragment);
		WebView web = (WebView) top(a).getView().findViewById(R.id.price_details_search_contentView);
		assertEquals("http://www.radio.example/sponsor/property.html", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void aCategoryWithNoNewsGivesTheErrorToast() throws Exception {
		MetroShareActivity a = news();
		TableLayout cats = rows(a, R.id.news_cat_list_table);
		// Tapping the last category gets an empty answer, which shows the connection error toast.
		cats.getChildAt(cats.getChildCount() - 1).performClick(); // 體育: the server answers <news/>
		until(() -> "與伺服器連線發生問題".equals(ShadowToast.getTextOfLatestToast()));
		// The list table stays empty after that empty answer.
		assertEquals(0, rows(a, R.id.news_cat_list_table).getChildCount());
	}

	@Test
	public void aCategoryWithoutItsCodeOpensItsList() throws Exception {
		MetroShareActivity a = news();
		NewsCategoryFragement home = (NewsCategoryFragement) top(a);
		// The category list is replaced with one parsed from XML that has a display name but no
		// code, and the table is rebuilt, so the tap requests a list without a category code.
		home.cat_list = new Persister().read(NewsCatXMLRoot.class, "<news_categories><category display_name=\"專題\"/></news_categories>").getList();
		home.createTable();
		rows(a, R.id.news_cat_list_table).getChildAt(0).performClick();
		until(() -> top(a) instanceof NewsListsFragement && "與伺服器連線發生問題".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void leavingANewsListBeforeItsAnswerKeepsTheAppRunning() throws Exception {
		MetroShareActivity a = news();
		MusicReplayTest.leaveBeforeTheAnswer(a, rows(a, R.id.news_cat_list_table).getChildAt(0), () -> assertTrue(top(a) instanceof NewsListsFragement));
		// Once the user has left, the screen shown still holds seven rows across its category and
		// sponsor tables.
		assertEquals(7, rows(a, R.id.news_cat_list_table).getChildCount() + rows(a, R.id.news_dynamic_list_table).getChildCount());
	}

	AlertDialog share(MetroShareActivity a, int way) {
		page(a).findViewById(R.id.news_details_share).performClick();
		// In the share dialog the items are 0 for Facebook, 1 for Twitter and 2 for e-mail, as the
		// tests below use them.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(way);
		// Idling runs the item's handler, so a dialog it opens is the latest one when it is read.
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void sharesANewsItemToFacebookTwitterAndEmail() throws Exception {
		MetroShareActivity a = openItem();
		String done = a.getString(R.string.posting_item_done);

		share(a, 0);
		until(() -> done.equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(StandInServerProcess.log().contains("link=http://www.radio.example/news/local-1.html, message=請閱讀, name=新城音樂娛樂-港鐵新線下月通車"));

		// Resetting stops the next wait for the done toast from matching the toast left by
		// Facebook.
		ShadowToast.reset();
		AlertDialog box = share(a, 1);
		EditText field = (EditText) shadowOf(box).getView();
		assertEquals("港鐵新線下月通車\nhttp://www.radio.example/news/local-1.html", field.getText().toString());
		// The nanoTime suffix lets the log check match only this run's tweet.
		String tweet = "港鐵 " + System.nanoTime();
		field.setText(tweet);
		box.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// no token yet: OAuthHelper loads the authorize page, which the agreeing user's stand-in redirects to the callback
		until(() -> AppStart.Renderer.LOADS.stream().anyMatch(l -> ((String) l[1]).startsWith(Constants.TWITTER_AUTHORIZE_URL)));
		// Each entry in LOADS holds the WebView and the URL it loaded; the first load of the
		// authorize URL is used.
		Object[] load = AppStart.Renderer.LOADS.stream().filter(l -> ((String) l[1]).startsWith(Constants.TWITTER_AUTHORIZE_URL)).findFirst().get();
		HttpURLConnection page = (HttpURLConnection) new URL((String) load[1]).openConnection();
		// The redirect is not followed, so its Location header, the callback URL, can be given to
		// the WebViewClient as a page navigation would give it.
		page.setInstanceFollowRedirects(false);
		WebView web = (WebView) load[0];
		// The client has to claim the callback URL, returning true, which completes the OAuth
		// sign-in and lets the tweet be posted.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, page.getHeaderField("Location")));
		until(() -> done.equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(StandInServerProcess.log().contains("tweet: " + tweet));

		share(a, 2);
		Intent chooser = shadowOf(a).getNextStartedActivity();
		// Sharing by e-mail starts a chooser, and the send intent travels inside it as
		// EXTRA_INTENT.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("新城音樂娛樂", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("港鐵新線下月通車\n14/12/2026 08:30\n<p>新鐵路線下月通車，沿線設五個車站。</p><p>首兩星期車費半價。</p>\nhttp://www.radio.example/news/local-1.html",
				mail.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void sharesTheLifeFeaturedPostWithItsLinkToFacebook() throws Exception {
		StandInServerProcess.ensureRunning();
		// Mode 3 opens the Life tab, whose fragments are tagged "3".
		MetroShareActivity a = MusicReplayTest.mainScreen(new Intent().putExtra("mode", 3)).get();
		until(() -> !text(top(a, "3").getView(), R.id.life_cat_list_title).isEmpty());
		String title = text(top(a, "3").getView(), R.id.life_cat_list_title);
		top(a, "3").getView().findViewById(R.id.switcher).performClick();
		// The details screen counts as loaded once it shows the same title as the featured post.
		until(() -> top(a, "3") instanceof LifeFeatureDetailsFragment && title.equals(text(top(a, "3").getView(), R.id.life_cat_list_title)));
		String link = ((LifeFeatureDetailsFragment) top(a, "3")).share_url; // from the post's details
		top(a, "3").getView().findViewById(R.id.life_details_share).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		until(() -> a.getString(R.string.posting_item_done).equals(ShadowToast.getTextOfLatestToast()));
		// In the Java literal "\\n" is a backslash followed by n, so the log holds the caption
		// with an escaped newline after the title.
		assertTrue(link.startsWith("http") && StandInServerProcess.log().contains("{caption=" + title + "\\n"));
		assertTrue(StandInServerProcess.log().contains("link=" + link + ", message=請閱讀, name=新城娛樂-生活小百科"));
	}
}
