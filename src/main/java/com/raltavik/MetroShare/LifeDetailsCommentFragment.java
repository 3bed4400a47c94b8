/*
 * Shows the comments on one post as table rows, each with at most its first reply beneath it, and
 * lets the user add a comment or, as the post owner, reply to a comment that has none.
 * refreshContent fetches the list on a background thread and createTable rebuilds the rows on the
 * UI thread. currPostID must be set through getPostID before the view is created, since
 * onCreateView starts the first fetch. curCommentID carries the reply target through the login
 * screen (request 2) to the comment page (request 3), whose OK result reloads the list.
 */
package com.raltavik.MetroShare;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import java.io.UnsupportedEncodingException;
import java.util.List;

public class LifeDetailsCommentFragment extends Fragment {

	/**
	 * Post whose comments are fetched and sent along to the comment page.
	 */
	String currPostID = "";
	TableLayout contentTable;
	/**
	 * Written on the background thread and read on the UI thread only after it finishes; stays
	 * null until the first fetch succeeds.
	 */
	List<SharePostCommentItem> comment_List;
	/**
	 * Compared with the stored "bqhsnir" preference to decide whether reply buttons appear.
	 */
	String postOwner_ID = "";
	
	/**
	 * Empty means a new comment on the post; otherwise the ID of the comment being replied to.
	 */
	String curCommentID = "";
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.life_details_comment_list, container, false); 
		view.setBackgroundDrawable(Utils.NewGradient(Constants.tabbar_content_bg_start_color,Constants.tabbar_content_bg_end_color,0xFFF9EB, 0f));
		
		contentTable = (TableLayout) view.findViewById(R.id.life_details_comment_list_table);
		
		View newComment_btn = view.findViewById(R.id.life_details_newcomment_btn);
		newComment_btn.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				// Clear any reply target left from an earlier tap so this opens as a new
				// comment, also after the login.
				curCommentID = "";
				SharedPreferences share = getActivity().getSharedPreferences("MetroShare", Context.MODE_PRIVATE);
				// An empty "bqhsnir" preference sends the user to log in first; onActivityResult
				// continues to the comment page afterwards.
				if(share.getString("bqhsnir", "").length() == 0){
					Intent i = new Intent(getActivity(), LoginPageActivity.class);
					startActivityForResult(i, 2);
				}else{
					Intent i = new Intent(getActivity(), LifeDetailsLeaveCommentPage.class);
					i.putExtra("CommentID", curCommentID);
					i.putExtra("PostID", currPostID);
					startActivityForResult(i, 3);
				}
			}			
		});
		
		// Runs on every view creation, so returning to this fragment also reloads the comments.
		refreshContent();
		
		return view;
	}

	public void onResume() {
		super.onResume();
		TabsFragment f = (TabsFragment) getFragmentManager().findFragmentById(R.id.tabs_fragment);
		f.hideTabHost(true);
		
		
		getActivity().findViewById(R.id.maintab_back).setVisibility(View.VISIBLE);
	}
	
	public void getPostID(String t_postID, String posterID){
		currPostID = t_postID;
		postOwner_ID = posterID;
	}

	public void refreshContent(){
		new AsyncTask<Void, Void, Void>() {
			ProgressDialog pd;

			@Override
			protected Void doInBackground(Void... arg0) {
				GetSharePostCommentXMLHandler updatesession = new GetSharePostCommentXMLHandler();
				try {
					// If encoding fails, comment_List keeps its earlier value, so the table shows
					// the previous list, or nothing on the first load.
					updatesession.GetCommentHandler(currPostID);
					comment_List = updatesession.getResultList();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				// This runs on the UI thread, so createTable can change views here. A fragment that
				// has left its activity (the screen was left or recreated meanwhile) draws nothing.
				pd.dismiss();
				
				if (getActivity() != null){
					createTable();
				}
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				pd = ProgressDialog.show(getActivity(), "提示", "資料下載中，請稍候", true);
			}

		}.execute();
	}

	/**
	 * Rebuilds the whole table from comment_List, then wires every row's reply button in a second
	 * pass.
	 */
	public void createTable(){
		// Clearing first keeps a refresh from adding the same rows twice.
		contentTable.removeAllViews();
		
		if (comment_List == null || comment_List.size() == 0){
			return;
		}
		
		LayoutInflater inflater = getActivity().getLayoutInflater();
		for (int i = 0; i < comment_List.size(); i ++){
			TableRow tr = (TableRow)inflater.inflate(R.layout.life_details_comment_list_cell, contentTable, false);
			
			ImageView userIcon =  (ImageView) tr.findViewById(R.id.life_details_comment_list_cell_icon);
			UrlImageViewHelper.setUrlDrawable(userIcon, comment_List.get(i).getThumbnail());
			
			TextView userName =  (TextView) tr.findViewById(R.id.life_details_comment_list_cell_username);
			userName.setText(comment_List.get(i).getUserName());
			
			TextView postDate =  (TextView) tr.findViewById(R.id.life_details_comment_list_cell_date);
			postDate.setText(Utils.dateStrConvertFrom(comment_List.get(i).getDate()));
			
			TextView content =  (TextView) tr.findViewById(R.id.life_details_comment_list_cell_content);
			content.setText(comment_List.get(i).getContent());
			
			// A null reply list means no reply yet; otherwise only the first reply, index 0, is
			// shown.
			if (comment_List.get(i).getCommentsInCommentList() == null)
			{
				// only the post owner may reply to a comment that has no reply yet
				SharedPreferences share = getActivity().getSharedPreferences("MetroShare", Context.MODE_PRIVATE);
				// For example, a comment with no reply shows the button only when the stored value
				// equals postOwner_ID.
				if ((share.getString("bqhsnir", "")).equals(postOwner_ID)){
					// The row index is stored as the tag so the shared click handler can find the
					// comment in comment_List.
					tr.findViewById(R.id.life_details_comment_list_cell_reply_btn).setTag(i);
					tr.findViewById(R.id.life_details_comment_list_cell_reply_btn).setVisibility(View.VISIBLE);
				}
			}
			else
			{
				View replyView = tr.findViewById(R.id.life_details_comment_list_cell_replay_layout);
				replyView.setVisibility(View.VISIBLE);
				
				ImageView reply_userIcon =  (ImageView) replyView.findViewById(R.id.life_details_comment_list_cell_reply_icon);
				UrlImageViewHelper.setUrlDrawable(reply_userIcon, (comment_List.get(i).getCommentsInCommentList().get(0)).getThumbnail());
				
				TextView reply_userName =  (TextView) replyView.findViewById(R.id.life_details_comment_list_cell_reply_username);
				reply_userName.setText((comment_List.get(i).getCommentsInCommentList().get(0)).getUserName());
				
				TextView reply_postDate =  (TextView) replyView.findViewById(R.id.life_details_comment_list_cell_reply_date);
				reply_postDate.setText(Utils.dateStrConvertFrom((comment_List.get(i).getCommentsInCommentList().get(0)).getDate()));
				
				TextView reply_content =  (TextView) replyView.findViewById(R.id.life_details_comment_list_cell_reply_content);
				reply_content.setText((comment_List.get(i).getCommentsInCommentList().get(0)).getContent());
			}

			contentTable.addView(tr);
		}

		int count = contentTable.getChildCount();
		for (int i = 0; i < count; i++) {
			View v = contentTable.getChildAt(i);
			if (v instanceof TableRow) { 
				View reply_btn = v.findViewById(R.id.life_details_comment_list_cell_reply_btn);
				reply_btn.setOnClickListener(new OnClickListener(){
					public void onClick(View arg0) {
						// The tag indexes comment_List as it stood when the rows were built.
						int tag = (Integer)arg0.getTag();
						// Kept before the login check, so the login result replies to this comment.
						curCommentID = comment_List.get(tag).getID();
						SharedPreferences share = getActivity().getSharedPreferences("MetroShare", Context.MODE_PRIVATE);
						if(share.getString("bqhsnir", "").length() == 0){
							Intent i = new Intent(getActivity(), LoginPageActivity.class);
							startActivityForResult(i, 2);
						}
						else{
							Intent i = new Intent(getActivity(), LifeDetailsLeaveCommentPage.class);
							i.putExtra("CommentID", curCommentID);
							i.putExtra("PostID", currPostID);
							startActivityForResult(i, 3);
						}
					}
				});
				
			}
		}		
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any other result, such as a cancelled login or leaving the comment page without posting,
		// changes nothing.
		if (resultCode == getActivity().RESULT_OK) {
			
			// logged in: continue to the comment page
			if (requestCode == 2) {
				Intent i = new Intent(getActivity(), LifeDetailsLeaveCommentPage.class);
				// Uses the curCommentID kept before login, so a reply stays a reply after logging
				// in.
				i.putExtra("CommentID", curCommentID);
				i.putExtra("PostID", currPostID);
				startActivityForResult(i, 3);
			}
			
			// comment posted: reload the list
			if (requestCode == 3) {
				refreshContent();
			}
		}
	}
}
