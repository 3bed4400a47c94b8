/*
 * Shows a channel's program schedule as seven swipeable pages, one per day starting today.
 * onCreate reads the channel name and code from the intent extras, and setAdapterTask attaches
 * LiveProgramTablePageAdapter to the ViewPager once setup has finished. Each page builds its own
 * fragment, works out its date from its position, and runs an AsyncTask that fetches that day's
 * list through GetProgramTableXMLHandler and fills a table with one row per program. The activity
 * fields currYear, currMonth and currDay are shared scratch state that every page creation
 * overwrites, so each page copies its date into a local string before loading.
 */
package com.raltavik.MetroShare;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.List;

public class LiveProgramTable extends FragmentActivity implements ViewPager.OnPageChangeListener {
	
	String url;
	LiveProgramTablePageAdapter mPageAdapter;
	ViewPager mViewPager;
	
	
	String channel_code;
	String Channel;
	String schedule_ac_nielsen_code;
	
	String status;
	String error_code;
	
	List<ProgramTableItem> programList;
	
	/**
	 * Year, 1-based month and day. They are set to today in onCreate, then overwritten each time a
	 * page is created and whenever the date picker reports a choice.
	 */
	int currYear, currMonth, currDay;
	
	static final int ID_DATEPICKER = 0;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.player_timetable);
		
		Calendar c = Calendar.getInstance();
		
		currYear = c.get(Calendar.YEAR);
		// Calendar.MONTH is 0-based, so January is stored as 1 here; DateStrFrom expects this
		// 1-based month.
		currMonth = c.get(Calendar.MONTH)+1;
		currDay = c.get(Calendar.DAY_OF_MONTH);
		
		
		// getExtras() must not be null: the launching intent has to carry the "channel" and
		// "channel_code" extras, or this line throws.
		Channel = getIntent().getExtras().getString("channel");	
		channel_code = getIntent().getExtras().getString("channel_code");
		
		View back_btn = findViewById(R.id.livetable_back);        	
    	back_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				onBackPressed();
			}
		});
        
    	//setup the adapter
    	mViewPager = (ViewPager) findViewById(R.id.timetable_pagerContent);           
    	mPageAdapter = new LiveProgramTablePageAdapter(getSupportFragmentManager());
    	
    	// The adapter is attached in this task's onPostExecute, which runs on the main thread only
    	// after onCreate has returned.
    	new setAdapterTask().execute();

	}
	// Instance state is not saved: the pages are anonymous fragments, which cannot be restored, so a
	// recreated screen builds its pages anew.
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	}

	/**
	 * Builds the date picker for ID_DATEPICKER. It opens on today and only allows dates from
	 * twelve weeks ago onward; any other id returns null.
	 */
	protected Dialog onCreateDialog(int id){
		Dialog tmpDatePicker = null;
		switch(id){
		case ID_DATEPICKER:
			Calendar c = Calendar.getInstance();

			// DatePickerDialog takes the 0-based month, so Calendar.MONTH is passed unchanged
			// here, with no +1.
			tmpDatePicker = new DatePickerDialog(this,myDateSetListener,
					c.get(Calendar.YEAR),
					c.get(Calendar.MONTH),
					c.get(Calendar.DAY_OF_MONTH));
			
			Calendar validday = Calendar.getInstance();
			// Twelve weeks back is 84 days before now, and that becomes the earliest selectable
			// date.
			validday.add(Calendar.WEEK_OF_YEAR, -12);
			

			((DatePickerDialog) tmpDatePicker).getDatePicker().setMinDate(validday.getTimeInMillis());
			
		break;
		}
		return tmpDatePicker;
	}
	
	private DatePickerDialog.OnDateSetListener myDateSetListener = new DatePickerDialog.OnDateSetListener() {
		
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			currYear = year;
			// The picker reports a 0-based month; adding 1 keeps currMonth 1-based like the rest
			// of the class.
			currMonth = monthOfYear + 1;
			currDay = dayOfMonth;
			
		}
	};
	
	/**
	 * Appends the year unpadded, then month and day each padded to two digits: month 3 and day 7
	 * append "03" and "07", while month 12 and day 25 append "12" and "25".
	 */
	public String DateStrFrom(int t_year, int t_month, int t_day){
		
		String returnStr = "";
		
		returnStr = returnStr + t_year;
		if(t_month <= 9){ returnStr = returnStr + "0" + t_month;}
    	else{ returnStr = returnStr + t_month;}
		if(t_day <= 9){ returnStr = returnStr + "0" + t_day;}
    	else{ returnStr = returnStr + t_day;}
		
		return returnStr;
	}
	



	/**
	 * Supplies the pages on demand. FragmentStatePagerAdapter calls getItem only when a page is
	 * needed, so each day's request starts when its page is created, and it starts again if the
	 * pager destroys that page and recreates it.
	 */
	private class LiveProgramTablePageAdapter extends
			FragmentStatePagerAdapter {
				
				

		public LiveProgramTablePageAdapter(FragmentManager fm) {
			super(fm);
			
		}
		
		@Override
		public Fragment getItem(int position) {
			return getFragmentOn(position);
		}

		@Override
		public int getCount() {
			// Fixed count: today plus the next six days.
			return 7;
		}
		
		private Fragment getFragmentOn(final int position){
			// The anonymous fragment captures position. Its ProgressDialog pd is created in the
			// page's AsyncTask onPreExecute and dismissed when loading finishes or when the view
			// is destroyed.
			Fragment result = new Fragment(){
				ProgressDialog pd;
				
				@Override
				public void onDestroyView() {
					super.onDestroyView();
					// a page still loading closes its dialog with the screen
					pd.dismiss();
				}
				
				@Override
				public View onCreateView(LayoutInflater inflater, ViewGroup container,
						Bundle savedInstanceState) {
					
					// attachToRoot is false because the pager adds the returned view to its
					// container itself.
					View view = inflater.inflate(R.layout.liveprogramtable, container, false);
					
					view.setBackgroundDrawable(Utils.NewGradient(Constants.tabbar_content_bg_start_color,
			        		Constants.tabbar_content_bg_end_color,16775659,
			        		0.0F));
					
					View title_bar = view.findViewById(R.id.livetable_title_bar);
					title_bar.setBackgroundDrawable(Utils.NewGradient(Constants.settings_titlebar_start_color,
			        		Constants.settings_titlebar_end_color,Constants.title_bar_stroke_color_code,
			        		Constants.title_bar_gradient_corners));
					
					
					final TextView title_lbl = (TextView) view.findViewById(R.id.livetable_title);
					title_lbl.setText("");
			        
			        final TableLayout contentTable = (TableLayout) view.findViewById(R.id.livetable_table);
			        
			        
			        Calendar c = Calendar.getInstance();
			        // Position is the day offset: 0 is today and 2 is the day after tomorrow.
			        // Calendar rolls the month and year over, so two days after the 30th of a
			        // 31-day month gives the 1st of the next month.
			        c.add(Calendar.DAY_OF_YEAR, position);
			        
			        currYear = c.get(Calendar.YEAR);
			        currMonth = c.get(Calendar.MONTH)+1;
			        currDay = c.get(Calendar.DAY_OF_MONTH);
			        
			        // keep this page's date; the shared fields are overwritten when the next page is created
			        final String dateStr = DateStrFrom(currYear, currMonth, currDay);
			        
			        // The task declares its own programList and schedule_ac_nielsen_code, which
			        // shadow the activity fields. This keeps pages that load at the same time from
			        // overwriting each other's results.
			        AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>(){
			        	List<ProgramTableItem> programList;
			        	String schedule_ac_nielsen_code;
			        	
			        	@Override
						protected Void doInBackground(Void... arg0) {
							GetProgramTableXMLHandler updatesession = new GetProgramTableXMLHandler();
							// Only UnsupportedEncodingException is caught here. If it is thrown,
							// programList stays null and onPostExecute shows the error toast.
							try {
								
								updatesession.GetProgramTablePostHandler(dateStr, channel_code);						
						        programList = updatesession.getResultList();
						        
						        schedule_ac_nielsen_code = updatesession.getScheduleCode();
						        
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
							
							return null;
						}
						
						@Override
						protected void onPostExecute(Void result) {
							super.onPostExecute(result);
							// The dialog is dismissed before the result is checked, so it closes
							// on both success and failure.
							pd.dismiss();
							
							// A null list and an empty list are handled the same way: both show
							// the error toast and leave the table untouched.
							if(programList != null && programList.isEmpty() == false){
								
								Utils.ac_neilson_code(schedule_ac_nielsen_code, LiveProgramTable.this);

								// Clears the table first, so it holds only the rows added below.
								contentTable.removeAllViews();
								
						        final LayoutInflater inflater = LiveProgramTable.this.getLayoutInflater();
						    	
						        
						        
						        
						        for (int i = 0; i < programList.size(); i++){
						        	
						        	// Each row reuses the replay list cell with its picture and
						        	// play button hidden. The title shows the name plus the start
						        	// time, such as "News(08:00)", and the second label shows the
						        	// host.
						        	TableRow tr = (TableRow) inflater.inflate(R.layout.replay_list_list_cell, contentTable, false);
									
						        	TextView lbl_title = (TextView) tr.findViewById(R.id.replay_list_list_cell_program_name);
						        	lbl_title.setSelected(true);
						            
						            ImageView pic = (ImageView) tr.findViewById(R.id.replay_list_list_cell_pic);
						            pic.setVisibility(View.GONE);						            
						            ImageView playbtn =(ImageView) tr.findViewById(R.id.replay_list_list_cell_play_btn);
					    			playbtn.setVisibility(View.GONE);
						            
						            TextView lbl_time = (TextView) tr.findViewById(R.id.replay_list_list_cell_singer_time);
						            
						            
						            lbl_title.setText(programList.get(i).getName() + "(" + programList.get(i).getTimeFrom() +")");
						            lbl_time.setText(programList.get(i).getHost());
						            
					    			// Both tags hold the row's index into programList.
					    			playbtn.setTag(i);
					    			tr.setTag(i);	
						            
									contentTable.addView(tr);
									
						        }			        	
								
								
							}else{
								Toast.makeText(LiveProgramTable.this, "與伺服器連線發生問題", Toast.LENGTH_SHORT).show();
							}
						}
						
						@Override
						protected void onPreExecute() {
							super.onPreExecute();
							
							// Runs on the main thread before the download starts. The title is set
							// here as well, so it is already visible while the dialog shows.
							pd = ProgressDialog.show(LiveProgramTable.this, "提示", "資料下載中，請稍候", true);	
							title_lbl.setText("節目表 - " + Channel + " (" + Utils.dateStrConvertFrom2(dateStr) + ")");
							
						}
			        	
			        	
			        };
			        asyncTask.execute();
			        
					
			        
					
					return view;
				}
				
			};

			return result;
		}
	
	}
	
	/**
	 * Does no background work. Its only effect is to run the adapter setup in onPostExecute on the
	 * main thread, after onCreate has finished.
	 */
	private class setAdapterTask extends AsyncTask<Void, Void, Void>{

		@Override
		protected Void doInBackground(Void... params) {
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// The listener is registered before the adapter is set; the three page callbacks below
			// have empty bodies.
			mViewPager.setOnPageChangeListener(LiveProgramTable.this);
	    	mViewPager.setAdapter(mPageAdapter);
	    	// Opens on page 0, today's schedule.
	    	mViewPager.setCurrentItem(0);
		}
		
	}



	@Override
	public void onPageScrollStateChanged(int arg0) {
		
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
		
	}

	@Override
	public void onPageSelected(int arg0) {
		
	}

}
