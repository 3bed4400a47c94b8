/*
 * Calls each network handler directly against the server that StandInServerProcess starts once for
 * the class, then reads the parsed fields back from the handler. Each handler makes its request
 * inside its ...Handler method and exposes the results through getters afterwards, so a getter
 * means something only after that call; when a request fails, the fields stay null. Tests that
 * write posts, ratings or comments first take a fresh post id so runs don't collide, and the ping
 * test checks the server's own log.
 */
package com.raltavik.MetroShare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The data-layer handlers against the stand-in server (started here when it is not running). */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

	@BeforeClass
	public static void startServer() throws Exception {
		// Runs once before any test in the class, since every handler below needs the server
		// reachable.
		StandInServerProcess.ensureRunning();
	}

	@Test
	public void listsOfNewsChartsAndSchedules() throws Exception {
		GetNewsCatXMLHandler cats = new GetNewsCatXMLHandler();
		cats.GetNewsCatPostHandler();
		assertEquals(5, cats.getResultList().size());
		GetNewsXMLHandler news = new GetNewsXMLHandler();
		// News is fetched by the code of the fourth category, so the test depends on the order in
		// which the server returns categories.
		news.GetNewsPostHandler(cats.getResultList().get(3).getCode());
		assertEquals("恒指早段跌百點", news.getResultList().get(0).getTitle());
		assertTrue(news.getResultList().get(0).getContent().startsWith("<p>"));

		GetSongChartsXMLHandler thisWeek = new GetSongChartsXMLHandler();
		// An empty week asks for the current chart, which the server reports as week 3; "1" asks
		// for an earlier week with its own ranking and three lists.
		thisWeek.GetChartsPostHandler("");
		assertEquals("3", thisWeek.getWeekOfYear());
		assertEquals("霓虹", thisWeek.getResultList().get(0).getSongList().get(0).getSongName());
		GetSongChartsXMLHandler firstWeek = new GetSongChartsXMLHandler();
		firstWeek.GetChartsPostHandler("1");
		assertEquals("晴天街角", firstWeek.getResultList().get(0).getSongList().get(0).getSongName());
		assertEquals(3, firstWeek.getResultList().size());

		GetProgramTableXMLHandler monday = new GetProgramTableXMLHandler(), saturday = new GetProgramTableXMLHandler();
		// Dates go as yyyyMMdd with channel 997; 14 and 19 December 2026 fall on a Monday and a
		// Saturday, whose schedules differ.
		monday.GetProgramTablePostHandler("20261214", "997");
		saturday.GetProgramTablePostHandler("20261219", "997");
		assertEquals(5, monday.getResultList().size());
		assertEquals("周末新聞雜誌", saturday.getResultList().get(1).getName());
		assertEquals("Archive_997_Play", saturday.getArchiveCode());

		GetWeatherXMLHandler weather = new GetWeatherXMLHandler();
		weather.GetWeatherXMLGetHandler();
		assertEquals("24°C", weather.getTemperature());
	}

	@Test
	public void postDetailsWithMediaAndMerchants() throws Exception {
		GetPostDetailsXMLHandler details = new GetPostDetailsXMLHandler();
		details.GetPostDetailsPostHandler("101");
		assertEquals("灣仔老字號蝦餃", details.getTitle());
		assertEquals("metrofan", details.getUserName());
		assertEquals(2, details.getResultList().size());
		assertEquals("video/mp4", details.getResultList().get(1).getContentType());
		assertEquals("$38", details.getMerList().get(0).getPrice());
	}

	@Test
	public void loginAndArchiveLinkCheckThePasswordThatTheirAddressesLeaveOut() throws Exception {
		// the request lines the HTTP client sends, from its header log
		StringBuilder sent = new StringBuilder();
		// The HTTP client logs its request lines and headers under this java.util.logging name at
		// FINE, so lowering the level and attaching a handler exposes what was sent.
		Logger headers = Logger.getLogger("org.apache.http.headers");
		Handler keep = new Handler() {
			public void publish(LogRecord r) { sent.append(r.getMessage()).append('\n'); }
			public void flush() { }
			public void close() { }
		};
		headers.setLevel(Level.FINE);
		headers.addHandler(keep);
		GetLoginXMLHandler right = new GetLoginXMLHandler(), wrong = new GetLoginXMLHandler();
		// The password is passed in the form RC4_Transformer.contentEncrypt produces, and only the
		// matching one earns SUCCESS.
		right.GetLoginXMLGetHandler("metrofan", RC4_Transformer.contentEncrypt("radio123"));
		wrong.GetLoginXMLGetHandler("metrofan", RC4_Transformer.contentEncrypt("radio321"));
		assertEquals("SUCCESS", right.getStatus());
		assertEquals("60", right.getDays104());
		assertEquals("FAIL", wrong.getStatus());
		assertEquals("密碼錯誤", wrong.getError());

		GetProgramArchieveLinkXMLHandler link = new GetProgramArchieveLinkXMLHandler(), refused = new GetProgramArchieveLinkXMLHandler();
		link.GetLinkXMLHandler("metrofan", RC4_Transformer.contentEncrypt("radio123"), "20261214", "1030", "997");
		refused.GetLinkXMLHandler("metrofan", RC4_Transformer.contentEncrypt("radio321"), "20261214", "1030", "997");
		assertEquals("SUCCESS", link.getStatus());
		assertTrue(link.getUrl().endsWith("/997/20261214-1030.mp3"));
		assertEquals("FAIL", refused.getStatus());
		// A refused link leaves the URL null rather than empty.
		assertNull(refused.getUrl());
		headers.removeHandler(keep);
		// A null level makes the logger inherit from its parent again, undoing the FINE set above.
		headers.setLevel(null);
		assertTrue(sent.toString().contains("POST /MobileService/ArchiveLink.ashx?uid=metrofan&"));
		// The archive request keeps uid in its query, but the URL-encoded encrypted password must
		// appear nowhere in the logged request lines or headers.
		assertFalse(sent.toString().contains(URLEncoder.encode(RC4_Transformer.contentEncrypt("radio123"), "UTF-8")));
	}

	@Test
	public void failedRequestsLeaveTheResultsEmpty() throws Exception {
		GetPostDetailsXMLHandler details = new GetPostDetailsXMLHandler();
		// For the unknown id 999999 the handler leaves every result null, not an empty list.
		details.GetPostDetailsPostHandler("999999");
		assertNull(details.getTitle());
		assertNull(details.getResultList());
		GetProgramTableXMLHandler badDate = new GetProgramTableXMLHandler();
		// A dashed date is not the yyyyMMdd form used above, so no list is parsed.
		badDate.GetProgramTablePostHandler("2026-12-14", "997");
		assertNull(badDate.getResultList());
		GetCurrentPlayingProgramXMLHandler noChannel = new GetCurrentPlayingProgramXMLHandler();
		noChannel.GetCurrProgramXMLGetHandler("NOSUCH", "tc");
		assertNull(noChannel.getStatus());
		GetRatingUploadXMLHandler noPost = new GetRatingUploadXMLHandler();
		noPost.RatingGetXMLHandler("999999", "metrofan", "3");
		assertNull(noPost.getSuccess());
	}

	@Test
	public void newPostKeepsItsUploadedMedia() throws Exception {
		// Five known bytes let the download below prove that the upload arrived whole.
		File picture = File.createTempFile("MetroSharetmpPic", ".jpg");
		Files.write(picture.toPath(), new byte[] { 1, 2, 3, 4, 5 });
		String postID = newPost("新店開張", picture);

		GetSharePostXMLHandler list = new GetSharePostXMLHandler();
		// Lists category LetsShare filtered by the same two tags the helper posts with, page 1;
		// the newest post is expected first.
		list.GetPostPostHandler("LetsShare", "點心", "中菜", "1");
		assertEquals(postID, list.getResultList().get(0).getID());
		GetPostDetailsXMLHandler details = new GetPostDetailsXMLHandler();
		details.GetPostDetailsPostHandler(postID);
		assertEquals("新店開張", details.getTitle());
		assertEquals("image/jpeg", details.getResultList().get(0).getContentType());
		// The media URL from the details is fetched directly and must yield the 5 bytes written.
		try (InputStream in = new URL(details.getResultList().get(0).getURL()).openStream()) {
			assertEquals(5, in.readAllBytes().length);
		}
		// An id is used once: a second post under it is refused with the server's text.
		GetSubmitNewPostXMLHandler again = new GetSubmitNewPostXMLHandler();
		// Reuses the id with empty tags; any result other than SUCCESS counts as a refusal.
		again.GetSubmitNewPostResultHandler(postID, "metrofan", "LetsShare", "美食", "", "", "再一次", "內容");
		assertNotEquals("SUCCESS", again.getResult());
	}

	@Test
	public void ratingsAndCommentsShowInLaterAnswers() throws Exception {
		String postID = newPost("評分測試", null);
		// The same user rates twice; the average of 3.0 = (4 + 2) / 2 shows that both ratings
		// count rather than the second replacing the first.
		for (String rating : new String[] { "4", "2" }) {
			GetRatingUploadXMLHandler rate = new GetRatingUploadXMLHandler();
			rate.RatingGetXMLHandler(postID, "listener2", rating);
			assertEquals("SUCCESS", rate.getSuccess());
		}
		GetRatingUploadXMLHandler stranger = new GetRatingUploadXMLHandler();
		stranger.RatingGetXMLHandler(postID, "nobody", "5");
		// An unknown user gets the login-required message in getSuccess instead of SUCCESS.
		assertEquals("請先登入會員", stranger.getSuccess());
		GetPostDetailsXMLHandler details = new GetPostDetailsXMLHandler();
		details.GetPostDetailsPostHandler(postID);
		assertEquals("3.0", details.getAvgRating());

		GetLeaveCommentXMLHandler comment = new GetLeaveCommentXMLHandler();
		// The third argument is the parent comment id, empty for a top-level comment; the body is
		// sent already percent-encoded and is expected back as decoded text.
		comment.LeaveCommentPostHandler(postID, "listener2", "", "%E5%A5%BD%E5%91%B3");
		assertEquals("SUCCESS", comment.getSuccess());
		GetSharePostCommentXMLHandler comments = new GetSharePostCommentXMLHandler();
		comments.GetCommentHandler(postID);
		SharePostCommentItem first = comments.getResultList().get(0);
		assertEquals("好味", first.getContent());
		GetLeaveCommentXMLHandler reply = new GetLeaveCommentXMLHandler();
		// Passing the first comment's id makes this a reply, which is listed nested under that
		// comment.
		reply.LeaveCommentPostHandler(postID, "metrofan", first.getID(), "%E5%A4%9A%E8%AC%9D");
		assertEquals("SUCCESS", reply.getSuccess());
		// The same handler is reused; calling it again replaces its list with the server's current
		// comments.
		comments.GetCommentHandler(postID);
		assertEquals("多謝", comments.getResultList().get(0).getCommentsInCommentList().get(0).getContent());
		assertEquals("metrofan", comments.getResultList().get(0).getCommentsInCommentList().get(0).getUserName());
	}

	@Test
	public void nowPlayingAndPingsReachTheServer() throws Exception {
		GetCurrentPlayingProgramXMLHandler nowPlaying = new GetCurrentPlayingProgramXMLHandler();
		// Channel 1044 in language tc; the test checks only that some status came back.
		nowPlaying.GetCurrProgramXMLGetHandler("1044", "tc");
		assertFalse(nowPlaying.getStatus().isEmpty());

		// nanoTime makes the code unique, so log lines from earlier runs can't satisfy the checks
		// below.
		String code = "Test_" + System.nanoTime();
		Utils.ac_neilson_code(code, RuntimeEnvironment.getApplication());
		GetDeviceInfoXMLHandler device = new GetDeviceInfoXMLHandler();
		device.setRegID("reg-" + code);
		device.setDevModel("robolectric");
		device.setOSVersion("15");
		// All four setters run before GetDeviceInfoPostHandler, which sends the values they set.
		device.setAppVer(1);
		device.GetDeviceInfoPostHandler();
		assertEquals("SUCCESS", device.getGetDeviceInfoXMLHandlerResult());
		// The ac_neilson_code ping may reach the server after this line, so the log is polled for
		// up to 50 × 100 ms = 5 s.
		for (int i = 0; i < 50 && !StandInServerProcess.log().contains("acnielsen code=" + code); i++) {
			Thread.sleep(100);
		}
		assertTrue(StandInServerProcess.log().contains("acnielsen code=" + code));
		assertTrue(StandInServerProcess.log().contains("device regid=reg-" + code + " model=robolectric"));
	}

	@Test
	public void datesAreShownInTheirDisplayForm() {
		// Dashed timestamps become dd/MM/yyyy HH:mm with the seconds dropped, null gives an empty
		// string, and compact yyyyMMdd dates become dd/MM/yyyy.
		assertEquals("14/12/2026 08:30", Utils.dateStrConvertFrom("2026-12-14 08:30:00"));
		assertEquals("", Utils.dateStrConvertFrom(null));
		assertEquals("14/12/2026", Utils.dateStrConvertFrom2("20261214"));
		// ReplayListsFragement's first title is built from a date of zeros, which is shown as it is.
		assertEquals("00000", Utils.dateStrConvertFrom2("00000"));
	}

	/** A new post under a fresh id (with a picture when given), as the new-post page sends it. */
	private static String newPost(String title, File picture) throws Exception {
		GetPostIDXMLHandler id = new GetPostIDXMLHandler();
		// The fresh id comes first because both the upload and the submit are keyed on it.
		id.GetPostIDPostHandler();
		String postID = id.getResult();
		if (picture != null) {
			GetShareUploadXMLHandler upload = new GetShareUploadXMLHandler();
			upload.UploadMediaPostHandler(postID, "metrofan", "ImageVideo", Uri.fromFile(picture).toString(), "jpeg");
			assertEquals("SUCCESS", upload.getSuccess());
		}
		GetSubmitNewPostXMLHandler submit = new GetSubmitNewPostXMLHandler();
		// The post is made under tags 中菜 and 點心, which the listing test filters by.
		submit.GetSubmitNewPostResultHandler(postID, "metrofan", "LetsShare", "美食", "中菜", "點心", title, "內容");
		assertEquals("SUCCESS", submit.getResult());
		return postID;
	}
}
