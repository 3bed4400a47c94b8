/*
 * Lists the replays within one sponsored category, each row showing a title and a remotely loaded
 * thumbnail, above an auto-reloading banner. getArchieve must be called before onCreateView,
 * because the title and createTable read currItem there. Tapping a row opens a
 * ReplaySponsorDetailsFragment in mode 1 with that replay's URL and title, added over this
 * fragment in tab_5, and hides the banner. The fragment registers itself as the activity's
 * replay-details callback so the details page can restore its banner, and on destroy it calls the
 * replay-list callback so ReplaySponsorCatFragment restores its own.
 */
package com.raltavik.MetroShare;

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
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvera.android.view.LorveraInAppBanner;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

public class ReplaySponsorListFragment extends Fragment implements MetroShareActivity.Callback{

	TableLayout contentTable;
	TextView txt_title;
	private LorveraInAppBanner banner;
	ProgramArchieveSponsorCatItem currItem;
	LinearLayout bannerLayout;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
		    Bundle savedInstanceState) {
		
		// Utils.ac_neilson_code gets the Archive_Special tag on every view creation; each row tap
		// makes the same call.
		Utils.ac_neilson_code("Archive_Special", getActivity());
		View view = inflater.inflate(R.layout.news_cat_list, container, false);
		view.setBackgroundDrawable(Utils.NewGradient(Constants.tabbar_content_bg_start_color, Constants.tabbar_content_bg_end_color, 0xfff9eb, 0.0f));
		txt_title = (TextView)view.findViewById(R.id.news_cat_list_title);
		// currItem must already be set by getArchieve; a null currItem makes this line throw.
		txt_title.setText(currItem.getName());
		txt_title.setBackgroundDrawable(Utils.NewGradient(Constants.replay_title_bar_end_color, Constants.replay_title_bar_end_color, Constants.title_bar_stroke_color_code, Constants.title_bar_gradient_corners));
		
		contentTable = (TableLayout)view.findViewById(R.id.news_cat_list_table);
		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics); 
		
		int bannerWidth = (metrics.widthPixels > metrics.heightPixels ? metrics.widthPixels/2: metrics.widthPixels) ;
		
		//Lorvera banner
		bannerLayout = (LinearLayout)view.findViewById(R.id.banner_layout);
		banner = new LorveraInAppBanner(getActivity() , new Handler() , bannerWidth, Constants.AD_BANNER_CODE ,null);
		banner.setAutoReloadBanner(15000);
		bannerLayout.addView(banner);		
		
		// currItem already holds the replay list, so the table is built directly without a
		// background fetch.
		createTable();
		MetroShareActivity mMetroShareActivity = (MetroShareActivity) getActivity();
        // Lets ReplaySponsorDetailsFragment restore this fragment's banner through
        // onPublishComplete when it is destroyed.
        mMetroShareActivity.setReplayDetailsCallback(this);
        
        
		return view;
	}	
	
	/**
	 * Show banner
	 */
	public void onStart() {
		bannerLayout.setVisibility(View.VISIBLE);
		banner.setVisibility(View.VISIBLE);
		super.onStart();
	}	
	
	/**
	 * Hide banner
	 */
	public void onPause() {
		bannerLayout.setVisibility(View.GONE);
		banner.setVisibility(View.GONE);
		super.onPause();
	}		
	
	/**
	 * Show the tab host and the "Back" button
	 */
	public void onResume(){
		super.onResume();
		TabsFragment tabFragment = (TabsFragment) getFragmentManager()
        .findFragmentById(R.id.tabs_fragment);
		// Shows the tab host again, since ReplaySponsorDetailsFragment hides it while on screen.
		tabFragment.hideTabHost(false);
		View back_btn = getActivity().findViewById(R.id.maintab_back);
		back_btn.setVisibility(View.VISIBLE);
	}
	
	public void createTable(){
		contentTable.removeAllViews();
		
		LayoutInflater inflater = getActivity().getLayoutInflater();
		// A null or empty list only shows a toast, leaving the table empty with no click
		// listeners.
		if (currItem.getList()==null || currItem.getList().isEmpty()) {
			Toast.makeText(getActivity(), "暫無重溫", Toast.LENGTH_SHORT).show();
		} else {
		
			for(int i=0; i<currItem.getList().size();i++){
				TableRow tr = null;
				
				tr = (TableRow)inflater.inflate(R.layout.expert_list_list_cell, contentTable, false);
				
				TextView lbl_title  = (TextView)tr.findViewById(R.id.expert_list_list_cell_program_name);
				TextView lbl_time  = (TextView)tr.findViewById(R.id.expert_list_list_cell_singer_time);
				
				final ImageView img_icon = (ImageView)tr.findViewById(R.id.expert_list_list_cell_pic);
				img_icon.setVisibility(View.VISIBLE);
				UrlImageViewHelper.setUrlDrawable(img_icon, currItem.getList().get(i).getThumbnail());
				
				lbl_title.setText(currItem.getList().get(i).getTitle());
				lbl_title.setSelected(true);
				lbl_time.setVisibility(View.GONE);
				// The tag is the index into currItem's list, read back in the click handler.
				tr.setTag(i);
				contentTable.addView(tr);
			}
			
			
			int count = contentTable.getChildCount();
			for (int i=0; i<count; i++) {
				 final View v = contentTable.getChildAt(i);
				 if (v instanceof TableRow) {
					 v.setOnClickListener(new View.OnClickListener() {
						 
						 public void onClick(View arg) {
							 TableRow clickedButton = (TableRow)arg;
							 int tag = (Integer)clickedButton.getTag();
							 Utils.ac_neilson_code("Archive_Special", getActivity());
							 FragmentManager fm = getFragmentManager();
								ReplaySponsorDetailsFragment tmpFragment = new ReplaySponsorDetailsFragment();
								// URL, title and the mode set just below must all be set before
								// the commit, because the details fragment reads them in
								// onCreateView; mode 1 hides its search bar.
								tmpFragment.getURl(currItem.getList().get(tag).getUrl(), currItem.getList().get(tag).getTitle());
								bannerLayout.setVisibility(View.GONE);
								banner.setVisibility(View.GONE);
								tmpFragment.getMode(1);
								// add keeps this fragment in tab_5 beneath the details page, which
								// is why the banner is hidden by hand above.
								fm.beginTransaction()
								.add(R.id.tab_5, tmpFragment, "5")
								.commit();
						 }
					 });
				 }
			}
		}
	}
	
	public void getArchieve(ProgramArchieveSponsorCatItem t_item) {
		currItem = t_item;
	}

	/**
	 * Reached through the activity's replay-details callback from
	 * ReplaySponsorDetailsFragment.onDestroy; shows the banner that a row tap hid.
	 */
	public void onPublishComplete() {
		bannerLayout.setVisibility(View.VISIBLE);
		banner.setVisibility(View.VISIBLE);
	}	
	
	/**
	 * Notify the list callback unless going back to the landing page
	 */
	public void onDestroy(){
		 
        MetroShareActivity mMetroShareActivity = (MetroShareActivity) getActivity();
        // The replay-list callback is the ReplaySponsorCatFragment that registered itself, so its
        // banner reappears; skipped when back_to_landing is set.
        if(!mMetroShareActivity.back_to_landing)
        if (mMetroShareActivity.getReplayListCallback() != null)
        	mMetroShareActivity.getReplayListCallback().onPublishComplete();
		
		super.onDestroy();
	}
}
