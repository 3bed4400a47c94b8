/*
 * A central table of the app's ad codes, service keys, tab codes, font sizes and colors, plus
 * builders that join a base service URL, an endpoint name and a query string. Nothing is fetched
 * here; the handler classes pass these strings to their HTTP requests. Each builder encodes with
 * enc only some of its parameters, and the others go in exactly as passed.
 */
package com.raltavik.MetroShare;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class Constants {

	// Ad codes of the ad server (banner, popup for screens under 640 px, popup for wider ones)
	public static final String AD_BANNER_CODE = "MS-BANNER-01";
	public static final String POPUP_CODE = "MS-POPUP-320";
	public static final String POPUP_X2_CODE = "MS-POPUP-640";

	public static final String COMSCORE_APPNAME = "MetroShare";
	public static final String C2DM_EMAIL = "push@radio.example";
	public static final String PUSH_BROADCAST_NAME = "com.raltavik.MetroShare.PUSH_MESSAGE";
	public static final String facebook_appID = "100000000000001";
	public static final String share_icon_link = "http://www.radio.example/img/share_icon.png";

	public static final String TWITTER_CONSUMER_KEY = "standin-consumer-key";
	public static final String TWITTER_CONSUMER_SECRET = "standin-consumer-secret";
	public static final String TWITTER_CALLBACK_URL = "http://www.radio.example/twitter_callback";
	public static final String TWITTER_REQUEST_TOKEN_URL = "http://api.twitter.example/oauth/request_token";
	public static final String TWITTER_ACCESS_TOKEN_URL = "http://api.twitter.example/oauth/access_token";
	public static final String TWITTER_AUTHORIZE_URL = "http://api.twitter.example/oauth/authorize";
	public static final String TWITTER_REST_BASE_URL = "http://api.twitter.example/1.1/";

	// Tab codes of the sponsor archive on the news, music and replay home screens
	public static final String NEWS_TABCODE = "NewsHome";
	public static final String MUSIC_TABCODE = "MusicHome";
	public static final String ARCHIVE_TABCODE = "ArchiveHome";

	// Rolling text code of each tab, by tab index (news, music, life, talent, replay)
	public static final String[] RollingTextTab = { "NEWS", "MUSIC", "SHARE", "TALENT", "ARCHIVE" };

	// Text sizes (sp) the font button steps through; index 0 is the default
	public static final float[] FONTSize = { 16f, 18f, 20f, 23f };

	/**
	 * Opaque ARGB color ints (high byte 0xFF); the start and end fields come in pairs.
	 */
	public static final int tabbar_content_bg_start_color = 0xFFFFFFFF;
	public static final int tabbar_content_bg_end_color = 0xFFF2EEE4;
	public static final int title_bar_stroke_color_code = 0xFFB0B0B0;
	public static final float title_bar_gradient_corners = 6f;

	public static final int settings_titlebar_start_color = 0xFF5A5A5A;
	public static final int settings_titlebar_end_color = 0xFF2E2E2E;
	public static final int settings_btn_login_color = 0xFF3C8D2F;
	public static final int settings_btn_logout_color = 0xFFC0392B;
	public static final int player_highlight_color = 0xFFFFC20E;
	public static final int hs_indecies_up_color = 0xFF2EAD4B;
	public static final int hs_indecies_down_color = 0xFFE0302F;
	public static final int news_title_bar_start_color = 0xFF3D7FCF;
	public static final int news_title_bar_end_color = 0xFF1F5AA0;
	public static final int music_title_bar_start_color = 0xFFF07D2A;
	public static final int music_title_bar_end_color = 0xFFC95A0F;
	public static final int replay_title_bar_start_color = 0xFF8E5CC4;
	public static final int replay_title_bar_end_color = 0xFF633A96;
	/**
	 * Parallel arrays of four entries each: index i of life_cat_startcolor goes with index i of
	 * life_cat_endcolor, so both arrays must change together.
	 */
	public static final int[] life_cat_startcolor = { 0xFFEC4E8C, 0xFF3FB0C9, 0xFF8BC34A, 0xFFF5A623 };
	public static final int[] life_cat_endcolor = { 0xFFC93470, 0xFF2A8AA0, 0xFF689F38, 0xFFD4880F };

	/**
	 * Every address builder appends to one of these two bases, which end in a slash so the
	 * endpoint name can follow directly.
	 */
	static final String SERVICE = "http://www.radio.example/MobileService/";
	static final String SHARE_SERVICE = "http://www.radio-host.example/ShareApp/Services/";

	// Query values the callers pass unencoded; those they encode themselves are used as they are.
	private static String enc(String value) {
		try {
			return value == null ? "" : URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}

	// The password goes in the POST body (field "pwd"), not in the address.
	public static String getLoginAddress(String user) {
		return SERVICE + "Login.ashx?uid=" + user;
	}

	/**
	 * Addresses with no query string are the bare base plus the endpoint name.
	 */
	public static String getWeatherAddress() {
		return SERVICE + "Weather.ashx";
	}

	/**
	 * appVer is a number and needs no encoding; the three strings go in exactly as passed.
	 */
	public static String getDeviceInfoAddress(String regID, String devModel, String osVersion, int appVer) {
		return SERVICE + "DeviceRegister.ashx?regid=" + regID + "&model=" + devModel + "&os=" + osVersion + "&appver=" + appVer;
	}

	public static String getACNielsonCodeAddress(String eventID, String rnd, String deviceID) {
		return SERVICE + "ACNielsen.ashx?code=" + enc(eventID) + "&rnd=" + enc(rnd) + "&did=" + enc(deviceID);
	}

	public static String getHSAddress() {
		return SERVICE + "HSIndex.ashx";
	}

	public static String getRollingTextAddress(String lang) {
		return SERVICE + "RollingText.ashx?lang=" + enc(lang);
	}

	public static String getLiveStreamingAddress(String lang) {
		return SERVICE + "LiveStreaming.ashx?lang=" + enc(lang);
	}

	public static String getProgramTimeTable(String lang, String date, String channel) {
		return SERVICE + "ProgramTable.ashx?lang=" + enc(lang) + "&date=" + enc(date) + "&channel=" + enc(channel);
	}

	/**
	 * The channel arrives already encoded by GetCurrentPlayingProgramXMLHandler, so only lang is
	 * encoded here.
	 */
	public static String getCurrentPlayingAddress(String channel, String lang) {
		return SERVICE + "NowPlaying.ashx?channel=" + channel + "&lang=" + enc(lang);
	}

	public static String getNewsCatAddress(String lang) {
		return SERVICE + "NewsCategories.ashx?lang=" + enc(lang);
	}

	public static String getNewsAddress(String category, String lang) {
		return SERVICE + "News.ashx?cat=" + enc(category) + "&lang=" + enc(lang);
	}

	/**
	 * For example, getSongChartsAddress("en", "12") gives SERVICE +
	 * "SongCharts.ashx?lang=en&week=12".
	 */
	public static String getSongChartsAddress(String lang, String week) {
		return SERVICE + "SongCharts.ashx?lang=" + enc(lang) + "&week=" + enc(week);
	}

	public static String getSponsorArchiveAddress(String lang, String tabcode) {
		return SERVICE + "SponsorArchive.ashx?lang=" + enc(lang) + "&tab=" + enc(tabcode);
	}

	/**
	 * The uid goes in as passed; the date, time and channel are encoded.
	 */
	public static String getProgramArchieveLinkAddress(String user, String date, String time, String channel) {
		return SERVICE + "ArchiveLink.ashx?uid=" + user + "&date=" + enc(date) + "&time=" + enc(time) + "&channel=" + enc(channel);
	}

	/**
	 * Uses the same Categories endpoint as getTalentCatAddress; only the fixed type value differs.
	 */
	public static String getLifeCatAddress() {
		return SHARE_SERVICE + "Categories.ashx?type=LetsShare";
	}

	public static String getTalentCatAddress() {
		return SHARE_SERVICE + "Categories.ashx?type=YesICan";
	}

	/**
	 * mainCategory goes in as passed; type is encoded.
	 */
	public static String getCategoryTreeAddress(String mainCategory, String type) {
		return SHARE_SERVICE + "CategoryTree.ashx?cat=" + mainCategory + "&type=" + enc(type);
	}

	public static String getFeaturedPostAddress() {
		return SHARE_SERVICE + "FeaturedPost.ashx";
	}

	/**
	 * category and parentCategory go in as passed, while type and page are encoded.
	 */
	public static String getPostListAddress(String type, String category, String parentCategory, String page) {
		return SHARE_SERVICE + "PostList.ashx?type=" + enc(type) + "&cat=" + category + "&parent=" + parentCategory + "&page=" + enc(page);
	}

	public static String getPostDetailsAddress(String postID) {
		return SHARE_SERVICE + "PostDetails.ashx?postid=" + enc(postID);
	}

	public static String getPostCommentAddress(String postID) {
		return SHARE_SERVICE + "PostComments.ashx?postid=" + enc(postID);
	}

	/**
	 * No query: GetPostIDXMLHandler posts here with an empty request and reads the id from the XML
	 * reply.
	 */
	public static String getNewPostIDAddress() {
		return SHARE_SERVICE + "NewPostID.ashx";
	}

	public static String getRatingUploadAddress(String postID, String user, String rating) {
		// GetRatingUploadXMLHandler encodes the user before this call; postID and rating are
		// encoded here.
		return SHARE_SERVICE + "RatePost.ashx?postid=" + enc(postID) + "&uid=" + user + "&rating=" + enc(rating);
	}

	public static String getLeaveCommentAddress(String postID, String user, String commentID, String content) {
		// user and content go in as passed, since GetLeaveCommentXMLHandler receives them already
		// URL-encoded. postID and commentID are encoded here, and an empty commentID gives
		// commentid= with no value.
		return SHARE_SERVICE + "LeaveComment.ashx?postid=" + enc(postID) + "&uid=" + user + "&commentid=" + enc(commentID) + "&content=" + content;
	}

	public static String getSubmitNewPost() {
		return SHARE_SERVICE + "SubmitPost.ashx";
	}
}
