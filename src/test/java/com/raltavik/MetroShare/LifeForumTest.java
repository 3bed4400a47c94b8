/*
 * Exercises the Life tab (mode 3) of MetroShareActivity against the server started by
 * StandInServerProcess. Helpers find the fragment under tag "3", find table rows by a cell's text,
 * wait for pages and intents by polling with until, and drive the filter popups, the rating
 * dialog, the login round trip and the comment page. Tests move from the category list to a
 * category's posts, the details pager, rating, comments and new posts. They check the screens and
 * the server's log, whose lines record what the app sent.
 */
package com.raltavik.MetroShare;

import static com.raltavik.MetroShare.LoginPageActivityTest.until;
import static com.raltavik.MetroShare.MusicReplayTest.table;
import static com.raltavik.MetroShare.MusicReplayTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TableLayout;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The Life forum's categories and featured post, a category's posts and their pager, rating, comments. */
@RunWith(RobolectricTestRunner.class)
public class LifeForumTest {

	/**
	 * Closes the main screens the test opened, so each test starts from a fresh
	 * MetroShareActivity.
	 */
	@After
	public void close() throws Exception { MusicReplayTest.closeMainScreens(); }

	/**
	 * These are the view ids holding a post's title in a list row and a comment's text in a
	 * comment row.
	 */
	static final int POST = R.id.life_list_list_cell_program_name, COMMENT = R.id.life_details_comment_list_cell_content;

	/**
	 * The Life tab's fragments are added under tag "3", the same number as the tab's mode. This
	 * returns whichever one is current, which changes as the tests navigate.
	 */
	static Fragment top(MetroShareActivity main) { return main.getSupportFragmentManager().findFragmentByTag("3"); }

	/** The row of the table whose view id shows the text, or null. */
	static View row(TableLayout t, int id, String text) {
		// Comparing with text.equals tolerates a row whose cell has no text. Only the first
		// matching row is returned.
		for (int i = 0; i < t.getChildCount(); i++) if (text.equals(text(t.getChildAt(i), id))) return t.getChildAt(i);
		return null;
	}

	/**
	 * Runs everything due on the main looper now, without letting time pass.
	 */
	static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

	/** The Life tab's post list of a category. */
	static TableLayout posts(MetroShareActivity main, String category) throws Exception {
		// Waits for the category table, then clicks the category's row. A missing category fails
		// with a NullPointerException, because row returns null.
		row(table(main, "3", LifeCategoryFragment.class, R.id.life_cat_left_table, 3), R.id.life_cat_list_cell_title, category).performClick();
		return table(main, "3", LifeListFragment.class, R.id.life_list_list_table, -1);
	}

	/** Back from the details to the list, once the list has reloaded. */
	static void back(MetroShareActivity main) throws Exception {
		main.removeFragmentByBack();
		// The loading dialog must be closed too, because the list reloads after a back navigation.
		// getLatestDialog must therefore already have a dialog.
		until(() -> top(main) instanceof LifeListFragment && !ShadowDialog.getLatestDialog().isShowing());
	}

	/** The page of the details pager that shows the post, once loaded. */
	static View page(MetroShareActivity main, String title) throws Exception {
		// A one-element array is used because the lambda cannot assign a local variable.
		View[] found = new View[1];
		until(() -> {
			// While the details are still loading, the top fragment may not be
			// LifeDetailsFragment. The pager is then null, the loop does nothing, and polling goes
			// on.
			ViewPager pager = top(main) instanceof LifeDetailsFragment ? ((LifeDetailsFragment) top(main)).mViewPager : null;
			for (int i = 0; pager != null && i < pager.getChildCount(); i++)
				if (title.equals(text(pager.getChildAt(i), R.id.life_details_title))) found[0] = pager.getChildAt(i);
			return found[0] != null;
		});
		return found[0];
	}

