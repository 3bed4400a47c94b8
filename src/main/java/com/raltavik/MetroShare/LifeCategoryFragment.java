/*
 * Shows a list of life-share categories next to one featured post, and lets the user rate that
 * post. onCreateView wires the views, registers this fragment with MetroShareActivity, and starts
 * GetCategoriesListAsyncTask. When categories arrive, createTable builds the rows and
 * GetFeatureListAsyncTask starts; it picks the featured post, and createPostContent fills the
 * detail views and flips the ViewSwitcher to the filled page. The background tasks write cat_list
 * and featureItem, which click handlers and later tasks read. A finished publish calls
 * onPublishComplete, which reloads only the featured post.
 */
package com.raltavik.MetroShare;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.lorvera.android.view.LorveraInAppBanner;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.util.List;

import org.videolan.vlc.LibVLC;
import org.videolan.vlc.LibVlcException;

/**
 * Implements MetroShareActivity.Callback so the activity can call onPublishComplete after a
 * publish, which refetches the featured post.
 */
public class LifeCategoryFragment extends Fragment implements MetroShareActivity.Callback {
	/**
	 * Set on a background thread by GetCategoriesListAsyncTask; createTable stores each row's
	 * index as its tag, so the list must stay the same between building the table and a row click.
	 */
	List<ShareCategoriesItem> cat_list;
	TableLayout contentTable;
	/**
	 * Child 0 is shown while loading; createPostContent calls showNext to reach child 1, and
	 * GetFeatureListAsyncTask steps back to child 0 before each reload.
	 */
	ViewSwitcher detailsSwitcher;
	
