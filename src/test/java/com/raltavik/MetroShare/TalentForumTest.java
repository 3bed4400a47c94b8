/*
 * Drives the Talent tab, tagged "4", and new posts in the Talent and Life tabs against the server
 * that StandInServerProcess runs. Helpers from LifeForumTest and MusicReplayTest find tables and
 * rows and wait on them. page searches the details pager for the post's page, and attach and write
 * work the new-post screen. The post tests note the server log's length first and read only what
 * was added after it, then check the uploads and submits they caused. ShadowAudioRecord's source
 * stands in for the microphone and is cleared after every test.
 */
package com.raltavik.MetroShare;

import static com.raltavik.MetroShare.LifeForumTest.idle;
import static com.raltavik.MetroShare.LifeForumTest.pick;
import static com.raltavik.MetroShare.LifeForumTest.row;
import static com.raltavik.MetroShare.LoginPageActivityTest.until;
import static com.raltavik.MetroShare.MusicReplayTest.table;
import static com.raltavik.MetroShare.MusicReplayTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.TableLayout;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;

/** The Talent tab, a new post with a recorded clip, and new posts whose attachment came to nothing. */
@RunWith(RobolectricTestRunner.class)
public class TalentForumTest {

	/**
	 * The same cell id holds a post's title in both the Talent and the Life post tables.
	 */
	static final int POST = R.id.life_list_list_cell_program_name;

	static Fragment top(MetroShareActivity main, String tab) { return main.getSupportFragmentManager().findFragmentByTag(tab); }

	/** The page of the Talent tab's details pager that shows the post, once loaded. */
	static View page(MetroShareActivity main, String title) throws Exception {
		View[] found = new View[1];
		until(() -> {
			// The pager fills in asynchronously, so the search is retried until one of its child
			// pages shows the title, whichever position that page holds.
			ViewPager pager = top(main, "4") instanceof LifeDetailsFragment ? ((LifeDetailsFragment) top(main, "4")).mViewPager : null;
			for (int i = 0; pager != null && i < pager.getChildCount(); i++)
				if (title.equals(text(pager.getChildAt(i), R.id.life_details_title))) found[0] = pager.getChildAt(i);
			return found[0] != null;
		});
		return found[0];
	}

	@After
	public void tearDown() throws Exception {
		// Clearing the audio source keeps the tone from reaching a later test's recording.
		ShadowAudioRecord.clearSource();
		MusicReplayTest.closeMainScreens();
	}

	@Test
	public void categoriesFeaturedPostItsCommentsAndAFilteredList() throws Exception {
		MetroShareActivity main = MusicReplayTest.open(4);
		TableLayout cats = table(main, "4", TalentCategoryFrangment.class, R.id.talent_cat_left_table, 3);
		TalentCategoryFrangment category = (TalentCategoryFrangment) top(main, "4");
		// The featured title is read only once the switcher shows its second child.
		until(() -> category.detailsSwitcher.getDisplayedChild() == 1);
		assertEquals("翻唱《晴天街角》", text(category.getView(), R.id.talent_cat_list_title));

		category.detailsSwitcher.performClick();
		until(() -> top(main, "4") instanceof TalentFeatureDetailsFragment && ((TalentFeatureDetailsFragment) top(main, "4")).detailsSwitcher.getDisplayedChild() == 1);
		View share = top(main, "4").getView().findViewById(R.id.life_details_share);
		// The share dialog is opened, and its second row's label is checked against the Twitter
		// string.
		assertEquals(main.getString(R.string.twitter), text(MusicReplayTest.click(share).getListView().getChildAt(1), R.sharing_list_item.txtDecsription));
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		top(main, "4").getView().findViewById(R.id.life_details_content_comment_btn).performClick(); // in the Talent tab, above the post
		TableLayout comments = table(main, "4", LifeDetailsCommentFragment.class, R.id.life_details_comment_list_table, -1);
		assertEquals("多謝支持！", text(row(comments, R.id.life_details_comment_list_cell_content, "好好聽！"), R.id.life_details_comment_list_cell_reply_content));
		main.removeFragmentByBack();
		until(() -> top(main, "4") instanceof TalentFeatureDetailsFragment);
		main.removeFragmentByBack();
		// Two backs return to the same category fragment instance, so its table cats can be used
		// again.
		until(() -> top(main, "4") == category);

		row(cats, R.id.life_cat_list_cell_title, "音樂廳").performClick();
		TableLayout posts = table(main, "4", TalentListFragment.class, R.id.talent_list_list_table, -1);
		until(() -> row(posts, POST, "結他自彈自唱") != null && row(posts, POST, "翻唱《晴天街角》") != null);
		pick(((TalentListFragment) top(main, "4")).subcat_btn, "樂器");
		// After the filter only the matching post is left.
		until(() -> posts.getChildCount() == 1 && row(posts, POST, "結他自彈自唱") != null);
		row(posts, POST, "結他自彈自唱").performClick();
		assertEquals("練咗三個月。", text(page(main, "結他自彈自唱"), R.id.life_details_content));
	}

