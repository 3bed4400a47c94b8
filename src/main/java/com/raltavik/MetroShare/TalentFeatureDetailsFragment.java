/*
 * Shows one featured post in detail. On view creation a background task fetches the featured post
 * list and keeps the item whose type is "YesICan". It then fetches that post's share URL, and
 * createPostContent fills the title, text, counts, star rating and media rows before moving the
 * view switcher to its second child. Buttons cycle the text size, open a share list backed by
 * SharingAdapter, open a comment fragment, and submit a rating, first sending the user to a login
 * activity when no session string is stored. The fields featureItem, title, username, content and
 * share_url are the state these handlers share, so they stay null or empty until the fetch
 * finishes.
 */
package com.raltavik.MetroShare;

import android.app.Activity;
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

public class TalentFeatureDetailsFragment extends Fragment {

	private LorveraInAppBanner banner;
	/**
	 * The post this fragment shows. GetFeatureListAsyncTask writes it on its background thread,
	 * and the comment and rating handlers read it, so it stays null until a matching post has been
	 * fetched.
	 */
	FeaturedPostItem featureItem = null;
	List<ShareCategoriesItem> cat_list;
	Handler handler = new Handler();
	TextView txt_title;
	TextView txt_username;
	TextView content_text;
	TextView txt_clickCount;
	TextView txt_commentCount;
	ImageView userIcon;
	ImageView ratingstar1;
	ImageView ratingstar2;
	ImageView ratingstar3;
	ImageView ratingstar4;
	ImageView ratingstar5;
	TableLayout mediaTable;
	View contentView;
	ViewSwitcher detailsSwitcher;
	/**
	 * Copies of the shown post's text, filled by createPostContent and joined into the Facebook
	 * and e-mail messages by SharingAdapter; share_url is set by the fetch task instead.
	 */
	String title = "";
	String username = "";
	String content = "";
	String share_url = "";
	/**
	 * Index into Constants.FONTSize for the content text; the font button keeps it in the range 0
	 * to 3.
	 */
	int txtSizeScale = 0;
	LinearLayout bannerLayout;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.talentfeaturepost_details, container, false);		
		view.setBackgroundDrawable(Utils.NewGradient(Constants.tabbar_content_bg_start_color, Constants.tabbar_content_bg_end_color, 16775659,0));
		detailsSwitcher = (ViewSwitcher) view.findViewById(R.id.switcher);
		// Starts on child 0 so that the showNext call at the end of createPostContent moves to
		// child 1 once the post is filled in.
		detailsSwitcher.setDisplayedChild(0);
		txt_title=(TextView)view.findViewById(R.id.talent_cat_list_title);
		View title_bar = view.findViewById(R.id.life_details_title_bar);
		title_bar.setBackgroundDrawable(Utils.NewGradient(-12603409,-12603409,Constants.title_bar_stroke_color_code,Constants.title_bar_gradient_corners));
		txt_clickCount = (TextView) view.findViewById(R.id.life_details_clickcount);
		txt_commentCount = (TextView) view.findViewById(R.id.life_details_commentcount);
		ratingstar1 = (ImageView) view.findViewById(R.id.life_details_rating_1);
		ratingstar2 = (ImageView) view.findViewById(R.id.life_details_rating_2);
		ratingstar3 = (ImageView) view.findViewById(R.id.life_details_rating_3);
		ratingstar4 = (ImageView) view.findViewById(R.id.life_details_rating_4);
		ratingstar5 = (ImageView) view.findViewById(R.id.life_details_rating_5);
		userIcon =(ImageView)view.findViewById(R.id.life_cat_list_usericon);
		txt_username=(TextView)view.findViewById(R.id.life_cat_list_time);
		content_text=(TextView)view.findViewById(R.id.talent_cat_list_content);
		mediaTable=(TableLayout)view.findViewById(R.id.life_details_media_table);
		contentView = view.findViewById(R.id.talent_cat_list_content_view);
		contentView.setBackgroundDrawable(Utils.NewGradient(0,0,Constants.title_bar_stroke_color_code,0));
		View font_btn = view.findViewById(R.id.life_details_font);
		font_btn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Steps through 0, 1, 2, 3 and back to 0, so four presses return the text to its
				// first size.
				txtSizeScale += 1;
				if(txtSizeScale==4)
					txtSizeScale = 0;
				content_text.setTextSize(TypedValue.COMPLEX_UNIT_SP,Constants.FONTSize[txtSizeScale]);
			}
			
		});
		View share_btn = view.findViewById(R.id.life_details_share);
		share_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {				
				// The adapter also serves as the click listener, so the rows shown and the action
				// taken for each position come from one SharingAdapter instance.
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle("分享");
				SharingAdapter mSharingAdapter = new SharingAdapter();
				builder.setAdapter(mSharingAdapter, mSharingAdapter);
				builder.show();
			}
		});
		View btn_comment=view.findViewById(R.id.life_details_content_comment_btn);
		btn_comment.setOnClickListener(new View.OnClickListener(){
			
			@Override
			public void onClick(View v) {
				FragmentManager fm = getFragmentManager();		
				LifeDetailsCommentFragment tmpFragment = new LifeDetailsCommentFragment(); 
				// Passes the loaded post's ID and the username shown on screen, so featureItem
				// must already have been set by the fetch task.
				tmpFragment.getPostID(featureItem.getID(),txt_username.getText().toString());
				// The comment fragment is added to the tab_4 container rather than replacing
				// anything, so this fragment stays underneath it.
				fm.beginTransaction().add(R.id.tab_4, tmpFragment,"4").commit();	
			}			
		});		
		View btn_rating = view.findViewById(R.id.life_details_content_rating_btn);
		btn_rating.setOnClickListener(new View.OnClickListener(){
			
			@Override
			public void onClick(View v) {				
				//取得SharedPreference
				SharedPreferences share = 
							getActivity().getSharedPreferences("MetroShare", Context.MODE_PRIVATE);
						// An empty stored session string counts as not logged in, so
						// LoginPageActivity is started with request code 2. When that activity
						// reports RESULT_OK, onActivityResult opens the same rating dialog.
						String userSession = share.getString("bqhsnir", "");
						
						if(userSession.length()==0)
						{
							Intent loginIntent = new Intent(getActivity(), LoginPageActivity.class);
							startActivityForResult(loginIntent, 2);
						} 
						else{
						// Inflated with a null parent because the dialog, not this fragment,
						// becomes its parent once it is shown.
						View alertview = getActivity().getLayoutInflater().inflate(R.layout.rating_alertdialog, null);
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						builder.setTitle("請評分");
						builder.setView(alertview);
						final RatingBar rb = (RatingBar)alertview.findViewById(R.id.reviewStars);
						builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								new AsyncTask<Void, Void, Void>(){
									ProgressDialog pd;
									String status = null;
									
									@Override
									protected Void doInBackground(Void... params) {			
									SharedPreferences share = getActivity().getSharedPreferences("MetroShare", Context.MODE_PRIVATE);
									GetRatingUploadXMLHandler ratingsession = new GetRatingUploadXMLHandler();
										try {
											// The star value is cut to an int before sending, so a
											// bar showing 3.5 stars submits "3". The request also
											// carries the post ID and the stored session string.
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
										// pd is created in onPreExecute on the main thread, which
										// runs before doInBackground, so it is already set here.
										pd.dismiss();
										// A null status shows a generic failure and "SUCCESS"
										// shows success. Any other text is shown as-is. If an
										// exception is caught, status keeps its initial null
										// and the failure is shown.
										if(status==null)
											Toast.makeText(getActivity(), "評分失敗", Toast.LENGTH_SHORT).show();
										else if(status.equals("SUCCESS")){
											Toast.makeText(getActivity(), "評分成功", Toast.LENGTH_SHORT).show();											
										}
										else{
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
						// The custom view only gets a parent once show() has built the dialog, so
						// its padding can be cleared only after that call.
						ViewGroup parent = (ViewGroup) alertview.getParent();
					      parent.setPadding(0, 0, 0, 0);
					     }
			}
		});
		DisplayMetrics displaySize = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaySize);
		// Uses half the screen width in landscape and the full width otherwise: a 1280x720 screen
		// gives a 640-pixel banner, and a 720x1280 screen gives 720.
		int bannerWidth = displaySize.widthPixels>displaySize.heightPixels?(displaySize.widthPixels/2):displaySize.widthPixels;
    	bannerLayout = (LinearLayout) view.findViewById(R.id.banner_layout);
    	
		banner = new LorveraInAppBanner(getActivity(), new Handler(), bannerWidth,Constants.AD_BANNER_CODE,null);
		banner.setAutoReloadBanner(15000);
    	bannerLayout.addView(banner);
		GetFeatureListAsyncTask featurepostupdate = new GetFeatureListAsyncTask();
		// Runs on every view creation, so coming back to this fragment reloads the post, and the
		// task's onPreExecute resets the switcher first.
		featurepostupdate.execute((Object)null);
		return view;
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The only startActivityForResult call in this fragment is the login launch with code 2,
		// which is why any OK result is handled as a finished login and opens the rating dialog.
		if (resultCode == Activity.RESULT_OK) {
			// Posted to the handler, so the dialog is built in a later message on the main thread
			// instead of inside the result callback.
			handler.post(new Runnable(){

				@Override
				public void run() {						
					View alertview = getActivity().getLayoutInflater().inflate(R.layout.rating_alertdialog, null);
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle("請評分");
					builder.setView(alertview);
					final RatingBar rb = (RatingBar)alertview.findViewById(R.id.reviewStars);										
					builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							new AsyncTask<Void, Void, Void>(){
								ProgressDialog pd;
								String status = null;
								
								@Override
								protected Void doInBackground(Void... params) {			
								SharedPreferences share = getActivity().getSharedPreferences("MetroShare", Context.MODE_PRIVATE);
								GetRatingUploadXMLHandler ratingsession = new GetRatingUploadXMLHandler();
									try {
										// Same upload as the rating-button path: the post ID, the
										// stored session string and the star value cut to an int.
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
									// Same outcome handling as the button path: null shows the
									// failure toast, "SUCCESS" shows the success toast, and any
									// other text is shown as returned.
									if(status==null)
										Toast.makeText(getActivity(), "評分失敗", Toast.LENGTH_SHORT).show();
									else if(status.equals("SUCCESS")){
										Toast.makeText(getActivity(), "評分成功", Toast.LENGTH_SHORT).show();											
									}
									else{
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
					ViewGroup parent = (ViewGroup) alertview.getParent();
				      parent.setPadding(0, 0, 0, 0);
				
			}
		});
     }
   }	
	@Override
	public void onResume() {
		super.onResume();
		((TabsFragment)(getFragmentManager().findFragmentById(R.id.tabs_fragment))).hideTabHost(true);
		getActivity().findViewById(R.id.maintab_back).setVisibility(View.VISIBLE);
	}
	@Override
	public void onPause() {
		super.onPause();
		// Hides the banner and its container when the fragment pauses; onStart shows them again.
		bannerLayout.setVisibility(View.GONE);
		banner.setVisibility(View.GONE);
	}
	@Override
	public void onStart() {
		super.onStart();
		// onStart runs before each onResume, so the banner comes back whenever the fragment
		// becomes visible again after onPause hid it.
		bannerLayout.setVisibility(View.VISIBLE);
		banner.setVisibility(View.VISIBLE);
	}
	/**
	 * Fills every view from tmpItem and must run on the main thread; GetFeatureListAsyncTask calls
	 * it from onPostExecute. ViewSwitcher wraps around, so a second call without the reset in the
	 * task's onPreExecute would move back to child 0.
	 */
	public void createPostContent(FeaturedPostItem tmpItem){
		final List<PostDetailsItem> mediaList;
		title = tmpItem.getTitle();
		username = tmpItem.getUserName();
		content = tmpItem.getContent();
		txt_title.setText(tmpItem.getTitle());
		txt_username.setText(tmpItem.getUserName());
		content_text.setText(tmpItem.getContent());
		txt_clickCount.setText(tmpItem.getClickCount());
		txt_commentCount.setText(tmpItem.getCommentCount());
		UrlImageViewHelper.setUrlDrawable(userIcon,tmpItem.getThumbnailUrl());
		String rating = tmpItem.getAvgRating();
		// A missing average counts as 0; a non-numeric string makes Double.parseDouble throw
		// NumberFormatException.
		double ratingCount = (rating == null)?0:Double.parseDouble(rating);		
		// Stars are only set to half or full here, never back to empty. For 3.5, the >=1, >=2 and
		// >=3 blocks make stars 1 to 3 full, and the inner test 3 < 3.5 < 4 makes star 4 half;
		// star 5 is untouched. A whole value such as 2.0 gives two full stars and no half star,
		// because each half test is strict.
		if(ratingCount<1&&ratingCount>0)
			ratingstar1.setImageResource(R.drawable.share_icon_star_half);		
		if(ratingCount>=1){
			ratingstar1.setImageResource(R.drawable.share_icon_star_on);	
			if(ratingCount<2&&ratingCount>1)
			ratingstar2.setImageResource(R.drawable.share_icon_star_half);
		}
		if(ratingCount>=2){
			ratingstar2.setImageResource(R.drawable.share_icon_star_on);
			if(ratingCount<3&&ratingCount>2)
			ratingstar3.setImageResource(R.drawable.share_icon_star_half);
		}
		if(ratingCount>=3){
			ratingstar3.setImageResource(R.drawable.share_icon_star_on);		
			if(ratingCount<4&&ratingCount>3)
			ratingstar4.setImageResource(R.drawable.share_icon_star_half);		
		}
		if(ratingCount>=4){
			ratingstar4.setImageResource(R.drawable.share_icon_star_on);
			if(ratingCount<5&&ratingCount>4)
			ratingstar5.setImageResource(R.drawable.share_icon_star_half);
		}
		if(ratingCount==5)
			ratingstar5.setImageResource(R.drawable.share_icon_star_on);
		mediaList = tmpItem.getList();
		// A null or empty list clears and hides the table, so no rows from an earlier post remain.
		if(mediaList!=null&&!mediaList.isEmpty()){
			mediaTable.removeAllViews();
			LayoutInflater inflater = getActivity().getLayoutInflater();
			for(int i = 0;i < mediaList.size();i++){
				TableRow tr = (TableRow)inflater.inflate(R.layout.media_list_cell, mediaTable,false);
				ImageView mediaImg = (ImageView)tr.findViewById(R.id.media_list_cell_pic);
				// The three type checks are separate substring tests. A type matching none of them
				// keeps the cell's layout image, and an image type loads its own URL into the
				// cell.
				if(mediaList.get(i).getContentType().contains("video"))
					mediaImg.setImageResource(R.drawable.radio_btn_watch_small);
				if(mediaList.get(i).getContentType().contains("audio"))
					mediaImg.setImageResource(R.drawable.radio_btn_listen_small);
				if(mediaList.get(i).getContentType().contains("image"))
					UrlImageViewHelper.setUrlDrawable(mediaImg, mediaList.get(i).getURL());
				// The row's index is stored as the tag so the click listener below can find which
				// media item was tapped.
				mediaImg.setTag(i);
				tr.setTag(i);
				mediaTable.addView(tr);
			}	
			mediaTable.setVisibility(View.VISIBLE);
		
		}
		else{
			mediaTable.removeAllViews();
			mediaTable.setVisibility(View.GONE);
		}		
		// Listeners are attached in a second pass over the table's children; when the table was
		// emptied the count is 0 and nothing is attached.
		int count = mediaTable.getChildCount(); 
		for(int i = 0 ;i< count;i++){ 
			View v = mediaTable.getChildAt(i); 
			if(v instanceof TableRow){
				     ImageView imgBtn = (ImageView)v.findViewById(R.id.media_list_cell_pic);
				      imgBtn.setOnClickListener(new View.OnClickListener() { 
				    	  
										@Override
										public void onClick(View view) {
											ImageView clickedButton = (ImageView) view; 
											int tag = (Integer)clickedButton.getTag(); 
											// Opens the item's URL with a VIEW intent and leaves
											// the choice of app to the system.
											Intent viewIntent = new Intent("android.intent.action.VIEW", Uri.parse(mediaList.get(tag).getURL()));
											startActivity(viewIntent);
										} 
									});
				    
				   }
	       }
		
		detailsSwitcher.showNext();
	}
	private class GetFeatureListAsyncTask extends AsyncTask<Object, Object, Object>{
		
		@Override
		protected Object doInBackground(Object... params) {
			GetFeaturedPostXMLHandler updatesession = new GetFeaturedPostXMLHandler();
			GetPostDetailsXMLHandler updatesession_2 = new GetPostDetailsXMLHandler();
			try {					
				// Fetches the featured list, then fetches the details of each item of type
				// "YesICan". When several items match, the last one ends up in featureItem and its
				// share URL is kept.
				updatesession.GetPostHandler();
				if(updatesession.getResultList()!= null&& !updatesession.getResultList().isEmpty()){
				for(FeaturedPostItem tmp : updatesession.getResultList()){
					if(tmp.getType().equals("YesICan")){
						featureItem = tmp;
						updatesession_2.GetPostDetailsPostHandler(featureItem.getID());
						share_url = updatesession_2.getShareUrl();
					}
				}
				}
				else{					
					// A null or empty list clears share_url but leaves featureItem as it was, so
					// on a first load onPostExecute has nothing to show.
					share_url="";
				}
			}catch (UnsupportedEncodingException e) {
				
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {	
			super.onPostExecute(result);
			// createPostContent runs only when a post was found; otherwise the switcher stays on
			// the child that onPreExecute left showing.
			if(featureItem!=null){
				createPostContent(featureItem);
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Goes back to child 0 if an earlier load already showed the content, so the showNext
			// in createPostContent lands on child 1 again.
			if(detailsSwitcher.getDisplayedChild()==1){
			detailsSwitcher.showPrevious();
			}
		}
		
	}		
	
	class SharingAdapter extends BaseAdapter implements DialogInterface.OnClickListener{

	        /**
	         * textlist and iconlist are parallel arrays indexed by list position: 0 is Facebook, 1
	         * is Twitter and 2 is e-mail. getCount reads textlist, so both arrays must keep the
	         * same length.
	         */
	        public int [] textlist = {R.string.facebook, R.string.twitter,
	        		R.string.email};

	        public int [] iconlist = {R.drawable.share_f,	// Facebook
	                R.drawable.share_t, // Twitter
	                R.drawable.share_icon_email};	// E-mail


	        public SharingAdapter(){

	        }

	        public int getCount() {
	                return textlist.length;
	        }

	        /**
	         * Rows are identified only by position in onClick, so no item object or ID is
	         * supplied.
	         */
	        public Object getItem(int position) {
	                return null;
	        }

	        public long getItemId(int position) {
	                return 0;
	        }

	        public View getView(int position, View convertView, ViewGroup parent) {
	                
	                // Reuses a recycled row when the list passes one and inflates a new one only
	                // when convertView is null.
	                if (convertView == null) {
	                        convertView = getActivity().getLayoutInflater().inflate(R.layout.sharing_list_item, null);
	                }

	                ImageView imgIndicator = (ImageView) convertView.findViewById(R.sharing_list_item.imgIndicator);
	                TextView txtDecsription = (TextView) convertView.findViewById(R.sharing_list_item.txtDecsription);

	                imgIndicator.setImageResource(iconlist[position]);
	                txtDecsription.setText(textlist[position]);

	                return convertView;
	        }

	        public void onClick(DialogInterface dialog, final int position) {
	            switch (position) {
	                case 0:	// Facebook
	                	// The Facebook message puts title, username and content on separate lines;
	                	// share_url is passed separately as the link.
	                	String fbMsg = title + "\n"+ username  + "\n" + content;
						FacebookController.postNewsLetterToWall(getActivity(),
								"範例台-生活小百科", fbMsg, share_url,Constants.share_icon_link);
	                    break;

	                case 2:	// E-mail, with the share URL at the end
	                	String emailMsg =  title + "\n"+ username  + "\n" + content +"\n" + share_url;
	                	sharebyemail(getActivity(), "", "","範例台",emailMsg,null);
	                    break;
	                // With three rows, only position 1 reaches this branch. The edit box starts
	                // with the title and share URL, and the nested switch acts only for position
	                // 1, sending the edited text to TwitterController.
	                default:  // Twitter: let the user edit the text first
	                	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	                	builder.setTitle("分享﹕");
	                	final EditText editText = new EditText(getActivity());
	        			editText.setText(String.format("%s",title+ "\n"+ share_url));
	        			builder.setView(editText);
						builder.setPositiveButton("分享", new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								
								String userComment = editText.getText().toString();
			                	switch(position) {
								case 0: 
									break;
								case 1:
									TwitterController.share(getActivity(), userComment);
									break;
								case 2:
									break;
								}
							}
						});
						builder.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {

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

	
	/**
	 * Builds an ACTION_SEND intent of type text/html and wraps the To and CC addresses in
	 * one-element arrays, the form EXTRA_EMAIL and EXTRA_CC take. It then shows a chooser so the
	 * user picks the mail app.
	 */
	public void sharebyemail(Context context, String emailTo,
			String emailCC, String subject, String emailText, File fileTosend)
	{
		
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("text/html");
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
				new String[] { emailTo });	
		emailIntent.putExtra(android.content.Intent.EXTRA_CC,
				new String[] { emailCC });
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, emailText);		
		context.startActivity(Intent.createChooser(emailIntent, "電郵至﹕"));
	}	

}
