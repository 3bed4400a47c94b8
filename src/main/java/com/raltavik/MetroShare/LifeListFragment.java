/*
 * Shows the share posts of one parent category in a table, with two pop-up filters that narrow the
 * list to a subcategory and then a sub-subcategory. Each filter choice or reload runs a background
 * task that fills the shared fields subcatList, subsubcatList and postList, and its onPostExecute
 * rebuilds the table with createTable. Tapping a row adds a details fragment in tab_3. The
 * new-post button either starts the login activity or fetches a post ID and then opens the
 * new-post page. getParentItem must be called before the view is created, because onCreateView and
 * every task read parentCatItem.
 */
package com.raltavik.MetroShare;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvera.android.view.LorveraInAppBanner;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements the activity's Callback so MetroShareActivity can notify it through
 * onPublishComplete. The fragment registers itself in onCreateView and again just before it opens
 * the new-post page.
 */
public class LifeListFragment extends Fragment implements MetroShareActivity.Callback{
	TextView txt_title;
	View txt_title_bar;
	TableLayout contentTable;
	/**
	 * subCatItem or subsubCatItem is null when that filter shows "全部", so the new-post page then
	 * receives null for that level.
	 */
	ShareCategoriesItem parentCatItem, subCatItem, subsubCatItem;
	List<SharePostItem> postList;
	/**
	 * After a load, index 0 of each list holds parentCatItem as a placeholder. This lets a menu
	 * position be used directly as a list index, with position 0 labelled "全部".
	 */
	List<ShareCategoriesItem> subcatList, subsubcatList;
	Button subcat_btn, subsubcat_btn;
	private LorveraInAppBanner banner;
	LinearLayout bannerLayout;
	/**
	 * Written by GetPostIDAsyncTask on its worker thread and read in its onPostExecute. It starts
	 * empty, so if the first fetch throws, the empty check there shows the error toast.
	 */
	String postID = "";
	/**
	 * Sent as the page argument of every post request, converted with page_no+"".
	 */
	int page_no=1;
	Handler handler = new Handler();
	/**
	 * Kept so the details fragment receives a title bar gradient in the same theme colour.
	 */
	Drawable titleDrawable;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.life_list_list, container, false);
		v.setBackgroundDrawable(Utils.NewGradient(Constants.tabbar_content_bg_start_color, Constants.tabbar_content_bg_end_color, 16775659, 0));
		
		txt_title = (TextView) v.findViewById(R.id.life_list_title);
		txt_title_bar = v.findViewById(R.id.life_list_title_bar);
		txt_title.setText(parentCatItem.getName());
		Utils.ac_neilson_code(parentCatItem.getAcNielsenCode(), getActivity());
		// Color.parseColor throws IllegalArgumentException if the category's theme colour string
		// is not a colour it can parse. The same gradient is then built again as a separate
		// drawable for the details page.
		txt_title_bar.setBackgroundDrawable(Utils.NewGradient(Color.parseColor(parentCatItem.getThemeColor()), Color.parseColor(parentCatItem.getThemeColor()), Constants.title_bar_stroke_color_code, Constants.title_bar_gradient_corners));
		titleDrawable = Utils.NewGradient(Color.parseColor(parentCatItem.getThemeColor()), Color.parseColor(parentCatItem.getThemeColor()), Constants.title_bar_stroke_color_code, Constants.title_bar_gradient_corners);
		contentTable = (TableLayout) v.findViewById(R.id.life_list_list_table);
		
		View newpost_btn = v.findViewById(R.id.life_list_newpost_btn);
		newpost_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// An empty stored value sends the user to the login activity with request code 2.
				// onActivityResult checks only resultCode, so any RESULT_OK then continues to the
				// post-ID fetch.
				if(getActivity().getSharedPreferences("MetroShare", Context.MODE_PRIVATE).getString("bqhsnir", "").length()==0){
					Intent i = new Intent(getActivity(), LoginPageActivity.class);
					startActivityForResult(i, 2);
				}
				else{
				    GetPostIDAsyncTask postIDsession = new GetPostIDAsyncTask();
				    postIDsession.execute((Void)null);
				}
			}
		});
		
		subcat_btn = (Button) v.findViewById(R.id.life_list_subcat_btn);
		subcat_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final QuickAction quickAction = new QuickAction(getActivity(), QuickAction.VERTICAL);
				// Entry 0 is always labelled "全部" whatever item sits there. Every other entry uses
				// the subcategory name, and each action id equals its list index.
				for(int i=0; i<subcatList.size(); i++){
					if(i==0){
						ActionItem tmpItem = new ActionItem(i, "全部", null);
						quickAction.addActionItem(tmpItem);
					}
					else{
						ActionItem tmpItem = new ActionItem(i, subcatList.get(i).getName(), null);
						quickAction.addActionItem(tmpItem);
					}
				}
				quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
					
					@Override
					public void onItemClick(QuickAction source, int pos, int actionId) {
						// Here we need to get index of the item that is clicked.                
						final ActionItem actionItem = quickAction.getActionItem(pos);
						subcat_btn.setText(actionItem.getTitle());
						// Choosing position 0 clears both filters and reloads from the parent
						// level. GetCategoriesListAsyncTask then disables the second button until
						// a subcategory is picked.
						if(pos == 0){
							subsubcat_btn.setText("全部");
							subsubcat_btn.setEnabled(false);
							subCatItem = null;
							subsubCatItem = null;
							GetCategoriesListAsyncTask getsubcatgories = new GetCategoriesListAsyncTask();
							getsubcatgories.execute((Void)null);
						}
						else{
							// pos is used directly as a list index, which holds only because the
							// menu was built from subcatList in the same order. The second filter
							// starts again at "全部" for the new subcategory.
							subCatItem =  subcatList.get(pos);
							subsubcat_btn.setText("全部");
							subsubCatItem = null;
						    // The task reads subcat_btn's text as the category name, so the
						    // setText above must run before execute.
						    GetSubsubCategoriesListAsyncTask subsubcatupdate = new GetSubsubCategoriesListAsyncTask();
					        subsubcatupdate.execute((Void)null);
						}
					}
				});
				quickAction.setOnDismissListener(new QuickAction.OnDismissListener() {			
					@Override
					public void onDismiss() {

					}
				});
				
				quickAction.show(v);		
			}
		});
		
		subsubcat_btn = (Button) v.findViewById(R.id.life_list_subsubcat_btn);
		subsubcat_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final QuickAction quickAction = new QuickAction(getActivity(), QuickAction.VERTICAL);
				// The menu is built the same way from subsubcatList, so pos again matches the list
				// index.
				for(int i=0; i<subsubcatList.size(); i++){
					if(i==0){
						ActionItem tmpItem = new ActionItem(i, "全部", null);
						quickAction.addActionItem(tmpItem);
					}
					else{
						ActionItem tmpItem = new ActionItem(i, subsubcatList.get(i).getName(), null);
						quickAction.addActionItem(tmpItem);
					}
				}
				quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
					
					@Override
					public void onItemClick(QuickAction source, int pos, int actionId) {
						// Here we need to get index of the item that is clicked.                
						final ActionItem actionItem = quickAction.getActionItem(pos);
						subsubcat_btn.setText(actionItem.getTitle());
						// Choosing "全部" here reloads the whole subcategory level, meaning its
						// sub-subcategory list and its posts, not just the post list.
						if(pos == 0){
							subsubCatItem = null;
							new GetSubsubCategoriesListAsyncTask().execute((Void)null);
						}
						else{
							subsubCatItem = subsubcatList.get(pos);
						    // GetPostListAsyncTask takes both button labels as category names, so
						    // the label set just above selects which posts are fetched.
						    GetPostListAsyncTask updatesession = new GetPostListAsyncTask();
                            updatesession.execute((Void)null);
						}
					}
				});
				quickAction.setOnDismissListener(new QuickAction.OnDismissListener() {			
					@Override
					public void onDismiss() {

					}
				});
				
				quickAction.show(v);		
			}
		});
		
		//Get the width of the device
		DisplayMetrics displaySize = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaySize);
		// In landscape the banner gets half the width. For example, 1920x1080 gives 960, while
		// portrait 1080x1920 gives the full 1080.
		int bannerWidth = 0;
		if(displaySize.widthPixels>displaySize.heightPixels){
			bannerWidth = displaySize.widthPixels/2;
		}
		else{
			bannerWidth = displaySize.widthPixels;
		}

		bannerLayout = (LinearLayout) v.findViewById(R.id.banner_layout);
		banner = new LorveraInAppBanner(getActivity(), new Handler(), bannerWidth, Constants.AD_BANNER_CODE, null);
	    banner.setAutoReloadBanner(15000);
		bannerLayout.addView(banner);
		
		// The cast requires the host activity to be MetroShareActivity; any other host throws
		// ClassCastException here.
		MetroShareActivity mMetroShareActivity = (MetroShareActivity)getActivity();
		mMetroShareActivity.setLifeDetailsCallback(this);
		
		// Initial load at the parent level: subcategories plus the parent's posts.
		GetCategoriesListAsyncTask getsubcatgories = new GetCategoriesListAsyncTask();
		getsubcatgories.execute((Void)null);
		
		return v;		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Assumes a TabsFragment is attached under R.id.tabs_fragment; otherwise the call below
		// throws NullPointerException.
		TabsFragment  tabFragment = (TabsFragment)getFragmentManager().findFragmentById(R.id.tabs_fragment);
		tabFragment.hideTabHost(false);
		View back_btn = getActivity().findViewById(R.id.maintab_back);
		back_btn.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// The banner is hidden on pause and shown again in onStart. It is also hidden whenever a
		// fragment is added on top in tab_3.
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
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Make sure the request was successful
		switch (resultCode) {
		case Activity.RESULT_OK:
			// Posting to the handler starts the post-ID task after onActivityResult has returned,
			// not from inside it.
			handler.post(new Runnable() {		
				@Override
				public void run() {
					GetPostIDAsyncTask postIDsession = new GetPostIDAsyncTask();
				    postIDsession.execute((Void)null);
				}
			});
			break;
		default:
			break;
		}
	}
	
	public void getParentItem(ShareCategoriesItem t_item){
		parentCatItem = t_item;
	}
	
	/**
	 * Clears the table and adds one row per post, tagging each row with its index in postList. The
	 * click handler reads postList when the row is tapped, so it uses whatever list the latest
	 * load stored.
	 */
	public void createTable(){
		contentTable.removeAllViews();
		LayoutInflater inflater = getActivity().getLayoutInflater();
        for(int i=0; i<postList.size(); i++){
            TableRow tr = (TableRow) inflater.inflate(R.layout.life_list_list_cell, contentTable, false);
              
            TextView lbl_title = (TextView) tr.findViewById(R.id.life_list_list_cell_program_name);
            TextView lbl_date = (TextView) tr.findViewById(R.id.life_list_list_cell_singer_time);
              
            lbl_title.setText(postList.get(i).getTitle());
            lbl_date.setText(Utils.dateStrConvertFrom(postList.get(i).getPostDate()));
              
            tr.setTag(i);
            contentTable.addView(tr);
        }
      
        // The second pass attaches the listeners. Every child comes from the loop above, and the
        // instanceof check only guards the cast.
        int count = contentTable.getChildCount();
        for (int i=0; i<count; i++) {
            View v = contentTable.getChildAt(i);
            if (v instanceof TableRow) {
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View clickedView) {
                        TableRow clickedButton = (TableRow) clickedView;
                        int tag = (Integer)clickedButton.getTag();
                        FragmentManager fm = getFragmentManager();
        			    LifeDetailsFragment tmpFragment = new LifeDetailsFragment();
        			    // Passes the whole list together with the tapped index, the tag "3", the
        			    // saved title drawable and the parent's code.
        			    tmpFragment.getPostID(postList, tag, "3", titleDrawable, parentCatItem.getAcNielsenCode());
        				// The details fragment is added on top in tab_3 rather than replacing this
        				// one, so the banner is hidden by hand.
        				bannerLayout.setVisibility(View.GONE);
        				banner.setVisibility(View.GONE);
        				fm.beginTransaction().add(R.id.tab_3, tmpFragment, "3").commit();
                    }
                });
            }
        }
	}
	
	@Override
	public void onPublishComplete() {		
		MetroShareActivity mMetroShareActivity = (MetroShareActivity)getActivity();
		// Nothing is reloaded if the fragment is detached (getActivity returns null) or if the
		// activity's back_to_landing flag is set.
		if(mMetroShareActivity != null && !mMetroShareActivity.back_to_landing){
			bannerLayout.setVisibility(View.VISIBLE);
			banner.setVisibility(View.VISIBLE);
            // The reload level is chosen from the button labels. If both show "全部", the parent
            // level is reloaded. If only the second shows "全部", the subcategory level is reloaded.
            // Otherwise only the posts of the current sub-subcategory are fetched.
            if(subsubcat_btn.getText().toString().equals("全部")){
            	if(subcat_btn.getText().toString().equals("全部")){
        			GetCategoriesListAsyncTask getsubcatgories = new GetCategoriesListAsyncTask();
        			getsubcatgories.execute((Void)null);
            	}
            	else{
    			    GetSubsubCategoriesListAsyncTask subsubcatupdate = new GetSubsubCategoriesListAsyncTask();
                    subsubcatupdate.execute((Void)null);
            	}
            }
            else{
    			GetPostListAsyncTask subsubcatContentUpdate = new GetPostListAsyncTask();
    			subsubcatContentUpdate.execute((Void)null);
            }
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		MetroShareActivity mMetroShareActivity = (MetroShareActivity)getActivity();
		// Passes the notification on to whatever the activity holds as its life-list callback, so
		// the fragment registered there can reload too.
		if(mMetroShareActivity.getLifeListCallback() != null){
			mMetroShareActivity.getLifeListCallback().onPublishComplete();
		}
	}	
	
	/**
	 * Shows a blocking dialog and fetches a new post ID in the background. On success it opens
	 * ShareNewPostPage with the current filter selections; on failure it shows a toast.
	 */
	private class GetPostIDAsyncTask extends AsyncTask<Void, Void, Void> {
		ProgressDialog pd;
		
		@Override
		protected Void doInBackground(Void... params) {
			GetPostIDXMLHandler getIDsession = new GetPostIDXMLHandler();
			try {
				getIDsession.GetPostIDPostHandler();
				postID = getIDsession.getResult();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			pd.dismiss();
			if(postID!=null&&postID.length()!=0){
				FragmentManager fm = getFragmentManager();
			    ShareNewPostPage tmpFragment = new ShareNewPostPage();
			    tmpFragment.getParentCatItem(parentCatItem, subCatItem, subsubCatItem, "LetsShare", postID);
			    MetroShareActivity mMetroShareActivity = (MetroShareActivity)getActivity();
				// Registering first means onPublishComplete reaches this fragment so it can
				// refresh the list afterwards.
				mMetroShareActivity.setPublishCallback(LifeListFragment.this);
				fm.beginTransaction().add(R.id.tab_3, tmpFragment, "3").commit();
			}
			else{
				Toast.makeText( getActivity(), "發生錯誤，請重試", Toast.LENGTH_SHORT ).show();
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd = ProgressDialog.show(getActivity(), null, "請稍候", true);
		}
	}
	
	/**
	 * Fetches the parent's subcategories and the parent's posts, passing an empty parent-of-parent
	 * name. Both fields are assigned only after both requests return, so if either request throws,
	 * the old values remain.
	 */
	private class GetCategoriesListAsyncTask extends AsyncTask<Void, Void, Void> {
		ProgressDialog pd;
		
		@Override
		protected Void doInBackground(Void... params) {
			GetCategoryTreeXMLHandler updatesession = new GetCategoryTreeXMLHandler();
			GetSharePostXMLHandler tableupdate = new GetSharePostXMLHandler();
			try {
				updatesession.GetCategoriesPostHandler(parentCatItem.getName(), "LetsShare");
				tableupdate.GetPostPostHandler("LetsShare", parentCatItem.getName(), "", page_no+"");
				subcatList = updatesession.getResultList();
				postList = tableupdate.getResultList();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			pd.dismiss();
			// Prepends the parent as the position-0 placeholder. A null or empty result becomes a
			// one-item list, so the menu then shows only "全部".
			if(subcatList!=null&&!subcatList.isEmpty()){
				subcatList.add(0, parentCatItem);
			}
			else{
				subcatList = new ArrayList<ShareCategoriesItem>();
				subcatList.add(parentCatItem);
			}
			// A parent-level load always resets the second filter and leaves it disabled.
			subsubcat_btn.setText("全部");
			subsubcat_btn.setEnabled(false);
			// A null or empty post list just leaves the table cleared.
			if(postList!=null&&!postList.isEmpty()){
				contentTable.removeAllViews();
		        createTable();
			}
			else{
				contentTable.removeAllViews();
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Utils.ac_neilson_code(parentCatItem.getAcNielsenCode(), getActivity());
			pd = ProgressDialog.show(getActivity(), "提示", "資料下載中，請稍候", true);
		}
	}

	/**
	 * Uses subcat_btn's label as the category and the parent's name as its parent. It fetches that
	 * subcategory's children and posts together.
	 */
	private class GetSubsubCategoriesListAsyncTask extends AsyncTask<Void, Void, Void> {
		ProgressDialog pd;
		
		@Override
		protected Void doInBackground(Void... params) {
			GetCategoryTreeXMLHandler updatesession = new GetCategoryTreeXMLHandler();
			GetSharePostXMLHandler tableupdate = new GetSharePostXMLHandler();
			try {
				updatesession.GetCategoriesPostHandler(subcat_btn.getText().toString(), "LetsShare");
				tableupdate.GetPostPostHandler("LetsShare", subcat_btn.getText().toString(), parentCatItem.getName(), page_no+"");
				subsubcatList = updatesession.getResultList();
				postList = tableupdate.getResultList();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			pd.dismiss();
			// The same placeholder rule as the parent level applies here, so position 0 of the
			// second menu maps to parentCatItem.
			if(subsubcatList!=null&&!subsubcatList.isEmpty()){
				subsubcatList.add(0, parentCatItem);
			}
			else{
				subsubcatList = new ArrayList<ShareCategoriesItem>();
				subsubcatList.add(parentCatItem);
			}
			// The second filter becomes usable only after a subcategory-level load has finished.
			subsubcat_btn.setEnabled(true);
			if(postList!=null&&!postList.isEmpty()){
				contentTable.removeAllViews();
		        createTable();
			}
			else{
				contentTable.removeAllViews();
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Utils.ac_neilson_code(parentCatItem.getAcNielsenCode(), getActivity());
			pd = ProgressDialog.show(getActivity(), "提示", "資料下載中，請稍候", true);
		}
	}

	/**
	 * Re-fetches posts only, with the sub-subcategory label as the category and the subcategory
	 * label as its parent. Both category lists stay untouched.
	 */
	private class GetPostListAsyncTask extends AsyncTask<Void, Void, Void> {
		ProgressDialog pd;
		
		@Override
		protected Void doInBackground(Void... params) {
			GetSharePostXMLHandler tableupdate = new GetSharePostXMLHandler();
			try {
				tableupdate.GetPostPostHandler("LetsShare", subsubcat_btn.getText().toString(), subcat_btn.getText().toString(), page_no+"");
				postList = tableupdate.getResultList();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			pd.dismiss();
			if(postList!=null&&!postList.isEmpty()){
				contentTable.removeAllViews();
		        createTable();
			}
			else{
				contentTable.removeAllViews();
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The dialog opens on the main thread before the background work starts and is
			// dismissed first in onPostExecute.
			pd = ProgressDialog.show(getActivity(), "提示", "資料下載中，請稍候", true);
		}		
	}
}