	/** Taps the attach button and the entries of the dialogs it opens. */
	static void attach(MetroShareActivity main, String... entries) {
		main.findViewById(R.id.share_newpost_attach_btn).performClick();
		for (String entry : entries) {
			idle();
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			// Dialog items are compared with equals against the entry strings; an entry that
			// matches nothing is skipped without any error.
			for (int i = 0; i < d.getListView().getAdapter().getCount(); i++) if (entry.equals(d.getListView().getAdapter().getItem(i))) shadowOf(d).clickOnItem(i);
		}
	}

	static void write(MetroShareActivity main, String title, String content) {
		((EditText) main.findViewById(R.id.share_newpost_title_txtBox)).setText(title);
		((EditText) main.findViewById(R.id.share_newpost_txtBox)).setText(content);
		// The post button checks the fields before it sends anything.
		main.findViewById(R.id.share_newpost_btn).performClick();
	}

	@Test
	public void recordedClipIsPostedAndTheListShowsThePostWithItsAudio() throws Exception {
		// Each read fills n samples of 8000 times sin(2π·440·t/44100) and sleeps n/44100 seconds,
		// so reading 4410 samples takes about 100 ms. That keeps the recorded length close to the
		// time spent recording.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() { // a 440 Hz tone at a microphone's pace
			// t keeps counting across reads, so the wave has no break between buffers.
			long t;

			@Override public int readInShortArray(short[] a, int off, int n, boolean blocking) {
				for (int i = 0; i < n; i++) a[off + i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * t++ / 44100.0));
				try { Thread.sleep(n * 1000L / 44100); } catch (InterruptedException e) { }
				return n;
			}
		});
		MetroShareActivity main = MusicReplayTest.open(4);
		row(table(main, "4", TalentCategoryFrangment.class, R.id.talent_cat_left_table, 3), R.id.life_cat_list_cell_title, "音樂廳").performClick();
		TableLayout posts = table(main, "4", TalentListFragment.class, R.id.talent_list_list_table, -1);
		TalentListFragment list = (TalentListFragment) top(main, "4");
		LifeForumTest.filter(list.subcat_btn, "樂器");
		LifeForumTest.filter(list.subsubcat_btn, "結他"); // no post of its own
		// No post is filed under that sub-subcategory, so the table is empty.
		assertEquals(0, posts.getChildCount());
		LifeForumTest.filter(list.subsubcat_btn, "全部"); // all of 樂器 again
		assertTrue(row(posts, POST, "結他自彈自唱") != null);
		LifeForumTest.filter(list.subsubcat_btn, "結他");
		LifeForumTest.filter(list.subcat_btn, "唱歌"); // the second filter starts again at 全部 for the post below
		until(() -> row(posts, POST, "結他自彈自唱") == null);
		main.findViewById(R.id.talent_list_newpost_btn).performClick();
		LifeForumTest.logIn(main, "metrofan", "radio123"); // then the list asks for a new post id
		until(() -> top(main, "4") instanceof ShareNewPostPage && top(main, "4").isResumed());

		// Only log entries written after this point are checked, so earlier tests' posts do not
		// count.
		int logged = StandInServerProcess.log().length();
		// An empty content is refused on the phone with a toast.
		write(main, "清唱", ""); // refused on the phone
		assertEquals("請填寫主題及內容", ShadowToast.getTextOfLatestToast());

		attach(main, "聲音", "即時錄音");
		// The recorder is launched for a result, so the test builds it from that intent and later
		// hands its result back to main by hand.
		IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
		AudioRecorderPage recorder = Robolectric.buildActivity(AudioRecorderPage.class, asked.intent).setup().get();
		recorder.findViewById(R.id.btn_record).performClick();
		// Recording runs for a second between the two taps.
		Thread.sleep(1000);
		recorder.findViewById(R.id.btn_record).performClick();
		recorder.findViewById(R.id.accept_back).performClick();
		shadowOf(main).receiveResult(asked.intent, shadowOf(recorder).getResultCode(), shadowOf(recorder).getResultIntent());
		assertEquals(View.VISIBLE, main.findViewById(R.id.share_newpost_attachImg_del).getVisibility());

		String title = "清唱 " + System.currentTimeMillis();
		write(main, title, "即興");
		until(() -> top(main, "4") instanceof TalentListFragment && row(posts, POST, title) != null);
		assertEquals("發表成功", ShadowToast.getTextOfLatestToast());
		String log = StandInServerProcess.log().substring(logged);
		// Splitting on "submit post" and subtracting one counts the submits, and exactly one must
		// be found.
		assertEquals(1, log.split("submit post").length - 1);
		// The back-reference \1 makes the upload and the submit carry the same post id, with the
		// clip's file name prefixed by that id and filed under the category and filter chosen
		// above.
		assertTrue(log, log.matches("(?s).*upload post (\\d+) by metrofan: \\1_MetroSharetmpAudio.mp3 \\(audio/mpeg.*submit post \\1 ok: YesICan/音樂廳/唱歌/ .*"));

		row(posts, POST, title).performClick();
		TableLayout media = page(main, title).findViewById(R.id.life_details_media_table);
		assertEquals(1, media.getChildCount());
		media.getChildAt(0).findViewById(R.id.media_list_cell_pic).performClick(); // plays in the live panel
		// Tapping the clip sets main's mediaLink, which ends with the uploaded file name.
		until(() -> main.mediaLink.endsWith("_MetroSharetmpAudio.mp3"));
		assertEquals(title, main.txt_player_title.getText().toString());
	}

	@Test
	public void afterACancelledOrFailedPhotoTheTextAlonePostsAndThePageCloses() throws Exception {
		// A content provider is registered under the MediaStore authority, so camera and gallery
		// queries get an answer.
		Robolectric.setupContentProvider(AppStart.Media.class, android.provider.MediaStore.AUTHORITY); // the phone's media store
		MetroShareActivity main = MusicReplayTest.open(3);
		// The login is written directly to saved data, so the new-post button needs no login page.
		Utils.writeLoginData(main, "metrofan", RC4_Transformer_Self.contentEncrypt("radio123"), "84", "60", "30");
		TableLayout posts = LifeForumTest.posts(main, "家居");
		int logged = StandInServerProcess.log().length();
		// The first pass cancels the camera, and the second answers OK.
		for (boolean cancel : new boolean[] {true, false}) {
			main.findViewById(R.id.life_list_newpost_btn).performClick();
			until(() -> top(main, "3") instanceof ShareNewPostPage && top(main, "3").isResumed());
			attach(main, "相片", "即時拍照");
			IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
			assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
			// the camera app is left, or answers OK with no photo where it was asked to write one
			new File(Environment.getExternalStorageDirectory(), "MetroSharetmpPic.jpg").delete();
			shadowOf(main).receiveResult(camera.intent, cancel ? Activity.RESULT_CANCELED : Activity.RESULT_OK, null);
			// Only the OK case, which finds no file, shows the error toast.
			if (!cancel) assertEquals("發生錯誤", ShadowToast.getTextOfLatestToast());
			String title = "收納 " + System.nanoTime();
			write(main, title, "床底");
			until(() -> top(main, "3") instanceof LifeListFragment && row(posts, POST, title) != null);
			assertEquals("發表成功", ShadowToast.getTextOfLatestToast());
		}
		// Neither pass may have uploaded an attachment.
		assertFalse(StandInServerProcess.log().substring(logged).contains("upload post"));
	}
}
