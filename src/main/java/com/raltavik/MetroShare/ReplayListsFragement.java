/*
 * Shows one channel's replay schedule for a chosen day and starts playback of a half-hour slot
 * picked from it. onCreateView sets today's date and launches GetProgamTableAsyncTask, whose
 * result fills programList and lets createTable build one row per program. The date picker dialog
 * can later call receiveDate to reload the table for another day. Tapping a row or its play button
 * splits the program into 30-minute slots; choosing a slot either opens the login screen or runs
 * GetProgamLinkAsyncTask, whose URL is handed to MetroShareActivity for playback. The date fields,
 * the picked slot, archieveTag and the static currChannel are shared state written by these steps
 * and read by the background tasks, so getChannel must run before the view is created.
 */
package com.raltavik.MetroShare;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvera.android.view.LorveraInAppBanner;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.crypto.NoSuchPaddingException;

public class ReplayListsFragement extends Fragment {
	List<ProgramTableItem> programList;
	TableLayout contentTable;
	/**
	 * Selected day, with currMonth kept 1-based (1–12) so DateStrFrom can format it directly;
	 * Calendar calls subtract one again.
	 */
	int currYear;
	int currMonth;
	int currDay;
	String status;
	String error_code;
	String url;
	View title_bar;
	String ac_nielson_code;
	TextView txt_title;
	LinearLayout bannerLayout;
	
	static final int ID_DATEPICKER = 0;
    private int myYear;
    private int myMonth;
    private int myDay;
    private int myHour;
    private int myMinute;
    
    String currChannelName = "";
    /**
     * Static so the static DatePickerFragment can read it when choosing its day range; it holds
     * whatever getChannel last set and is shared by every instance.
     */
    static String currChannel;
    
    
    /**
     * Created with the fragment, so work posted from onActivityResult runs on the UI thread.
     */
    Handler handler = new Handler();
    View btn_calendar;
    /**
     * Start of the chosen 30-minute slot in HH:mm form. It is set before any login detour so the
     * later link request still knows which slot was picked.
     */
    String pickedTimeslot = "";
    /**
     * Index into programList of the program last tapped; GetProgamLinkAsyncTask reads it to title
     * the player.
     */
    int archieveTag;
    private LorveraInAppBanner banner;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout
		View view = inflater.inflate(R.layout.replay_list_list,
				container, false);
		view.setBackgroundDrawable(Utils.NewGradient(Constants.tabbar_content_bg_start_color, Constants.tabbar_content_bg_end_color,
				16775659,0));
		txt_title = (TextView) view.findViewById(R.id.replay_list_title);
		
		
		title_bar = view.findViewById(R.id.replay_list_title_bar);
		final Calendar c = Calendar.getInstance();
		currYear = c.get(Calendar.YEAR);
		// Calendar months start at 0, so one is added to keep currMonth 1-based.
		currMonth = c.get(Calendar.MONTH) + 1;
		currDay = c.get(Calendar.DAY_OF_MONTH);
		txt_title.setText(currChannelName+"("+Utils.dateStrConvertFrom2(DateStrFrom(currYear, currMonth, currDay))+")");
		
