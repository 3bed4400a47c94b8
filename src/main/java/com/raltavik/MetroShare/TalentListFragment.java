/*
 * Shows the post list for one share category chosen by the caller, with two pop-up pickers that
 * narrow it to a sub-category and a sub-sub-category, a banner ad, and a button that starts a new
 * post. The parent must be set through getParentItem before onCreateView runs, because the title,
 * colours and every load read it. Each change of selection starts one of the AsyncTasks. These
 * fetch lists on a background thread into the shared fields subcatList, subsubcatList and
 * postList, then rebuild the table through createTable on the UI thread. The fragment also
 * registers itself with MetroShareActivity, and onPublishComplete reloads whichever level the two
 * button labels currently show.
 */
package com.raltavik.MetroShare;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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

public class TalentListFragment extends Fragment implements MetroShareActivity.Callback {
	TextView txt_title;
	View txt_title_bar;
	Button subcat_btn;
	Button subsubcat_btn;

	/**
	 * Current selection: the parent stays fixed, and subCatItem and subsubCatItem are null while
	 * the matching picker shows "全部". All three are handed to the new-post page.
	 */
	ShareCategoriesItem parentCatItem, subCatItem, subsubCatItem;
	/**
	 * Sources for the two pickers. After each load, index 0 holds the parent item, labelled "全部",
	 * so a picker position is also the list index.
	 */
	List<ShareCategoriesItem> subcatList, subsubcatList;
	/**
	 * Posts for the current filter. The background tasks write it, and createTable and the row
	 * click handlers read it.
	 */
	List<SharePostItem> postList;

	TableLayout contentTable;

	private LorveraInAppBanner banner;

	LinearLayout bannerLayout;

	Handler handler = new Handler();
	/**
	 * Page number sent with every post query. Nothing here changes it from 1, so only the first
	 * page is ever requested.
	 */
	int page_no = 1;
	/**
	 * Set by GetPostIDAsyncTask. A null or empty value stops the new-post page from opening.
	 */
	String postID;

