/*
 * Shows a swipeable pager of news articles, one page per NewsItem, opening at the index given to
 * getNewsItem, which the host must call before the view is created. onCreateView builds a banner
 * view sized to the screen and the pager adapter. A no-op AsyncTask then attaches the adapter in
 * onPostExecute on the UI thread. Page callbacks keep currNewsItem in step with the visible page,
 * hide the banner while swiping and restore it when a page settles. Each page's share button opens
 * a dialog whose SharingAdapter acts on currNewsItem. On destroy, the activity's news-details
 * callback is fired so the list page can reload.
 */
package com.raltavik.MetroShare;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvera.android.view.LorveraInAppBanner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class NewsDetailsFragement extends Fragment implements ViewPager.OnPageChangeListener{
	ViewPager mViewPager;
	NewsDetailsPageAdapter mPageAdapter;
	
	private LorveraInAppBanner banner;
	LinearLayout bannerLayout;
	/**
	 * Banner width in pixels, computed once in onCreateView and reused whenever the banner is
	 * re-created during paging.
	 */
	int width;
	
	
	/**
	 * NewsList is the article list shared by reference with the pager adapter; txtSizeScale is the
	 * font step from 0 to 3 used by every page's font button; currPos is the page to open first.
	 */
	List<NewsItem> NewsList;int txtSizeScale=0;int currPos=0;
	/**
	 * Article that the sharing actions read: the one from getNewsItem until onPageSelected
	 * replaces it, so sharing follows the last selected page.
	 */
	NewsItem currNewsItem;
	/**
	 * Category string, tested by substring in onPageSelected and setAdapterTask to choose a tag
	 * for Utils.ac_neilson_code.
	 */
	String newsCat;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.news_details_contentview, container, false);
		view.setBackgroundDrawable(Utils.NewGradient(Constants.tabbar_content_bg_start_color, Constants.tabbar_content_bg_end_color,16775659,0.0F));
		
		
		DisplayMetrics displaySize = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaySize);			
		
		// Landscape screens get half the width: a 1280x720 display gives 640, and a 720x1280
		// display gives 720.
		if(displaySize.widthPixels>displaySize.heightPixels)
			width=displaySize.widthPixels/2;
		else
			width=displaySize.widthPixels;
		
		//banner stuff
		bannerLayout= (LinearLayout)view.findViewById(R.id.banner_layout);
		banner = new LorveraInAppBanner(getActivity(), new Handler(), width , Constants.AD_BANNER_CODE, null);
		banner.setAutoReloadBanner(15000);	
		bannerLayout.addView(banner);
		
		mViewPager = (ViewPager)view.findViewById(R.id.news_details_pagerContent);
		// The adapter holds the same list reference as NewsList, so getNewsItem must already have
		// supplied it for getCount to work.
		mPageAdapter = new NewsDetailsPageAdapter(getFragmentManager(),NewsList);
		
		// The task does no background work; its onPostExecute runs on the UI thread after this
		// view has been returned, and wires the pager there.
		setAdapterTask mTask = new setAdapterTask();
		mTask.execute(new Void[]{});
		
		
		return view;
	}
	
	
	
	//获取新闻列表、当前位置及种类
	public void getNewsItem(List<NewsItem> t_itemlist,int pos, String t_newsCat) {
		NewsList = t_itemlist;
		// pos must be a valid index into t_itemlist, or get throws IndexOutOfBoundsException.
		currNewsItem = NewsList.get(pos);
		currPos = pos;
		newsCat = t_newsCat;
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		// Hides the tab host while details are shown; the list fragment's onResume passes false to
		// show it again. Assumes a TabsFragment is registered under R.id.tabs_fragment.
		TabsFragment tabFragment = (TabsFragment)getFragmentManager().findFragmentById(R.id.tabs_fragment);
		tabFragment.hideTabHost(true);
		View back_btn = getActivity().findViewById(R.id.maintab_back);
		back_btn.setVisibility(View.VISIBLE); 
		
	}	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}
	//sharing dialog
	private class SharingAdapter extends BaseAdapter implements DialogInterface.OnClickListener{
		/**
		 * Parallel arrays: label textlist[i] pairs with icon iconlist[i], and i is the position
		 * that onClick switches on (0 Facebook, 1 Twitter, 2 email).
		 */
		public int[] textlist = {R.string.facebook,R.string.twitter,R.string.email};
		public int[] iconlist = {R.drawable.share_f,R.drawable.share_t,R.drawable.share_icon_email};				
		public SharingAdapter(){
		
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
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates a row only when no recycled view is passed in; otherwise it refills the
			// recycled one.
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
		public void onClick(DialogInterface dialog, final int position) {
			switch (position) {
			case 0:
				//fb
				String fbMsg = Utils.dateStrConvertFrom(currNewsItem.getDate())+"\n"+currNewsItem.getContent();
				FacebookController.postNewsLetterToWall(getActivity(), "新城音樂娛樂-"+currNewsItem.getTitle(), fbMsg, currNewsItem.getShareUrl(), Constants.share_icon_link);
				break;
			case 2:
				//email
				String emailMsg = currNewsItem.getTitle()+"\n"+Utils.dateStrConvertFrom(currNewsItem.getDate())+"\n"+currNewsItem.getContent()+"\n"+currNewsItem.getShareUrl();
				sharebyemail(getActivity(), "", "", "新城音樂娛樂", emailMsg, null);
				break;			
			// From the three-item list only position 1 reaches here; it shows an editable preview
			// of the title and share URL before anything is sent.
			default:
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());		        
		        builder.setTitle("分享﹕");
		        final EditText editText = new EditText(getActivity());
		        editText.setText(String.format("%s", currNewsItem.getTitle()+"\n"+currNewsItem.getShareUrl()));
		        builder.setView(editText);
		        
		        builder.setPositiveButton("分享", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {
		                
		                // The text is read when the button is pressed, so any user edits to the
		                // preview are what get shared.
		                String userComment = editText.getText().toString();
		                // position is captured from the outer onClick; value 1 sends the edited
		                // text to TwitterController.share.
		                switch (position) {
						case 1:
							TwitterController.share(getActivity(), userComment);
							break;
						default:
							break;
						}
		            }
		        }); 
		        
		        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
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
	 * Builds an ACTION_SEND intent of type text/html, with recipient, CC, subject and body as
	 * extras. It wraps the intent in a chooser so the user picks the mail app.
	 */
	public void sharebyemail(Context context, String emailTo, String emailCC, String subject, String emailText, File fileTosend){ 
        
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("text/html");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {emailTo});
        emailIntent.putExtra(Intent.EXTRA_CC, new String[] {emailCC});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, emailText);
        
        context.startActivity(Intent.createChooser(emailIntent, "電郵至﹕"));
    }
	
	
	@Override
	public void onPageScrolled(int position, float positionOffset,int positionOffsetPixels) {
		Log.i("","onPageScrolled");
		// Any scroll movement hides the banner. It comes back only when positionOffsetPixels is 0,
		// that is, when the page has settled.
		banner.setVisibility(View.GONE);
		bannerLayout.setVisibility(View.GONE);
		
		//banner stuff
		if(positionOffsetPixels==0){
			// Re-creates the banner only when its container has no children: the old banner is
			// destroyed before a new one of the stored width is added.
			if(bannerLayout.getChildCount()==0){
				bannerLayout.removeAllViews();
				banner.destroyBanner();
				banner = new LorveraInAppBanner(getActivity(), new Handler(), width ,Constants.AD_BANNER_CODE, null);
				bannerLayout.addView(banner);
			}
			banner.setVisibility(View.VISIBLE);
			bannerLayout.setVisibility(View.VISIBLE);
		}
	}
	@Override
	public void onPageScrollStateChanged(int arg0) {
	}
	@Override
	public void onPageSelected(int position) {
		// Keeps the sharing target in step with the page now visible.
		currNewsItem = NewsList.get(position);
		
		//banner stuff
		if(bannerLayout.getChildCount()==0){
			bannerLayout.removeAllViews();
			banner.destroyBanner();
			banner = new LorveraInAppBanner(getActivity(), new Handler(), width , Constants.AD_BANNER_CODE, null);
			bannerLayout.addView(banner);
		}
		banner.setVisibility(View.VISIBLE);
		bannerLayout.setVisibility(View.VISIBLE);
				
		MetroShareActivity tmpActivity = (MetroShareActivity)getActivity();
	    // getActivity can be null once the fragment is detached, hence the guard before the cast
	    // result is used.
	    if(tmpActivity!=null){
	    	tmpActivity.fixScrollToMainMenu();
	    }
		// The checks are independent substring tests: a category containing two keywords reports
		// both tags, and one with none reports nothing.
		if(newsCat.contains("finance")){
			Utils.ac_neilson_code("News_Finance", getActivity());
		}
		if(newsCat.contains("local")){
			Utils.ac_neilson_code("News_Local", getActivity());
		}
		if(newsCat.contains("china")){
			Utils.ac_neilson_code("News_China", getActivity());
		}
		if(newsCat.contains("international")){
			Utils.ac_neilson_code("News_International", getActivity());
			}
	}
	
	@Override
	public void onDestroy() {
		// The banner is hidden and destroyed before the list page is notified.
		bannerLayout.setVisibility(View.GONE);
		banner.setVisibility(View.GONE);
		banner.destroyBanner();
		
		MetroShareActivity mMetroShareActivity = (MetroShareActivity)getActivity();
		// Unless the activity is returning to landing, fires the registered news-details callback.
		// NewsListsFragement registers itself there and refetches its list in onPublishComplete.
		if(!mMetroShareActivity.back_to_landing && mMetroShareActivity.getNewsDetailsCallback()!=null)
			mMetroShareActivity.getNewsDetailsCallback().onPublishComplete();
		
		super.onDestroy();
	}
	
	private class setAdapterTask extends AsyncTask< Void , Void,Void>{

		@Override
		protected Void doInBackground(Void... params) {
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Stops if the fragment was detached while the task was queued, since the pager setup
			// and tag calls need the activity.
			if (getActivity() == null) return;
			// The listener is set before the adapter and current item, so page events from then on
			// reach this fragment.
			mViewPager.setOnPageChangeListener(NewsDetailsFragement.this);
			mViewPager.setAdapter(mPageAdapter);
			//current item control
			mViewPager.setCurrentItem(currPos);
			// Reports the category tag for the first page shown; later page changes report through
			// onPageSelected.
			if(newsCat.contains("finance")){
				Utils.ac_neilson_code("News_Finance", getActivity());
			}
			if(newsCat.contains("local")){
				Utils.ac_neilson_code("News_Local", getActivity());
			}
			if(newsCat.contains("china")){
				Utils.ac_neilson_code("News_China", getActivity());
			}
			if(newsCat.contains("international")){
				Utils.ac_neilson_code("News_International", getActivity());
				}
		}
	}
	/**
	 * Page adapter over the shared article list that builds a new anonymous fragment for each
	 * position. FragmentStatePagerAdapter can destroy pages far from the current one and rebuild
	 * them later through getItem.
	 */
	private class NewsDetailsPageAdapter extends FragmentStatePagerAdapter{
		/**
		 * The empty initial list is replaced in the constructor by the passed reference.
		 */
		public List<NewsItem> mItemList = new ArrayList<NewsItem>();				
		public NewsDetailsPageAdapter(FragmentManager fm, List<NewsItem> t_list) {
			super(fm);
			mItemList = t_list;
		}
		@Override
		public Fragment getItem(int position) {
			return getFragmentOn(position);
		}
		@Override
		public int getCount() {
			return  mItemList.size();
		}		
		/**
		 * The lint check is suppressed for an anonymous page fragment; each page captures its
		 * position and reads the adapter's list.
		 */
		@SuppressLint("ValidFragment")
		private Fragment getFragmentOn(final int position){			
			return new Fragment(){			    	
				@Override
				public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
					View view = inflater.inflate(R.layout.news_details, container, false);
					view.setBackgroundDrawable(Utils.NewGradient(Constants.tabbar_content_bg_start_color, Constants.tabbar_content_bg_end_color,16775659,0.0F));
									
					View title_bar = view.findViewById(R.id.news_details_title_bar);
					title_bar.setBackgroundDrawable(Utils.NewGradient(Constants.news_title_bar_start_color, Constants.news_title_bar_end_color,Constants.title_bar_stroke_color_code,Constants.title_bar_gradient_corners));
					
					
					final TextView txt_title = (TextView)view.findViewById(R.id.news_details_title);
					TextView txt_date = (TextView)view.findViewById(R.id.news_details_time);
					final TextView txt_content = (TextView)view.findViewById(R.id.news_details_content);
					
					txt_title.setText(mItemList.get(position).getTitle());
					txt_date.setText(Utils.dateStrConvertFrom( mItemList.get(position).getDate()));
					// Content is rendered as HTML, while the title and date are set as plain text.
					txt_content.setText(Html.fromHtml(mItemList.get(position).getContent()));
					
					View font_btn = view.findViewById(R.id.news_details_font);
					font_btn.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							// Cycles through four sizes: from 3 the increment gives 4, which
							// resets to 0, so FONTSize is indexed 0 to 3. The counter lives on the
							// outer fragment and is shared by all pages.
							txtSizeScale++;
							if(txtSizeScale==4)
								txtSizeScale=0;
							txt_title.setTextSize(TypedValue.COMPLEX_UNIT_SP, Constants.FONTSize[txtSizeScale]);
							txt_content.setTextSize(TypedValue.COMPLEX_UNIT_SP, Constants.FONTSize[txtSizeScale]);
						}						
					});
					
					View btn_share = view.findViewById(R.id.news_details_share);
					btn_share.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v) {
			        		// Each tap builds a new SharingAdapter, which serves as both the
			        		// dialog's list adapter and its click listener.
			        		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			        		builder.setTitle("分享");
			        		SharingAdapter mSharingAdapter = new SharingAdapter();
			    			builder.setAdapter(mSharingAdapter, mSharingAdapter);		
			    			builder.show();
						}						
					});	
					
					return view;
				}							    	
			};
		}		
	}
}
