/*
 * Shows a swipeable series of post details pages, one page per entry of a post list handed in
 * through getPostID, with an ad banner beneath the pager. onCreateView builds the pager and the
 * banner, then starts setAdapterTask, whose onPostExecute attaches the adapter and jumps to
 * currPos. Each page is an anonymous Fragment that fetches its post's details in
 * GetPostDetailsAsyncTask and fills its views in updateGUI. Pages read the outer postList,
 * currPos, currTabID and currtitle_Drawable directly, so getPostID has to run before the pager is
 * populated. The outer fragment also listens to page changes to keep currPos current, and hides
 * the banner while a swipe is in progress.
 */
package com.raltavik.MetroShare;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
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

import com.lorvera.android.view.LorveraInAppBanner;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.util.List;

import org.videolan.vlc.LibVLC;
import org.videolan.vlc.LibVlcException;

/**
 * Serves as its own ViewPager.OnPageChangeListener, and setAdapterTask registers it on the pager.
 * The callbacks keep currPos in step with the visible page and manage the banner's visibility.
 */
public class LifeDetailsFragment extends Fragment implements ViewPager.OnPageChangeListener {
	
	/**
	 * Holds the current banner view. onPageScrolled and onPageSelected may destroy it and store a
	 * new instance here, so other code should read the banner from this field each time rather
	 * than keep a copy.
	 */
	private LorveraInAppBanner banner;
	LinearLayout bannerLayout;
	
	LifeDetailsPageAdapter mPageAdapter;
	
	ViewPager mViewPager;
	
	LibVLC mLibVLC;
	
	int width;
	
	/**
	 * Holds the posts behind the pages. getCount returns its size, and each page uses the item at
	 * its own position for the post ID, so it must be set through getPostID before the adapter is
	 * attached.
	 */
	List<SharePostItem> postList;
	PostDetailsItem currItem;
	PostDetailsItem currItem2Share;
	
	Drawable currtitle_Drawable;
	
	/**
	 * Holds the index of the selected page. It starts as the page passed to getPostID and is then
	 * updated by onPageSelected, and a page only fetches its details when it lies within one of
	 * this value.
	 */
	int currPos = 0;
	
	/**
	 * Compared with "3" and "4" to choose the container that the comment fragment goes into and
	 * the activity callback that onDestroy fires. Any other value skips both.
	 */
	String currTabID = "";
	
	/**
	 * Passed to Utils.ac_neilson_code when the adapter is attached and again on every page
	 * selection.
	 */
	String currCat = "";

    @Override
	public View onCreateView(LayoutInflater inflater,  ViewGroup container,  Bundle savedInstanceState)   {
    	
    	final View view = inflater.inflate(R.layout.life_details_contentview, container, false);
    	
    	view.setBackgroundDrawable(Utils.NewGradient(
    			Constants.tabbar_content_bg_start_color,
    			Constants.tabbar_content_bg_end_color,
    			16775659,
    			0.f));
    	
    	mViewPager = (ViewPager)view.findViewById(R.id.news_details_pagerContent);
    	
    	DisplayMetrics displaySize = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaySize);
		// The banner width is half the screen width in landscape and the full width otherwise. For
		// example, a 1280x720 display gives 640, and a 720x1280 display gives 720.
		width = displaySize.widthPixels > displaySize.heightPixels ? displaySize.widthPixels/2 : displaySize.widthPixels;
    	
    	bannerLayout = (LinearLayout)view.findViewById(R.id.banner_layout);
		banner = new LorveraInAppBanner(getActivity(), new Handler(), width, Constants.AD_BANNER_CODE, null);
		banner.setAutoReloadBanner(15000);
		bannerLayout.addView(banner);
    	
    	// The page fragments are managed by the same FragmentManager that holds this fragment.
    	mPageAdapter = new LifeDetailsPageAdapter(getFragmentManager());
		// The task does no background work; its onPostExecute runs later on the main thread. As a
		// result, the adapter is attached and currPos is selected only after onCreateView has
		// returned.
		new setAdapterTask().execute();
    	
    	// If LibVLC cannot be obtained, mLibVLC stays null, and clicks on audio or video entries
    	// in a page's media table then do nothing.
    	try {
    		mLibVLC = LibVLC.getInstance();
			mLibVLC.changeVerbosity(false);
		} catch (LibVlcException e) {
			e.printStackTrace();
		}
    	
    	return view;
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	
    	// Expects a TabsFragment at tabs_fragment in the same manager. The tab host is hidden and
    	// the back button shown while the details are on screen.
    	TabsFragment tabsFrag = (TabsFragment) getFragmentManager().findFragmentById(R.id.tabs_fragment);
    	tabsFrag.hideTabHost(true);
    	
