/*
 * Shows the entries of one list fetched under the "MusicNewSong" key. onCreateView styles the
 * title, adds the banner and starts GetExpertAsyncTask, which stores the handler's result in
 * newsList. Only the first element of newsList is used: onPostExecute puts its name in the title
 * and, when it has entries, createTable turns each entry's title into a row. Tapping a row adds a
 * ReplaySponsorDetailsFragment for that entry's URL into the tab_2 container.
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

public class MusicNewPowerListFragment extends Fragment{

	TableLayout 	contentTable;
	List<ProgramArchieveSponsorCatItem> 	newsList;
	TextView txt_title;
		
	private LorveraInAppBanner banner;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
		View view = inflater.inflate(R.layout.interact_cat_list, container, false);

		view.setBackgroundDrawable(
				Utils.NewGradient(Constants.tabbar_content_bg_start_color, Constants.tabbar_content_bg_end_color, 0xFFF9EB, 0)
			);

		txt_title = (TextView) view.findViewById(R.id.news_cat_list_title);

		// The same end color is passed as both gradient stops, so the title bar gets a single flat
		// color.
		txt_title.setBackgroundDrawable(
				Utils.NewGradient(Constants.music_title_bar_end_color, Constants.music_title_bar_end_color, Constants.title_bar_stroke_color_code, Constants.title_bar_gradient_corners)
			);

		// The title stays empty until a successful fetch sets it from the first category's name.
		txt_title.setText("");


		contentTable = (TableLayout) view.findViewById(R.id.news_cat_list_table);

		DisplayMetrics displaySize = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaySize);
        
        // In landscape the banner takes half the screen width
        int bannerWidth;
        // Same sizing as in portrait-versus-landscape: 1280x720 gives 640 pixels, 720x1280 gives
        // 720.
        if(displaySize.widthPixels > displaySize.heightPixels){
        	bannerWidth =displaySize.widthPixels / 2;
        }else{
        	bannerWidth =displaySize.widthPixels;
        }
        LinearLayout bannerLayout = (LinearLayout) view.findViewById(R.id.banner_layout);
		banner = new LorveraInAppBanner(getActivity(), new Handler(), bannerWidth, Constants.AD_BANNER_CODE, null);
		banner.setAutoReloadBanner(15000);

        bannerLayout.addView(banner);
        
		/*
		 * Try to download list from backend
		 * */
		GetExpertAsyncTask updatesession = new GetExpertAsyncTask();
        updatesession.execute(new Object[]{null});

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
        View back_btn = getActivity().findViewById(R.id.maintab_back);
        back_btn.setVisibility(View.VISIBLE);
	}

	/**
	 * Requires newsList.get(0).getList() to be non-null and non-empty, which onPostExecute checks
	 * before calling. Row tags are entry indexes into that first list.
	 */
	public void createTable(){

		contentTable.removeAllViews();
		TableRow tr;
		
		LayoutInflater inflater = getActivity().getLayoutInflater();
		
		for( int i = 0 ; i < newsList.get(0).getList().size() ; i++){
			tr = (TableRow) inflater.inflate(R.layout.news_cat_list_cell, contentTable, false);

			TextView lbl_title = (TextView) tr.findViewById(R.id.news_cat_list_cell_title);
			lbl_title.setText(newsList.get(0).getList().get(i).getTitle());

			tr.setTag(i);

			contentTable.addView(tr);
		}

		int count = contentTable.getChildCount();
		for ( int i = 0; i < count; i++ ) {

			View v = contentTable.getChildAt(i);
			if(v instanceof TableRow) {
				v.setOnClickListener(new View.OnClickListener(){
					public void onClick(View arg) {
						TableRow clickedButton = (TableRow) arg;
						int tag = (Integer) clickedButton.getTag();

						// The "Music_NewSong" code is reported through Utils.ac_neilson_code
						// before the details fragment opens.
						Utils.ac_neilson_code("Music_NewSong", getActivity());
						
						FragmentManager fm = getFragmentManager();
						ReplaySponsorDetailsFragment tmpFragment = new ReplaySponsorDetailsFragment();
						// The detail fragment receives the entry's URL and title and mode 1. It is
						// then added, not swapped in, to tab_2 under tag "2", so this fragment
						// remains underneath.
						tmpFragment.getURl(newsList.get(0).getList().get(tag).getUrl(), newsList.get(0).getList().get(tag).getTitle());
						tmpFragment.getMode(1);
						fm.beginTransaction().add(R.id.tab_2, tmpFragment, "2").commit();

		            }
					
				});
			}
		}

	}
	
	private class GetExpertAsyncTask extends AsyncTask<Object, Object, Object> {

		ProgressDialog pd;
		@Override
		protected Object doInBackground(Object... params) {

			GetProgramArchieveSponsorXMLHandler updatesession = new GetProgramArchieveSponsorXMLHandler();
			
			try {
				// On UnsupportedEncodingException newsList is left as it was and onPostExecute
				// decides from that value.
				updatesession.GetSponsorArchivePostHandler("MusicNewSong");
				newsList = updatesession.getResultList();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
			return null;

		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			pd.dismiss();
			// If the first category has no entries, the title is still set but the table is left
			// untouched and no toast appears.
			if(newsList != null && !newsList.isEmpty()){
				txt_title.setText(newsList.get(0).getName());

				if(newsList.get(0).getList() != null && !newsList.get(0).getList().isEmpty()){
					createTable();
				}
			}else{
				Toast.makeText(getActivity(), "與伺服器連線發生問題", Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd = ProgressDialog.show(getActivity(), "提示", "資料下載中，請稍候", true);
		}
		
	}
	
}
