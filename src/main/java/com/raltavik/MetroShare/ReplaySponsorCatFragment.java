/*
 * Shows the top level of sponsored replay categories as a table of rows, each with a name and a
 * remotely loaded image, above an auto-reloading banner. onCreateView builds the views, registers
 * this fragment as the activity's replay-list callback and starts GetExpertAsyncTask. That task
 * fetches the category list off the UI thread into newsList, then either calls createTable or
 * shows a toast when nothing arrived. Tapping a row adds a ReplaySponsorListFragment for that
 * category on top of this one and hides the banner. When that child is destroyed it calls
 * onPublishComplete here through the activity, which shows the banner again.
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
import android.widget.Toast;

import com.lorvera.android.view.LorveraInAppBanner;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import java.io.UnsupportedEncodingException;
import java.util.List;

public class ReplaySponsorCatFragment extends Fragment implements MetroShareActivity.Callback{
	/**
	 * Assigned by GetExpertAsyncTask on a worker thread and read on the UI thread by createTable
	 * and the row click handlers; it stays null until the task assigns it.
	 */
	List<ProgramArchieveSponsorCatItem> newsList;
	TableLayout contentTable;
	private LorveraInAppBanner banner;
	TextView txt_title;
	LinearLayout bannerLayout ;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
		    Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.interact_cat_list, container, false);
		view.setBackgroundDrawable(Utils.NewGradient(Constants.tabbar_content_bg_start_color, Constants.tabbar_content_bg_end_color, 0xfff9eb, 0.0f));
		
		txt_title = (TextView)view.findViewById(R.id.news_cat_list_title);
		txt_title.setBackgroundDrawable(Utils.NewGradient(Constants.replay_title_bar_end_color, Constants.replay_title_bar_end_color, Constants.title_bar_stroke_color_code, Constants.title_bar_gradient_corners));
		txt_title.setText("精選重溫");
		
		contentTable = (TableLayout)view.findViewById(R.id.news_cat_list_table);
		
		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics); 
		
		// In landscape (width greater than height) the banner gets half the screen width,
		// otherwise the full width; e.g. 1280x720 gives 640 and 720x1280 gives 720.
		int bannerWidth = (metrics.widthPixels > metrics.heightPixels ? metrics.widthPixels/2: metrics.widthPixels) ;
		
		//Lorvera banner
		bannerLayout = (LinearLayout)view.findViewById(R.id.banner_layout);
		banner = new LorveraInAppBanner(getActivity() , new Handler() , bannerWidth, Constants.AD_BANNER_CODE ,null);
		banner.setAutoReloadBanner(15000);
		bannerLayout.addView(banner);		
		
		MetroShareActivity mMetroShareActivity = (MetroShareActivity) getActivity();
        // Registering here lets the ReplaySponsorListFragment opened from a row restore this
        // fragment's banner through onPublishComplete when it is destroyed.
        mMetroShareActivity.setReplayListCallback(this);
        
        // The fetch runs on every view creation, so a recreated view reloads the list rather than
        // reusing the old one.
        GetExpertAsyncTask updatesession = new GetExpertAsyncTask();
    	updatesession.execute((Object)null);
		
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
	 * Show the "Back" button
	 */
	public void onResume(){
		super.onResume();
		View back_btn = getActivity().findViewById(R.id.maintab_back);
		back_btn.setVisibility(View.VISIBLE);
	}
	
	/**
	 * onPreExecute shows a non-cancelable progress dialog on the UI thread, doInBackground runs
	 * the ProgramArchiveSponsored fetch on a worker thread and stores the result in the outer
	 * newsList, and onPostExecute dismisses the dialog and builds the table.
	 */
	private class GetExpertAsyncTask extends AsyncTask<Object,Object,Object> {

		ProgressDialog pd;
		
		@Override
		protected Object doInBackground(Object... params) {
			GetProgramArchieveSponsorXMLHandler updatesession = new GetProgramArchieveSponsorXMLHandler();
			
			try {
				updatesession.GetSponsorArchivePostHandler("ProgramArchiveSponsored");
				// Skipped when the fetch throws UnsupportedEncodingException; newsList then keeps
				// its earlier value, and onPostExecute treats null or empty as a failure.
				newsList = updatesession.getResultList();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}	
			return null;
		}
		
		protected void onPostExecute(Object result) {
            super.onPostExecute( result );
            // Dismissed before the attachment check so the dialog does not stay on screen when the
            // fragment was detached during the fetch.
            pd.dismiss();
            // Both createTable and the toast need the activity, so nothing more is done once the
            // fragment is detached.
            if(getActivity() == null) return;
            if(newsList == null || newsList.isEmpty())Toast.makeText(getActivity(), "與伺服器連線發生問題", Toast.LENGTH_SHORT).show();
            else createTable();
		}
		
		/**
		 * Show progress dialog
		 */
		protected void onPreExecute() {
			super.onPreExecute();
			pd = ProgressDialog.show(getActivity(), "提示", "資料下載中，請稍候", true);		
			
		}
	}
	
	/**
	 * Clears old rows so a repeated call does not duplicate them, inflates one row per newsList
	 * item with its name and image, and tags each row with its list index. A second pass gives
	 * every row a click listener that reads the tag back to find its item.
	 */
	public void createTable(){
		contentTable.removeAllViews();
		
		LayoutInflater inflater = getActivity().getLayoutInflater();

		for(int i=0; i<newsList.size();i++){
			TableRow tr = null;
			
			tr = (TableRow)inflater.inflate(R.layout.expert_cat_list_cell, contentTable, false);
			
			TextView lbl_title  = (TextView)tr.findViewById(R.id.expert_cat_list_cell_program_name);
			lbl_title.setText(newsList.get(i).getName());
			
			final ImageView img_icon = (ImageView)tr.findViewById(R.id.expert_cat_list_cell_pic);
			img_icon.setVisibility(View.VISIBLE);
			UrlImageViewHelper.setUrlDrawable(img_icon, newsList.get(i).getImgUrl());
			
			// The tag is the item's index in newsList; it matches only while newsList is not
			// reassigned after the table is built.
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
						 
						 FragmentManager fm = getFragmentManager();
							ReplaySponsorListFragment tmpFragment = new ReplaySponsorListFragment();
							// The category must be handed over before the commit, because
							// ReplaySponsorListFragment reads it in its onCreateView.
							tmpFragment.getArchieve(newsList.get(tag));
							bannerLayout.setVisibility(View.GONE);
							banner.setVisibility(View.GONE);
							// add rather than replace keeps this fragment in tab_5 beneath the new
							// one, which is why the banner is hidden by hand just above.
							fm.beginTransaction()
							.add(R.id.tab_5, tmpFragment, "5")
							.commit();
					 }
				 });
			 }
		}
	}
	
	/**
	 * Notify the sub-category callback unless going back to the landing page
	 */
	public void onDestroy(){
		super.onDestroy();
		
        MetroShareActivity mMetroShareActivity = (MetroShareActivity) getActivity();
        // No callback is made when the activity's back_to_landing flag is set; otherwise the
        // registered replay sub-category callback, if any, gets onPublishComplete.
        if(!mMetroShareActivity.back_to_landing)
        if (mMetroShareActivity.getReplaySubCatCallback() != null)
        	mMetroShareActivity.getReplaySubCatCallback().onPublishComplete();
	}

	/**
	 * Reached through the activity's replay-list callback from
	 * ReplaySponsorListFragment.onDestroy; shows the banner that a row click hid.
	 */
	public void onPublishComplete() {
		bannerLayout.setVisibility(View.VISIBLE);
		banner.setVisibility(View.VISIBLE);
	}
	
}