		title_bar.setBackgroundDrawable(Utils.NewGradient(Constants.replay_title_bar_start_color, Constants.replay_title_bar_end_color, 
				Constants.title_bar_stroke_color_code, Constants.title_bar_gradient_corners));
		btn_calendar = view.findViewById(R.id.replay_list_list_date_btn);
		btn_calendar.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The picker reports back through the fragment found under the tag "5", not
				// through this instance directly.
				DialogFragment newFragment = new DatePickerFragment();
			    newFragment.show(getFragmentManager(), "datePicker");
			}
		});
		
		contentTable = (TableLayout) view.findViewById(R.id.replay_list_list_table);
		// Loads today's table as soon as the view exists. The task's onPreExecute needs the
		// activity and its doInBackground reads currChannel, so getChannel must already have been
		// called.
		GetProgamTableAsyncTask updatesession = new GetProgamTableAsyncTask();
		updatesession.execute(new Object[]{null});
		
		DisplayMetrics displaySize = new DisplayMetrics();
		int bannerWidth;
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaySize);
		
		// In landscape the banner takes half the screen width, in portrait the full width; a
		// 1920x1080 landscape display gives 960 pixels.
		if(displaySize.widthPixels > displaySize.heightPixels){
			bannerWidth = displaySize.widthPixels / 2;
		}else{
			bannerWidth = displaySize.widthPixels;
		}
		
		bannerLayout = (LinearLayout) view.findViewById(R.id.banner_layout);
		banner = new LorveraInAppBanner(getActivity(), new Handler(),
				bannerWidth, Constants.AD_BANNER_CODE, null);
		// Reload period in milliseconds: 15 * 1000 is 15 seconds.
		banner.setAutoReloadBanner(15 * 1000);	
        bannerLayout.addView(banner);
        return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Shows the host activity's back button each time this list comes back to the front.
		getActivity().findViewById(R.id.maintab_back).setVisibility(View.VISIBLE);

	}
	
	@Override
	public void onPause() {
		super.onPause();
		// The banner is hidden while paused and shown again in onStart, so it only appears while
		// the fragment is visible.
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
	 * Date picker dialog that opens on today's date and only accepts days no earlier than a
	 * per-channel limit.
	 */
	public static class DatePickerFragment extends DialogFragment
	                            implements DatePickerDialog.OnDateSetListener {

	    @Override
	    public Dialog onCreateDialog(Bundle savedInstanceState) {
	        // Use the current date as the default date in the picker
	        final Calendar c = Calendar.getInstance();
	        int year = c.get(Calendar.YEAR);
	        int month = c.get(Calendar.MONTH);
	        int day = c.get(Calendar.DAY_OF_MONTH);

	        SimpleDateFormat return_Format = new SimpleDateFormat("yyyy-MM-dd");
	        Calendar validday = Calendar.getInstance();
	        // Default lookback is 84 days. For channels "104", "1044" and "997" it is replaced by
	        // a stored number of days when the preferences hold a non-empty value, and
	        // Integer.parseInt throws if that value is not a number.
	        int dayrange = 84;
	        SharedPreferences share = getActivity().getSharedPreferences("MetroShare", Activity.MODE_PRIVATE);
	        if(currChannel.equals("104") && share.getString("104","").length() != 0){
	        	dayrange = Integer.parseInt(share.getString("104", ""));
	        }
	        if(currChannel.equals("1044") && share.getString("1044","").length() != 0){
	        	dayrange = Integer.parseInt(share.getString("1044", ""));
	        }
	        if(currChannel.equals("997") && share.getString("997","").length() != 0){
	        	dayrange = Integer.parseInt(share.getString("997", ""));
	        }
	        
	        // Subtracting the range from today gives the earliest allowed day shown in the title;
	        // with 84 days that is twelve weeks back.
	        validday.add(Calendar.DAY_OF_YEAR, -dayrange);
	        Date validDate = new Date(validday.get(Calendar.YEAR),validday.get(Calendar.MONTH),validday.get(Calendar.DAY_OF_MONTH));
	        
	        // Create a new instance of DatePickerDialog and return it
	        DatePickerDialog datePicker = new DatePickerDialog(getActivity(), this, year, month, day);
	        datePicker.setTitle("請選擇日期不早於:\n"+return_Format.format(validday.getTime()));
	        return datePicker;
	        
	    }

	    @Override
	    public void onDateSet(DatePicker view, int year, int month, int day) {
	    	// This date and validDate are built with the same Date constructor, so comparing their
	    	// times compares the picked day with the earliest allowed day.
	    	Date inputDate = new Date(year,month,day);
	    	Long inputTime = inputDate.getTime();
	    	
	    	SimpleDateFormat return_Format = new SimpleDateFormat("yyyy-MM-dd");
	        Calendar validday = Calendar.getInstance();
	        // Same range rule as onCreateDialog, repeated so the check uses the same limit the
	        // title shows.
	        int dayrange = 84;
	        SharedPreferences share = getActivity().getSharedPreferences("MetroShare", Activity.MODE_PRIVATE);
	        if(currChannel.equals("104") && share.getString("104","").length() != 0){
	        	dayrange = Integer.parseInt(share.getString("104", ""));
	        }
	        if(currChannel.equals("1044") && share.getString("1044","").length() != 0){
	        	dayrange = Integer.parseInt(share.getString("1044", ""));
	        }
	        if(currChannel.equals("997") && share.getString("997","").length() != 0){
	        	dayrange = Integer.parseInt(share.getString("997", ""));
	        }
	        validday.add(Calendar.DAY_OF_YEAR, -dayrange);
	        Date validDate = new Date(validday.get(Calendar.YEAR),validday.get(Calendar.MONTH),validday.get(Calendar.DAY_OF_MONTH));
	        Long validTime = validDate.getTime();
	        
	        // Equal times pass, so the earliest day itself is accepted. The picker's 0-based month
	        // is passed on unchanged, and receiveDate converts it.
	        if(validTime <= inputTime){
	        	// Only a fragment added under the tag "5" gets the date; if none is found, the
	        	// choice is dropped without a message.
	        	ReplayListsFragement tmpFrag = (ReplayListsFragement) getFragmentManager().findFragmentByTag("5");
	        	if(tmpFrag !=null){
	        		tmpFrag.receiveDate(year,month,day);
	        	}
	        }else{
	        	// A rejected day shows a toast repeating the earliest allowed day and leaves the
	        	// current table as it is.
	        	Toast.makeText(getActivity(), "錯誤日期!\n請選擇日期不早於:\n"+return_Format.format(validday.getTime()), Toast.LENGTH_SHORT).show();
	        }
	    }
	}
	
	/**
	 * Sets the channel code and display name used by every later request. The code is static, so
	 * it also changes what the date picker allows.
	 */
	public void getChannel(String t_channel ,String t_channelName){
		currChannel = t_channel;
		currChannelName = t_channelName;
	}
	
	/**
	 * Takes a 0-based month from the picker, stores it 1-based, then reloads the table for the new
	 * day; the title updates when that load finishes.
	 */
	public void receiveDate(int year,int month,int day){
		currYear = year;
		currMonth = month+1;
		currDay = day;
		
		GetProgamTableAsyncTask updatesession = new GetProgamTableAsyncTask();
		updatesession.execute(new Object[]{null});
	}
	
	/**
	 * Builds a year-month-day string by zero-padding month and day to two digits: month 3 and day
	 * 7 append "03" and "07", while month 11 and day 25 append "1125". Expects a 1-based month.
	 */
	public String DateStrFrom(int t_year,int t_month ,int t_day){
		String returnStr = ""+t_year;
		if(t_month < 10){
			returnStr = returnStr+"0"+t_month;
		}else{
			returnStr = returnStr+t_month;
		}
		if(t_day < 10){
			returnStr = returnStr+"0"+t_day;
		}else{
			returnStr = returnStr+t_day;
		}
		
		return returnStr;
	}
	
	/**
	 * Rebuilds the table from programList with one row per program, tagging each row and its play
	 * button with the program's index. The listeners are attached in a second pass over the
	 * table's children.
	 */
	public void createTable() {
		contentTable.removeAllViews();
		LayoutInflater inflater = this.getActivity().getLayoutInflater();
		
		for(int i =0;i<programList.size();i++){

			TableRow tr =(TableRow) inflater.inflate(R.layout.replay_list_list_cell, contentTable, false);
			TextView lbl_title = (TextView) tr.findViewById(R.id.replay_list_list_cell_program_name);
			lbl_title.setSelected(true);
			ImageView pic = (ImageView) tr.findViewById(R.id.replay_list_list_cell_pic); 
			ImageView playbtn = (ImageView) tr.findViewById(R.id.replay_list_list_cell_play_btn);
			TextView lbl_time = (TextView) tr.findViewById(R.id.replay_list_list_cell_singer_time);
			// The row label is the program name with its start time in brackets; the second line
			// shows the host.
			lbl_title.setText(programList.get(i).getName()+
					"("+programList.get(i).getTimeFrom()+")");
			lbl_title.setSelected(true);
			lbl_time.setText(programList.get(i).getHost());
			// The index tag is how both click listeners find the program again.
			playbtn.setTag(i);
			
			tr.setTag(i);
			
			contentTable.addView(tr);
		}
		
		int count = contentTable.getChildCount();

		// Attaches two listeners per row, one on the play button and one on the whole row, and
		// both run the same slot-choosing steps.
		for (int i = 0; i < count; i++) {
			View v = contentTable.getChildAt(i);
			
			if (v instanceof TableRow) {
				View playbtn = v.findViewById(R.id.replay_list_list_cell_play_btn);
				playbtn.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(final View arg) {
						
						ImageView clickedButton = (ImageView) arg;
						
						Utils.ac_neilson_code(ac_nielson_code, getActivity());
						// The tag set while building the table maps the button back to its
						// program.
						int tag = (Integer)clickedButton.getTag();
						archieveTag = tag;
						String dtStart = programList.get(tag).getTimeFrom();
						String dtEnd = programList.get(tag).getTimeTo();
						SimpleDateFormat format = new SimpleDateFormat("HH:mm");
						// Start and end are parsed as times of day in GMT+8, so both fall on the
						// same base day. Their difference is the program length, negative if the
						// program runs past midnight.
						format.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
						try {
						Date StartTime = format.parse(dtStart);
						Date EndTime = format.parse(dtEnd);

						long dateDifference = EndTime.getTime() - StartTime.getTime();
						int hours;
						
						if(EndTime.compareTo(StartTime)==1)
				        {
				            hours = (int) (dateDifference / (1000 * 60 * 60));
				        }
				        else
				        {
				            hours = (int) (dateDifference / (1000 * 60 * 60)) + 24;
				        }

						// Split the program into 30-minute slots; an end before the start runs past midnight
						int no_parts;
				        if(EndTime.compareTo(StartTime)==1)
				        {
				        	// A 22:00–23:30 program gives 5 400 000 ms; divided by 1 800 000 ms
				        	// per slot, that is 3 slots.
				        	no_parts = (int) dateDifference/(1000 * 60 * 30);
				        }else{
				        	// For 23:00–01:00 the difference is −22 hours, or −44 half-hours;
				        	// adding 48 gives 4 slots.
				        	no_parts = (int) (dateDifference/(1000 * 60 * 30))+48;
				        }
						
						String[] starttimes = programList.get(tag).getTimeFrom().split(":");
						final List<String> timeslot_start;
						SimpleDateFormat FullDatasdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
						Calendar pickedDate = Calendar.getInstance();
						pickedDate.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
						pickedDate.set(Calendar.YEAR, currYear);
						pickedDate.set(Calendar.MONTH, currMonth-1);
						pickedDate.set(Calendar.DAY_OF_MONTH, currDay);
						pickedDate.set(Calendar.HOUR_OF_DAY, Integer.valueOf(starttimes[0]));
						pickedDate.set(Calendar.MINUTE,  Integer.valueOf(starttimes[1]) );
						Date date = pickedDate.getTime();
						timeslot_start = new ArrayList<String>();
						
							// A program shorter than 30 minutes gives no_parts 0, so its start is
							// still offered as the single slot.
							if(no_parts == 0){
								Date testDate = pickedDate.getTime();
								timeslot_start.add(format.format(testDate));
							}else{
							// The calendar is set to the picked day at the program's start and
							// moved forward 30 minutes before each slot after the first.
							// Formatting with the GMT+8 HH:mm formatter keeps the text in the same
							// zone as the calendar.
							for (int k = 0;k<no_parts;k++) {
								if(k!=0){
									pickedDate.add(Calendar.MINUTE, 30);
								}
								Date testDate = pickedDate.getTime();
								timeslot_start.add(format.format(testDate));
							}
							}
						
						List<String> timeslot_show = new ArrayList<String>();
						
						// Each slot ends where the next starts, and the last ends at the program's
						// own end. So 22:00–23:30 shows 22:00-22:30, 22:30-23:00 and 23:00-23:30,
						// and for 23:00–01:00 the last is 00:30-01:00.
						if(timeslot_start.size()==1){
							timeslot_show.add(timeslot_start.get(0)+"-"+programList.get(tag).getTimeTo());
						}else{
						for(int h =0;h<timeslot_start.size();h++){
							if(h+1==timeslot_start.size()){
								timeslot_show.add(timeslot_start.get(h)+"-"+programList.get(tag).getTimeTo());
							}else{
							timeslot_show.add(timeslot_start.get(h)+"-"+timeslot_start.get(h+1));
							}
						}
						}
						
						CharSequence[] CsTimestring = timeslot_show.toArray(new CharSequence[timeslot_show.size()]);
						AlertDialog.Builder builder =
								     new AlertDialog.Builder(getActivity());
								builder.setTitle("請選擇");
								builder.setItems(CsTimestring, new DialogInterface.OnClickListener() { 
											 @Override
											 public void onClick(DialogInterface dialog, int item) {
												// The slot's start is saved before the login check,
												// so a fetch made after logging in uses the same
												// slot.
												pickedTimeslot = timeslot_start.get(item);
												
												SharedPreferences share = getActivity().getSharedPreferences("MetroShare", Activity.MODE_PRIVATE);

										        // An empty stored user name means not logged in: the
										        // login screen opens with request code 2, and
										        // onActivityResult starts the fetch on success.
										        String username = share.getString("bqhsnir", "");
										        
										        if(username.length()==0){
													Intent i = new Intent(getActivity(), LoginPageActivity.class);
													startActivityForResult(i, 2);
												}else{
										
												// Results of any earlier fetch are cleared before
												// the new task fills them.
												status = "";
												error_code = "";
												
										        GetProgamLinkAsyncTask getLinksession = new GetProgamLinkAsyncTask();
			    						        getLinksession.execute(new Object[]{null});
												}
											}
								});
								builder.show();
					
						} catch (java.text.ParseException e) {
								e.printStackTrace();
						}
					}
				});
				
				// Tapping anywhere on the row behaves like the play button, using the row's own
				// tag.
				v.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(final View arg) {
						
						TableRow clickedButton = (TableRow) arg;
						
						Utils.ac_neilson_code(ac_nielson_code, getActivity());
						int tag = (Integer)clickedButton.getTag();
						archieveTag = tag;
						String dtStart = programList.get(tag).getTimeFrom();
						String dtEnd = programList.get(tag).getTimeTo();
						SimpleDateFormat format = new SimpleDateFormat("HH:mm");
						format.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
						try {
						Date StartTime = format.parse(dtStart);
						Date EndTime = format.parse(dtEnd);

						long dateDifference = EndTime.getTime() - StartTime.getTime();
						int hours;
						
						if(EndTime.compareTo(StartTime)==1)
				        {
				            hours = (int) (dateDifference / (1000 * 60 * 60));
				        }
				        else
				        {
				            hours = (int) (dateDifference / (1000 * 60 * 60)) + 24;
				        }

						// Split the program into 30-minute slots; an end before the start runs past midnight
						int no_parts;
				        if(EndTime.compareTo(StartTime)==1)
				        {
				        	no_parts = (int) dateDifference/(1000 * 60 * 30);
				        }else{
				        	// Same wrap rule as the play button path: an end at or before the
				        	// start adds a full day of 48 half-hours.
				        	no_parts = (int) (dateDifference/(1000 * 60 * 30))+48;
				        }
						
						String[] starttimes = programList.get(tag).getTimeFrom().split(":");
						final List<String> timeslot_start;
						SimpleDateFormat FullDatasdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
						Calendar pickedDate = Calendar.getInstance();
						pickedDate.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
						pickedDate.set(Calendar.YEAR, currYear);
						pickedDate.set(Calendar.MONTH, currMonth-1);
						pickedDate.set(Calendar.DAY_OF_MONTH, currDay);
						pickedDate.set(Calendar.HOUR_OF_DAY, Integer.valueOf(starttimes[0]));
						pickedDate.set(Calendar.MINUTE,  Integer.valueOf(starttimes[1]) );
						Date date = pickedDate.getTime();
						timeslot_start = new ArrayList<String>();
						
							if(no_parts == 0){
								Date testDate = pickedDate.getTime();
								timeslot_start.add(format.format(testDate));
							}else{
							for (int k = 0;k<no_parts;k++) {
								if(k!=0){
									pickedDate.add(Calendar.MINUTE, 30);
								}
								Date testDate = pickedDate.getTime();
								timeslot_start.add(format.format(testDate));
							}
							}
						
						List<String> timeslot_show = new ArrayList<String>();
						
						if(timeslot_start.size()==1){
							timeslot_show.add(timeslot_start.get(0)+"-"+programList.get(tag).getTimeTo());
						}else{
						for(int h =0;h<timeslot_start.size();h++){
							if(h+1==timeslot_start.size()){
								timeslot_show.add(timeslot_start.get(h)+"-"+programList.get(tag).getTimeTo());
							}else{
							timeslot_show.add(timeslot_start.get(h)+"-"+timeslot_start.get(h+1));
							}
						}
						}
						
						CharSequence[] CsTimestring = timeslot_show.toArray(new CharSequence[timeslot_show.size()]);
						AlertDialog.Builder builder =
								     new AlertDialog.Builder(getActivity());
								builder.setTitle("請選擇");
								builder.setItems(CsTimestring, new DialogInterface.OnClickListener() { 
											 @Override
											 public void onClick(DialogInterface dialog, int item) {
												pickedTimeslot = timeslot_start.get(item);
												
												SharedPreferences share = getActivity().getSharedPreferences("MetroShare", Activity.MODE_PRIVATE);

										        String username = share.getString("bqhsnir", "");
										        
										        // Same login check as the play button path.
										        if(username.length()==0){
													Intent i = new Intent(getActivity(), LoginPageActivity.class);
													startActivityForResult(i, 2);
												}else{
										
												status = "";
												error_code = "";
												
										        GetProgamLinkAsyncTask getLinksession = new GetProgamLinkAsyncTask();
			    						        getLinksession.execute(new Object[]{null});
												}
											}
								});
								builder.show();
					
						} catch (java.text.ParseException e) {
								e.printStackTrace();
						}
					}
				});
				
				
				
			}
		}

	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Activity activity = getActivity();
		// Only the result code is checked here, so any activity returning RESULT_OK to this
		// fragment starts a link fetch.
		switch (resultCode) {
		case Activity.RESULT_OK:
			// Logged in: fetch the program link
			handler.post(new Runnable(){
		        @Override
		        public void run() {
		        	// status and error_code are reset so that onPostExecute only sees values from
		        	// this fetch.
		        	status = "";
					error_code = "";
					
			        GetProgamLinkAsyncTask getLinksession = new GetProgamLinkAsyncTask();
			        getLinksession.execute(new Object[]{null});
		        }
		    });
			
			break;
		}
	}
	
	/**
	 * Fetches the day's program list. programList and ac_nielson_code are written off the UI
	 * thread and read in onPostExecute, which runs after doInBackground returns.
	 */
	private class GetProgamTableAsyncTask extends
	AsyncTask<Object, Object, Object> {

		ProgressDialog pd;
		
	@Override
	protected Object doInBackground(Object... arg0) {

		GetProgramTableXMLHandler updatesession = new GetProgramTableXMLHandler();
		
		try {
			// Sends the day string and the channel code.
			updatesession.GetProgramTablePostHandler(
					DateStrFrom(currYear, currMonth, currDay),currChannel);
			
			programList = updatesession.getResultList(); 
			ac_nielson_code = updatesession.getArchiveCode(); 
		} catch (UnsupportedEncodingException e) {
			// On an encoding failure the fields keep their previous values.
			e.printStackTrace();
		}

		return null;
	}

	@Override
	protected void onPostExecute(Object result) {
		super.onPostExecute(result);

		pd.dismiss();
		// The fragment may have detached while loading; in that case no views are touched.
		if(getActivity() == null) return;

		txt_title.setText(currChannelName+"("+Utils.dateStrConvertFrom2(DateStrFrom(currYear, currMonth, currDay))+")");
		// A null or empty list counts as failure: a toast reports a server connection problem and
		// the old rows are cleared.
		if(programList != null && !programList.isEmpty()){
			Utils.ac_neilson_code(ac_nielson_code, getActivity());
			createTable();
		}
		else{
			Toast.makeText(getActivity(), "與伺服器連線發生問題", Toast.LENGTH_SHORT).show();
			contentTable.removeAllViews();
		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// Indeterminate progress dialog that stays up until onPostExecute dismisses it.
		pd = ProgressDialog.show(getActivity(), "提示", "資料下載中，請稍候", true);
	}

}
	
	/**
	 * Requests the playback URL for the picked slot, using the stored login.
	 */
	private class GetProgamLinkAsyncTask extends
	AsyncTask<Object, Object, Object> {

		ProgressDialog pd;
		
	@Override
	protected Object doInBackground(Object... arg0) {

		GetProgramArchieveLinkXMLHandler updatesession = new GetProgramArchieveLinkXMLHandler();
		
		try {
		SharedPreferences share = getActivity().getSharedPreferences("MetroShare", Activity.MODE_PRIVATE);

        // Reads the stored user name and stored password from the same preferences the slot dialog
        // checks.
        String username = share.getString("bqhsnir", "");
        String raw_passwd = share.getString("jphumrsqf", "");
        
        // The stored password is first turned back into plain text with RC4_Transformer_Self, then
        // transformed with RC4_Transformer into the form the request carries.
        RC4_Transformer_Self selfTrans = new RC4_Transformer_Self();
        String password = selfTrans.contentDecrypt(raw_passwd);
        
        String encrpt_password = RC4_Transformer.contentEncrypt(password);
		
		// The slot is sent without its colon, so "22:30" goes as "2230".
		updatesession.GetLinkXMLHandler(username, encrpt_password,
				DateStrFrom(currYear, currMonth, currDay),
				pickedTimeslot.replace(":", ""),currChannel);
	
		status = updatesession.getStatus();
		error_code = updatesession.getError();
		url = updatesession.getUrl();
		
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	protected void onPostExecute(Object result) {
		super.onPostExecute(result);

		pd.dismiss();
		if(getActivity() == null) return;
		// Only the exact status "SUCCESS" plays. The player title uses archieveTag to name the
		// program, then playback starts and the view slides to the player.
		if (status != null && status.equals("SUCCESS")) {
			// The host must be a MetroShareActivity, or this cast throws.
			MetroShareActivity tmpActivity = ((MetroShareActivity) getActivity());

			tmpActivity.playerProgramsetAs("節目足本重溫 - "+currChannelName+"\n"+programList.get(archieveTag).getName());
			tmpActivity.playProgram(url);
			tmpActivity.slideToPlayer();
			
		} else if (error_code != null && error_code.length() != 0) {
			Toast.makeText(getActivity(),
					"讀取失敗，原因為﹕" + error_code, Toast.LENGTH_SHORT).show();
			
		} else {
			Toast.makeText(getActivity(),
					"讀取失敗", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		pd = ProgressDialog.show(getActivity(), "提示", "節目讀取中，請稍候", true);
	}

}

	@Override
	public void onDestroy() {
		// Unless the activity is returning to its landing screen, its replay list callback, when
		// one is registered, is told the list has finished.
		MetroShareActivity mMetroShareActivity = (MetroShareActivity) getActivity();
        if(!mMetroShareActivity.back_to_landing && mMetroShareActivity.getReplayListCallback() != null){
        	mMetroShareActivity.getReplayListCallback().onPublishComplete();
        }
        super.onDestroy();
	}
	
	}
