/*
 * Shows the music tab's list of charts with a sponsor list beneath it, both fetched by one
 * background task. onCreateView builds the layout, adds the banner and registers this fragment
 * with the activity, then starts GetChartsListAsyncTask; onPublishComplete starts another fetch.
 * The task fills newsList, WeekOfYear and currItem off the main thread, and its onPostExecute
 * rebuilds both tables through createTable and createTable2. Tapping a row adds a detail fragment
 * into the tab_2 container with tag "2", while onStart and onPause show and hide the banner.
 */
package com.raltavik.MetroShare;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvera.android.view.LorveraInAppBanner;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import java.io.UnsupportedEncodingException;
import java.util.List;

public class MusicCategoryFragement extends Fragment implements MetroShareActivity.Callback{

	/**
	 * Charts from the latest fetch, null until the first task finishes; row clicks look charts up
	 * here by position.
	 */
	List<MusicChatsItem> newsList;
	TextView txt_title;
	TableLayout contentTable;	
	TableLayout dynamiccontentTable;
	LinearLayout bannerLayout;
	/**
	 * First entry of the sponsor reply, or null when the reply had no list; createTable2 builds
	 * its rows from it.
	 */
	ProgramArchieveSponsorCatItem currItem;
	private LorveraInAppBanner banner;	
	int width;
	
