/*
 * Collects the text of a comment and uploads it for a post, as a reply when a comment ID was
 * passed in. The upload runs on a background thread and its status string decides the toast shown.
 * On success the activity sets RESULT_OK and closes, which tells the caller to reload its list.
 */
package com.raltavik.MetroShare;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLEncoder;

public class LifeDetailsLeaveCommentPage extends Activity {

	String commentID = "";
	String postID = "";
	
	View mainView;
	EditText edittext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Defaults to empty, which sends a new comment rather than a reply; the intent must carry
		// extras.
		commentID = getIntent().getExtras().getString("CommentID", "");
		postID = getIntent().getExtras().getString("PostID");
		
		// Inflated by hand so the text field can be found before setContentView.
		mainView = LayoutInflater.from(this).inflate(R.layout.life_details_leave_comment_page, null );
		mainView.setBackgroundDrawable(Utils.NewGradient(Constants.tabbar_content_bg_start_color,Constants.tabbar_content_bg_end_color,0xFFF9EB, 0f));

		edittext = (EditText) mainView.findViewById(R.id.editText1);
		
		setContentView(mainView);
		
		View back_btn = findViewById(R.id.back_btn);
		back_btn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});

		View submit_btn = findViewById(R.id.submit_btn);
		submit_btn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Empty text sends nothing.
				if (edittext.getText().toString().length() != 0) {
					new AsyncTask<Void, Void, Void>() {
						ProgressDialog pd;
						// Stays empty if either exception is thrown, and the final branch then
						// shows an empty toast.
						String status = "";

						@Override
						protected Void doInBackground(Void... arg0) {
							SharedPreferences share = getSharedPreferences("MetroShare", MODE_PRIVATE);
							GetLeaveCommentXMLHandler uploadsession = new GetLeaveCommentXMLHandler();
							try {
								// The stored user value and the text are URL-encoded as UTF-8;
								// postID and commentID are sent unchanged.
								uploadsession.LeaveCommentPostHandler(postID,URLEncoder.encode((share.getString("bqhsnir", "")),"UTF-8"),commentID,URLEncoder.encode(edittext.getText().toString(),"UTF-8"));
								status = uploadsession.getSuccess();
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							} catch (URISyntaxException e) {
								e.printStackTrace();
							}
							return null;
						}

						@Override
						protected void onPostExecute(Void result) {
							super.onPostExecute(result);
							pd.dismiss();
											
							if (status == null) {
								Toast.makeText(LifeDetailsLeaveCommentPage.this, "留言失敗", Toast.LENGTH_SHORT).show();
							}else if (status.equals("SUCCESS")) {
								Toast.makeText(LifeDetailsLeaveCommentPage.this, "留言成功", Toast.LENGTH_SHORT).show();
								// Set before closing so the caller's onActivityResult sees
								// RESULT_OK and refreshes.
								setResult(RESULT_OK);
								onBackPressed();
								

								
							}else{
								// Any status other than "SUCCESS" is shown to the user exactly as
								// received.
								Toast.makeText(LifeDetailsLeaveCommentPage.this, status, Toast.LENGTH_SHORT).show();
							}
						}

						@Override
						protected void onPreExecute() {
							super.onPreExecute();
							pd = ProgressDialog.show(LifeDetailsLeaveCommentPage.this, "提示", "資料上載中，請稍候", true);
						}

					}.execute();
				}
			}
		});
	}
}
