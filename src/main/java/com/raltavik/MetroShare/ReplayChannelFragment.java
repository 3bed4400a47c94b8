/*
 * Lists the channels that offer archived programmes. It fetches all live-streaming channels in the
 * background and keeps those whose archive flag is "true". Tapping a channel logs an archive page
 * view chosen from its type, then opens the replay list for that channel on top of this fragment.
 * When this fragment is destroyed, it tells the registered replay sub-category callback to
 * refresh, unless the activity is returning to the landing page.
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

import com.lorvera.android.view.LorveraInAppBanner;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class ReplayChannelFragment extends Fragment implements MetroShareActivity.Callback {

	TableLayout contentTable;
	TextView txt_title;
	/**
	 * Filled on the background thread and read on the UI thread after onPostExecute; it always
	 * holds only archive-enabled channels.
	 */
	List<LiveStreamingChannelItem> resultList;
	LinearLayout bannerLayout;
	private LorveraInAppBanner banner;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.news_cat_list, container, false);
		view.setBackgroundDrawable(Utils.NewGradient(Constants.tabbar_content_bg_start_color, Constants.tabbar_content_bg_end_color, 16775659, 0));
		
		txt_title = (TextView) view.findViewById(R.id.news_cat_list_title);
		
		txt_title.setText("節目足本重溫");
		txt_title.setBackgroundDrawable(Utils.NewGradient(Constants.replay_title_bar_start_color, Constants.replay_title_bar_end_color, Constants.title_bar_stroke_color_code, Constants.title_bar_gradient_corners));
		
		contentTable = (TableLayout) view.findViewById(R.id.news_cat_list_table);
		// A new list each time the view is created, so rows do not pile up when the view is
		// rebuilt.
		resultList = new ArrayList<LiveStreamingChannelItem>();
		GetLiveStreamAsyncTask updateTable = new GetLiveStreamAsyncTask();
		updateTable.execute(new Object[] { null });
		
		
		DisplayMetrics displaySize = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaySize);
        int screen_max_size = displaySize.widthPixels;
        
        // Landscape screens give the banner half their width, and portrait screens give it the
        // full width.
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
	    // Registered as the replay list callback, so a child list fragment can call
	    // onPublishComplete here.
	    mMetroShareActivity.setReplayListCallback(this);
		return view;
	}
	
	@Override
    public void onResume() {
    	super.onResume();
    	// Unlike the category screen, this level shows the back button.
    	getActivity().findViewById(R.id.maintab_back).setVisibility(View.VISIBLE);
	}
	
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
	
	public void createTable() {
		contentTable.removeAllViews();

        LayoutInflater inflater = getActivity().getLayoutInflater();
        
        // Each row's tag is its index in resultList, which the click handler uses to look up the
        // channel.
        for (int i=0; i < resultList.size(); i++) {
        	TableRow tr = (TableRow) inflater.inflate(R.layout.news_cat_list_cell, contentTable, false);
            TextView lbl_title = (TextView) tr.findViewById(R.id.news_cat_list_cell_title);
            
        	lbl_title.setText(resultList.get(i).getName());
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
						
						// Only "104" is an exact match, and the rest are substring tests, so one
						// type can log several codes; for example "1044" fails equals("104") but
						// matches contains("1044"), which logs only Archive_1044.
						if ((resultList.get(tag).getType()).equals("104"))
							Utils.ac_neilson_code("Archive_104", getActivity());
						if ((resultList.get(tag).getType()).contains("MFD"))
							Utils.ac_neilson_code("Archive_MFD", getActivity());
						if ((resultList.get(tag).getType()).contains("MMC"))
							Utils.ac_neilson_code("Archive_MMC", getActivity());
						if ((resultList.get(tag).getType()).contains("997"))
							Utils.ac_neilson_code("Archive_997", getActivity());
						if ((resultList.get(tag).getType()).contains("MusicD"))
							Utils.ac_neilson_code("Archive_MMD", getActivity());
						if ((resultList.get(tag).getType()).contains("MML"))
							Utils.ac_neilson_code("Archive_MML", getActivity());
						if ((resultList.get(tag).getType()).contains("1044"))
							Utils.ac_neilson_code("Archive_1044", getActivity());
						
            			FragmentManager fm = getFragmentManager();
		    			ReplayListsFragement tmpFragment = new ReplayListsFragement();
		    			// The channel's type and name are passed to the replay list fragment
		    			// before it is added to tab_5.
		    			tmpFragment.getChannel(resultList.get(tag).getType(), resultList.get(tag).getName());
						fm.beginTransaction()
								.add(R.id.tab_5,tmpFragment, "5")
								.commit();

					}
				};
				v.setOnClickListener(listener);
            }
        }
	}

	@Override
	public void onPublishComplete() {
		// Only shows the banner again and does not re-fetch, because the channel list does not
		// change while a child is open.
		bannerLayout.setVisibility(View.VISIBLE);
    	banner.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		MetroShareActivity mMetroShareActivity = (MetroShareActivity) getActivity();
		// Unless the user is going back to the landing page, the parent category screen (which
		// registers itself as this callback) is told to re-fetch and show its banner.
		if (!mMetroShareActivity.back_to_landing
				&& mMetroShareActivity.getReplaySubCatCallback() != null)
			mMetroShareActivity.getReplaySubCatCallback().onPublishComplete();
	}
	
	private class GetLiveStreamAsyncTask extends AsyncTask<Object, Object, Object>{

		ProgressDialog pd;

		@Override
		protected Object doInBackground(Object... arg0) {
			GetLiveStreamingXMLHandler updatesession = new GetLiveStreamingXMLHandler();
			
			try {
				updatesession.GetLiveStreamingXMLPostHandler();
				// When the result is null or empty, resultList stays empty and createTable builds
				// no rows.
				if (updatesession.getResultList() == null || updatesession.getResultList().isEmpty()) {
				} else {
					// keep only channels that offer an archive
					for (LiveStreamingChannelItem tmpItem : updatesession.getResultList()) {
						// Case-sensitive comparison, so values such as "TRUE" or "yes" exclude the
						// channel.
						if (tmpItem.getArchiveAvailable().equals("true")) {
							resultList.add(tmpItem);
						}
					}
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			// Closed before the detachment check so the dialog never outlives the task.
			pd.dismiss();
			if (getActivity() == null) return;
			// Runs on the UI thread after doInBackground, so resultList is fully populated by
			// then.
			createTable();
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd = ProgressDialog.show(getActivity(), "提示", "資料下載中，請稍候", true);
		}
	}
}