	static Intent started(Activity a, String action) throws Exception {
		Intent[] got = new Intent[1];
		until(() -> {
			// Every queued intent is drained, and the last one with the action is kept.
			for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; ) if (action.equals(i.getAction())) got[0] = i;
			return got[0] != null;
		});
		return got[0];
	}

	/** Opens the filter's menu and picks the entry. */
	static void pick(Button filter, String entry) {
		filter.performClick();
		idle();
		// The menu is the latest popup window the application showed, and its entries are the
		// children of R.id.tracks.
		ViewGroup tracks = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.tracks);
		// Every entry whose title matches is clicked, not just the first.
		for (int i = 0; i < tracks.getChildCount(); i++) if (entry.equals(text(tracks.getChildAt(i), R.id.tv_title))) tracks.getChildAt(i).performClick();
	}

	/** The activity the app started for a result is the login page: logs in there and hands its result back. */
	static void logIn(MetroShareActivity main, String user, String password) throws Exception {
		// The action that needs a login must have started the login page as its next activity, or
		// the class-name check fails.
		Intent login = shadowOf(main).getNextStartedActivity();
		assertEquals(LoginPageActivity.class.getName(), login.getComponent().getClassName());
		LoginPageActivity page = LoginPageActivityTest.login(Robolectric.buildActivity(LoginPageActivity.class, login).setup().get(), user, password);
		until(page::isFinishing);
		// The app is handed RESULT_OK as if the login page had returned it, so the screen
		// continues the action that asked for the login.
		shadowOf(main).receiveResult(login, Activity.RESULT_OK, null);
		idle();
	}

	@Test
	public void categoriesAndTheFeaturedPostWithItsMediaAndMerchants() throws Exception {
		MetroShareActivity main = MusicReplayTest.open(3);
		TableLayout cats = table(main, "3", LifeCategoryFragment.class, R.id.life_cat_left_table, 3);
		// Index 1 is the second category row.
		assertEquals("旅遊", text(cats.getChildAt(1), R.id.life_cat_list_cell_title));
		LifeCategoryFragment category = (LifeCategoryFragment) top(main);
		// The switcher moves to child 1 once the featured post has loaded.
		until(() -> category.detailsSwitcher.getDisplayedChild() == 1);
		View post = category.getView();
		assertEquals("北海道雪祭攻略", text(post, R.id.life_cat_list_title));
		TableLayout merchants = post.findViewById(R.id.life_details_mer_table), media = post.findViewById(R.id.life_details_media_table);
		assertEquals("北國旅行社", text(merchants.getChildAt(2), R.id.mer_list_cell_content));
		// Three media rows. The clicks below use 0 as the image, 1 as the audio and 2 as the
		// video.
		assertEquals(3, media.getChildCount());

		media.getChildAt(1).findViewById(R.id.media_list_cell_pic).performClick(); // audio: in the live panel
		// The audio plays in the shared player, so the test waits for main.mediaLink to hold the
		// file's link and for the title to show the post.
		until(() -> main.mediaLink.equals("http://www.radio-host.example/media/post104_guide.mp3"));
		assertEquals("北海道雪祭攻略", main.txt_player_title.getText().toString());
		media.getChildAt(2).findViewById(R.id.media_list_cell_pic).performClick(); // video: the phone's viewer
		assertEquals("http://www.radio-host.example/media/post104_festival.mp4", started(main, Intent.ACTION_VIEW).getDataString());

		// Clicking the featured post's switcher opens its full details as a new top fragment, and
		// the test waits for that fragment's own switcher to show child 1.
		category.detailsSwitcher.performClick();
		until(() -> top(main) instanceof LifeFeatureDetailsFragment && ((LifeFeatureDetailsFragment) top(main)).detailsSwitcher.getDisplayedChild() == 1);
		View details = top(main).getView();
		assertEquals("二月去最好，記得帶冰爪。", text(details, R.id.life_cat_list_content));
		// The third entry of the share dialog's list must be the email option.
		assertEquals(main.getString(R.string.email), text(MusicReplayTest.click(details.findViewById(R.id.life_details_share)).getListView().getChildAt(2), R.sharing_list_item.txtDecsription));
		// The dialog is dismissed before the image is clicked, so the next lookups do not land on
		// it.
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		((TableLayout) details.findViewById(R.id.life_details_media_table)).getChildAt(0).findViewById(R.id.media_list_cell_pic).performClick();
		// The image is handed to the phone's viewer with its link as the intent data.
		assertEquals("http://www.radio-host.example/img/post104_snow.png", started(main, Intent.ACTION_VIEW).getDataString());
	}

	@Test
	public void postsPagerAndBothFiltersReloadTheList() throws Exception {
		MetroShareActivity main = MusicReplayTest.open(3);
		TableLayout posts = posts(main, "美食");
		row(posts, POST, "灣仔老字號蝦餃").performClick();
		page(main, "灣仔老字號蝦餃");
		ViewPager pager = ((LifeDetailsFragment) top(main)).mViewPager;
		// Paging forward by one must bring in the next post, and the test waits until that page is
		// laid out.
		pager.setCurrentItem(pager.getCurrentItem() + 1);
		page(main, "家常小炒牛河");
		pager.setCurrentItem(pager.getCurrentItem() + 1); // a page made while the pager moved to its neighbour
		assertEquals("午餐套餐連湯連飲品一百元有找。", text(page(main, "平價牛扒館"), R.id.life_details_content));
		back(main);
		LifeListFragment list = (LifeListFragment) top(main);
		// The subcategory filter reloads the list. The test waits until the other subcategory's
		// post is gone, the chosen one's post is shown, and the second filter is enabled.
		pick(list.subcat_btn, "中菜");
		until(() -> row(posts, POST, "平價牛扒館") == null && row(posts, POST, "家常小炒牛河") != null && list.subsubcat_btn.isEnabled());
		pick(list.subsubcat_btn, "小炒");
		// The second filter narrows the list to exactly one row.
		until(() -> posts.getChildCount() == 1 && row(posts, POST, "家常小炒牛河") != null);
		pick(list.subsubcat_btn, "全部"); // back to all of the subcategory
		until(() -> row(posts, POST, "灣仔老字號蝦餃") != null && row(posts, POST, "家常小炒牛河") != null);
		// Picking 全部 in the second filter keeps the first filter applied, so the post outside it
		// stays out.
		assertNull(row(posts, POST, "平價牛扒館"));
	}

	/** Picks the filter's entry and waits for the list it reloads. */
	static void filter(Button filter, String entry) throws Exception {
		pick(filter, entry);
		// The reload shows a loading dialog, and its closing marks the end of the reload.
		until(() -> !ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void aNewFirstFilterClearsTheSecondForTheListAndNewPosts() throws Exception {
		MetroShareActivity main = MusicReplayTest.open(3);
		// A saved login lets the new-post page open without a login round trip.
		Utils.writeLoginData(main, "metrofan", RC4_Transformer_Self.contentEncrypt("radio123"), "84", "60", "30");
		TableLayout posts = posts(main, "旅遊");
		LifeListFragment list = (LifeListFragment) top(main);
		for (String sub : new String[] {"", "歐洲"}) { // back to 全部, or another subcategory
			filter(list.subcat_btn, "亞洲");
			filter(list.subsubcat_btn, "日本");
			filter(list.subcat_btn, sub.isEmpty() ? "全部" : sub);
			// A new choice in the first filter must reset the second one to 全部.
			assertEquals("全部", list.subsubcat_btn.getText().toString());
			main.findViewById(R.id.life_list_newpost_btn).performClick();
			until(() -> top(main) instanceof ShareNewPostPage && top(main).isResumed());
			// nanoTime keeps the title unique across both rounds and across runs, because posts
			// stay on the server.
			String title = "賞楓 " + System.nanoTime();
			TalentForumTest.write(main, title, "十一月最靚");
			until(() -> top(main) instanceof LifeListFragment && row(posts, POST, title) != null); // the list reloads with the filters shown
			// The log shows what was sent. In the first round it must read "ok: LetsShare/旅遊// "
			// and the title, proving the cleared 日本 was not sent with the post.
			assertTrue(StandInServerProcess.log().contains("ok: LetsShare/旅遊/" + sub + "/ " + title));
		}
	}

	static void rate(MetroShareActivity main, int stars) {
		idle();
		// The rating dialog is the latest AlertDialog, looked up after the looper has run so that
		// it has been shown.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((RatingBar) dialog.findViewById(R.id.reviewStars)).setRating(stars);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void ratingAsksForALoginThenTheReopenedPostShowsTheNewAverage() throws Exception {
		MetroShareActivity main = MusicReplayTest.open(3);
		TableLayout posts = posts(main, "美食");
		row(posts, POST, "平價牛扒館").performClick();
		page(main, "平價牛扒館").findViewById(R.id.life_details_content_rating_btn).performClick();
		// Rating without a saved login opens the login page first, and the rating dialog appears
		// after its result.
		logIn(main, "metrofan", "radio123");
		rate(main, 5);
		until(() -> "評分成功".equals(ShadowToast.getTextOfLatestToast()));
		// The log can hold earlier ratings of post 103 from other runs, so the loop keeps the last
		// match, which belongs to this rating.
		Matcher m = Pattern.compile("rating post 103 by metrofan: 5 -> average ([\\d.]+)").matcher(StandInServerProcess.log());
		String average = null;
		while (m.find()) average = m.group(1);
		// The average is truncated, so an average of 4.5 lights 4 stars.
		int on = (int) Double.parseDouble(average);

		back(main);
		row(posts, POST, "平價牛扒館").performClick();
		View page = page(main, "平價牛扒館");
		int[] stars = { R.id.life_details_rating_1, R.id.life_details_rating_2, R.id.life_details_rating_3, R.id.life_details_rating_4, R.id.life_details_rating_5 };
		for (int i = 0; i < 5; i++) {
			ImageView star = page.findViewById(stars[i]);
			// Star i must be on exactly when i < on. With on = 4, stars 1 to 4 are on and star 5
			// is off.
			assertEquals(i < on, shadowOf(star.getDrawable()).getCreatedFromResId() == R.drawable.share_icon_star_on);
		}
	}

	@Test
	public void ratingRefusedByTheServerShowsItsText() throws Exception {
		MetroShareActivity main = MusicReplayTest.open(3);
		// The login is saved only on the phone. The server does not accept it, so it refuses the
		// rating with its own text.
		Utils.writeLoginData(main, "ghost", RC4_Transformer_Self.contentEncrypt("x"), "84", "60", "30");
		TableLayout posts = posts(main, "美食");
		row(posts, POST, "家常小炒牛河").performClick();
		page(main, "家常小炒牛河").findViewById(R.id.life_details_content_rating_btn).performClick();
		rate(main, 4); // logged in as far as the phone knows: the dialog comes at once
		until(() -> "請先登入會員".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void commentsArrivingAfterTheScreenIsRecreatedAreDropped() throws Exception {
		StandInServerProcess.ensureRunning();
		// The controller is kept so the screen can be recreated in the middle of the load.
		ActivityController<MetroShareActivity> screen = MusicReplayTest.mainScreen(new Intent().putExtra("mode", 3));
		MetroShareActivity main = screen.get();
		row(posts(main, "美食"), POST, "灣仔老字號蝦餃").performClick();
		page(main, "灣仔老字號蝦餃").findViewById(R.id.life_details_content_comment_btn).performClick();
		main.getSupportFragmentManager().executePendingTransactions(); // the comments start to load
		Dialog loading = ShadowDialog.getLatestDialog();
		screen.recreate(); // a configuration change before they arrive
		// The loading dialog must close even though the comments arrive only after the recreate.
		until(() -> !loading.isShowing());
	}

	/** The comment page the list started: types the text and sends it; returns it once it has finished. */
	static Intent leave(MetroShareActivity main, String commentID, String text) throws Exception {
		Intent intent = shadowOf(main).getNextStartedActivity();
		// The CommentID extra is empty for a new comment and holds the comment's id for a reply.
		// All comments here are on post 101.
		assertEquals(commentID, intent.getStringExtra("CommentID"));
		assertEquals("101", intent.getStringExtra("PostID"));
		LifeDetailsLeaveCommentPage page = Robolectric.buildActivity(LifeDetailsLeaveCommentPage.class, intent).setup().get();
		((EditText) page.findViewById(R.id.editText1)).setText(text);
		page.findViewById(R.id.submit_btn).performClick();
		// The page finishes only once the server has accepted the comment, and the toast confirms
		// that.
		until(page::isFinishing);
		assertEquals("留言成功", ShadowToast.getTextOfLatestToast());
		return intent;
	}

	@Test
	public void commentThenTheOwnersReplyShowInTheListAndAnEmptyOneIsNotSent() throws Exception {
		MetroShareActivity main = MusicReplayTest.open(3);
		row(posts(main, "美食"), POST, "灣仔老字號蝦餃").performClick();
		page(main, "灣仔老字號蝦餃").findViewById(R.id.life_details_content_comment_btn).performClick();
		TableLayout comments = table(main, "3", LifeDetailsCommentFragment.class, R.id.life_details_comment_list_table, -1);
		View answered = row(comments, COMMENT, "聽日即刻去試！"), open = row(comments, COMMENT, "蝦要新鮮先至爽口。");
		assertEquals("記得早啲去呀", text(answered, R.id.life_details_comment_list_cell_reply_content));
		// The reply button is hidden on a comment whose post the user does not own.
		assertEquals(View.GONE, open.findViewById(R.id.life_details_comment_list_cell_reply_btn).getVisibility()); // not the owner: no reply

		main.findViewById(R.id.life_details_newcomment_btn).performClick();
		logIn(main, "metrofan", "radio123");
		// After the login, the comment page is the next started activity.
		Intent empty = shadowOf(main).getNextStartedActivity();
		LifeDetailsLeaveCommentPage emptyPage = Robolectric.buildActivity(LifeDetailsLeaveCommentPage.class, empty).setup().get();
		// The log's length marks where this step begins, so only newer lines are searched.
		int logged = StandInServerProcess.log().length();
		emptyPage.findViewById(R.id.submit_btn).performClick();
		idle();
		// An empty comment keeps the page open and sends nothing to the server.
		assertFalse(emptyPage.isFinishing());
		assertFalse(StandInServerProcess.log().substring(logged).contains("comment on post"));
		// The empty attempt is cancelled back to the screen before the real comment.
		shadowOf(main).receiveResult(empty, Activity.RESULT_CANCELED, null);

		main.findViewById(R.id.life_details_newcomment_btn).performClick();
		// currentTimeMillis makes the comment and reply unique across runs.
		String text = "試過 " + System.currentTimeMillis(), reply = "多謝 " + System.currentTimeMillis();
		shadowOf(main).receiveResult(leave(main, "", text), Activity.RESULT_OK, null);
		until(() -> row(comments, COMMENT, text) != null);
		// A reply button is still hidden on another user's comment.
		assertEquals(View.GONE, row(comments, COMMENT, "聽日即刻去試！").findViewById(R.id.life_details_comment_list_cell_reply_btn).getVisibility());
		row(comments, COMMENT, text).findViewById(R.id.life_details_comment_list_cell_reply_btn).performClick(); // the owner replies
		// The id of the new comment comes from the fragment's loaded list, matched by content,
		// because the row does not show it.
		String commentID = ((LifeDetailsCommentFragment) top(main)).comment_List.stream().filter(c -> text.equals(c.getContent())).findFirst().get().getID();
		shadowOf(main).receiveResult(leave(main, commentID, reply), Activity.RESULT_OK, null);
		until(() -> reply.equals(text(row(comments, COMMENT, text), R.id.life_details_comment_list_cell_reply_content)));
	}
}
