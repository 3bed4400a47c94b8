/*
 * Shows one featured post: a background task fetches the featured-post list, picks the post whose
 * type is "LetsShare", fetches its share link, and then fills the title, author, counts, star
 * rating and media table. A ViewSwitcher shows its first child while loading and moves to the next
 * once the content is filled. Buttons cycle the content font size, open a three-entry share dialog
 * driven by SharingAdapter, add a comment fragment, and submit a rating in a second background
 * task after checking for a stored login ID. The fields title, username, content and share_url are
 * written by the load and read by the share actions, so sharing before the load finishes uses
 * their empty defaults.
 */
package com.raltavik.MetroShare;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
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

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.util.List;

public class LifeFeatureDetailsFragment extends Fragment{
	
	/**
	 * Index into Constants.FONTSize; the font button keeps it in the range 0..3.
	 */
	int txtSizeScale=0;
	/**
	 * Copies of the loaded post's text, read later by the share entries; they stay empty until
	 * createPostContent runs.
	 */
	String title="";
	String username="";
	String content="";
	String share_url="";
	String postID="";
	
	/**
	 * Set by the background load to the last list item whose type is "LetsShare"; null until then,
	 * and still null if no item matches.
	 */
	FeaturedPostItem featureItem = null;
	
	TextView txt_title, txt_clickCount, txt_commentCount, txt_username, content_text;
	ImageView ratingstar1, ratingstar2, ratingstar3, ratingstar4, ratingstar5;
	ImageView userIcon;
	View contentView;
	
	TableLayout contentTable, mediaTable, mediacontentTable;
	ViewSwitcher detailsSwitcher;
	
	Handler handler = new Handler();
	
	LinearLayout bannerLayout;
	private LorveraInAppBanner banner;
	
