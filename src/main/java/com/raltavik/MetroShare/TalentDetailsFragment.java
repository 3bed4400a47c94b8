/*
 * Shows a talent detail screen inflated from talent_details, with gradient backgrounds on the page
 * and the title bar and a fixed title text. When resumed, it hides the tab bar of the TabsFragment
 * in the activity and shows the back button. The lookup requires the activity to hold a
 * TabsFragment under the id tabs_fragment; otherwise the cast or call fails.
 */
package com.raltavik.MetroShare;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

public class TalentDetailsFragment extends Fragment {

	View title_bar;
	TextView txt_title;
	TableLayout contentTable;
	ImageView contentImg;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.talent_details, container, false);

		view.setBackgroundDrawable(Utils.NewGradient(
				Constants.tabbar_content_bg_start_color,
				Constants.tabbar_content_bg_end_color, 0xFFF9EB, 0));

		title_bar = view.findViewById(R.id.talent_details_title_bar);
		// The title bar takes the fourth entry of the category colour arrays, so those arrays must
		// have at least four elements.
		title_bar.setBackgroundDrawable(Utils
				.NewGradient(
						Constants.life_cat_startcolor[3],
						Constants.life_cat_endcolor[3],
						Constants.title_bar_stroke_color_code,
						Constants.title_bar_gradient_corners));

		txt_title = (TextView) view.findViewById(R.id.talent_details_title);
		txt_title
				.setText("\u751f\u81ea\u7621\u9ede\u7b97? \u81ea\u52d5\u597d\u5e6b\u5230\u4f60!");

		contentImg = (ImageView) view
				.findViewById(R.id.talent_details_content_img);

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();

		((TabsFragment) getFragmentManager().findFragmentById(R.id.tabs_fragment)).hideTabHost(true);
		getActivity().findViewById(R.id.maintab_back).setVisibility(View.VISIBLE);

	}
}
