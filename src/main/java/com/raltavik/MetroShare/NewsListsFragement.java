/*
 * Lists the news titles of one category as table rows and opens the details pager on a tap. The
 * host calls getNewsCat and getNewTitle before the view is created. onCreateView registers this
 * fragment as the activity's news-details callback and starts GetNewsListAsyncTask, whose
 * onPostExecute calls createTable. A tap adds a NewsDetailsFragement with the whole list and the
 * row's index. When that fragment is destroyed it calls onPublishComplete here, which shows the
 * banner again and refetches. The banner is shown in onStart and hidden in onPause and while
 * details are open.
 */
package com.raltavik.MetroShare;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvera.android.view.LorveraInAppBanner;

import java.io.UnsupportedEncodingException;
import java.util.List;

public class NewsListsFragement extends Fragment implements MetroShareActivity.Callback{
	String title;
	String newsCat; TextView txt_title;
	/**
	 * Written by the background task and read on the UI thread; each row's tag is an index into
	 * this list.
	 */
	List<NewsItem> newsList;	
	//banner stuff
	LinearLayout bannerLayout;
	private LorveraInAppBanner banner;
		
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.news_cat_list, container, false);
		view.setBackgroundDrawable(Utils.NewGradient(Constants.tabbar_content_bg_start_color, Constants.tabbar_content_bg_end_color,16775659,0.0F));
		
		txt_title = (TextView)view.findViewById(R.id.news_cat_list_title);
		// title must already have been set through getNewTitle.
		txt_title.setText(title); //set the title here
		txt_title.setBackgroundDrawable(Utils.NewGradient(Constants.news_title_bar_end_color, Constants.news_title_bar_end_color,Constants.title_bar_stroke_color_code,Constants.title_bar_gradient_corners));
		contentTable = (TableLayout)view.findViewById(R.id.news_cat_list_table);
		
		//再次呼叫是因為下頁的關係，故本頁callback要再改返自己
		MetroShareActivity mMetroShareActivity = (MetroShareActivity)getActivity();
		mMetroShareActivity.setNewsDetailsCallback(this);
		
		GetNewsListAsyncTask updateNewsList = new GetNewsListAsyncTask();
		// The fetch runs in the background, so the table stays empty until onPostExecute.
		updateNewsList.execute(new Object[]{null});
		
		
		//banner stuff
		DisplayMetrics displaySize = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaySize);			
		int width;
		// Same width rule as the details page: half the screen width in landscape.
		if(displaySize.widthPixels>displaySize.heightPixels)
			width=displaySize.widthPixels/2;
		else
			width=displaySize.widthPixels;
		
		bannerLayout = (LinearLayout)view.findViewById(R.id.banner_layout);
		banner = new LorveraInAppBanner(getActivity(), new Handler(), width , Constants.AD_BANNER_CODE, null);
		banner.setAutoReloadBanner(15000);	
		bannerLayout.addView(banner);
		return view;
	}		
	
	//hide the banner while paused
	@Override
	public void onPause() {
		super.onPause();
		bannerLayout.setVisibility(View.GONE);
		banner.setVisibility(View.GONE);
	}
	@Override
	public void onStart() {
		super.onStart();
		bannerLayout.setVisibility(View.VISIBLE);
		banner.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		TabsFragment tabFragment = (TabsFragment)getFragmentManager().findFragmentById(R.id.tabs_fragment);
		// Shows the tab host again after the details page has hidden it.
		tabFragment.hideTabHost(false);
		View back_btn = getActivity().findViewById(R.id.maintab_back);
		back_btn.setVisibility(View.VISIBLE); 
	}

	/**
	 * Assigned in onCreateView; createTable needs it set first.
	 */
	TableLayout contentTable;	
	//获取标题种类
	public void getNewsCat(String t_cat) {
		newsCat = t_cat;
	}
	public void getNewTitle(String t_title) {
		title = t_title;
	}
	
	/**
	 * Rebuilds the rows from newsList. The task calls it after each fetch that returns a non-empty
	 * list, and clearing the table first keeps a reload from duplicating rows.
	 */
	public void createTable(){
		//remove old table first 
		contentTable.removeAllViews();
		
		// Check if the list is not null
		if (newsList==null||newsList.isEmpty()) 	{
			Toast.makeText(getActivity(),"與伺服器連線發生問題", Toast.LENGTH_SHORT).show();
			return; 	}
		
		LayoutInflater inflater = getActivity().getLayoutInflater();
		for(int i=0;i<newsList.size();i++)	{
			TableRow tr = (TableRow)inflater.inflate(R.layout.news_list_list_cell, contentTable, false);
			TextView lbl_title = (TextView)tr.findViewById(R.id.news_list_list_cell_title);
			TextView lbl_time = (TextView)tr.findViewById(R.id.news_list_list_cell_time);
			
			lbl_title.setText(newsList.get(i).getTitle());
			lbl_title.setSelected(true);
			
			lbl_time.setText(Utils.dateStrConvertFrom( newsList.get(i).getDate()));
			// The tag stores the row index, so the click handler passes the same position to the
			// details page.
			tr.setTag(i);
			contentTable.addView(tr);		
		}			
		
		//Adding listeners for each row
		int count = contentTable.getChildCount();
		for(int i=0;i<count;i++) {
			View v = contentTable.getChildAt(i);
			if(v instanceof TableRow) {	
				v.setOnClickListener(new View.OnClickListener() {	
					@Override
					public void onClick(View clickedView) {
						TableRow clickedButton = (TableRow)clickedView;
						int tag = (Integer) clickedButton.getTag();
						FragmentManager fm= NewsListsFragement.this.getFragmentManager();
						
						NewsDetailsFragement tmpFragment = new NewsDetailsFragement();	
						// Passes the whole list plus the index, so the details pager can swipe to
						// the articles next to the tapped one.
						tmpFragment.getNewsItem(newsList,tag,newsCat);
						
						bannerLayout.setVisibility(View.GONE);
						banner.setVisibility(View.GONE);
						
						// Using add rather than replace keeps this fragment alive under the
						// details page, so it can be called back later.
						fm.beginTransaction().add(R.id.tab_1, tmpFragment,"1").commit();
					}});
	}}}
	
	@Override
	public void onDestroy() {
		MetroShareActivity mMetroShareActivity = (MetroShareActivity)getActivity();
		// Mirrors the details page: notifies the sub-category callback unless the activity is
		// returning to landing.
		if(!mMetroShareActivity.back_to_landing && mMetroShareActivity.getNewsSubCatCallback()!=null)			
			mMetroShareActivity.getNewsSubCatCallback().onPublishComplete();				
		super.onDestroy();
	}
	
	//callback from the next page in the hierarchy back to the current one	
	@Override
	public void onPublishComplete() {
		// Returns if detached, since showing the banner and starting the task need the activity.
		if(getActivity()==null) return;
        bannerLayout.setVisibility(View.VISIBLE);
        banner.setVisibility(View.VISIBLE);
		GetNewsListAsyncTask updateNewsList = new GetNewsListAsyncTask();
		updateNewsList.execute(new Object[]{null});
	}		
	
	private class GetNewsListAsyncTask extends AsyncTask<Object, Object, Object>{
		ProgressDialog pd;
	
		@Override
		protected Object doInBackground(Object... arg0) {
			GetNewsXMLHandler updatesession = new GetNewsXMLHandler();
			try{
				updatesession.GetNewsPostHandler(newsCat);
				newsList = updatesession.getResultList();
			}catch(UnsupportedEncodingException e){
				e.printStackTrace();
			}
			return null;
		}
		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			// Dismisses the dialog shown in onPreExecute before the detachment check, so it closes
			// even if the fragment has gone.
			pd.dismiss();
			if(getActivity()==null) return;
			if(newsList!=null&&!newsList.isEmpty()){
				createTable();				
			}else{
				Toast.makeText(getActivity(),"與伺服器連線發生問題", Toast.LENGTH_SHORT).show();
			}
		}
		protected void onPreExecute() {
			super.onPreExecute();
	          // Shows an indeterminate progress dialog before the fetch starts; onPostExecute
	          // dismisses it.
	          pd = ProgressDialog.show(getActivity(), "提示", "資料下載中，請稍候", true);
			
		}
	}
}