	public LifeFeatureDetailsFragment(){};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.featurepost_details, container, false);
		
		view.setBackgroundDrawable(Utils.NewGradient(Constants.tabbar_content_bg_start_color, Constants.tabbar_content_bg_end_color, 0xFFF9EB, 0));
		
		detailsSwitcher = (ViewSwitcher) view.findViewById(R.id.switcher);
		// Child 0 is shown while the post loads; createPostContent calls showNext to reveal the
		// content child.
		detailsSwitcher.setDisplayedChild(0);
		
		txt_title = (TextView) view.findViewById(R.id.life_cat_list_title);
		
		View title_bar = view.findViewById(R.id.life_details_title_bar);
		title_bar.setBackgroundDrawable(Utils.NewGradient(0xFFEC4E8C, 0xFFEC4E8C, Constants.title_bar_stroke_color_code, Constants.title_bar_gradient_corners));
		
		txt_clickCount = (TextView) view.findViewById(R.id.life_details_clickcount);
		txt_commentCount = (TextView) view.findViewById(R.id.life_details_commentcount);
		
		ratingstar1 = (ImageView) view.findViewById(R.id.life_details_rating_1);
		ratingstar2 = (ImageView) view.findViewById(R.id.life_details_rating_2);
		ratingstar3 = (ImageView) view.findViewById(R.id.life_details_rating_3);
		ratingstar4 = (ImageView) view.findViewById(R.id.life_details_rating_4);
		ratingstar5 = (ImageView) view.findViewById(R.id.life_details_rating_5);
		
		userIcon = (ImageView) view.findViewById(R.id.life_cat_list_usericon);
		txt_username = (TextView) view.findViewById(R.id.life_cat_list_time);
		content_text = (TextView) view.findViewById(R.id.life_cat_list_content);
		
		contentView = view.findViewById(R.id.life_cat_list_content_view);
		contentView.setBackgroundDrawable(Utils.NewGradient(0x00000000, 0x00000000, Constants.title_bar_stroke_color_code, 0));
		
		mediaTable = (TableLayout) view.findViewById(R.id.life_details_media_table);
		
		View font_btn = view.findViewById(R.id.life_details_font);
		font_btn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				// cycle through the four font sizes
				txtSizeScale++;
				if(txtSizeScale==4)
					txtSizeScale = 0;
				
				content_text.setTextSize(TypedValue.COMPLEX_UNIT_SP, Constants.FONTSize[txtSizeScale]);
			}
		});
		
		View share_btn = view.findViewById(R.id.life_details_share);
		share_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				
				builder.setTitle("分享");
				    	
				// The adapter is both the list of share entries and the dialog's click listener,
				// so a tap reaches SharingAdapter.onClick with the tapped entry's position.
				SharingAdapter mSharingAdapter = new SharingAdapter();
				builder.setAdapter(mSharingAdapter, mSharingAdapter);
				
				builder.show();
			}
		});
		
		View btn_comment = view.findViewById(R.id.life_details_content_comment_btn);
		btn_comment.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				FragmentManager fm = getFragmentManager();
				LifeDetailsCommentFragment tmpFragment = new LifeDetailsCommentFragment();
				// Passes the loaded post's ID and the displayed author name to the comment
				// fragment, which is then added inside the tab_3 container under the tag "3".
				tmpFragment.getPostID(featureItem.getID(), txt_username.getText().toString());
				fm.beginTransaction().add(R.id.tab_3, tmpFragment, "3").commit();
			}
		});
		
		View btn_rating = view.findViewById(R.id.life_details_content_rating_btn);
		btn_rating.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				SharedPreferences share = getActivity().getSharedPreferences("MetroShare", Context.MODE_PRIVATE);
                // The ID is read from the "MetroShare" preferences; an empty value starts the
                // login screen with request code 2 instead of showing the rating dialog.
                String ID = (share.getString("bqhsnir", ""));
                if(ID.length() == 0) {
                    Intent loginIntent = new Intent(getActivity(), LoginPageActivity.class);
                    startActivityForResult(loginIntent,2);
                }
                else {
                	View alertview = getActivity().getLayoutInflater().inflate(R.layout.rating_alertdialog, null);
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("請評分");
                   
                    builder.setView(alertview);
                    
                    final RatingBar rb = (RatingBar)alertview.findViewById(R.id.reviewStars);
                    
                    builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
                    	public void onClick(DialogInterface dialog, int id) {
	                        // The upload runs off the main thread; onPreExecute shows a progress
	                        // dialog, and onPostExecute dismisses it before reporting the result.
	                        new AsyncTask<Void, Void, Void>(){
	                            String status=null;
	                            ProgressDialog pd;
	                            @Override
	                            protected Void doInBackground(Void... params) {
	                                SharedPreferences share = getActivity().getSharedPreferences("MetroShare", Context.MODE_PRIVATE);
	                                GetRatingUploadXMLHandler ratingsession = new GetRatingUploadXMLHandler();
	                                try {
	                                	// The star rating is truncated to an int before sending,
	                                	// e.g. 3.5 stars is sent as "3".
	                                	ratingsession.RatingGetXMLHandler(featureItem.getID(), share.getString("bqhsnir", ""), String.valueOf((int)rb.getRating()));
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
		                            
		                            // status stays null when an exception was caught or the
		                            // handler returned none; any other text that is not "SUCCESS"
		                            // is shown to the user as it came back.
		                            if (status == null)
		                            {
		                            	Toast.makeText(getActivity(), "評分失敗", Toast.LENGTH_SHORT).show();
		                            }
		                            else if (status.equals("SUCCESS"))
		                            {
		                            	Toast.makeText(getActivity(), "評分成功", Toast.LENGTH_SHORT).show();
		                            }
		                            else
		                            {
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
                        public void onClick(DialogInterface dialog, int id) {
                            
                        }
                    });
                    builder.create();
                    builder.show();
                    // The custom view only gets a parent once show() attaches it to the dialog, so
                    // this padding reset has to come after show().
                    ViewGroup parent = (ViewGroup)alertview.getParent();
                    parent.setPadding(0, 0, 0, 0);
                    	
                }
			}
		});
		
		DisplayMetrics displaySize = new DisplayMetrics();
    	getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaySize);
    	
    	// In landscape the banner gets half the screen width (e.g. 1280x720 gives 640); in
    	// portrait it gets the full width.
    	int bannerWidth = (displaySize.widthPixels > displaySize.heightPixels) ? displaySize.widthPixels/2 : displaySize.widthPixels;
    	
    	bannerLayout = (LinearLayout) view.findViewById(R.id.banner_layout);
		banner = new LorveraInAppBanner(getActivity(), new Handler(),bannerWidth, Constants.AD_BANNER_CODE,null);
		banner.setAutoReloadBanner(15000);
		bannerLayout.addView(banner);
    	
		
		// Starts the load; its onPostExecute calls createPostContent only when a matching post was
		// found.
		GetFeatureListAsyncTask featurepostupdate = new GetFeatureListAsyncTask();
		featurepostupdate.execute((Object)null);
		
		return view;
	}
	
	/**
	 * Called on the main thread from the loader's onPostExecute. It stores the text fields for
	 * sharing, fills the views, sets the star images from the average rating, rebuilds the media
	 * table, and finally switches to the content child.
	 */
	public void createPostContent(FeaturedPostItem tmpItem){
		title = tmpItem.getTitle();
		username = tmpItem.getUserName();
		content = tmpItem.getContent();
		
		txt_title.setText(tmpItem.getTitle());
		txt_username.setText(tmpItem.getUserName());
		content_text.setText(tmpItem.getContent());
		
		txt_clickCount.setText(tmpItem.getClickCount());
		txt_commentCount.setText(tmpItem.getCommentCount());
		
		
		UrlImageViewHelper.setUrlDrawable(userIcon, tmpItem.getThumbnailUrl());
		
		String rating =tmpItem.getAvgRating();
		// A null average counts as 0, which leaves every star image unchanged.
		double ratingCount = (rating == null) ? 0 : Double.parseDouble(rating);
		
		// fill whole stars up to the rating and a half star for any fraction
		if(ratingCount < 1 && ratingCount > 0){
			ratingstar1.setImageResource(R.drawable.share_icon_star_half);
		}
		
		// Each step marks its own star full and, if the rating lies strictly between this step and
		// the next, marks the next star half; e.g. 3.5 makes stars 1 to 3 full and star 4 half,
		// while an exact 3.0 sets no half star.
		if(ratingCount >= 1){
			ratingstar1.setImageResource(R.drawable.share_icon_star_on);
			if(ratingCount < 2 && ratingCount > 1){
				ratingstar2.setImageResource(R.drawable.share_icon_star_half);
			}
		}
		
		if(ratingCount >= 2){
			ratingstar2.setImageResource(R.drawable.share_icon_star_on);
			if(ratingCount < 3 && ratingCount > 2){
				ratingstar3.setImageResource(R.drawable.share_icon_star_half);
			}
		}
		if(ratingCount >= 3){
			ratingstar3.setImageResource(R.drawable.share_icon_star_on);
			if(ratingCount < 4 && ratingCount > 3){
				ratingstar4.setImageResource(R.drawable.share_icon_star_half);
			}
		}
		if(ratingCount >= 4){
			ratingstar4.setImageResource(R.drawable.share_icon_star_on);
			if(ratingCount < 5 && ratingCount > 4){
				ratingstar5.setImageResource(R.drawable.share_icon_star_half);
			}
		}
		
		// Only an exact 5 fills the fifth star; 4.5 gets a half fifth star from the block above.
		if(ratingCount == 5){
			ratingstar5.setImageResource(R.drawable.share_icon_star_on);
		}
		
		final List<PostDetailsItem> mediaList = tmpItem.getList();
		
		if(mediaList!= null && !mediaList.isEmpty()){
			
			mediaTable.removeAllViews();
			
			LayoutInflater inflater = getActivity().getLayoutInflater();
			for(int i=0; i < mediaList.size(); i++)
			{
					
				TableRow tr = (TableRow) inflater.inflate(R.layout.media_list_cell, mediaTable, false);
						
				ImageView mediaImg = (ImageView) tr.findViewById(R.id.media_list_cell_pic);
						
				// The three checks are independent substring tests, so a type matching several of
				// them ends with the image from the last match; an "image" type loads the item's
				// own URL as the thumbnail.
				if(mediaList.get(i).getContentType().contains("video"))
						mediaImg.setImageResource(R.drawable.radio_btn_watch_small);
					
				if(mediaList.get(i).getContentType().contains("audio"))
						mediaImg.setImageResource(R.drawable.radio_btn_listen_small);
					
				if(mediaList.get(i).getContentType().contains("image"))
						UrlImageViewHelper.setUrlDrawable(mediaImg, mediaList.get(i).getURL());
						
				// The row index is stored on the image and the row; the click listeners below read
				// it back from the image to pick which URL to open.
				mediaImg.setTag(i);
					
				tr.setTag(i);
						
				mediaTable.addView(tr);
			}
			mediaTable.setVisibility(View.VISIBLE);
		}else{
			// A null or empty list clears and hides the table, so the listener loop below finds no
			// rows.
			mediaTable.removeAllViews();
			mediaTable.setVisibility(View.GONE);
		}
		
		for(int i=0, j = mediaTable.getChildCount(); i <j; i++) 
		{
		    View v = mediaTable.getChildAt(i);
		    if (v instanceof TableRow)
		    {
		    	ImageView imgBtn = (ImageView)v.findViewById(R.id.media_list_cell_pic);
		    		
		    	imgBtn.setOnClickListener(new View.OnClickListener(){
		    		public void onClick(View clickedView)
		    		{
		    			ImageView clickedButton = (ImageView) clickedView;
		    			int tag = (Integer) clickedButton.getTag();
		    			// Opens the media URL with a generic VIEW intent, letting the system
		    			// choose an app for it.
		    			Intent viewIntent = new Intent("android.intent.action.VIEW", Uri.parse(mediaList.get(tag).getURL()));
		    			startActivity(viewIntent);
		    		}
		    	});
		    }
		}
		
		// onPreExecute of the loader steps back to child 0 if a reload starts while this content
		// child is showing.
		detailsSwitcher.showNext();
	}
	
	@Override 
    public void onResume() {
		super.onResume();
        ((TabsFragment) getFragmentManager().findFragmentById(R.id.tabs_fragment)).hideTabHost(true);
        getActivity().findViewById(R.id.maintab_back).setVisibility(View.VISIBLE);
	}
	
	@Override
	public void onPause(){
    	super.onPause();
    	// The banner and its container are hidden whenever the fragment pauses, and shown again
    	// in onStart.
    	this.bannerLayout.setVisibility(View.GONE);
    	this.banner.setVisibility(View.GONE);
    }
	
	@Override
	public void onStart(){
    	super.onStart();
    	// Both banner fields are set in onCreateView, which runs before onStart, so they are
    	// non-null here.
    	this.bannerLayout.setVisibility(View.VISIBLE);
    	this.banner.setVisibility(View.VISIBLE);
    }
	
	private class GetFeatureListAsyncTask extends AsyncTask<Object, Object, Object> {
		
		@Override
		protected Object doInBackground(Object... params) {
			GetFeaturedPostXMLHandler updatesession = new GetFeaturedPostXMLHandler();
			GetPostDetailsXMLHandler  updatesession_2 = new GetPostDetailsXMLHandler();
			
			 try {
				updatesession.GetPostHandler();
				
				// Every result is visited; when several items have type "LetsShare", each triggers
				// its own details request and the last one sets both featureItem and share_url.
				if(updatesession.getResultList() != null && !updatesession.getResultList().isEmpty()){
					for(FeaturedPostItem tmp: updatesession.getResultList()){
						if(tmp.getType().equals("LetsShare")){
							featureItem = tmp;
							updatesession_2.GetPostDetailsPostHandler(featureItem.getID());
							share_url = updatesession_2.getShareUrl();
						}
					}
				}else{
					// share_url is cleared only for an empty or null result; a non-empty list with
					// no match leaves its previous value.
					share_url="";
				}
				 
					
			} catch (UnsupportedEncodingException e) {
				// Only UnsupportedEncodingException is caught; the task still returns, and
				// onPostExecute uses whatever featureItem was set before the failure.
				e.printStackTrace();
			}	  
			return null;
		}
		
		@Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            // onPostExecute runs on the main thread, so createPostContent can update views
            // directly.
            if(featureItem != null){
            	createPostContent(featureItem);
            }
        }
		
		@Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Returns to the loading child if the content child is showing when a load starts.
            if(detailsSwitcher.getDisplayedChild()==1)
				detailsSwitcher.showPrevious();
        }
		
	}
	
	/**
	 * Builds an ACTION_SEND intent with an HTML type, recipient, CC, subject and body, and wraps
	 * it in a chooser so the user picks the mail app; the file argument is not attached.
	 */
	public void sharebyemail(Context context, String emailTo, String emailCC, String subject, String emailText, File fileTosend ) {  
		Intent emailIntent = new Intent(Intent.ACTION_SEND);  
	    emailIntent.setType("text/html");  
	    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailTo});  
	    emailIntent.putExtra(Intent.EXTRA_CC, new String[]{emailCC});  
	    emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);  
	    emailIntent.putExtra(Intent.EXTRA_TEXT, emailText);  
	    context.startActivity(Intent.createChooser(emailIntent, "電郵至﹕")); }
	
	class SharingAdapter extends BaseAdapter implements DialogInterface.OnClickListener {
		/**
		 * Parallel arrays: entry i uses textlist[i] and iconlist[i], so both must keep the same
		 * order and length; getCount uses textlist's length.
		 */
		public int[] textlist = {R.string.facebook, R.string.twitter,R.string.email};
		public int[] iconlist = {R.drawable.share_f, R.drawable.share_t, R.drawable.share_icon_email};

		public SharingAdapter()
		{
		}
		@Override
		public int getCount() {
			return textlist.length;
		}

		@Override
		public Object getItem(int position) {
		
			return null;
		}

		@Override
		public long getItemId(int position) {
			
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A recycled row is reused; only a new row is inflated before its icon and text are
			// set for this position.
			if (convertView == null)
			{
				convertView = getActivity().getLayoutInflater().inflate(R.layout.sharing_list_item, null);
				
			}
	
			ImageView imgIndicator = (ImageView) convertView.findViewById(R.sharing_list_item.imgIndicator);
			TextView txtDecsription = (TextView) convertView.findViewById(R.sharing_list_item.txtDecsription);
			
			imgIndicator.setImageResource(iconlist[position]);
			txtDecsription.setText(textlist[position]);
	
			return convertView;
		}

	
		@Override
		public void onClick(DialogInterface dialog, final int position) {
			// Position 0 posts the title, author and content with the share link through its
			// controller; position 2 emails the same text with the link appended; position 1 falls
			// to default.
			switch (position)
			{
				case 0:
					String msg;
						msg = new StringBuilder().append(title).append("\n").append(username).append("\n").append(content).toString();
					FacebookController.postNewsLetterToWall(getActivity(), "新城娛樂-生活小百科",  msg,share_url,Constants.share_icon_link);					
					break;
				
				case 2:
					String emailmsg = new StringBuilder().append(title).append("\n").append(username).append("\n").append(content).append("\n").append(share_url).toString();
					sharebyemail(getActivity(), "", "", "新城娛樂", emailmsg, null);
					
					break;
				default:
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					
					builder.setTitle("分享﹕");
					
					final EditText editText = new EditText(getActivity());
					// Pre-fills an editable box with the title and share link, so the user can
					// change the text before it is sent.
					editText.setText(String.format("%s",new StringBuilder().append(title).append("\n").append(share_url).toString()));
					
					builder.setView(editText);

					builder.setPositiveButton("分享", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialogInterface, int which) {
							
							
							String userComment = editText.getText().toString();
							{
								// Only position 1 reaches this dialog, so the inner switch sends
								// the edited text through the second controller.
								switch(position)
			            		{
								case 1:
			            			TwitterController.share(getActivity(), userComment);
			            			break;
								}
							}
						}
					});

			  		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			  			
			  			@Override
			  			public void onClick(DialogInterface dialog, int which) {
			  				dialog.cancel();
			  			}
			  		});

			  		builder.show();						
					break;
			}	
			
		}

		public void onClick(View v) {
		}
	}
	
	public void  setPostID(String id)
	{
		
	}
}