	/**
	 * Kept so the details fragment gets a title bar in the same theme colour.
	 */
	Drawable titleDrawable;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.talent_list_list, container,
				false);

		view.setBackgroundDrawable(Utils.NewGradient(
				Constants.tabbar_content_bg_start_color,
				Constants.tabbar_content_bg_end_color,
				16775659,
				0.0F));

		txt_title = (TextView) view.findViewById(R.id.talent_list_title);
		txt_title_bar = view.findViewById(R.id.talent_list_title_bar);
		// parentCatItem must already have been set through getParentItem, or this dereference
		// fails.
		txt_title.setText(parentCatItem.getName());

		Utils.ac_neilson_code(parentCatItem.getAcNielsenCode(), getActivity());

		// Both gradient ends use the theme colour, so the bar is a single solid colour.
		// Color.parseColor throws IllegalArgumentException for a string it cannot parse.
		txt_title_bar.setBackgroundDrawable(Utils.NewGradient(
				((Color.parseColor(parentCatItem.getThemeColor()))), ((Color
						.parseColor(parentCatItem.getThemeColor()))),
				Constants.title_bar_stroke_color_code,
				Constants.title_bar_gradient_corners));

		titleDrawable = Utils.NewGradient(((Color.parseColor(parentCatItem
				.getThemeColor()))),
				((Color.parseColor(parentCatItem.getThemeColor()))),
				Constants.title_bar_stroke_color_code,
				Constants.title_bar_gradient_corners);

		contentTable = (TableLayout) view
				.findViewById(R.id.talent_list_list_table);

		Activity tmpActivity = getActivity();
		DisplayMetrics dm = new DisplayMetrics();
		tmpActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);

		// In landscape the banner only takes half of the screen width
		int t_width = dm.widthPixels;
		if (dm.widthPixels > dm.heightPixels) {
			// For example, a 1280x720 display gives a 640 px banner, while 720x1280 keeps the full
			// 720.
			t_width = dm.widthPixels / 2;
		}
		
		bannerLayout = (LinearLayout)  view.findViewById(R.id.banner_layout);
		
		banner = new LorveraInAppBanner(tmpActivity, new Handler(),
				t_width, Constants.AD_BANNER_CODE, null);
		banner.setAutoReloadBanner(15000);
		bannerLayout.addView(banner);

		MetroShareActivity mMetroShareActivity = (MetroShareActivity) getActivity();
		// Registers this fragment with the activity for later callbacks.
		mMetroShareActivity.setTalentDetailsCallback(this);

		View newpost_btn = view.findViewById(R.id.talent_list_newpost_btn);
		newpost_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SharedPreferences settings = getActivity()
						.getSharedPreferences("MetroShare",
								Context.MODE_PRIVATE);
				// An empty stored id means the user is not logged in. The login screen is then
				// opened for a result, and onActivityResult continues to the post-id request when
				// it succeeds.
				String uid = settings.getString("bqhsnir", "");

				if (uid.length() == 0) {
					Intent i = new Intent(getActivity(), LoginPageActivity.class);
					// onActivityResult checks only the result code, not this request code 2.
					startActivityForResult(i, 2);
				} else {

					GetPostIDAsyncTask postIDsession = new GetPostIDAsyncTask();
					postIDsession.execute(new Object[]{null});

				}
			}
		});

		subcat_btn = (Button) view.findViewById(R.id.talent_list_subcat_btn);
		subcat_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final QuickAction quickAction = new QuickAction(getActivity(),
						QuickAction.VERTICAL);
				// Entry 0 is the parent that GetCategoriesListAsyncTask prepended, so it is
				// labelled "全部" instead of by name. Each action id equals its list index.
				for (int i = 0; i < subcatList.size(); i++) {
					ActionItem tmpItem;
					if (i == 0) {
						tmpItem = new ActionItem(i, "全部", null);
						quickAction.addActionItem(tmpItem);
					} else {
						tmpItem = new ActionItem(i, subcatList.get(i)
								.getName(), null);
						quickAction.addActionItem(tmpItem);
					}
				}
				quickAction
						.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
							@Override
							public void onItemClick(QuickAction source, int pos,
									int actionId) {

								ActionItem actionItem = quickAction
										.getActionItem(pos);
								subcat_btn.setText(actionItem.getTitle());

								// Choosing "全部" clears both lower selections, disables the second
								// picker, and reloads the parent's sub-categories and posts.
								if (pos == 0) {
									subsubcat_btn.setText("全部");
									subsubcat_btn.setEnabled(false);
									subCatItem = null;
									subsubCatItem = null;
									GetCategoriesListAsyncTask getsubcatgories = new GetCategoriesListAsyncTask();
									getsubcatgories.execute(new Object[]{null});
								} else {
									// pos indexes subcatList directly because entry 0 is the
									// prepended parent. The sub-subcategory starts again at "全部".
									subCatItem = subcatList.get(pos);
									subsubcat_btn.setText("全部");
									subsubCatItem = null;
									// The sub-sub task reads the sub-category name from
									// subcat_btn, so the button text must be set first, as it is
									// above.
									GetSubsubCategoriesListAsyncTask subsubcatupdate = new GetSubsubCategoriesListAsyncTask();
									subsubcatupdate.execute(new Object[]{null});
								}
							}
						});

				quickAction
						.setOnDismissListener(new QuickAction.OnDismissListener() {
							@Override
							public void onDismiss() {
							}
						});
				quickAction.show(v);
			}
		});

		subsubcat_btn = (Button) view
				.findViewById(R.id.talent_list_subsubcat_btn);
		subsubcat_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final QuickAction quickAction = new QuickAction(getActivity(),
						QuickAction.VERTICAL);
				// Same layout as the sub-category picker: entry 0 is the parent item, shown as
				// "全部".
				for (int i = 0; i < subsubcatList.size(); i++) {
					ActionItem tmpItem;
					if (i == 0) {
						tmpItem = new ActionItem(i, "全部", null);
						quickAction.addActionItem(tmpItem);
					} else {
						tmpItem = new ActionItem(i, subsubcatList.get(i)
								.getName(), null);
						quickAction.addActionItem(tmpItem);
					}
				}
				quickAction
						.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
							@Override
							public void onItemClick(QuickAction source, int pos,
									int actionId) {

								ActionItem actionItem = quickAction
										.getActionItem(pos);
								subsubcat_btn.setText(actionItem.getTitle());

								// Choosing "全部" clears the selection and reloads the sub-category.
								if (pos == 0) {
									subsubCatItem = null;
									new GetSubsubCategoriesListAsyncTask().execute(new Object[]{null});
								} else {
									subsubCatItem = subsubcatList.get(pos);
									// GetPostListAsyncTask filters by the two button labels, which
									// is why the label is updated before the task starts.
									GetPostListAsyncTask updatesession = new GetPostListAsyncTask();
									updatesession.execute(new Object[]{null});
								}
							}
						});

				quickAction
						.setOnDismissListener(new QuickAction.OnDismissListener() {
							@Override
							public void onDismiss() {
							}
						});
				quickAction.show(v);
			}
		});

		// Initial load of the parent's sub-categories and the first page of its posts.
		GetCategoriesListAsyncTask getsubcatgories = new GetCategoriesListAsyncTask();
		getsubcatgories.execute(new Object[]{null});

		return view;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Hidden on pause and shown again in onStart.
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
		// Runs on every resume, so returning from the login screen or a pushed fragment restores
		// the tab host state and the back button.
		TabsFragment tabFragment = (TabsFragment) getFragmentManager()
				.findFragmentById(R.id.tabs_fragment);
		tabFragment.hideTabHost(false);
		View back_btn = getActivity().findViewById(R.id.maintab_back);
		back_btn.setVisibility(View.VISIBLE);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any OK result, whatever the request, continues into the post-id request. Posting through
		// the handler runs it on a later pass of the main loop instead of inside this callback.
		if (resultCode == Activity.RESULT_OK) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					GetPostIDAsyncTask postIDsession = new GetPostIDAsyncTask();
					postIDsession.execute(new Object[]{null});
				}
			});
		}
	}

	/**
	 * Stores the parent category. It must be called before onCreateView, which reads it at once.
	 */
	public void getParentItem(ShareCategoriesItem t_item) {
		parentCatItem = t_item;
	}

	/**
	 * Rebuilds the table from postList. It inflates one row per post with the title and converted
	 * date and tags the row with its list index. A second pass then attaches a click listener to
	 * every TableRow child.
	 */
	public void createTable() {
		contentTable.removeAllViews();
		LayoutInflater inflater = getActivity().getLayoutInflater();
		TableRow tr;
		TextView lbl_title;
		TextView lbl_date;
		for (int i = 0; i < postList.size(); i++) {
			tr = (TableRow) inflater.inflate(R.layout.life_list_list_cell,
					contentTable, false);
			lbl_title = (TextView) tr
					.findViewById(R.id.life_list_list_cell_program_name);
			lbl_date = (TextView) tr
					.findViewById(R.id.life_list_list_cell_singer_time);
			lbl_title.setText(postList.get(i).getTitle());
			lbl_date.setText(Utils.dateStrConvertFrom(postList.get(i)
					.getPostDate()));
			// The tag is the index into postList that the click handler passes to the details
			// fragment.
			tr.setTag(new Integer(i));
			contentTable.addView(tr);
		}

		int count = contentTable.getChildCount();
		for (int i = 0; i < count; i++) {
			final View v = contentTable.getChildAt(i);
			if (v instanceof TableRow) {
				v.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View clicked) {

						TableRow clickedButton = (TableRow) clicked;
						// The tag identifies the post, not the loop variable, so each listener
						// finds the row that was actually tapped.
						int tag = (Integer) clickedButton.getTag();
						FragmentManager fm = getFragmentManager();
						LifeDetailsFragment tmpFragment = new LifeDetailsFragment();
						// Passes the whole list, the tapped index, and the same "4" that serves as
						// this transaction's tag.
						tmpFragment.getPostID(postList, tag, "4", titleDrawable, parentCatItem.getAcNielsenCode());
						// The banner is hidden while the details fragment is added in tab_4. It is
						// shown again in onStart or onPublishComplete.
						bannerLayout.setVisibility(View.GONE);
						banner.setVisibility(View.GONE);
						fm.beginTransaction()
								.add(R.id.tab_4, tmpFragment, "4").commit();

					}
				});
			}
		}

	}

	/**
	 * Loads the parent's sub-categories and the first page of its posts. It runs at start, when
	 * "全部" is chosen as the sub-category, and after publishing when both pickers show "全部".
	 */
	private class GetCategoriesListAsyncTask extends
			AsyncTask<Object, Object, Object> {

		ProgressDialog pd;

		@Override
		protected Object doInBackground(Object... params) {

			GetCategoryTreeXMLHandler updatesession = new GetCategoryTreeXMLHandler();
			GetSharePostXMLHandler tableupdate = new GetSharePostXMLHandler();

			try {
				// Both requests run one after the other on the background thread. If either throws
				// UnsupportedEncodingException, the stack trace is printed and neither field is
				// reassigned, so onPostExecute works with their earlier values.
				updatesession.GetCategoriesPostHandler(parentCatItem.getName(), "YesICan");
				tableupdate.GetPostPostHandler("YesICan",
						parentCatItem.getName(), "", "" + page_no);
				

				subcatList = updatesession.getResultList();
				postList = tableupdate.getResultList();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			// pd is created in onPreExecute, which runs on the UI thread before the background
			// work, so it is set by this point.
			pd.dismiss();

			// The parent item is placed at index 0 whether the fetch returned entries, an empty
			// list or null, so the picker has at least the "全部" entry.
			if (subcatList != null && !subcatList.isEmpty()) {
				subcatList.add(0, parentCatItem);
			} else {
				subcatList = new ArrayList<ShareCategoriesItem>();
				subcatList.add(parentCatItem);
			}

			// The second picker stays disabled until a sub-category is chosen and its list has
			// loaded.
			subsubcat_btn.setText("全部");
			subsubcat_btn.setEnabled(false);

			// With no posts, the table is emptied rather than left showing the previous filter's
			// rows.
			if (postList != null && !postList.isEmpty()) {
				contentTable.removeAllViews();
				createTable();
			} else {
				contentTable.removeAllViews();
			}

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Utils.ac_neilson_code(parentCatItem.getAcNielsenCode(), getActivity());
			// A modal, indeterminate dialog stays up during the load, and onPostExecute dismisses
			// it.
			pd = ProgressDialog.show(getActivity(), "提示", "資料下載中，請稍候", true);
		}
	}

	/**
	 * Loads the sub-sub-categories and posts for the sub-category named on subcat_btn, with the
	 * parent's name passed as the next filter level.
	 */
	private class GetSubsubCategoriesListAsyncTask extends
			AsyncTask<Object, Object, Object> {

		ProgressDialog pd;

		@Override
		protected Object doInBackground(Object... params) {

			GetCategoryTreeXMLHandler updatesession = new GetCategoryTreeXMLHandler();
			GetSharePostXMLHandler tableupdate = new GetSharePostXMLHandler();

			try {
				// Queries by subcat_btn's label, so it depends on that label being updated before
				// the task starts.
				updatesession.GetCategoriesPostHandler(subcat_btn.getText()
						.toString(), "YesICan");
				tableupdate.GetPostPostHandler("YesICan", subcat_btn
						.getText().toString(), parentCatItem.getName(), ""
						+ page_no);

				subsubcatList = updatesession.getResultList();
				postList = tableupdate.getResultList();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			pd.dismiss();

			if (subsubcatList != null && !subsubcatList.isEmpty()) {
				// Same shape as subcatList: the parent item fills index 0, which the picker labels
				// "全部".
				subsubcatList.add(0, parentCatItem);
			} else {
				subsubcatList = new ArrayList<ShareCategoriesItem>();
				subsubcatList.add(parentCatItem);
			}

			// Enabled only here, so the second picker opens once its list has loaded.
			subsubcat_btn.setEnabled(true);

			if (postList != null && !postList.isEmpty()) {
				contentTable.removeAllViews();
				createTable();
			} else {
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
	 * Requests a new post id. On success it opens the new-post page with the current three-level
	 * selection; otherwise it shows a toast.
	 */
	private class GetPostIDAsyncTask extends AsyncTask<Object, Object, Object> {

		ProgressDialog pd;

		@Override
		protected Object doInBackground(Object... params) {

			GetPostIDXMLHandler getIDsession = new GetPostIDXMLHandler();

			try {
				getIDsession.GetPostIDPostHandler();
				// Written to the shared field. An exception leaves the previous id in place.
				postID = getIDsession.getResult();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			pd.dismiss();

			if (postID != null && postID.length() != 0) {
				FragmentManager fm = getFragmentManager();
				ShareNewPostPage tmpFragment = new ShareNewPostPage();
				tmpFragment.getParentCatItem(parentCatItem, subCatItem,
						subsubCatItem, "YesICan", postID);
				
				MetroShareActivity mMetroShareActivity = (MetroShareActivity) getActivity();
				// Registers this fragment as the publish callback, whose onPublishComplete reloads
				// the list.
				mMetroShareActivity.setPublishCallback(TalentListFragment.this);
				
				fm.beginTransaction().add(R.id.tab_4, tmpFragment, "4").commit();
			} else {
				Toast.makeText(getActivity(), "發生錯誤，請重試",
						Toast.LENGTH_SHORT).show();
			}

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			pd = ProgressDialog.show(getActivity(), null, "請稍候", true);
		}
	}

	/**
	 * Reloads only the posts, filtered by the sub-sub-category and sub-category labels. The
	 * category lists are left as they are.
	 */
	private class GetPostListAsyncTask extends AsyncTask<Object, Object, Object> {

		ProgressDialog pd;

		@Override
		protected Object doInBackground(Object... params) {

			GetSharePostXMLHandler tableupdate = new GetSharePostXMLHandler();

			try {
				tableupdate.GetPostPostHandler("YesICan", subsubcat_btn
						.getText().toString(), subcat_btn.getText().toString(),
						"" + page_no);

				postList = tableupdate.getResultList();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			pd.dismiss();

			if (postList != null && !postList.isEmpty()) {
				contentTable.removeAllViews();
				createTable();
			} else {
				contentTable.removeAllViews();
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd = ProgressDialog.show(getActivity(), "提示", "資料下載中，請稍候", true);
		}
	}

	@Override
	public void onPublishComplete() {
		MetroShareActivity mMetroShareActivity = (MetroShareActivity) getActivity();
		// No reload happens when the activity is gone or its back_to_landing flag is set.
		if (mMetroShareActivity == null || mMetroShareActivity.back_to_landing) {
			return;
		}
		
		bannerLayout.setVisibility(View.VISIBLE);
		banner.setVisibility(View.VISIBLE);
		
		// The button labels decide how much is reloaded. If both show "全部", everything reloads
		// from the parent; if only the lower one does, the sub-category reloads; otherwise just
		// the posts. For example, a chosen sub-category with the sub-sub left at "全部" runs
		// GetSubsubCategoriesListAsyncTask.
		if (subsubcat_btn.getText().toString().equals("全部")) {

			if (subcat_btn.getText().toString().equals("全部")) {
				GetCategoriesListAsyncTask getsubcatgories = new GetCategoriesListAsyncTask();
				getsubcatgories.execute(new Object[]{null});
			} else {
				GetSubsubCategoriesListAsyncTask subsubcatupdate = new GetSubsubCategoriesListAsyncTask();
				subsubcatupdate.execute(new Object[]{null});
			}
		} else {
			GetPostListAsyncTask updatesession = new GetPostListAsyncTask();
			updatesession.execute(new Object[]{null});
		}

	}
	
	@Override
	public void onDestroy() {
		// Before the fragment is torn down, calls onPublishComplete on whatever talent-list
		// callback the activity holds, if there is one.
		MetroShareActivity mMetroShareActivity = (MetroShareActivity) getActivity();
		if(mMetroShareActivity.getTalentListCallback()!=null){
			mMetroShareActivity.getTalentListCallback().onPublishComplete();
		}
		super.onDestroy();
	}
}
