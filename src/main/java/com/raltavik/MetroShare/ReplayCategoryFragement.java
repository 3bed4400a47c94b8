/*
 * Shows the replay landing screen. It has a fixed two-row menu that opens either the
 * featured-replay or the full-programme-replay fragment, and below that a dynamic list of sponsor
 * archive entries fetched in the background. The fragment registers itself with MetroShareActivity
 * as the replay sub-category callback. When a child fragment reports completion through
 * onPublishComplete, it re-fetches the list and shows the advert banner again, because opening a
 * child hides that banner.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.lorvera.android.view.LorveraInAppBanner;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import java.io.UnsupportedEncodingException;

public class ReplayCategoryFragement extends Fragment implements MetroShareActivity.Callback {

	/**
	 * Holds the two static menu rows built by createTable.
	 */
	TableLayout contentTable;
	/**
	 * Holds the rows built by createTable2 from currItem.
	 */
	TableLayout dynamiccontentTable;
	TextView txt_title;
	/**
	 * Written on the background thread in doInBackground and read on the UI thread in
	 * onPostExecute and the row click handlers.
	 */
	ProgramArchieveSponsorCatItem currItem;
	LinearLayout bannerLayout;
	private LorveraInAppBanner banner;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.news_cat_list, container, false);
		// Same gradient background as the other tab fragments; the colour arguments come from
		// Constants.
		view.setBackgroundDrawable(Utils.NewGradient(Constants.tabbar_content_bg_start_color, Constants.tabbar_content_bg_end_color, 16775659, 0));
		
		txt_title = (TextView) view.findViewById(R.id.news_cat_list_title);
		
		txt_title.setText("重溫");
		txt_title.setBackgroundDrawable(Utils.NewGradient(Constants.replay_title_bar_start_color, Constants.replay_title_bar_end_color, Constants.title_bar_stroke_color_code, Constants.title_bar_gradient_corners));
		
		contentTable = (TableLayout) view.findViewById(R.id.news_cat_list_table);
		dynamiccontentTable = (TableLayout) view.findViewById(R.id.news_dynamic_list_table);
		// Reports the archive sub-category page view before any content loads.
		Utils.ac_neilson_code("Archive_SubCat_Layer", getActivity());
    	createTable();
    	
    	DisplayMetrics displaySize = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaySize);
        int screen_max_size = displaySize.widthPixels;
        
        // In landscape the banner gets half the width, otherwise the full width; for example a
        // 1920×1080 landscape screen gives 960, and a 1080×1920 portrait screen gives 1080.
        if (displaySize.widthPixels > displaySize.heightPixels) {
        	screen_max_size = displaySize.widthPixels / 2;
        } else {
        	screen_max_size = displaySize.widthPixels;
        }
        
        bannerLayout = (LinearLayout) view.findViewById(R.id.banner_layout);
		banner = new LorveraInAppBanner(getActivity(), new Handler(), screen_max_size, Constants.AD_BANNER_CODE, null);
		banner.setAutoReloadBanner(15000);
	    bannerLayout.addView(banner);
	    
	    MetroShareActivity mMetroShareActivity = (MetroShareActivity) getActivity();
	    // Registration is what lets a child fragment's onDestroy reach onPublishComplete here and
	    // refresh this screen.
	    mMetroShareActivity.setReplaySubCatCallback(this);
	    
	    GetDynamicListAsyncTask updatesession = new GetDynamicListAsyncTask();
	    // The list is fetched once per view creation, and again on each onPublishComplete.
	    updatesession.execute(new Object[] { null });
	    

		return view;
	}
	
	@Override
    public void onResume() {
    	super.onResume();
    	// At this level there is nothing to go back to, so the back button is hidden and the tab
    	// bar is shown.
    	getActivity().findViewById(R.id.maintab_back).setVisibility(View.GONE);
		TabsFragment tFrag= (TabsFragment)getFragmentManager().findFragmentById(R.id.tabs_fragment);
		tFrag.hideTabHost(false);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Hiding in onPause and showing in onStart keeps the banner off screen while the fragment
		// is not in the foreground.
		bannerLayout.setVisibility(View.GONE);
    	banner.setVisibility(View.GONE);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		bannerLayout.setVisibility(View.VISIBLE);
    	banner.setVisibility(View.VISIBLE);
	}
	
	
	
	/**
	 * Builds exactly two rows, index 0 for featured replays and index 1 for full-programme
	 * replays, and each row's click handler opens the matching fragment.
	 */
	public void createTable() {
		contentTable.removeAllViews();

        LayoutInflater inflater = getActivity().getLayoutInflater();
        
        for (int i=0; i < 2; i++) {
        	TableRow tr = (TableRow) inflater.inflate(R.layout.news_cat_list_cell, contentTable, false);
            TextView lbl_title = (TextView) tr.findViewById(R.id.news_cat_list_cell_title);
            
            if (i==0) {
            	lbl_title.setText("精選重溫");
            } else {
            	lbl_title.setText("節目足本重溫");
            }
            
        	
            // The row index is stored as the tag, and onClick reads it back to tell which row was
            // tapped.
            tr.setTag(Integer.valueOf(i));
            contentTable.addView(tr);
        }
        
        int count = contentTable.getChildCount();
        for (int i = 0; i < count; i++) {
        	View v = contentTable.getChildAt(i);
            if (v instanceof TableRow) {
            	View.OnClickListener listener =  new View.OnClickListener() {

            		public void onClick(View arg) {
            			TableRow clickedButton = (TableRow)arg;
						int tag = (Integer) clickedButton.getTag();
						
            			FragmentManager fm = getFragmentManager();
		    			if (tag == 0) {
		    				Utils.ac_neilson_code("Archive_Special", getActivity());
		    				bannerLayout.setVisibility(View.GONE);
		    		    	banner.setVisibility(View.GONE);
		    				// The fragment is added, not replaced, into tab_5, so this fragment
		    				// stays beneath it; the banner is hidden first, and onPublishComplete
		    				// shows it again.
		    				fm.beginTransaction()
		    						.add(R.id.tab_5,new ReplaySponsorCatFragment(), "5")
		    						.commit();
		    			} else {
		    				bannerLayout.setVisibility(View.GONE);
		    		    	banner.setVisibility(View.GONE);
		    				fm.beginTransaction()
								.add(R.id.tab_5,new ReplayChannelFragment(), "5")
								.commit();
		    			}
					}
				};
				v.setOnClickListener(listener);
            }
        }
	}
	
	
	
	/**
	 * Rebuilds the dynamic table from currItem's list, with one row per entry; tapping a row opens
	 * that entry's details page.
	 */
	public void createTable2() {
		dynamiccontentTable.removeAllViews();

        LayoutInflater inflater = getActivity().getLayoutInflater();
        // When there is nothing to show, the table is still cleared first, so stale rows from an
        // earlier fetch disappear.
        if (currItem == null || currItem.getList() == null || currItem.getList().isEmpty()) {
        	return;
        } else {
        for (int i=0; i < currItem.getList().size(); i++) {
        	// contentTable is passed only so the row gets layout parameters; the row is actually
        	// added to dynamiccontentTable below.
        	TableRow tr = (TableRow) inflater.inflate(R.layout.news_cat_list_cell, contentTable, false);
            TextView lbl_title = (TextView) tr.findViewById(R.id.news_cat_list_cell_title);
            ImageView img_icon = (ImageView) tr.findViewById(R.id.news_cat_list_cell_icon);
            
            // When the thumbnail is null the icon keeps its layout default visibility; an empty
            // string hides it.
            if (currItem.getList().get(i).getThumbnail() != null) {
	            if (currItem.getList().get(i).getThumbnail().length() != 0) {
	            	UrlImageViewHelper.setUrlDrawable(img_icon, currItem.getList().get(i).getThumbnail());
	            	img_icon.setVisibility(View.VISIBLE);
	            } else {
	            	img_icon.setVisibility(View.GONE);
	            }
            }
        	
        	lbl_title.setText(currItem.getList().get(i).getTitle());
        	// Selecting the label lets a single-line TextView set to marquee scroll long titles.
        	lbl_title.setSelected(true);
        	
            tr.setTag(Integer.valueOf(i));
            dynamiccontentTable.addView(tr);
        }
        
        int count = dynamiccontentTable.getChildCount();
        for (int i = 0; i < count; i++) {
        	View v = dynamiccontentTable.getChildAt(i);
            if (v instanceof TableRow) {
            	View.OnClickListener listener =  new View.OnClickListener() {

            		public void onClick(View arg) {
            			TableRow clickedButton = (TableRow)arg;
						int tag = (Integer) clickedButton.getTag();
						
						FragmentManager fm = getFragmentManager();
						ReplaySponsorDetailsFragment tmpFragment = new ReplaySponsorDetailsFragment();
						// Tag gives the list index, so the details page receives that entry's URL
						// and title; the index is valid only while currItem is unchanged.
						tmpFragment.getURl(currItem.getList().get(tag).getUrl(), currItem.getList().get(tag).getTitle());
						tmpFragment.getMode(1);
						fm.beginTransaction()
							.add(R.id.tab_5, tmpFragment, "5")
							.commit();
					}
				};
				v.setOnClickListener(listener);
            }
        }
		
        }
	}

	@Override
	public void onPublishComplete() {
		// An onPublishComplete that arrives after detachment is ignored, since the task needs an
		// activity for its progress dialog.
		if (getActivity() == null) return;
		GetDynamicListAsyncTask updatesession = new GetDynamicListAsyncTask();
	    updatesession.execute(new Object[] { null });
	    bannerLayout.setVisibility(View.VISIBLE);
    	banner.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Fetches the sponsor archive for ARCHIVE_TABCODE in the background and then rebuilds the
	 * dynamic table on the UI thread.
	 */
	private class GetDynamicListAsyncTask extends AsyncTask<Object, Object, Object>{

		ProgressDialog pd;

		@Override
		protected Object doInBackground(Object... arg0) {
			GetProgramArchieveSponsorXMLHandler updatedynamicsession = new GetProgramArchieveSponsorXMLHandler();
			
			try {
				updatedynamicsession.GetSponsorArchivePostHandler(Constants.ARCHIVE_TABCODE);
				if (updatedynamicsession.getResultList() == null) {
					// A null result clears currItem, so createTable2 shows an empty list.
					currItem = null;
				} else {
					// Only the first element of the result list is kept.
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
			// The dialog is dismissed before the activity check, so it closes even if the fragment
			// has detached.
			pd.dismiss();
			if (getActivity() == null) return;
			createTable2();
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Shows an indeterminate "please wait, downloading data" dialog until onPostExecute
			// runs.
			pd = ProgressDialog.show(getActivity(), "提示", "資料下載中，請稍候", true);
		}
	}
}