	/**
	 * Starts empty; each chart request sends the current value, the reply's week replaces it, and
	 * a tapped chart passes it on to the list fragment.
	 */
	String WeekOfYear = "";
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){	
		Utils.ac_neilson_code("Music_SubCat_Layer",getActivity());
		View view = inflater.inflate(R.layout.news_cat_list, container, false);
		view.setBackgroundDrawable(Utils.NewGradient(Constants.tabbar_content_bg_start_color,Constants.tabbar_content_bg_end_color,16775659,0));	
		txt_title= (TextView)view.findViewById(R.id.news_cat_list_title);
		txt_title.setText("音樂");	
		txt_title.setBackgroundDrawable(Utils.NewGradient(Constants.music_title_bar_start_color,Constants.music_title_bar_end_color,Constants.title_bar_stroke_color_code,Constants.title_bar_gradient_corners));		
		contentTable = (TableLayout)view.findViewById(R.id.news_cat_list_table);
		dynamiccontentTable = (TableLayout)view.findViewById(R.id.news_dynamic_list_table);
		DisplayMetrics displaySize = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaySize);
		// Landscape uses half the screen width, portrait the full width: 1920x1080 gives 960,
		// 1080x1920 gives 1080. The result sizes the banner.
		width = displaySize.widthPixels>displaySize.heightPixels?displaySize.widthPixels/2:displaySize.widthPixels;
		
		bannerLayout = (LinearLayout)view.findViewById(R.id.banner_layout);
		// The banner is built and added only while the field is null, so one banner exists per
		// fragment instance.
		if(banner==null){
			banner = new LorveraInAppBanner(getActivity(), new Handler(), width, Constants.AD_BANNER_CODE, null);
			// Reload interval in milliseconds, 15 * 1000 = 15000, so every 15 seconds.
			banner.setAutoReloadBanner(15*1000);
			bannerLayout.addView(banner);
			
		}	
		MetroShareActivity mMetroShareActivity =(MetroShareActivity)getActivity();
		// Registering lets the activity call onPublishComplete, which refetches both lists.
		mMetroShareActivity.setMusicListCallback(this);
		
		GetChartsListAsyncTask updatesession = new GetChartsListAsyncTask();
		// The single null argument is ignored by doInBackground.
		updatesession.execute(new Object[]{null});	
					
		return view;
	}	
	
	@Override
	public void onResume(){
		super.onResume();	
		getActivity().findViewById(R.id.maintab_back).setVisibility(View.GONE);
		((TabsFragment) getFragmentManager().findFragmentById(R.id.tabs_fragment)).hideTabHost(false);	
	}	
	
	/**
	 * Rebuilds contentTable with one row per chart and needs newsList to be non-null, which
	 * onPostExecute checks before calling it.
	 */
	public void createTable(){
		contentTable.removeAllViews();
		LayoutInflater inflater =  getActivity().getLayoutInflater();
    	TableRow tr;
    	for (int i=0; i<newsList.size(); i++){        		    		
    		tr = (TableRow)inflater.inflate(R.layout.news_cat_list_cell,contentTable,false);         		
        	TextView  lbl_title= (TextView)tr.findViewById(R.id.news_cat_list_cell_title);
        	lbl_title.setText(newsList.get(i).getType());	
        	final ImageView img_icon = (ImageView)tr.findViewById(R.id.news_cat_list_cell_icon); 
        	img_icon.setVisibility(View.VISIBLE);
        	// A null or empty thumbnail gets the default song drawable; otherwise the image is
        	// loaded from the URL.
        	if(newsList.get(i).getThumbnail()==null){
        		img_icon.setImageResource(R.drawable.music_default_song);
        	}else{
        		if(newsList.get(i).getThumbnail().length()==0){
        			img_icon.setImageResource(R.drawable.music_default_song);
        		}else{	        		
	        		UrlImageViewHelper.setUrlDrawable(img_icon, newsList.get(i).getThumbnail());
        		}	
        	}    		
        	// The row's position is its tag, so the click handler can find its chart in newsList;
        	// this holds only while newsList is not replaced.
        	tr.setTag(i);       	
        	contentTable.addView(tr);        			
    	}
    	int count;
    	count = contentTable.getChildCount();
    	// Listeners are attached in a second pass over the table's children, after all rows exist.
    	for (int n=0; n < count; n++) {
			View v = contentTable.getChildAt(n);
			if (v instanceof TableRow) {
		    	((TableRow) v).setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View view) {		 
						 TableRow clickedButton = (TableRow) view;
						 int tag = (Integer)clickedButton.getTag();								
						 // Each known chart type sends its own tracking code before the list
						 // opens; two types share Music_NewSong, and an unmatched type sends none.
						 if(newsList.get(tag).getType().equals("勁爆本地榜")){
							 Utils.ac_neilson_code("Music_Local",getActivity());
						 }
						 if(newsList.get(tag).getType().equals("勁爆外語榜")){
							 Utils.ac_neilson_code("Music_International",getActivity());
						 }
						 if(newsList.get(tag).getType().equals("國語力排行榜")){
							 Utils.ac_neilson_code("Music_Mandarin",getActivity());
						 }
						 if(newsList.get(tag).getType().equals("新城音樂力量")){
							 Utils.ac_neilson_code("Music_NewSong",getActivity());
						 }
						 if(newsList.get(tag).getType().equals("新城數碼音樂推介")){
							 Utils.ac_neilson_code("Music_NewSong",getActivity());
						 }
						 if(newsList.get(tag).getType().equals("音樂先鋒榜")){
							 Utils.ac_neilson_code("Music_Pioneer",getActivity());
						 }	
						 FragmentManager fm = getFragmentManager();	
						 MusicListsFragement tmpFragment = new MusicListsFragement();
						 // Hands the chart type, the current week and the chart's show_rank to the
						 // new list fragment.
						 tmpFragment.getQuery(newsList.get(tag).getType(),WeekOfYear,newsList.get(tag).getShowRank());
						 // The banner is hidden because the list fragment is added on top of this
						 // one in tab_2.
						 bannerLayout.setVisibility(View.GONE);
						 banner.setVisibility(View.GONE);	
						 // add rather than replace, so this fragment stays underneath the new one.
						 fm.beginTransaction().add(R.id.tab_2,tmpFragment,"2").commit();
					} 	
														
    			});        				
			}
    	}
	}

	
	public void createTable2(){
		// The table is cleared before the early returns, so a missing or empty sponsor list leaves
		// it empty.
		dynamiccontentTable.removeAllViews();
		LayoutInflater inflater =  getActivity().getLayoutInflater();
		if(currItem==null){
			return;
		}
		if(currItem.getList()==null){
			return;
		}
		if(currItem.getList().isEmpty()){
			return;
		}
    	for (int i=0; i<currItem.getList().size(); i++){        		    		
    		// contentTable is passed only as the parent for layout parameters; the row is added to
    		// dynamiccontentTable.
    		TableRow tr = (TableRow)inflater.inflate(R.layout.news_cat_list_cell,contentTable,false);         		
        	TextView  lbl_title= (TextView)tr.findViewById(R.id.news_cat_list_cell_title);
        	ImageView img_icon = (ImageView)tr.findViewById(R.id.news_cat_list_cell_icon);        	    					
			// A null thumbnail leaves the icon as the layout set it, an empty one hides it, and
			// any other value is loaded and shown.
			if(currItem.getList().get(i).getThumbnail()!=null){
				if(currItem.getList().get(i).getThumbnail().length()!=0){
					 UrlImageViewHelper.setUrlDrawable(img_icon,currItem.getList().get(i).getThumbnail());
					 img_icon.setVisibility(View.VISIBLE);
				}else{
					 img_icon.setVisibility(View.GONE);
				}
			}
			lbl_title.setText(currItem.getList().get(i).getTitle());			
			lbl_title.setSelected(true);
        	tr.setTag(i);       	
        	dynamiccontentTable.addView(tr);        			
    	}
    	int count;
    	count = dynamiccontentTable.getChildCount();
    	for (int i=0; i < count; i++) {
			View v = dynamiccontentTable.getChildAt(i);
			if (v instanceof TableRow) {
		    	((TableRow) v).setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View view) {		 
						TableRow clickedButton = (TableRow) view;
						int tag = (Integer)clickedButton.getTag();			
						FragmentManager fm = getFragmentManager();		    	
						ReplaySponsorDetailsFragment tmpFragment = new ReplaySponsorDetailsFragment();
						// Opens the sponsor entry's URL with its title, in mode 1.
						tmpFragment.getURl(currItem.getList().get(tag).getUrl(), currItem.getList().get(tag).getTitle());
						tmpFragment.getMode(1);		   											
    		            fm.beginTransaction().add(R.id.tab_2,tmpFragment,"2").commit();	
					} 													
    			});        				
			}
    	}
	}
	
	private class GetChartsListAsyncTask  extends AsyncTask<Object,Object,Object>{
		ProgressDialog pd;
		
		@Override
		protected Object doInBackground(Object... arg0) {
			GetSongChartsXMLHandler  updatesession = new GetSongChartsXMLHandler();				        			
			GetProgramArchieveSponsorXMLHandler updatedynamicsession = new GetProgramArchieveSponsorXMLHandler();	
			try {
				// Sends the current week; the sponsor request uses the music tab code.
				updatesession.GetChartsPostHandler(WeekOfYear);
				updatedynamicsession.GetSponsorArchivePostHandler(Constants.MUSIC_TABCODE);	
				newsList = updatesession.getResultList();
				WeekOfYear = updatesession.getWeekOfYear();
				// Only the first sponsor entry is kept; a null result clears currItem.
				if(updatedynamicsession.getResultList()==null){
					currItem = null;					
				}else{
					currItem = updatedynamicsession.getResultList().get(0);
				}
				
				
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}			
			return null;
		}	
		
		 @Override
		protected void onPostExecute(Object result) {
			 super.onPostExecute(result);
			 // The dialog is dismissed before the detach check, so it closes even when the
			 // fragment has lost its activity.
			 pd.dismiss();
			 if(getActivity()==null) return;
			// A missing or empty chart list shows a connection error and clears the chart rows,
			// whose clicks read newsList; the sponsor table is built from this reply's entries.
			if(newsList==null||newsList.isEmpty()){
				 Toast.makeText(getActivity(), "與伺服器連線發生問題", Toast.LENGTH_SHORT).show();
				 contentTable.removeAllViews();
				 createTable2();
				 return;
			 }
			createTable();
			createTable2();
		 }
		 
		 
		 @Override
		protected void onPreExecute() {
			 super.onPreExecute();
			 // Shows an indeterminate progress dialog until onPostExecute dismisses it.
			 pd = ProgressDialog.show(getActivity(), "提示", "資料下載中，請稍候", true);
		 }
	}
	
	@Override
	public void onPause(){
		super.onPause();
		// Hidden on pause and shown again in onStart.
		bannerLayout.setVisibility(View.GONE);
		banner.setVisibility(View.GONE);		
	}
	
	@Override
	public void onStart(){
		super.onStart();
		Log.i("MS","Music - onstart");
		bannerLayout.setVisibility(View.VISIBLE);
		banner.setVisibility(View.VISIBLE);		
	}
	
	@Override
	public void onPublishComplete() {
		// A detached fragment skips the refetch; otherwise the banner reappears and both lists
		// reload.
		if(getActivity()==null) return;
		bannerLayout.setVisibility(View.VISIBLE);
		banner.setVisibility(View.VISIBLE);	
		GetChartsListAsyncTask updatesession = new GetChartsListAsyncTask();
		updatesession.execute(new Object[]{null});	
	}
	

}
