/*
 * Shows one song chart for a chart type and week. getQuery must run before the view is built,
 * because onCreateView reads ChartType and ShowRank and the first fetch uses WeekOfYear.
 * onCreateView sets up the header, the banner and the week picker, then starts
 * GetChartsListAsyncTask. That task fills newsList from the chart handler and replaces WeekOfYear
 * with the handler's week. Its onPostExecute either builds the rows through createTable, where
 * tapping a row or its play button hands the song to MetroShareActivity's player, or clears the
 * table and reports a connection error.
 */
package com.raltavik.MetroShare;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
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
import java.util.ArrayList;
import java.util.List;

public class MusicListsFragement extends Fragment{

	TableLayout 	contentTable;
	List<MusicChartsSongItem> 	newsList;
	
	
	/**
	 * WeekOfYear is the week fetched next. WeekOfYear_total keeps the week given to getQuery and
	 * sets how many weeks the picker offers. All four strings default to empty until getQuery sets
	 * them.
	 */
	String WeekOfYear = "";
	String WeekOfYear_total = "";
	String ChartType = "";
	String ShowRank = "";
	TextView txt_week;
	TextView txt_title;
	
	View btn_calendar;
	
	View title_bar;

	private LorveraInAppBanner banner;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.music_list_list, container, false);

		view.setBackgroundDrawable(
				Utils.NewGradient(Constants.tabbar_content_bg_start_color, Constants.tabbar_content_bg_end_color, 0xFFF9EB, 0)
			);

		txt_title = (TextView) view.findViewById(R.id.music_list_title);
		txt_title.setText(ChartType);
		
		txt_week = (TextView) view.findViewById(R.id.music_list_week);
		View view_arrow = view.findViewById(R.id.music_list_arrow);
		// Any ShowRank other than "1" hides the arrow and the week label. Only "0" hides the
		// calendar button further down, so the default "" still leaves it visible.
		if(ShowRank.equals("1")){
			txt_week.setText("第" + WeekOfYear + "周");
		}else{
			view_arrow.setVisibility(View.GONE);
			txt_week.setText("");
		}

		title_bar = view.findViewById(R.id.music_list_title_bar);
		title_bar.setBackgroundDrawable(
				Utils.NewGradient(Constants.music_title_bar_start_color, Constants.music_title_bar_end_color, Constants.title_bar_stroke_color_code, Constants.title_bar_gradient_corners)
			);

		contentTable = (TableLayout) view.findViewById(R.id.music_list_list_table);

		DisplayMetrics displaySize = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaySize);

        // In landscape the banner takes half the screen width
        int bannerWidth;
        // Example: 1280x720 gives a 640-pixel banner, while 720x1280 gives 720.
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
		GetChartsListAsyncTask getSongList = new GetChartsListAsyncTask();
		// The task runs off the UI thread; the table is only drawn once onPostExecute sees a
		// non-empty newsList.
		getSongList.execute(new Object[]{null});

		
		/*
		 * Calendar btn
		 * */

		btn_calendar = view.findViewById(R.id.musiclist_date_btn);
		if(ShowRank.equals("0")){
			btn_calendar.setVisibility(View.GONE);
		}
		btn_calendar.setOnClickListener(new View.OnClickListener(){
			public void onClick(View arg0) {

				List<String> listItems = new ArrayList<String>();

				// Integer.valueOf throws NumberFormatException for a non-numeric total such as the
				// default "". Example: a total of "3" lists 第3周, 第2周, 第1周.
				for(int i = Integer.valueOf(WeekOfYear_total) ; i >= 1 ; i--){
					listItems.add("第" + i + "周");
				}
				
				final CharSequence[] charSequenceItems = listItems.toArray(new CharSequence[listItems.size()]);
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle("請選擇");
				builder.setItems(charSequenceItems, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int item)
					{
						txt_week.setText(charSequenceItems[item]);
						// Items are listed newest week first
						WeekOfYear = (charSequenceItems.length - item) + "";
						
						// With three entries, picking index 1 sets WeekOfYear to 2 for this fetch.
						// The task then overwrites WeekOfYear with the week the handler reports.
						GetChartsListAsyncTask getSongList = new GetChartsListAsyncTask();
						getSongList.execute(new Object[]{null});
					}
				});
				builder.show();
			}
		});
		
		return view;
	}


	@Override
	public void onResume() {
		super.onResume();
		// Looks up the tabs fragment in the activity layout and calls hideTabHost(false) on every
		// resume. The back button is made visible here as well.
		TabsFragment tabFragment = (TabsFragment)getFragmentManager().findFragmentById(R.id.tabs_fragment);
		tabFragment.hideTabHost(false);
		
        View back_btn = getActivity().findViewById(R.id.maintab_back);
        back_btn.setVisibility(View.VISIBLE);
	}

	/**
	 * Both week fields start from t_week, so the picker's upper bound is the week the fragment was
	 * opened with.
	 */
	public void getQuery(String t_type, String t_week, String t_showrank){

		WeekOfYear = t_week;
		WeekOfYear_total = t_week;
		ChartType = t_type;
		ShowRank = t_showrank;
	}
	
	
	/**
	 * Callers must ensure newsList is non-null, as onPostExecute does. Each row and its play
	 * button are tagged with the row index i, which the click listeners use to index newsList.
	 */
	public void createTable(){

		contentTable.removeAllViews();
		TableRow tr;

		LayoutInflater inflater = getActivity().getLayoutInflater();
		
		for( int i = 0 ; i < newsList.size() ; i++){
			tr = (TableRow) inflater.inflate(R.layout.music_list_list_cell, contentTable, false);

			TextView lbl_title = (TextView) tr.findViewById(R.id.music_list_list_cell_song_name);
			TextView lbl_singer = (TextView) tr.findViewById(R.id.music_list_list_cell_singer_name);
			ImageView rank_pic = (ImageView) tr.findViewById(R.id.music_list_list_cell_rank_pic);

			ImageView singer_profile= (ImageView) tr.findViewById(R.id.music_list_list_cell_pic) ;

			UrlImageViewHelper.setUrlDrawable(singer_profile, newsList.get(i).getThumbnail());
			singer_profile.setVisibility(View.VISIBLE);
			
			View play_btn = tr.findViewById(R.id.music_list_list_cell_play_btn);
			
			TextView lbl_num = (TextView) tr.findViewById(R.id.music_list_list_cell_rank_num);
			
			// In rank mode the first row shows the rank picture with no number, and later rows
			// show i + 1 (i = 4 shows "5"). Outside rank mode both are removed from layout with
			// GONE.
			if(ShowRank.equals("1")){
				if(i != 0){
					rank_pic.setVisibility(View.INVISIBLE);
					lbl_num.setText((i + 1) + "");
				}else{
					rank_pic.setVisibility(View.VISIBLE);
					lbl_num.setText("");
				}
			}else{
				rank_pic.setVisibility(View.GONE);
				lbl_num.setVisibility(View.GONE);
			}

			
			lbl_title.setText(newsList.get(i).getSongName());
			lbl_title.setSelected(true);
			lbl_singer.setText(newsList.get(i).getSinger());
			lbl_singer.setSelected(true);

			tr.setTag(i);
			play_btn.setTag(i);

			contentTable.addView(tr);
		}
		

		/*
		 * Set listener
		 * */
		int count;
		// Listeners are attached in a second pass over the table's children. Only TableRow
		// children get them, and the play button and the whole row both trigger the same playback.
		count = contentTable.getChildCount();
		for ( int i = 0; i < count; i++ ) {

			View v = contentTable.getChildAt(i);
			if(v instanceof TableRow) {
				View playbtn = v.findViewById(R.id.music_list_list_cell_play_btn);
				playbtn.setOnClickListener(new View.OnClickListener(){
					public void onClick(View clickedView) {  
						// newsList is read when the click happens, not when the row was built.
						int tag = (Integer) clickedView.getTag();
						
						// The cast fails with ClassCastException if the fragment is hosted by any
						// other activity. The order of calls sets the player's label first, then
						// starts the URL, then slides to the player.
						MetroShareActivity tmpActivity = ((MetroShareActivity) getActivity());
						tmpActivity.playerProgramsetAs("播放中\ufe55 \n" + newsList.get(tag).getSongName() + "\n" + newsList.get(tag).getSinger());
						tmpActivity.playProgram(newsList.get(tag).getUrl());
						tmpActivity.slideToPlayer();
		            }

				});
				v.setOnClickListener(new View.OnClickListener(){
					public void onClick(View clickedView) {
						TableRow clickedButton = (TableRow) clickedView;
						int tag = (Integer) clickedButton.getTag();

						MetroShareActivity tmpActivity = ((MetroShareActivity) getActivity());
						tmpActivity.playerProgramsetAs("播放中\ufe55 \n" + newsList.get(tag).getSongName() + "\n" + newsList.get(tag).getSinger());
						tmpActivity.playProgram(newsList.get(tag).getUrl());
						tmpActivity.slideToPlayer();
		            }
					
				});
			}
		}

	}
	
	
	/**
	 * Fetches the chart for WeekOfYear in the background and shows a progress dialog while it
	 * runs. newsList and WeekOfYear are written on the worker thread and read on the UI thread in
	 * onPostExecute.
	 */
	private class GetChartsListAsyncTask extends AsyncTask<Object, Object, Object> {

		ProgressDialog pd;
		@Override
		protected Object doInBackground(Object... params) {

			GetSongChartsXMLHandler updatesession = new GetSongChartsXMLHandler();
			
			try {
				// On UnsupportedEncodingException newsList keeps its previous value and WeekOfYear
				// is not updated.
				updatesession.GetChartsPostHandler(WeekOfYear);
				if(updatesession.getResultList() != null){
					// If several items match ChartType the last one wins. If none match, newsList
					// keeps whatever the previous fetch left.
					for(MusicChatsItem tmpItem : updatesession.getResultList()){
						if(tmpItem.getType().equals(ChartType)){
							newsList = tmpItem.getSongList();
						}
					}
				}
				WeekOfYear = updatesession.getWeekOfYear();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
			return null;

		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			// The dialog is dismissed before the detach check so it never stays on screen. Without
			// an activity the views are not touched.
			pd.dismiss();
			if(getActivity() == null) return;

			if(newsList != null && !newsList.isEmpty()){
				createTable();
			}else{
				// A null or empty list clears any earlier rows before the error toast is shown.
				contentTable.removeAllViews();
				Toast.makeText(getActivity(), "與伺服器連線發生問題", Toast.LENGTH_SHORT).show();
			}

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd = ProgressDialog.show(getActivity(), "提示", "資料下載中，請稍候", true);
		}
		
	}

    @Override
    public void onDestroy () {
		// Unless the activity's back_to_landing flag is set, the activity's music list callback is
		// told onPublishComplete, when one exists.
		final MetroShareActivity mMetroShareActivity = (MetroShareActivity)getActivity();

		if(!mMetroShareActivity.back_to_landing){
			if(mMetroShareActivity.getMusicListCallback() != null){
				mMetroShareActivity.getMusicListCallback().onPublishComplete();
			}
		}

        super.onDestroy ();
    }


}