    	View backBtn = getActivity().findViewById(R.id.maintab_back);
    	backBtn.setVisibility(View.VISIBLE);
    }
    
    /**
     * Stores the list reference and the starting page, tab ID, title bar drawable and category
     * that the adapter and every page read later.
     */
    public void getPostID(List<SharePostItem> t_list, int t_position, String t_tabID, Drawable title_Drawable, String t_currCat){
    	this.postList = t_list;
    	this.currPos = t_position;
    	this.currTabID = t_tabID;
    	this.currtitle_Drawable = title_Drawable;
    	this.currCat = t_currCat;
    }
    
	@Override
	public void onDestroy() {

		// Hides and destroys whichever banner instance the field holds at this point, which may be
		// one that a page change rebuilt.
		bannerLayout.setVisibility(View.GONE);
		banner.setVisibility(View.GONE);
		banner.destroyBanner();

		// Only tabs "3" and "4" notify the activity, each through its own callback. When that
		// callback is null, nothing is called.
		if(currTabID.equals("3")){
			MetroShareActivity mMetroShareActivity = (MetroShareActivity)getActivity();
       		if(mMetroShareActivity.getLifeDetailsCallback() != null){
       			mMetroShareActivity.getLifeDetailsCallback().onPublishComplete();
       		}
		}
		
		if(currTabID.equals("4")){
			MetroShareActivity mMetroShareActivity = (MetroShareActivity)getActivity();
       		if(mMetroShareActivity.getTalentDetailsCallback() != null){
       			mMetroShareActivity.getTalentDetailsCallback().onPublishComplete();
       		}
		}
		
		super.onDestroy();
	}
		
	/**
	 * Creates page fragments on demand; each getItem call builds a new anonymous page for the
	 * given position.
	 */
	private class LifeDetailsPageAdapter extends FragmentStatePagerAdapter {
		
		public LifeDetailsPageAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return getFragmentOn(position);
		}

		@Override
		public int getCount() {
			return postList.size();
		}
			
		/**
		 * The final position is captured by the page and by all of its listeners and tasks, which
		 * keeps each page tied to one index of postList.
		 */
		private Fragment getFragmentOn(final int position){
			
			return (new Fragment(){
				
				Handler handler = new Handler();
				
				// Index into Constants.FONTSize, advanced by the font button.
				int txtSizeScale = 0;
				
				//CONTENT FOR GUI
				String currPostID = "";
				// These fields are filled by GetPostDetailsAsyncTask and read by updateGUI and the
				// share actions. They stay "" until a fetch has assigned them, so sharing before
				// the details arrive sends empty text.
				String title="";
				String username="";
				String content="";
				String share_url="";
				String userIconUrl="";
				String clickCount = "";
				String commentCount = "";
				String rating = "";

				View title_bar;
				TextView txt_title;
				ImageView userIcon;
				TextView txt_username;
				View contentView;
				TextView content_text;
				ImageView contentImg;
				TableLayout mediaTable;
				TableLayout merTable;
				TextView txt_clickCount;
				TextView txt_commentCount;
				ImageView ratingstar1;
				ImageView ratingstar2;
				ImageView ratingstar3;
				ImageView ratingstar4;
				ImageView ratingstar5;
				
				List<PostDetailsItem> mediaList;
				List<PostDetailsMerchantItem> merList;
				
				
				@Override
				public View onCreateView(LayoutInflater inflater,  ViewGroup container,  Bundle savedInstanceState) {
					currPostID = postList.get(position).getID();
					
					final View view = inflater.inflate(R.layout.life_details, container, false);
					
					view.setBackgroundDrawable(Utils.NewGradient(
			    			Constants.tabbar_content_bg_start_color,
			    			Constants.tabbar_content_bg_end_color,
			    			16775659,
			        			0.f));
					
					title_bar = view.findViewById(R.id.life_details_title_bar);
					// Every page's title bar gets the same drawable object that was passed to
					// getPostID.
					title_bar.setBackgroundDrawable(currtitle_Drawable);
					
					txt_title = (TextView)view.findViewById(R.id.life_details_title);
					txt_clickCount = (TextView)view.findViewById(R.id.life_details_clickcount);
					txt_commentCount = (TextView)view.findViewById(R.id.life_details_commentcount);
					ratingstar1 = (ImageView)view.findViewById(R.id.life_details_rating_1);
					ratingstar2 = (ImageView)view.findViewById(R.id.life_details_rating_2);
					ratingstar3 = (ImageView)view.findViewById(R.id.life_details_rating_3);
					ratingstar4 = (ImageView)view.findViewById(R.id.life_details_rating_4);
					ratingstar5 = (ImageView)view.findViewById(R.id.life_details_rating_5);
					userIcon = (ImageView)view.findViewById(R.id.life_details_icon);
					txt_username = (TextView)view.findViewById(R.id.life_details_time);
					content_text = (TextView)view.findViewById(R.id.life_details_content);
					contentView = view.findViewById(R.id.life_details_contentView);					
					contentView.setBackgroundDrawable(Utils.NewGradient(
							234881023,
							218103808,
							Constants.title_bar_stroke_color_code,
							0.f));
					contentImg = (ImageView)view.findViewById(R.id.life_details_content_img);
					
					mediaTable = (TableLayout)view.findViewById(R.id.life_details_media_table);
					merTable = (TableLayout)view.findViewById(R.id.life_details_mer_table);
					
					View font_btn = view.findViewById(R.id.life_details_font);
					font_btn.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// Each click moves the index through 1, 2, 3, 0, 1 and so on, so it
							// never reaches 4. The first click therefore applies
							// Constants.FONTSize[1].
							txtSizeScale++;
							if(txtSizeScale == 4)
								txtSizeScale = 0;
							content_text.setTextSize(TypedValue.COMPLEX_UNIT_SP,Constants.FONTSize[txtSizeScale]);
						}
					});

					View share_btn = view.findViewById(R.id.life_details_share);
					share_btn.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
					    	AlertDialog.Builder builder = new AlertDialog.Builder(
					    			getActivity());
					    	builder.setTitle("分享");
					    	// The same SharingAdapter object supplies the rows and receives the
					    	// tap, so tapping row n calls SharingAdapter.onClick with position n.
					    	SharingAdapter mSharingAdapter = new SharingAdapter();
					    	builder.setAdapter(mSharingAdapter, mSharingAdapter);
					    	builder.show();	
						}
					});

					View rating_btn = view.findViewById(R.id.life_details_content_rating_btn);
					rating_btn.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							
							// An empty stored string counts as not logged in. In that case
							// LoginPageActivity is started with request code 2, and this page's
							// onActivityResult reopens the rating dialog once the login returns
							// RESULT_OK.
							SharedPreferences share = getActivity().getSharedPreferences("MetroShare", Context.MODE_PRIVATE);
							String certificateCode =  share.getString("bqhsnir", "");
							if	(certificateCode.length() == 0)
							{
								Intent i = new Intent(getActivity(),LoginPageActivity.class);
								startActivityForResult(i,2);
							}
							else
							{
								final View alertview =
										getActivity().getLayoutInflater().inflate(R.layout.rating_alertdialog, null);
							 
								 AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
								 builder.setTitle("請評分");
								 builder.setView(alertview);
								 
								 final RatingBar rb = (RatingBar) alertview.findViewById(R.id.reviewStars);
						
								 builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
																	@Override
																	public void onClick(DialogInterface dialog, int id) {
																    	// Submits the rating in the background, sending the
																    	// post ID, the stored string and the star count
																    	// truncated to an int. For example, 3.5 stars sends
																    	// "3".
																    	new AsyncTask<Void, Void, Void>(){
																    		ProgressDialog pd ;
																    		String status = null;
																			@Override
																			protected Void doInBackground(Void... params) {
																				SharedPreferences share = getActivity().getSharedPreferences("MetroShare", Context.MODE_PRIVATE); 
																				GetRatingUploadXMLHandler ratingsession = new GetRatingUploadXMLHandler();
																				try {
																					ratingsession.RatingGetXMLHandler(
																							postList.get(position).getID(),
																							share.getString("bqhsnir", ""),
																							(String.valueOf((int)rb.getRating())));
																					// status stays null when either exception is thrown,
																					// and onPostExecute then shows the failure toast.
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
																				// There are three outcomes: null shows the failure
																				// message, "SUCCESS" shows the success message, and
																				// any other text from the server is shown as it is.
																				if (status == null)
																				{
																					Toast.makeText(getActivity(),"評分失敗",Toast.LENGTH_SHORT).show();
																				
																				}
																				else if (status.equals("SUCCESS"))
																				{
																					Toast.makeText(getActivity(), "評分成功", Toast.LENGTH_SHORT).show();
																				}
																				else
																				{
																					Toast.makeText(getActivity(),status,Toast.LENGTH_SHORT).show();
																				}
																			}
																	
																			@Override
																			protected void onPreExecute() {
																				// The progress dialog is created here, before
																				// doInBackground runs, which is why onPostExecute
																				// can dismiss it.
																				pd = ProgressDialog.show(getActivity(), "提示", "提交評分中，請稍候", true);
																				super.onPreExecute();
																			}
																    	}.execute();
																	}
																});
								builder.setNegativeButton("取消",
													new DialogInterface.OnClickListener() {
														public void onClick(
																DialogInterface dialog,
																int id) {
														}
									});
					
								builder.create();
								builder.show();
								// The custom view only gets a parent once show has built the
								// dialog, so the padding is cleared after show; before it,
								// getParent would have nothing to return.
								ViewGroup parent = (ViewGroup) alertview.getParent();
								parent.setPadding(0, 0, 0, 0);
					    	}
						}
					});
					
					View comment_btn = view.findViewById(R.id.life_details_content_comment_btn);
					comment_btn.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// The comment fragment is added on top of the current tab container
							// rather than replacing anything, and it is tagged with currTabID. It
							// receives the post ID and whatever text the username view shows at
							// the time of the click.
							FragmentManager fm = getFragmentManager();
							
							LifeDetailsCommentFragment tmpFragment = new LifeDetailsCommentFragment();
							tmpFragment.getPostID(postList.get(position).getID(),txt_username.getText().toString());
							
							if (currTabID.equals("3")) {
								fm.beginTransaction().add(R.id.tab_3,tmpFragment,currTabID).commit();
							}
							if (currTabID.equals("4")) {
								fm.beginTransaction().add(R.id.tab_4,tmpFragment,currTabID).commit();
							}
						}
					});
					
					// only load details for the current page and its direct neighbours (the pager makes
					// a new neighbour before onPageSelected sets currPos; its first pages sit at item 0)
					int curr = mViewPager.getCurrentItem();
					// With currPos 5, after a swipe to page 6 the pager's current item is 6 and it
					// builds page 7 while currPos is still 5. Then |7-6|=1 and |6-5|=1, so page 7
					// loads. A page two or more away from the current item is built without
					// fetching.
					if(Math.abs(position - curr) <= 1 && Math.abs(curr - currPos) <= 1)
					{
						GetPostDetailsAsyncTask postdetailsupdate= new GetPostDetailsAsyncTask(position);
						// Each qualifying onCreateView starts a new fetch, so a page whose view is
						// rebuilt after being scrolled away downloads its details again.
						postdetailsupdate.execute(new Object[]{null});
					}
					
					return view;
				}
				
				@Override
				public void onActivityCreated(Bundle savedInstanceState) {
					super.onActivityCreated(savedInstanceState);
				}

				@Override
				public void onResume() {
					super.onResume();
				}

				@Override
				public void onStart() {
					super.onStart();
				}
				

				public void onSaveInstanceState(Bundle outState) {
					super.onSaveInstanceState(outState);
					
				}
				
				
				@Override
				public void onActivityResult(int requestCode, int resultCode, Intent data) {
					// Any request that returns RESULT_OK reopens the rating dialog. The dialog is
					// posted through the page's handler, so it is built in a later main-thread
					// pass rather than inside the result callback.
					if (resultCode == Activity.RESULT_OK) 
					{
	   					handler.post(new Runnable(){

							@Override
							public void run() {
	   							final View alertview = getActivity().getLayoutInflater().inflate(R.layout.rating_alertdialog, null);
	   	
	   							AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	   							builder.setTitle("請評分");
	   							builder.setView(alertview);
	   	
	   							final RatingBar rb = (RatingBar) alertview.findViewById(R.id.reviewStars);
	   	
	   							builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
	   								@Override
	   								public void onClick(DialogInterface dialog, int id) {
	   									new AsyncTask<Void, Void, Void>() {
	   										ProgressDialog pd;
	   										String status = null;
	   										@Override
	   										protected Void doInBackground(Void... params) {
	   											SharedPreferences share = getActivity().getSharedPreferences("MetroShare", Context.MODE_PRIVATE);
	   											GetRatingUploadXMLHandler ratingsession = new GetRatingUploadXMLHandler();
	   											try {
	   												// This path sends the same request as the dialog
	   												// opened from the rating button, with the same three
	   												// outcomes.
	   												ratingsession.RatingGetXMLHandler(
	   														postList.get(position).getID(),
	   														share.getString("bqhsnir", ""),
	   														(String.valueOf((int) rb.getRating())));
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
	   											if (status == null) {
	   												Toast.makeText(getActivity(), "評分失敗", Toast.LENGTH_SHORT).show();
	   											} else if (status.equals("SUCCESS")) {
	   												Toast.makeText(getActivity(), "評分成功",Toast.LENGTH_SHORT).show();
	   											} else {
	   												Toast.makeText(getActivity(), status,Toast.LENGTH_SHORT).show();
	   											}
	   										}

	   										@Override
	   										protected void onPreExecute() {
	   											pd = ProgressDialog.show(getActivity(),"提示", "提交評分中，請稍候", true);
	   											super.onPreExecute();
	   										}
	   									}.execute();
	   								}
	   							});
	   							builder.setNegativeButton("取消",new DialogInterface.OnClickListener() {
	   										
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
					}
				}
				
				// Runs on the main thread from onPostExecute. It copies the fetched strings into
				// the views, then sets the stars, rebuilds the merchant table and the media table,
				// and attaches the media click handlers.
				public void updateGUI(){
					txt_title.setText(title);
					txt_username.setText(username);
					content_text.setText(content);
					txt_clickCount.setText(clickCount);
					txt_commentCount.setText(commentCount);
					UrlImageViewHelper.setUrlDrawable(userIcon, userIconUrl);	

					//SHOW RATING
					double ratingCount = 0;
					// A null rating is treated as 0. Any other value goes through
					// Double.parseDouble, which throws NumberFormatException for non-numeric text,
					// including "".
					if(rating == null )
					{
						ratingCount = 0;
					}
					else
					{
						ratingCount = Double.parseDouble(rating);
					}
					// Each block fills its star and half-fills the next one when the value lies
					// strictly between. For example, 3.5 turns stars 1 to 3 fully on and star 4
					// half on, while 0 leaves all five stars as the layout draws them.
					if(ratingCount < 1 && ratingCount > 0)
						{
							ratingstar1.setImageResource(R.drawable.share_icon_star_half);
					}
					if(ratingCount >= 1)
					{
						ratingstar1.setImageResource(R.drawable.share_icon_star_on);
						if(ratingCount < 2 && ratingCount > 1)
							{
								ratingstar2.setImageResource(R.drawable.share_icon_star_half);
						}
					}
					if(ratingCount >= 2)
						{
							ratingstar2.setImageResource(R.drawable.share_icon_star_on);
							if(ratingCount < 3 && ratingCount > 2)
							{
								ratingstar3.setImageResource(R.drawable.share_icon_star_half);
							}
						}
					if(ratingCount >= 3)
						{
							ratingstar3.setImageResource(R.drawable.share_icon_star_on);
							if(ratingCount < 4 && ratingCount > 3)
							{
								ratingstar4.setImageResource(R.drawable.share_icon_star_half);
							}
						}
					if(ratingCount >= 4)
					{
						ratingstar4.setImageResource(R.drawable.share_icon_star_on);
						if(ratingCount < 5 && ratingCount > 4)
						{
							ratingstar5.setImageResource(R.drawable.share_icon_star_half);
						}
					}
					// Only exactly 5.0 turns the fifth star fully on; 4.5 leaves it at the half
					// star set just above.
					if(ratingCount == 5)
					{
						ratingstar5.setImageResource(R.drawable.share_icon_star_on);
					}

					//ADD MER TABLE
					if (merList != null && !merList.isEmpty()) {
						merTable.removeAllViews();
						final LayoutInflater inflater = getActivity().getLayoutInflater();
				            for(int i = 0;i<merList.size();i++){
				            	if (merList.get(i).getProductname() != null && merList.get(i).getProductname().length() != 0) {
					            	// The row is inflated against mediaTable only for its layout
					            	// parameters, since attachToRoot is false, and is then added
					            	// to merTable.
					            	final TableRow tr = (TableRow) inflater.inflate(R.layout.mer_list_cell, mediaTable, false);
					                final TextView txtlabel = (TextView) tr.findViewById(R.id.mer_list_cell_label);
					                txtlabel.setText("商品﹕");
					            	final TextView txtcontent = (TextView) tr.findViewById(R.id.mer_list_cell_content);
					                txtcontent.setText(merList.get(i).getProductname());
					                merTable.addView(tr);
				            	}
								if (merList.get(i).getPrice() != null && merList.get(i).getPrice().length() != 0) {
					            	final TableRow tr = (TableRow) inflater.inflate(R.layout.mer_list_cell, mediaTable, false);
					                final TextView txtlabel = (TextView) tr.findViewById(R.id.mer_list_cell_label);
					                txtlabel.setText("售價﹕");
					            	final TextView txtcontent = (TextView) tr.findViewById(R.id.mer_list_cell_content);
					                txtcontent.setText(merList.get(i).getPrice());
					                merTable.addView(tr);
				            	}
				            	if (merList.get(i).getMerchantName() != null && merList.get(i).getMerchantName().length() != 0) {
					            	final TableRow tr = (TableRow) inflater.inflate(R.layout.mer_list_cell, mediaTable, false);
					                final TextView txtlabel = (TextView) tr.findViewById(R.id.mer_list_cell_label);
					                txtlabel.setText("商戶﹕");
					            	final TextView txtcontent = (TextView) tr.findViewById(R.id.mer_list_cell_content);
					                txtcontent.setText(merList.get(i).getMerchantName());
					                merTable.addView(tr);
				            	}
				            	if (merList.get(i).getAddress() != null && merList.get(i).getAddress().length() != 0) {
									final TableRow tr = (TableRow) inflater.inflate(R.layout.mer_list_cell, mediaTable, false);
					                final TextView txtlabel = (TextView) tr.findViewById(R.id.mer_list_cell_label);
					                txtlabel.setText("地點﹕");
					            	final TextView txtcontent = (TextView) tr.findViewById(R.id.mer_list_cell_content);
					                txtcontent.setText(merList.get(i).getAddress());
					                merTable.addView(tr);
								}
				            	if (merList.get(i).getPhoneNum() != null && merList.get(i).getPhoneNum().length() != 0) {
									final TableRow tr = (TableRow) inflater.inflate(R.layout.mer_list_cell, mediaTable, false);
					                final TextView txtlabel = (TextView) tr.findViewById(R.id.mer_list_cell_label);
					                txtlabel.setText("電話﹕");
					            	final TextView txtcontent = (TextView) tr.findViewById(R.id.mer_list_cell_content);
					                txtcontent.setText(merList.get(i).getPhoneNum());
					                merTable.addView(tr);
								}
				            	if (merList.get(i).getEmailAddress() != null && merList.get(i).getEmailAddress().length() != 0) {
									final TableRow tr = (TableRow) inflater.inflate(R.layout.mer_list_cell, mediaTable, false);
					                final TextView txtlabel = (TextView) tr.findViewById(R.id.mer_list_cell_label);
					                txtlabel.setText("電郵﹕");
					            	final TextView txtcontent = (TextView) tr.findViewById(R.id.mer_list_cell_content);
					                txtcontent.setText(merList.get(i).getEmailAddress());
					                merTable.addView(tr);
								}
				            	if (merList.get(i).getWebsiteAddress() != null && merList.get(i).getWebsiteAddress().length() != 0) {
									final TableRow tr = (TableRow) inflater.inflate(R.layout.mer_list_cell, mediaTable, false);
					                final TextView txtlabel = (TextView) tr.findViewById(R.id.mer_list_cell_label);
					                txtlabel.setText("網址﹕");
					            	final TextView txtcontent = (TextView) tr.findViewById(R.id.mer_list_cell_content);
					                txtcontent.setText(merList.get(i).getWebsiteAddress());
					                merTable.addView(tr);
								}
				            }
					}else
					{
						// With no merchant data, the table is emptied and hidden.
						merTable.removeAllViews();
						merTable.setVisibility(View.GONE);
					}
					
					int count=0;
					//ADD MEDIA TABLE
					if (mediaList != null && !mediaList.isEmpty()) {
						mediaTable.removeAllViews();
						final LayoutInflater inflater = getActivity().getLayoutInflater();
		            	for(int i = 0;i<mediaList.size();i++){
							final TableRow tr = (TableRow) inflater.inflate(R.layout.media_list_cell, mediaTable, false);
							final ImageView mediaImg = (ImageView) tr.findViewById(R.id.media_list_cell_pic);
							// The three content type checks are not exclusive, and a type matching
							// none of them keeps the picture that the layout gives.
							if(mediaList.get(i).getContentType().contains("video"))
							{
								mediaImg.setImageResource(R.drawable.radio_btn_watch_small);
							}
							if(mediaList.get(i).getContentType().contains("audio"))
							{
								mediaImg.setImageResource(R.drawable.radio_btn_listen_small);
							}
							if(mediaList.get(i).getContentType().contains("image"))
							{
								UrlImageViewHelper.setUrlDrawable(mediaImg, mediaList.get(i).getURL());
							}
							// Both the image and the row carry the list index, so a click can find
							// its mediaList entry without relying on its position among the
							// table's children.
							mediaImg.setTag(i);
							tr.setTag(i);
							mediaTable.addView(tr);
		            	}
		            	mediaTable.setVisibility(View.VISIBLE);
					}else
					{
						mediaTable.removeAllViews();
						mediaTable.setVisibility(View.GONE);
					}

					// Click listeners are attached in a second pass over the table's rows. After
					// the empty branch the count is 0, so no listener is added.
					count = mediaTable.getChildCount();
					for (int j = 0; j < count; j++) {
					    final View v = mediaTable.getChildAt(j);
					    if (v instanceof TableRow) {
					    	final ImageView imgBtn = (ImageView) v.findViewById(R.id.media_list_cell_pic);
					    	imgBtn.setOnClickListener(new View.OnClickListener(){

								@Override
								public void onClick(View arg0) {
									ImageView clickedButton = (ImageView) arg0;
									// The tag is the index that was set when the row was built, so
									// it selects the matching mediaList entry.
									final int tag = (Integer) clickedButton.getTag();
									final Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mediaList.get(tag).getURL()));
									// For audio and video, the shared LibVLC player is first
									// stopped on a background thread. Audio is then handed to the
									// activity's player along with the page title, and video opens
									// the view intent. Any other content type opens the view
									// intent directly.
									if(mediaList.get(tag).getContentType().contains("audio")||mediaList.get(tag).getContentType().contains("video")){
										if(mLibVLC != null){
											new AsyncTask<Void, Void, Void>(){
										    	ProgressDialog pd ;
										    	@Override
												protected Void doInBackground(Void... params) {
											    	mLibVLC.stop();
											    	
											    	return null;
												}
												
												@Override
												protected void onPostExecute(Void result) {
													super.onPostExecute(result);
													pd.dismiss();

							    					if(mediaList.get(tag).getContentType().contains("audio"))
								    				{
							    						MetroShareActivity tmpActivity = ((MetroShareActivity)getActivity());
							    						tmpActivity.playerProgramsetAs(txt_title.getText().toString());
							    						tmpActivity.playProgram(mediaList.get(tag).getURL());
							    						tmpActivity.slideToPlayer();
								    				}else
													{
								    					startActivity(viewIntent);
													}
												}
										    	
										    	@Override
												protected void onPreExecute() {
										    		super.onPreExecute();
										    		pd = ProgressDialog.show(getActivity(), null, "請稍候", true);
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
				}
				
				// The two arrays run in parallel, so textlist[i] and iconlist[i] describe the same
				// row. getCount uses textlist's length, so adding a row means adding to both
				// arrays.
				class SharingAdapter extends BaseAdapter implements DialogInterface.OnClickListener{
				
				public int[] textlist =new int[] { 
						R.string.facebook,
						R.string.twitter,
						R.string.email
				};
				public int[] iconlist =new int[]{
						R.drawable.share_f,
						R.drawable.share_t,
						R.drawable.share_icon_email
				};	
				public SharingAdapter(){
					
				}
				@Override
				public int getCount() {
				 	return textlist.length;
				}
				@Override
				public Object getItem(int position) {
					// The dialog's tap path only uses the row position, so these return fixed
					// values.
					return null;
				}
				@Override
				public long getItemId(int position) {
					return 0;
				}
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					// Reuses the recycled row view when there is one and inflates a new one only
					// otherwise.
					if(convertView == null){
						convertView = getActivity().getLayoutInflater().inflate(R.layout.sharing_list_item, null);
					}
					ImageView imgIndicator = (ImageView) convertView.findViewById(R.sharing_list_item.imgIndicator);
					TextView txtDecsription = (TextView) convertView.findViewById(R.sharing_list_item.txtDecsription);
						imgIndicator.setImageResource(iconlist[position]);
						txtDecsription.setText(textlist[position]);
					return convertView;
				}
				@Override
				public void onClick(DialogInterface dialog, int position) {
							
					// Tap 0 posts through FacebookController, and tap 2 opens the email chooser.
					// Any other position, which with three rows means 1, opens an editable text
					// box prefilled with the title and share_url, and its confirm button sends the
					// edited text through TwitterController.share when position is 1.
					switch(position){
						case 0:
							// The message body is the title, username and content on separate
							// lines; share_url is passed as a separate argument.
							String fbMsg = title+"\n"+username+"\n"+content;
								FacebookController.postNewsLetterToWall(getActivity(), "新城娛樂-生活小百科", fbMsg, share_url, Constants.share_icon_link);
								break;
							case 2:
							String emailMsg = title+"\n"+username+"\n"+content+"\n"+share_url;
							FragmentActivity activity = getActivity();
							// Calls sharebyemail with empty recipient and CC strings, so the user
							// fills these in within the chosen mail app.
							sharebyemail(activity, "", "", "新城娛樂", emailMsg, null);
								break;
							default:
								AlertDialog.Builder builder = new AlertDialog.Builder(
										getActivity());
								builder.setTitle("分享﹕");
					
								final EditText editText = new EditText(getActivity());
								editText.setText(String.format("%s", title+"\n"+share_url));
								builder.setView(editText);
								builder.setPositiveButton("分享",
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog,
													int which) {	
												String userComment = editText.getText()
															.toString();	
												switch (position){
													case 1:
														TwitterController.share(getActivity(), userComment);
														break;
													}
												}
											});
								builder.setNegativeButton("取消",
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog,
													int which) {
												dialog.cancel();
											}
										});
								builder.show();
								break;
							}
						}
				}
				
				// Carries its own copy of the page position, which has the same value as the
				// page's captured position.
				class GetPostDetailsAsyncTask extends AsyncTask<Object, Object, Object>{
					ProgressDialog pd;
					private final int position;

					GetPostDetailsAsyncTask(int position)
					{
					    this.position = position;
					}
					
					@Override
					protected Object doInBackground(Object... arg0) {

						GetPostDetailsXMLHandler updatesession = new GetPostDetailsXMLHandler();
			            try {
			            	// On UnsupportedEncodingException, the fields keep their previous
			            	// values and updateGUI still runs. On a first load this shows ""
			            	// texts, no stars and hidden tables.
			            	updatesession.GetPostDetailsPostHandler(
			            			postList.get(position).getID());   
			            	// The fields are written on the background thread, and updateGUI reads
			            	// them later on the main thread. AsyncTask orders doInBackground
			            	// before onPostExecute, and no view is touched in this step.
			            	title = updatesession.getTitle();
			            	username = updatesession.getUserName();
			            	content = updatesession.getContent();
			            	mediaList = updatesession.getResultList();
			            	merList = updatesession.getMerList();
			            	clickCount = updatesession.getClickCount();
			            	commentCount = updatesession.getCommentCount();
			            	rating = updatesession.getAvgRating();
			            	userIconUrl = updatesession.getThumbnailURL();
			            	share_url = updatesession.getShareUrl();
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
		            	return null;
					}
					
					@Override
					protected void onPostExecute(Object result) {
						super.onPostExecute(result);
						// The dialog shown in onPreExecute is closed before the views are filled.
						pd.dismiss();
						updateGUI();
					}
					
					@Override
					protected void onPreExecute() {
						super.onPreExecute();
						pd = ProgressDialog.show(getActivity(), "提示", "資料下載中，請稍候", true);
					}
				}
				
				// Sends the text as "text/html", with the recipient and CC each wrapped in a
				// single-element array. It opens a chooser so that the user picks the app.
				public void sharebyemail(Context context, String emailTo, String emailCC,String subject, String emailText, File fileTosend) {
					Intent emailIntent = new Intent(Intent.ACTION_SEND);
					emailIntent.setType("text/html");
					emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { emailTo });
					emailIntent.putExtra(android.content.Intent.EXTRA_CC, new String[] { emailCC });
					emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
					emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, emailText);
		
					context.startActivity(Intent.createChooser(emailIntent, "電郵至﹕"));
				}
			});
		}
	}
	
	private class setAdapterTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			// No background work is done; the task exists only for its onPostExecute.
			return null;
		}
		
        @Override
        protected void onPostExecute(Void result) {
        	// Registers this fragment as the page change listener, which is what keeps currPos and
        	// the banner in step with swipes.
        	mViewPager.setOnPageChangeListener(LifeDetailsFragment.this);
    		mViewPager.setAdapter(mPageAdapter);
    		mViewPager.setCurrentItem(currPos);
    		
			// The initial page gets the same Utils.ac_neilson_code call that onPageSelected makes
			// for later selections.
			Utils.ac_neilson_code(currCat, getActivity());
        }
    }

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}
	
	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
		// The banner is hidden throughout a swipe. arg2 is the offset in pixels, and it is 0 only
		// when a page sits exactly in place, which is when the banner is shown again.
		banner.setVisibility(View.GONE);
		bannerLayout.setVisibility(View.GONE);
		
		if(arg2 == 0){
			// The banner is rebuilt only when the layout has lost its child. The old banner is
			// destroyed first, and the new one uses the same width and code as the one created in
			// onCreateView.
			if (bannerLayout.getChildCount() == 0){
				bannerLayout.removeAllViews();
				banner.destroyBanner();
				banner = new LorveraInAppBanner(getActivity(), new Handler(), width, Constants.AD_BANNER_CODE, null);
				bannerLayout.addView(banner);
			}
			banner.setVisibility(View.VISIBLE);
			bannerLayout.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onPageSelected(int arg0) {

		// Updating currPos here is what lets newly built neighbour pages pass the load check in
		// their onCreateView.
		currPos = arg0;

		Utils.ac_neilson_code(currCat, getActivity());

		if (bannerLayout.getChildCount() == 0){
			bannerLayout.removeAllViews();
			banner.destroyBanner();
			banner = new LorveraInAppBanner(getActivity(), new Handler(), width, Constants.AD_BANNER_CODE, null);
			bannerLayout.addView(banner);
		}
		banner.setVisibility(View.VISIBLE);
		bannerLayout.setVisibility(View.VISIBLE);
		
		MetroShareActivity tmpActivity = (MetroShareActivity)getActivity();
		// getActivity returns null once the fragment is detached, so the activity call is skipped
		// in that case.
		if(tmpActivity!=null)
			tmpActivity.fixScrollToMainMenu();
	}
}
