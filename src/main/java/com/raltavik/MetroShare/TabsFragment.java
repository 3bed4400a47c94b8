/*
 * Hosts five tabs tagged "1" to "5", each showing a category fragment that is added to its
 * placeholder the first time the tab is selected. mCurrentTab holds the 0-based index while tab
 * tags and fragment tags are 1-based, so code converts with plus or minus one. onTabChanged maps a
 * tag to its placeholder and analytics label, and calls updateTab before recording the new index.
 * updateTab pauses the previous tab's fragment, then adds or resumes the new one and refreshes the
 * hosting MetroShareActivity. changeTab is the programmatic entry point and takes a 0-based index.
 */
package com.raltavik.MetroShare;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabSpec;

public class TabsFragment extends Fragment implements OnTabChangeListener {

	private static final String TAG = "FragmentTabs";
	private View mRoot;
	private TabHost mTabHost;
	private View mTabs;
	private int mCurrentTab;
	public int mode = 1;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRoot = inflater.inflate(R.layout.tabs_fragement, null);
		mTabHost = (TabHost) mRoot.findViewById(android.R.id.tabhost);
		mTabs = mRoot.findViewById(R.id.tabs_scrollView);
		setupTabs();
		return mRoot;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Keeps this fragment instance, and with it mCurrentTab, across configuration changes.
		setRetainInstance(true);
		// Registered here, after setupTabs, so only selections made from now on reach
		// onTabChanged.
		mTabHost.setOnTabChangedListener(this);
		mTabHost.setCurrentTab(mCurrentTab);

	}

	private void setupTabs() {
		mTabHost.setup();
		mTabHost.addTab(newTab("1", R.drawable.btn_news, R.id.tab_1));
		mTabHost.addTab(newTab("2", R.drawable.btn_music, R.id.tab_2));
		mTabHost.addTab(newTab("3", R.drawable.btn_life, R.id.tab_3));
		mTabHost.addTab(newTab("4", R.drawable.btn_talent, R.id.tab_4));
		mTabHost.addTab(newTab("5", R.drawable.btn_replay, R.id.tab_5));
	}

	/**
	 * The tag becomes the tab id passed to onTabChanged and the fragment tag used in updateTab.
	 * The indicator is inflated against the tab bar for layout parameters but not attached, since
	 * TabHost attaches it itself.
	 */
	private TabSpec newTab(String tag, int iconId, int tabContentId) {
		View indicator = LayoutInflater.from(getActivity()).inflate(
				R.layout.tab,
				(ViewGroup) mRoot.findViewById(android.R.id.tabs), false);

		((ImageView) indicator.findViewById(R.id.tab_icon))
				.setImageResource(iconId);

		TabSpec tabSpec = mTabHost.newTabSpec(tag);
		tabSpec.setIndicator(indicator);
		tabSpec.setContent(tabContentId);

		return tabSpec;
	}

	/**
	 * Example: from tab 0, changeTab(2) makes setCurrentTab fire the listener, which runs
	 * onTabChanged("3") and sets mCurrentTab to 2, so listened is true and the direct call is
	 * skipped.
	 */
	public void changeTab(int mode) {
		int tab = mCurrentTab;
		mTabHost.setCurrentTab(mode);
		// The listener has run when it moved mCurrentTab.
		boolean listened = tab != mCurrentTab;
		mCurrentTab = mode;
		// tab tags are 1-based
		String tabId = String.valueOf(mode + 1);
		FragmentManager fm = getFragmentManager();
		// Called directly so the fragment and activity updates run even when setCurrentTab leaves
		// the tab unchanged or the listener is not set yet.
		if (!listened)
			onTabChanged(tabId);

		// Fragment commits run asynchronously, so a fragment added just now may not be findable
		// yet and take this branch. Either branch refreshes the activity the same way.
		if (fm.findFragmentByTag(tabId) == null) {
			MetroShareActivity tmpActivity = (MetroShareActivity) getActivity();
			tmpActivity.updateHSIndecies();
			tmpActivity.updateRollingtext(mode);
			tmpActivity.fixScrollToMainMenu();
		} else {
			// Calls onResume directly on the already-added fragment, in addition to the one
			// updateTab may have made.
			fm.findFragmentByTag(tabId).onResume();

			MetroShareActivity tmpActivity = (MetroShareActivity) getActivity();
			tmpActivity.updateHSIndecies();
			tmpActivity.updateRollingtext(mode);
			tmpActivity.fixScrollToMainMenu();
		}
	}

	/**
	 * Tags outside "1" to "5" do nothing.
	 */
	@Override
	public void onTabChanged(String tabId) {
		if ("1".equals(tabId)) {
			// updateTab must run before mCurrentTab is reassigned, because it uses the old index
			// to find and pause the fragment being left.
			updateTab(tabId, R.id.tab_1);
			Utils.ac_neilson_code("News", getActivity());
			mCurrentTab = 0;
		} else if ("2".equals(tabId)) {
			updateTab(tabId, R.id.tab_2);
			Utils.ac_neilson_code("Music", getActivity());
			mCurrentTab = 1;
		} else if ("3".equals(tabId)) {
			updateTab(tabId, R.id.tab_3);
			Utils.ac_neilson_code("mShareForum", getActivity());
			mCurrentTab = 2;
		} else if ("4".equals(tabId)) {
			updateTab(tabId, R.id.tab_4);
			Utils.ac_neilson_code("mShareTalent", getActivity());
			mCurrentTab = 3;
		} else if ("5".equals(tabId)) {
			updateTab(tabId, R.id.tab_5);
			Utils.ac_neilson_code("Archive", getActivity());
			mCurrentTab = 4;
		}
	}

	/**
	 * The 0-based index, one less than the tab's tag.
	 */
	public int returnCurrentTab() {
		return mCurrentTab;
	}

	/**
	 * Hides or shows only the tab bar scroll view; the tab contents stay as they are.
	 */
	public void hideTabHost(boolean hide) {
		if (hide)
			mTabs.setVisibility(View.GONE);
		else
			mTabs.setVisibility(View.VISIBLE);
	}

	private void updateTab(String tabId, int placeholder) {
		int tab_mode = Integer.valueOf(tabId);
		FragmentManager fm = getFragmentManager();
		// Tag of the tab being left; for example, mCurrentTab 0 gives "1".
		String currentTabId = String.valueOf(mCurrentTab + 1);

		// When the same tab is reselected, its fragment is paused here and then resumed in the
		// else branch below.
		if (fm.findFragmentByTag(currentTabId) != null) {
			fm.findFragmentByTag(currentTabId).onPause();
		}

		// On the first visit the fragment is added under tag tabId, so later visits find it and
		// take the resume path instead.
		if (fm.findFragmentByTag(tabId) == null) {
			switch (tab_mode) {
			case 1:
				fm.beginTransaction()
						.add(placeholder, new NewsCategoryFragement(), tabId)
						.commit();
				break;
			case 2:

				fm.beginTransaction()
						.add(placeholder, new MusicCategoryFragement(), tabId)
						.commit();
				break;
			case 3:
				fm.beginTransaction()
						.add(placeholder, new LifeCategoryFragment(), tabId)
						.commit();
				break;
			case 4:
				fm.beginTransaction()
						.add(placeholder, new TalentCategoryFrangment(), tabId)
						.commit();
				break;
			case 5:
				fm.beginTransaction()
						.add(placeholder, new ReplayCategoryFragement(), tabId)
						.commit();
				break;
			}

			MetroShareActivity tmpActivity = (MetroShareActivity) getActivity();
			tmpActivity.updateHSIndecies();
			// Converts the 1-based tag back to an index; for example, tag "3" gives 2.
			tmpActivity.updateRollingtext(tab_mode - 1);
			tmpActivity.fixScrollToMainMenu();
		} else {
			// On a revisit, the existing fragment's onResume and then onStart are invoked
			// directly, not through the fragment manager.
			fm.findFragmentByTag(tabId).onResume();
			fm.findFragmentByTag(tabId).onStart();

			MetroShareActivity tmpActivity = (MetroShareActivity) getActivity();
			tmpActivity.updateHSIndecies();
			tmpActivity.updateRollingtext(tab_mode - 1);
			tmpActivity.fixScrollToMainMenu();
		}
	}

}