	private LorveraInAppBanner banner;
	LinearLayout bannerLayout; 
	TextView txt_title ,txt_clickCount, txt_commentCount, txt_username, content_text;
	ImageView userIcon, ratingstar1, ratingstar2, ratingstar3, ratingstar4, ratingstar5;
	TableLayout mediaTable, merTable;
	View contentView;
	/**
	 * Stays null until GetFeatureListAsyncTask finds an item of type "LetsShare"; the switcher
	 * click, comment button and rating tasks read its ID.
	 */
	FeaturedPostItem featureItem = null;
	TableLayout mediacontentTable;
	/**
	 * Stays null when LibVLC.getInstance throws; audio and video taps check it before doing
	 * anything.
	 */
	LibVLC mLibVLC;
	/**
	 * Bound to the thread that constructs the fragment; onActivityResult posts the rating dialog
	 * through it.
	 */
	Handler handler = new Handler();
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.life_cat_list, container, false);
		view.setBackgroundDrawable(Utils.NewGradient(Constants.tabbar_content_bg_start_color, Constants.tabbar_content_bg_end_color, 16775659, 0.0f));
		contentTable = (TableLayout)view.findViewById(R.id.life_cat_left_table);
		detailsSwitcher = (ViewSwitcher) view.findViewById(R.id.switcher);
		// Begin on the loading page; createPostContent later moves to child 1.
		detailsSwitcher.setDisplayedChild(0);

		txt_title = (TextView)view.findViewById(R.id.life_cat_list_title);
		// Tapping the details area adds LifeFeatureDetailsFragment on top in the tab_3 container
		// with tag "3", so this fragment stays underneath.
		detailsSwitcher.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Nothing to open until the featured post has loaded
				if(featureItem == null){
					return;
				}
				FragmentManager fm = getFragmentManager();
				LifeFeatureDetailsFragment tmpFragment = new LifeFeatureDetailsFragment();
				tmpFragment.setPostID(featureItem.getID());
				fm.beginTransaction().add(R.id.tab_3, tmpFragment, "3").commit();
			}
			
		});

		txt_clickCount = (TextView)view.findViewById(R.id.life_details_clickcount);
		txt_commentCount = (TextView)view.findViewById(R.id.life_details_commentcount);
		ratingstar1 = (ImageView)view.findViewById(R.id.life_details_rating_1);
		ratingstar2 = (ImageView)view.findViewById(R.id.life_details_rating_2);
		ratingstar3 = (ImageView)view.findViewById(R.id.life_details_rating_3);
		ratingstar4 = (ImageView)view.findViewById(R.id.life_details_rating_4);
		ratingstar5 = (ImageView)view.findViewById(R.id.life_details_rating_5);
		userIcon = (ImageView)view.findViewById(R.id.life_cat_list_usericon);
		txt_username = (TextView)view.findViewById(R.id.life_cat_list_time);
		content_text = (TextView)view.findViewById(R.id.life_cat_list_content);
		
		contentView = view.findViewById(R.id.life_cat_list_content_view);
		contentView.setBackgroundDrawable(Utils.NewGradient(0, 0, Constants.title_bar_stroke_color_code, 0.0f));
		
		mediaTable = (TableLayout)view.findViewById(R.id.life_details_media_table);
		merTable = (TableLayout)view.findViewById(R.id.life_details_mer_table);
		// A LibVLC failure is only logged, so audio and video taps in createPostContent then have
		// no effect.
		try {
			mLibVLC = LibVLC.getInstance();
		} catch (LibVlcException e) {
			e.printStackTrace();
		}
		MetroShareActivity mMetroShareActivity = (MetroShareActivity)getActivity();
		// Registers this fragment so the activity can reach onPublishComplete.
		mMetroShareActivity.setLifeListCallback(this);
		
		View btn_comment = view.findViewById(R.id.life_details_content_comment_btn);
		btn_comment.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				FragmentManager fm = getFragmentManager();
				LifeDetailsCommentFragment tmpFragment = new LifeDetailsCommentFragment();
				// Passes the featured post ID and whatever user name text is currently displayed.
				tmpFragment.getPostID(featureItem.getID(), txt_username.getText().toString());
				fm.beginTransaction().add(R.id.tab_3, tmpFragment, "3").commit();
			}
			
		});
		
		View btn_rating = view.findViewById(R.id.life_details_content_rating_btn);
		btn_rating.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(final View v) {
				// A user ID stored under "bqhsnir" counts as logged in; the empty default sends
				// the user to LoginPageActivity with request code 2, and onActivityResult opens
				// the same rating dialog on RESULT_OK.
				SharedPreferences share = getActivity().getSharedPreferences("MetroShare",
						Context.MODE_PRIVATE);
				String userID = share.getString("bqhsnir", "");
				if(userID.length()==0){
					Intent i = new Intent(getActivity(), LoginPageActivity.class);
					LifeCategoryFragment.this.startActivityForResult(i, 2);
				}else{
					LayoutInflater li = getActivity().getLayoutInflater();
					View alertview = li.inflate(R.layout.rating_alertdialog, null);
				
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle("請評分");
					builder.setView(alertview);
					// Add action buttons
									final RatingBar rb = (RatingBar) alertview.findViewById(R.id.reviewStars);
					builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
							   @Override
							   public void onClick(DialogInterface dialog, int id) {
									   new AsyncTask<Void, Void, Void>(){
									    	ProgressDialog pd;
											String status =null;
											@Override
											protected Void doInBackground(Void... params) {
												SharedPreferences share = getActivity().getSharedPreferences("MetroShare",
        		                						Context.MODE_PRIVATE);
                                        GetRatingUploadXMLHandler ratingsession = new GetRatingUploadXMLHandler();
                                        try {
                                       	 // The rating is cast to int before sending, so 3.5 stars
                                       	 // is sent as "3".
                                       	 ratingsession.RatingGetXMLHandler(featureItem.getID(), share.getString("bqhsnir", ""), 
                                       			String.valueOf((int)rb.getRating()));
											// status stays null if either exception is caught;
											// onPostExecute then shows the failure toast,
											// "SUCCESS" shows the success toast, and any other
											// string is shown as is.
											status = ratingsession.getSuccess();
											} catch (UnsupportedEncodingException e) {
													e.printStackTrace();
											} catch (URISyntaxException e) {
													e.printStackTrace();
											}
											return null;
											}
											@Override
											protected void onPostExecute(Void result) {
											super.onPostExecute(result);
											// pd is set in onPreExecute, which runs before
											// doInBackground, so it is available here.
											pd.dismiss();
											if(status == null){
												Toast.makeText(getActivity(), "評分失敗", Toast.LENGTH_SHORT).show();
											}else if(status.equals("SUCCESS")){
												Toast.makeText(getActivity(), "評分成功", Toast.LENGTH_SHORT).show();
											}else{
												Toast.makeText(getActivity(), status, Toast.LENGTH_SHORT).show();
											}
											}
											@Override
											protected void onPreExecute() {
												pd = ProgressDialog.show(getActivity(), "提示", "提交評分中，請稍候", true);
												super.onPreExecute();
											}
									}.execute();
		              }
					   });
					builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
						   @Override
						   public void onClick(DialogInterface dialog, int id) {
								 
		              }
					   });
					// The dialog built here is discarded; show() builds and displays its own.
					builder.create();
					builder.show();
					
					// alertview has a parent only after show() attaches it to the dialog's content
					// container, so the padding can be cleared only at this point.
					ViewGroup parent = (ViewGroup) alertview.getParent();
					parent.setPadding(0, 0, 0, 0);
				}
			}
		});
		
		// Reports this screen to analytics through Utils.
		Utils.ac_neilson_code("mShareForum_SubCat_Layer", getActivity());
		DisplayMetrics displaySize = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaySize);
		// Landscape screens get half the width, so 1280x800 gives 640; portrait 800x1280 gives the
		// full 800.
		int bannerWidth = displaySize.widthPixels>displaySize.heightPixels?displaySize.widthPixels/2:displaySize.widthPixels;
		bannerLayout = (LinearLayout)view.findViewById(R.id.banner_layout);
		banner = new LorveraInAppBanner(getActivity(), new Handler(), bannerWidth, Constants.AD_BANNER_CODE, null);
		// The banner reloads itself every 15000 ms.
		banner.setAutoReloadBanner(15000);
		bannerLayout.addView(banner);
		
		GetCategoriesListAsyncTask updateLeftList = new GetCategoriesListAsyncTask();
		// Starts the load chain; the featured post is fetched only after the categories load
		// successfully.
		updateLeftList.execute(new Object[]{null});

		return view;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Hides the banner while paused; onStart, not onResume, shows it again.
		bannerLayout.setVisibility(View.GONE);
		banner.setVisibility(View.GONE);
	};
	
	@Override
	public void onStart() {
		super.onStart();
		bannerLayout.setVisibility(View.VISIBLE);
		banner.setVisibility(View.VISIBLE);
	};
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the result code is checked, so any request that returns RESULT_OK (code 2 comes
		// from the rating button's login path) opens the rating dialog.
		switch (resultCode) {
		case Activity.RESULT_OK:
			// Posting queues the dialog on the handler's thread to run after onActivityResult
			// returns, rather than inside it.
			handler.post(new Runnable(){
				@Override
				public void run() {
	        		// Same dialog and submit task as the rating button path; a change to one
	        		// should be made to both.
	        		LayoutInflater li = getActivity().getLayoutInflater();
					View alertview = li.inflate(R.layout.rating_alertdialog, null);
				
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle("請評分");
					builder.setView(alertview);
					// Add action buttons
									final RatingBar rb = (RatingBar) alertview.findViewById(R.id.reviewStars);
					builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
							   @Override
							   public void onClick(DialogInterface dialog, int id) {
									   new AsyncTask<Void, Void, Void>(){
									    	ProgressDialog pd;
											String status =null;
											@Override
											protected Void doInBackground(Void... params) {
												SharedPreferences share = getActivity().getSharedPreferences("MetroShare",
        		                						Context.MODE_PRIVATE);
                                        GetRatingUploadXMLHandler ratingsession = new GetRatingUploadXMLHandler();
                                        try {
                                       	 ratingsession.RatingGetXMLHandler(featureItem.getID(), share.getString("bqhsnir", ""), 
                                       			String.valueOf((int)rb.getRating()));
											status = ratingsession.getSuccess();
											} catch (UnsupportedEncodingException e) {
													e.printStackTrace();
											} catch (URISyntaxException e) {
													e.printStackTrace();
											}
											return null;
											}
											@Override
											protected void onPostExecute(Void result) {
											super.onPostExecute(result);
											pd.dismiss();
											if(status == null){
												Toast.makeText(getActivity(), "評分失敗", Toast.LENGTH_SHORT).show();
											}else if(status.equals("SUCCESS")){
												Toast.makeText(getActivity(), "評分成功", Toast.LENGTH_SHORT).show();
											}else{
												Toast.makeText(getActivity(), status, Toast.LENGTH_SHORT).show();
											}
											}
											@Override
											protected void onPreExecute() {
												pd = ProgressDialog.show(getActivity(), "提示", "提交評分中，請稍候", true);
												super.onPreExecute();
											}
									}.execute();
		              }
					   });
					builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
						   @Override
						   public void onClick(DialogInterface dialog, int id) {
								 
		              }
					   });
					builder.create();
					builder.show();
					
					ViewGroup parent = (ViewGroup) alertview.getParent();
					parent.setPadding(0, 0, 0, 0);
				}
			});
			
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		TabsFragment tmpTabBarFragment = (TabsFragment)getFragmentManager().findFragmentById(R.id.tabs_fragment);
		// Every resume shows the tab host again and hides the activity's back button.
		tmpTabBarFragment.hideTabHost(false);
		getActivity().findViewById(R.id.maintab_back).setVisibility(View.GONE);
	}
	
	/**
	 * Rebuilds the category rows from cat_list; callers only run it when cat_list is non-null and
	 * non-empty.
	 */
	public void createTable(){
		contentTable.removeAllViews();
        
        LayoutInflater inflater = getActivity().getLayoutInflater();
        for (int i = 0; i < cat_list.size(); i++) {
            
            TableRow tr = (TableRow) inflater.inflate(R.layout.life_cat_list_cell, contentTable, false);

            TextView lbl_title = (TextView)tr.findViewById(R.id.life_cat_list_cell_title);
            lbl_title.setText(cat_list.get(i).getName());
            // Color.parseColor throws IllegalArgumentException on a malformed theme color; the
            // same start and end color gives a flat fill.
            lbl_title.setBackgroundDrawable(Utils.NewGradient(Color.parseColor(cat_list.get(i).getThemeColor()), Color.parseColor(cat_list.get(i).getThemeColor()) , Constants.title_bar_stroke_color_code, Constants.title_bar_gradient_corners));
            lbl_title.setTypeface(Utils.getFontType(getActivity()));
        

            // The tag holds the list index, which the row's click handler reads back to find its
            // category.
            tr.setTag(i);
            
            contentTable.addView(tr);
        }
        
        // A second pass over the children attaches listeners, only to TableRow children.
        int count = contentTable.getChildCount();
        
        for (int i = 0; i < count; i++) {
        	
        	 View v = contentTable.getChildAt(i);
        	 
        	 if(v instanceof TableRow){
        		 
        		 v.setOnClickListener(new View.OnClickListener(){
	
				@Override
				public void onClick(View arg) {
					TableRow clickedButton = (TableRow) arg;

	        	    int tag = (Integer)clickedButton.getTag();
	        	    FragmentManager fm = getFragmentManager();
					// Logs the category's analytics code and hides the banner, because the added
					// LifeListFragment covers this view without replacing it.
					Utils.ac_neilson_code(cat_list.get(tag).getAcNielsenCode(), getActivity());
					LifeListFragment tmpFragment = new LifeListFragment();
					tmpFragment.getParentItem(cat_list.get(tag));
					bannerLayout.setVisibility(View.GONE);
					banner.setVisibility(View.GONE);
					fm.beginTransaction().add(R.id.tab_3, tmpFragment, "3").commit();
				}
        			 
        		 });
        	 
        		 
        	 }
        	 
         }
	}
	
	/**
	 * Runs on the UI thread and fills the title, user, counts, stars, merchant rows and media
	 * rows, then flips the switcher to the details page.
	 */
	public void createPostContent(FeaturedPostItem tmpItem){
		
		txt_title.setText(tmpItem.getTitle());
		txt_username.setText(tmpItem.getUserName());
		content_text.setText(tmpItem.getContent());
		txt_clickCount.setText(tmpItem.getClickCount());
		txt_commentCount.setText(tmpItem.getCommentCount());
		UrlImageViewHelper.setUrlDrawable(userIcon, tmpItem.getThumbnailUrl());
		String rating = tmpItem.getAvgRating();
		// A null rating counts as 0; a non-numeric string makes parseDouble throw
		// NumberFormatException.
		double ratingCount = rating==null?0.0:Double.parseDouble(rating);
		
		// Star k is set on when the rating is at least k, and half when the rating lies strictly
		// between k-1 and k. For 3.5, stars 1–3 are on, star 4 is half and star 5 is not touched.
		// A whole 3.0 leaves star 4 untouched.
		if(ratingCount<1 && ratingCount>0){
			ratingstar1.setImageResource(R.drawable.share_icon_star_half);
		}
		
		if(ratingCount>=1){
			ratingstar1.setImageResource(R.drawable.share_icon_star_on);
			if(ratingCount<2 && ratingCount>1){
				ratingstar2.setImageResource(R.drawable.share_icon_star_half);
			}
		}
		
		if(ratingCount>=2){
			ratingstar2.setImageResource(R.drawable.share_icon_star_on);
			if(ratingCount<3 && ratingCount>2){
				ratingstar3.setImageResource(R.drawable.share_icon_star_half);
			}
		}
		
		if(ratingCount>=3){
			ratingstar3.setImageResource(R.drawable.share_icon_star_on);
			if(ratingCount<4 && ratingCount>3){
				ratingstar4.setImageResource(R.drawable.share_icon_star_half);
			}
		}
		
		if(ratingCount>=4){
			ratingstar4.setImageResource(R.drawable.share_icon_star_on);
			if(ratingCount<5 && ratingCount>4){
				ratingstar5.setImageResource(R.drawable.share_icon_star_half);
			}
		}
		
		// Star 5 is switched on only for exactly 5; 4.5 reaches it only through the half-star
		// branch above.
		if(ratingCount == 5){
			ratingstar5.setImageResource(R.drawable.share_icon_star_on);
		}
		
		List<PostDetailsMerchantItem> merList = tmpItem.getMerList();
		// Each merchant adds one row per non-empty field, in the order product, price, merchant,
		// address, phone, email, website. mediaTable is passed only for layout parameters; rows go
		// into merTable. A null or empty list clears and hides the table.
		if(merList!=null&&!merList.isEmpty()){
			merTable.removeAllViews();
			LayoutInflater inflater = getActivity().getLayoutInflater();
			for(int i=0; i<merList.size(); i++){
				if(merList.get(i).getProductname()!=null&&merList.get(i).getProductname().length()!=0){
					TableRow tr = (TableRow) inflater.inflate(R.layout.mer_list_cell, mediaTable, false);
					TextView txtLabel = (TextView)tr.findViewById(R.id.mer_list_cell_label);
					txtLabel.setText("商品﹕");
					TextView txtcontent = (TextView)tr.findViewById(R.id.mer_list_cell_content);
					txtcontent.setText(merList.get(i).getProductname());
					merTable.addView(tr);
				}
				if(merList.get(i).getPrice()!=null&&merList.get(i).getPrice().length()!=0){
					TableRow tr = (TableRow) inflater.inflate(R.layout.mer_list_cell, mediaTable, false);
					TextView txtLabel = (TextView)tr.findViewById(R.id.mer_list_cell_label);
					txtLabel.setText("售價﹕");
					TextView txtcontent = (TextView)tr.findViewById(R.id.mer_list_cell_content);
					txtcontent.setText(merList.get(i).getPrice());
					merTable.addView(tr);
				}
				if(merList.get(i).getMerchantName()!=null&&merList.get(i).getMerchantName().length()!=0){
					TableRow tr = (TableRow) inflater.inflate(R.layout.mer_list_cell, mediaTable, false);
					TextView txtLabel = (TextView)tr.findViewById(R.id.mer_list_cell_label);
					txtLabel.setText("商戶﹕");
					TextView txtcontent = (TextView)tr.findViewById(R.id.mer_list_cell_content);
					txtcontent.setText(merList.get(i).getMerchantName());
					merTable.addView(tr);
				}
				if(merList.get(i).getAddress()!=null&&merList.get(i).getAddress().length()!=0){
					TableRow tr = (TableRow) inflater.inflate(R.layout.mer_list_cell, mediaTable, false);
					TextView txtLabel = (TextView)tr.findViewById(R.id.mer_list_cell_label);
					txtLabel.setText("地點﹕");
					TextView txtcontent = (TextView)tr.findViewById(R.id.mer_list_cell_content);
					txtcontent.setText(merList.get(i).getAddress());
					merTable.addView(tr);
				}
				if(merList.get(i).getPhoneNum()!=null&&merList.get(i).getPhoneNum().length()!=0){
					TableRow tr = (TableRow) inflater.inflate(R.layout.mer_list_cell, mediaTable, false);
					TextView txtLabel = (TextView)tr.findViewById(R.id.mer_list_cell_label);
					txtLabel.setText("電話﹕");
					TextView txtcontent = (TextView)tr.findViewById(R.id.mer_list_cell_content);
					txtcontent.setText(merList.get(i).getPhoneNum());
					merTable.addView(tr);
				}
				if(merList.get(i).getEmailAddress()!=null&&merList.get(i).getEmailAddress().length()!=0){
					TableRow tr = (TableRow) inflater.inflate(R.layout.mer_list_cell, mediaTable, false);
					TextView txtLabel = (TextView)tr.findViewById(R.id.mer_list_cell_label);
					txtLabel.setText("電郵﹕");
					TextView txtcontent = (TextView)tr.findViewById(R.id.mer_list_cell_content);
					txtcontent.setText(merList.get(i).getEmailAddress());
					merTable.addView(tr);
				}
				if(merList.get(i).getWebsiteAddress()!=null&&merList.get(i).getWebsiteAddress().length()!=0){
					TableRow tr = (TableRow) inflater.inflate(R.layout.mer_list_cell, mediaTable, false);
					TextView txtLabel = (TextView)tr.findViewById(R.id.mer_list_cell_label);
					txtLabel.setText("網址﹕");
					TextView txtcontent = (TextView)tr.findViewById(R.id.mer_list_cell_content);
					txtcontent.setText(merList.get(i).getWebsiteAddress());
					merTable.addView(tr);
				}
			}
			merTable.setVisibility(View.VISIBLE);
		}else{
			merTable.removeAllViews();
			merTable.setVisibility(View.GONE);
		}
		
		// Declared final because the media click handlers read it after this method returns.
		final List<PostDetailsItem> mediaList = tmpItem.getList();
		if(mediaList!=null&&!mediaList.isEmpty()){
			mediaTable.removeAllViews();
			LayoutInflater inflater = getActivity().getLayoutInflater();
			for(int i=0; i<mediaList.size(); i++){
				TableRow tr = (TableRow) inflater.inflate(R.layout.media_list_cell, mediaTable, false);
				ImageView mediaImg = (ImageView)tr.findViewById(R.id.media_list_cell_pic);
				// The content-type checks use contains and are not exclusive; video and audio get
				// fixed icons, and images load their own URL as the thumbnail.
				if(mediaList.get(i).getContentType().contains("video")){
					mediaImg.setImageResource(R.drawable.radio_btn_watch_small);
				}
				if(mediaList.get(i).getContentType().contains("audio")){
					mediaImg.setImageResource(R.drawable.radio_btn_listen_small);
				}
				
				if(mediaList.get(i).getContentType().contains("image")){
					UrlImageViewHelper.setUrlDrawable(mediaImg, mediaList.get(i).getURL());
				}
				
				// Only the image view gets a click listener, so its tag (the media index) is what
				// the handler reads.
				mediaImg.setTag(i);
				tr.setTag(i);
				mediaTable.addView(tr);
			}
			mediaTable.setVisibility(View.VISIBLE);
		}else{
			mediaTable.removeAllViews();
			mediaTable.setVisibility(View.GONE);
		}
		
		// Zero when the media list was empty, so no listeners are attached.
		int count = mediaTable.getChildCount();
        
        for (int i = 0; i < count; i++) {
        	
        	 View v = mediaTable.getChildAt(i);
        	 
        	 if(v instanceof TableRow){
        		 ImageView imgBtn = (ImageView)v.findViewById(R.id.media_list_cell_pic);
        		 imgBtn.setOnClickListener(new View.OnClickListener(){
		
					@Override
					public void onClick(View arg0) {
						ImageView clickedButton = (ImageView) arg0;
						
		        	    final int tag = (Integer)clickedButton.getTag();
		        	    
		        	    // The view intent is built up front; media that is neither audio nor video
		        	    // opens it directly.
		        	    final Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mediaList.get(tag).getURL()));
		        	    if(mediaList.get(tag).getContentType().contains("audio")||mediaList.get(tag).getContentType().contains("video") ){
		        	    	// Audio or video first stops LibVLC off the UI thread under a progress
		        	    	// dialog. Audio then goes to the activity's player under the post
		        	    	// title, and video goes to the view intent. If mLibVLC is null, the
		        	    	// tap does nothing.
		        	    	if( mLibVLC != null) {
		        	    		 new AsyncTask<Void, Void, Void>(){
		 							ProgressDialog pd;
									@Override
									protected Void doInBackground(Void... params) {
			 							mLibVLC.stop();
										
			 							return null;
			 						}
			 						@Override
			 						protected void onPostExecute(Void result) {
			 							super.onPostExecute(result);
			 							pd.dismiss();
			 							if(mediaList.get(tag).getContentType().contains("audio")){
			 								MetroShareActivity tmpActivity = (MetroShareActivity)getActivity();
				        	    			tmpActivity.playerProgramsetAs(txt_title.getText().toString());
				        	    			tmpActivity.playProgram(mediaList.get(tag).getURL());
				        	    			tmpActivity.slideToPlayer();
			 							}else{
			 								startActivity(viewIntent);
			 							}
			 						}
			 						@Override
			 						protected void onPreExecute() {
			 							super.onPreExecute();
			 							pd = ProgressDialog.show(getActivity(), null,"請稍候", true);
			 						}
		 							
		 						}.execute();
							}
		        	    }else{
		        	    	startActivity(viewIntent);
		        	    }
		        	   
					}
        			 
        		 });
        	 }
         }
		// ViewAnimator.showNext wraps around, so a second call from child 1 would return to child
		// 0; GetFeatureListAsyncTask resets to child 0 first to keep this landing on the details
		// page.
		detailsSwitcher.showNext();
	}

	/**
	 * Fetches the categories. On a non-empty result it builds the table and starts the
	 * featured-post fetch; otherwise it clears the table and shows a connection-error toast.
	 */
	private class GetCategoriesListAsyncTask extends AsyncTask<Object, Object, Object>{
		ProgressDialog pd;
		@Override
		protected Object doInBackground(Object... arg0)
		{
			
			GetLifeShareCategoriesXMLHandler updatesession = new GetLifeShareCategoriesXMLHandler();
			try
			{
				updatesession.GetCategoriesPostHandler();
				// cat_list is written here on the background thread, and onPostExecute reads it
				// after this method finishes.
				cat_list = updatesession.getResultList();
			}catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Object result)
		{
			super.onPostExecute(result);
			// pd is always set in onPreExecute before the background work starts.
			pd.dismiss();
			if(cat_list!=null&&!cat_list.isEmpty()){
				createTable();
				GetFeatureListAsyncTask featurepostupdate = new GetFeatureListAsyncTask();
				featurepostupdate.execute(new Object[]{null});
			}else{
				contentTable.removeAllViews();
				Toast.makeText(getActivity(), "與伺服器連線發生問題", Toast.LENGTH_SHORT).show();
			}
		}
		
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			pd = ProgressDialog.show(getActivity(), "提示", "資料下載中，請稍候", true);
		}
	}
	
	/**
	 * Fetches the featured posts without a progress dialog and fills the details page when a
	 * "LetsShare" item is found.
	 */
	private class GetFeatureListAsyncTask extends AsyncTask<Object, Object, Object>{
		
		@Override
		protected Object doInBackground(Object... arg0)
		{
			
			GetFeaturedPostXMLHandler updatesession = new GetFeaturedPostXMLHandler();
			try
			{
				updatesession.GetPostHandler();
				if(updatesession.getResultList()!=null&&!updatesession.getResultList().isEmpty()){
					// Scans every item, so the last one of type "LetsShare" wins; if none matches,
					// featureItem keeps its previous value, which may still be null.
					for(FeaturedPostItem tmp: updatesession.getResultList()){
						if(tmp.getType().equals("LetsShare")){
							featureItem = tmp;
						}
					}
				}
			}catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Object result)
		{
			super.onPostExecute(result);
			// With no featured item, the switcher stays on child 0, where onPreExecute left it.
			if(featureItem != null){
				createPostContent(featureItem);
			}
		}
		
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			// Steps back to the loading page so that the later showNext in createPostContent lands
			// on child 1 again.
			if(detailsSwitcher.getDisplayedChild()==1){
				detailsSwitcher.showPrevious();
			}
		}
	}

	@Override
	public void onPublishComplete() {
		MetroShareActivity mMetroShareActivity = (MetroShareActivity)getActivity();
		if(mMetroShareActivity!=null){
			if(!mMetroShareActivity.back_to_landing){
				bannerLayout.setVisibility(View.VISIBLE);
				banner.setVisibility(View.VISIBLE);
				GetFeatureListAsyncTask featurepostupdate = new GetFeatureListAsyncTask();
				featurepostupdate.execute(new Object[]{null});
			}
		}
	}

}
