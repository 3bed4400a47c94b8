/*
 * Provides a form for writing a new post with a title, a body and at most one image, audio or
 * video attachment, and for sending it to the server. getParentCatItem must be called before the
 * view is created, because it supplies the category items, the post id and the list of allowed
 * attachment types that onCreateView reads. The attach button opens a type dialog and then a
 * source dialog, and onActivityResult stores the chosen media in mediaUri, real_mediaUri and
 * selected_mode. The submit button runs UploadAttachmentAsyncTask, which uploads the media first
 * when mediaUri is set and then the text. On success it calls selfDestory, which removes this
 * fragment.
 */
package com.raltavik.MetroShare;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvera.android.view.LorveraInAppBanner;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

public class ShareNewPostPage extends Fragment {
	String postID;
	
	/**
	 * Filled only by getParentCatItem, in image, audio, video order, so a dialog row index maps
	 * straight to a list position.
	 */
	List<AttachmentItem> attachlist;
	
	ImageView attachment_del_btn;
	
	TextView txt_title;
	
	ImageView thumbnail;
	EditText txt_post_title;
	EditText txt_content;
	
	View txt_title_bar;
	
	ShareCategoriesItem parentCatItem;
	ShareCategoriesItem subCatItem;
	ShareCategoriesItem subsubCatItem;
	/**
	 * Holds the deepest non-null category level, and its flags decide which attachment types are
	 * offered.
	 */
	ShareCategoriesItem currCatItem;
	
	/**
	 * Each request code is also stored in selected_mode after a successful result, so the upload
	 * can override the detected MIME type for camera photos and mic recordings.
	 */
	private static final int CAMERA_REQUEST_ROLL = 11;
	private static final int CAMERA_REQUEST_CAMERA = 12;
	private static final int AUDIO_REQUEST_ROLL = 21;
	private static final int AUDIO_REQUEST_MIC = 22;
	private static final int VIDEO_REQUEST_ROLL = 31;
	private static final int VIDEO_REQUEST_CAMERA = 32;
	
	/**
	 * These values match cases 0, 1 and 2 of the switch in the attachment dialog.
	 */
	int image_attach_code = 0;
	int audio_attach_code = 1;
	int video_attach_code = 2;
	
	/**
	 * A non-null mediaUri means a post has an attachment. real_mediaUri is the string given to the
	 * media upload handler.
	 */
	Uri mediaUri = null;
	String real_mediaUri;
	
	// Banner
	private LorveraInAppBanner banner;
	String parentType ="";
	
	/**
	 * Owned by this fragment and recycled both when the attachment is deleted and in onDestroy.
	 */
	Bitmap display_bitmap;
	
	/**
	 * Stays 0 until a result arrives, then holds the request code of the last accepted result.
	 */
	int selected_mode = 0;
	
	/**
	 * Built by appending the allowed type names, so image plus video gives "ImageVideo". It is
	 * sent with the media upload.
	 */
	String contentAllowed = "";
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.share_newpost_page, container, false);
		rootView.setBackgroundDrawable(Utils.NewGradient(Constants.tabbar_content_bg_start_color,
				Constants.tabbar_content_bg_end_color, 16775659,0.0f));
		
		txt_title = (TextView)rootView.findViewById(R.id.life_list_title);
		txt_title_bar = rootView.findViewById(R.id.life_list_title_bar);
		// parentCatItem is read here, so getParentCatItem has to run before the fragment is shown.
		// Color.parseColor throws IllegalArgumentException if the theme colour string is not a
		// colour it recognises.
		txt_title.setText(parentCatItem.getName());
		txt_title_bar.setBackgroundDrawable(Utils.NewGradient(Color.parseColor(parentCatItem.getThemeColor()),
				Color.parseColor(parentCatItem.getThemeColor()), Constants.title_bar_stroke_color_code,
				Constants.title_bar_gradient_corners));
		
		thumbnail = (ImageView)rootView.findViewById(R.id.share_newpost_attachImg);
		attachment_del_btn = (ImageView)rootView.findViewById(R.id.share_newpost_attachImg_del);
		attachment_del_btn.setVisibility(View.GONE);
		
		txt_post_title = (EditText)rootView.findViewById(R.id.share_newpost_title_txtBox);
		txt_content = (EditText)rootView.findViewById(R.id.share_newpost_txtBox);
		
		
		// Set banner
		DisplayMetrics displaySize = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaySize);

		int banner_width = displaySize.widthPixels;
		
		 // In landscape the banner takes half the width, so a 1920x1080 screen gives a 960 pixel
		 // banner.
		 if(displaySize.widthPixels > displaySize.heightPixels)
		 {
			 banner_width /= 2;
		 }
		
		LinearLayout banner_layout = (LinearLayout)rootView.findViewById(R.id.banner_layout);
		banner = new LorveraInAppBanner(getActivity(), new Handler(), banner_width, Constants.AD_BANNER_CODE, null);
		// The banner reloads on its own, with 15000 as the interval.
		banner.setAutoReloadBanner(15000);
		banner_layout.addView(banner);
		
		attachment_del_btn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				mediaUri = null;
				real_mediaUri = null;
				// The thumbnail is switched to a resource before the bitmap is recycled, so the
				// view never draws a recycled bitmap. Clearing mediaUri to null tells
				// onPostExecute that the post has no attachment.
				thumbnail.setImageResource(R.drawable.btn_post_img);
				
				if(display_bitmap != null)
				{
					display_bitmap.recycle();
					display_bitmap = null;
				}

				attachment_del_btn.setVisibility(View.GONE);
			}
			
		});
		
		
		// Submit btn
		View btn_submit = rootView.findViewById(R.id.share_newpost_btn);
		btn_submit.setBackgroundDrawable(Utils.NewGradient(Color.parseColor(parentCatItem.getThemeColor()),
				Color.parseColor(parentCatItem.getThemeColor()), Constants.title_bar_stroke_color_code,
				Constants.title_bar_gradient_corners));
		btn_submit.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Both fields must be non-empty. Text made only of spaces still passes this check.
				if((txt_post_title.getEditableText().toString().length() == 0) ||
					(txt_content.getEditableText().toString().length() == 0))
				{
					Toast.makeText(getActivity(), "請填寫主題及內容", Toast.LENGTH_SHORT).show();
				}
				else
				{
					// Then send to server
					UploadAttachmentAsyncTask uploadsession = new UploadAttachmentAsyncTask();
					// The single null argument is ignored, because doInBackground reads all its
					// input from the fragment's fields.
					uploadsession.execute(new Object[] {null});
				}
			}
		});
		
		
		// Attachment

		View btn_attach = rootView.findViewById(R.id.share_newpost_attach_btn);
		btn_attach.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				List<String> listItems = new ArrayList<String>();
				
				// Labels are copied in attachlist order, so the dialog's item index can be used
				// with attachlist.get(item).
				for(int i = 0; i < attachlist.size(); i++)
				{
					listItems.add(attachlist.get(i).getName());
				}
				
				// When the category allows no attachment types, the button does nothing.
				if(listItems.size() != 0)
				{
					CharSequence[] items = listItems.toArray(new CharSequence[listItems.size()]);
					
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			        builder.setTitle("請選擇");
			        builder.setItems(items, new DialogInterface.OnClickListener() 
			        {
			            @Override
			            public void onClick(DialogInterface dialog, int item)
			            {
			            	switch(attachlist.get(item).getCode())
			            	{
			            	case 0: // Image
	
			            		List<String> listItems = new ArrayList<String>();
			            		listItems.add("從相片簿選擇");
			        			listItems.add("即時拍照");
			        			
			        			CharSequence[] items = listItems.toArray(new CharSequence[listItems.size()]);
			        			
			        			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			        	        builder.setTitle("請選擇");
			        	        builder.setItems(items, new DialogInterface.OnClickListener() 
			        	        {
			        	            @Override
			        	            public void onClick(DialogInterface dialog, int item) 
			        	            {
			        	            	switch(item)
			        	            	{
			        	            	case 0: // select file
			        	            		Intent intent = new Intent();
						                    intent.setType("image/*");
						                    intent.setAction(Intent.ACTION_GET_CONTENT);
						                    startActivityForResult(Intent.createChooser(intent, "請選擇圖片"), CAMERA_REQUEST_ROLL);
			        	            		break;
			        	            	case 1: // take picture
			        	            		Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			        	        			// Every capture writes to the same file on external
			        	        			// storage, which overwrites the previous photo.
			        	        			File photo = new File(Environment.getExternalStorageDirectory(),  "MetroSharetmpPic.jpg");
			        	        			photo.setReadable(true, false);
			        	        		    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
			        	        		    // The Uri is stored before launching because the
			        	        		    // result for this request is read from mediaUri, not
			        	        		    // from the returned intent.
			        	        		    mediaUri = Uri.fromFile(photo);
			        	        		    startActivityForResult(cameraIntent, CAMERA_REQUEST_CAMERA); 
			        	        			break;
			        	            	}
			        	            }
			        	        });
			        	        builder.show();
			            		break;
			            		
			            	case 1: // Audio
			            		List<String> listAudioItems = new ArrayList<String>();
		        				listAudioItems.add("從檔案選擇");
		        				listAudioItems.add("即時錄音");
			        			
			        			CharSequence[] AudioItems = listAudioItems.toArray(new CharSequence[listAudioItems.size()]);
			        			
			        			AlertDialog.Builder Audiobuilder = new AlertDialog.Builder(getActivity());
			        	        Audiobuilder.setTitle("請選擇");
			        	        Audiobuilder.setItems(AudioItems, new DialogInterface.OnClickListener() 
			        	        {
			        	            @Override
			        	            public void onClick(DialogInterface dialog, int item) 
			        	            {
			        	            	switch(item)
			        	            	{
			        	            	case 0: // select file        	            		
			        	            		Intent intent = new Intent();
						                    // The picker asks only for the audio/mp3 type.
						                    intent.setType("audio/mp3");
						                    intent.setAction(Intent.ACTION_GET_CONTENT);
						                    startActivityForResult(Intent.createChooser(intent, "請選擇MP3 檔案"), AUDIO_REQUEST_ROLL);
			        	            		break;
			        	            	case 1: // record audio
			        	            		// The recorder activity is expected to return the
			        	            		// recording's Uri as the result data, which the
			        	            		// AUDIO_REQUEST_MIC case reads.
			        	            		Intent audioIntent = new Intent(getActivity(),AudioRecorderPage.class);
			        	        		    startActivityForResult(audioIntent, AUDIO_REQUEST_MIC); 
			        	        			break;
			        	            	}
			        	            }
			        	        });
			        	        Audiobuilder.show();
			            		break;
			            		
			            	case 2: // Video

			            		List<String> listVideoItems = new ArrayList<String>();
			            		listVideoItems.add("從檔案選擇");
			    				listVideoItems.add("即時錄影");
		        				
		        				CharSequence[] VideoItems = listVideoItems.toArray(new CharSequence[listVideoItems.size()]);
		        				
		        				AlertDialog.Builder Videobuilder = new AlertDialog.Builder(getActivity());
			        	        Videobuilder.setTitle("請選擇");
			        	        Videobuilder.setItems(VideoItems, new DialogInterface.OnClickListener() 
			        	        {
			        	            @Override
			        	            public void onClick(DialogInterface dialog, int item) 
			        	            {
			        	            	switch(item)
			        	            	{
			        	            	case 0: // select file
			        	            		Intent intent = new Intent();
						                    intent.setType("video/mp4");
						                    intent.setAction(Intent.ACTION_GET_CONTENT);
						                    startActivityForResult(Intent.createChooser(intent, "請選擇影片"), VIDEO_REQUEST_ROLL);
			        	            		break;
			        	            	case 1: // take video
			        	            		Intent recordVideo = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
			        	            		// A quality extra of 1 asks the camera app for high
			        	            		// quality video.
			        	            		recordVideo.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
			        	            		startActivityForResult(recordVideo, VIDEO_REQUEST_CAMERA);
			        	        			break;
			        	            	}
			        	            }
			        	        });
			        	        Videobuilder.show();
			            		break;
			            	}
			            }
			        });
			        builder.show();
				}
				
			}
		});
		
		return rootView;
	}
	
	

	
	/**
	 * Pairs a dialog label with one of the image, audio or video codes.
	 */
	private class AttachmentItem
	{
		private String name;
		private int code;
		
		public AttachmentItem()
		{
		}
		
		public AttachmentItem(String t_name, int t_code)
		{
			name = t_name;
			code = t_code;
		}
		
		public String getName()
		{
			return name;
		}
		
		public int getCode()
		{
			return code;
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// Each accepted request code sets selected_mode, mediaUri and real_mediaUri, sets the
		// thumbnail and shows the delete button.
		if (resultCode == Activity.RESULT_OK) 
		{
			switch(requestCode)
			{
			case CAMERA_REQUEST_ROLL:
				// Get data from the album
				mediaUri = data.getData();
				
				selected_mode = CAMERA_REQUEST_ROLL;
				
				try 
				{
					// Gives a thumbnail no more than about twice 400 pixels wide. For a 3000 pixel
					// photo the loop goes 3000 to 1500 (sample 2) and then to 750 (sample 4), and
					// stops because 375 is not greater than 400.
					int desiredWidth = 400;
					BitmapFactory.Options options = new BitmapFactory.Options();
	    			// The first decode reads only the size and returns no bitmap. That consumes
	    			// the stream, so a fresh stream is opened for the real decode.
	    			options.inJustDecodeBounds = true;
	    			BitmapFactory.decodeStream(getActivity().getContentResolver().openInputStream(mediaUri), null, options);
	    			int bWidth = options.outWidth;
	    			int bHeight = options.outHeight;
	    			
	    			// An image narrower than 400 pixels keeps desiredWidth at its own width, so
	    			// the loop never runs and inSampleSize stays 1.
	    			if(desiredWidth > bWidth)
	    			{
	    				desiredWidth = bWidth;
	    			}
	    			
	    			int inSampleSize = 1;
					while (bWidth/2 > desiredWidth)
					{
						bWidth /= 2;  
						bHeight /= 2;  
						inSampleSize *= 2;  
					}
					
					options.inJustDecodeBounds = false;  
					options.inDither = false;  
					options.inSampleSize = inSampleSize;  
					options.inScaled = false;  
					options.inPreferredConfig = Bitmap.Config.ARGB_8888;
					
					
	    			display_bitmap = BitmapFactory.decodeStream(getActivity().getContentResolver().openInputStream(mediaUri), null, options);
				} 
				catch (FileNotFoundException e) 
				{
					// An image that cannot be opened is not attached, as with the camera below.
					e.printStackTrace();
					real_mediaUri = "";
					mediaUri = null;
					Toast.makeText(getActivity(), "發生錯誤", Toast.LENGTH_SHORT).show();
					// Breaking here skips setting the thumbnail and the path, so the failed image
					// stays unattached.
					break;
				}
				catch (OutOfMemoryError e)
				{
					Toast.makeText(getActivity(), "記憶體不足，無法開啟相片", Toast.LENGTH_SHORT).show();
				}
				
				thumbnail.setImageBitmap(display_bitmap);
	    		real_mediaUri = "file://" + getRealPathFromURI(mediaUri);
	    		
	    		attachment_del_btn.setVisibility(View.VISIBLE);
				break;
				
			case CAMERA_REQUEST_CAMERA:
				try 
		        {
	    			selected_mode = CAMERA_REQUEST_CAMERA;
					// The Uri saved before launching the camera is already a file Uri, so its
					// string form is used with no path lookup.
					real_mediaUri = mediaUri.toString();
					
		            int desiredWidth = 400;
	            	
		            BitmapFactory.Options options = new BitmapFactory.Options();
	    			options.inJustDecodeBounds = true;
	    			BitmapFactory.decodeStream(getActivity().getContentResolver().openInputStream(mediaUri), null, options);
	    			int bWidth = options.outWidth;
	    			int bHeight = options.outHeight;
	    			
	    			if(desiredWidth > bWidth)
	    			{
	    				desiredWidth = bWidth;
	    			}
	    			
	    			int inSampleSize = 1;
					while (bWidth/2 > desiredWidth)
					{
						bWidth /= 2;  
						bHeight /= 2;  
						inSampleSize *= 2;  
					}
					

					options.inJustDecodeBounds = false;  
					options.inDither = false;  
					options.inSampleSize = inSampleSize;  
					options.inScaled = false;  
					options.inPreferredConfig = Bitmap.Config.ARGB_8888;
					
					
	    			display_bitmap = BitmapFactory.decodeStream(getActivity().getContentResolver().openInputStream(mediaUri), null, options);
	    			thumbnail.setImageBitmap(display_bitmap);
	    			
	    			attachment_del_btn.setVisibility(View.VISIBLE);
		        } 
		        catch (FileNotFoundException e) 
		        {
		        	e.printStackTrace();
		        	real_mediaUri = "";
		        	mediaUri = null;
		        	Toast.makeText(getActivity(), "發生錯誤", Toast.LENGTH_SHORT).show();
		        }
				catch (OutOfMemoryError e)
				{
					Toast.makeText(getActivity(), "記憶體不足，無法開啟相片", Toast.LENGTH_SHORT).show();
				}
				break;
				
			case AUDIO_REQUEST_ROLL:
				
				selected_mode = AUDIO_REQUEST_ROLL;
				
				mediaUri = data.getData();
				real_mediaUri = "file://" + getRealPathFromURI(mediaUri);
				thumbnail.setImageResource(R.drawable.btn_sound);
				
				attachment_del_btn.setVisibility(View.VISIBLE);
				break;
				
			case AUDIO_REQUEST_MIC:
				
				selected_mode = AUDIO_REQUEST_MIC;
				mediaUri = data.getData();
				// The recorder's Uri is used as returned, without a path lookup.
				real_mediaUri = "" + mediaUri;
				thumbnail.setImageResource(R.drawable.btn_sound);
				
				attachment_del_btn.setVisibility(View.VISIBLE);
				break;
				
			case VIDEO_REQUEST_ROLL:// From Android gallery
				
				mediaUri = data.getData();
				selected_mode = VIDEO_REQUEST_ROLL;
				// Video Uris are resolved through getRealPathFromURI as well, which queries the
				// shared DATA column.
				real_mediaUri = "file://" + getRealPathFromURI(mediaUri);
				
				thumbnail.setImageResource(R.drawable.btn_pfilm);
				attachment_del_btn.setVisibility(View.VISIBLE);
				break;
				
			case VIDEO_REQUEST_CAMERA:
				mediaUri = data.getData();
				
				selected_mode = VIDEO_REQUEST_CAMERA;
				real_mediaUri = "file://" + getRealPathFromURI(mediaUri);
				
				thumbnail.setImageResource(R.drawable.btn_pfilm);
				attachment_del_btn.setVisibility(View.VISIBLE);
				break;
			}
		}
		// A cancelled camera leaves no photo behind the Uri stored before launching.
		else if (requestCode == CAMERA_REQUEST_CAMERA && (real_mediaUri == null || real_mediaUri.length() == 0))
		{
			mediaUri = null;
		}
	}
    
	/**
	 * Stores the category levels, type and post id, then picks the deepest non-null level. With a
	 * parent and a sub item and a null subsub item, currCatItem becomes the sub item.
	 */
	public void getParentCatItem(ShareCategoriesItem t_parentitem, ShareCategoriesItem t_subitem, 
			ShareCategoriesItem t_subsubitem, String t_type, String t_postID)
	{
		parentType = t_type;
		parentCatItem = t_parentitem;
		subCatItem = t_subitem;
		subsubCatItem = t_subsubitem;
		currCatItem = parentCatItem;

		postID = t_postID;
		
		if(subCatItem != null)
		{
			currCatItem = subCatItem;
		}
		if(subsubCatItem != null)
		{
			currCatItem = subsubCatItem;
		}
		
		
		attachlist = new ArrayList<AttachmentItem>();
		
		// The comparison uses equals, so it is case-sensitive and only the exact string "True"
		// enables a type.
		if(currCatItem.getIsAllowImageContent().equals("True"))
		{
			AttachmentItem newItem = new AttachmentItem("相片", image_attach_code);
			attachlist.add(newItem);
			contentAllowed += "Image";
		}
		if(currCatItem.getIsAllowAudioContent().equals("True"))
		{
			AttachmentItem newItem = new AttachmentItem("聲音", audio_attach_code);
			attachlist.add(newItem);
			
			contentAllowed += "Audio";
		}
		if(currCatItem.getIsAllowVideoContent().equals("True"))
		{
			AttachmentItem newItem = new AttachmentItem("影片", video_attach_code);
			attachlist.add(newItem);
			
			contentAllowed += "Video";
		}
	}
	
	/**
	 * Each time the fragment resumes, it hides the tab host and shows the main back button. This
	 * needs a TabsFragment registered under R.id.tabs_fragment.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		TabsFragment tabframent = (TabsFragment)getFragmentManager().findFragmentById(R.id.tabs_fragment);
		tabframent.hideTabHost(true);
		
		(getActivity().findViewById(R.id.maintab_back)).setVisibility(View.VISIBLE);

	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		if(display_bitmap != null)
		{
			display_bitmap.recycle();
			display_bitmap = null;
		}
	}

	/**
	 * Reads the DATA column, which for all media types is the same file path column, from the
	 * first row of the query. The Uri must resolve to at least one row, because the cursor is read
	 * after moveToFirst without checking what it returned.
	 */
	public String getRealPathFromURI(Uri contentUri)
	{
         String[] proj = { MediaStore.Images.Media.DATA };
         Cursor cursor = getActivity().managedQuery(contentUri, proj, null, null, null);
         int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
         cursor.moveToFirst();
         return cursor.getString(column_index);
    }
	
	
	/**
	 * onPreExecute shows a progress dialog on the UI thread. doInBackground runs both uploads off
	 * it. onPostExecute dismisses the dialog and reports the result.
	 */
	private class UploadAttachmentAsyncTask extends AsyncTask<Object, Object, Object>
	{
		ProgressDialog pd;
		/**
		 * Both status strings start empty. They keep their last values if an exception stops
		 * doInBackground early.
		 */
		String status_txt="";
		String status_media="";
		
		@Override
		protected Object doInBackground(Object... arg0) 
		{
			GetShareUploadXMLHandler tmpHandler = new GetShareUploadXMLHandler();
			GetSubmitNewPostXMLHandler tmpTextHandler = new GetSubmitNewPostXMLHandler();
			
			try 
			{
				// The same stored value, read under a fixed key with an empty default, is passed
				// to both handlers.
				SharedPreferences share = getActivity().getSharedPreferences("MetroShare", Activity.MODE_PRIVATE);
				
				// A missing sub or subsub level is sent as an empty name.
				String subcatName = "";
				String subsubcatName = "";
				
				if(subCatItem != null)
				{
					subcatName = subCatItem.getName();
				}
				if(subsubCatItem != null)
				{
					subsubcatName = subsubCatItem.getName();
				}

				if(mediaUri != null)
				{
					String fileType = Utils.GetMimeType(getActivity(), mediaUri);
					
					// Camera photos are always sent as image/jpg, and mic recordings as audio/mp3,
					// whatever type was detected.
					if(CAMERA_REQUEST_CAMERA == selected_mode)
					{
						fileType = "image/jpg";
					}
					if(AUDIO_REQUEST_MIC == selected_mode)
					{
						fileType ="audio/mp3";
					}
					
					// Only the part after the slash is sent, so "image/jpg" gives "jpg".
					String[] mimeTypes = fileType.split("/");
					
				
					// The media upload runs before the text submission. The text is submitted
					// whatever the media result is.
					tmpHandler.UploadMediaPostHandler(postID, share.getString("bqhsnir", "")
							, contentAllowed, real_mediaUri, mimeTypes[1]);

					status_media = tmpHandler.getSuccess();
				}					
				
				tmpTextHandler.GetSubmitNewPostResultHandler(postID, share.getString("bqhsnir", "")
						, parentType, parentCatItem.getName(), subcatName, subsubcatName, 	
						txt_post_title.getEditableText().toString(), txt_content.getEditableText().toString());
				
				status_txt = tmpTextHandler.getResult();

			}
			catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
			} 
			catch (URISyntaxException e)
			{
				e.printStackTrace();
			} 

			return null;
		}

		@Override
		protected void onPostExecute(Object result) 
		{
			super.onPostExecute(result);
			// The dialog opened in onPreExecute is dismissed before any result is shown.
			pd.dismiss();
			

			// A null mediaUri means there is no attachment, so only the text result counts.
			// With an attachment, both results must be "SUCCESS".
			if(mediaUri == null)
			{

				if(status_txt.equals("SUCCESS"))
				{
					Toast.makeText(getActivity(), "發表成功", Toast.LENGTH_SHORT).show();
					selfDestory();
				}
				else
				{
					Toast.makeText(getActivity(), status_txt, Toast.LENGTH_SHORT).show();
				}
			}
			else
			{
				// The combined check is used only when an attachment was sent, and it shows both
				// status strings when either is not "SUCCESS".
				if((status_txt != null) && (status_media != null))
				{
					if((status_txt.equals("SUCCESS")) && (status_media.equals("SUCCESS")))
					{
						Toast.makeText(getActivity(), "發表成功", Toast.LENGTH_SHORT).show();
						
						selfDestory();
					}
					else
					{
						Toast.makeText(getActivity(), status_txt + "\n" + status_media, Toast.LENGTH_SHORT).show();
					}
				}
				else
				{
					Toast.makeText(getActivity(), "發表失敗", Toast.LENGTH_SHORT).show();
				}
			}

			
		}
		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
			
			pd = ProgressDialog.show(getActivity(), "提示",
					"資料上載，請稍候", true);
		}
	}
	
	/**
	 * Self destory method to remove this fragment. <br>
	 * This will implicitly calls getPublishCallback() in the main activity.
	 * */
	public void selfDestory()
	{
		// The cast requires the host activity to be a MetroShareActivity.
		MetroShareActivity mMetroShareActivity = (MetroShareActivity)getActivity();
		if(mMetroShareActivity.getPublishCallback() != null)
		{
			mMetroShareActivity.getPublishCallback().onPublishComplete();
		}
		
		FragmentManager fm = getFragmentManager();
		TabsFragment tabFragment = (TabsFragment)fm.findFragmentById(R.id.tabs_fragment);
        // Fragments are tagged by the one-based tab number, so the first tab, index 0, gives the
        // tag "1".
        String tabname = "" + (tabFragment.returnCurrentTab() + 1);

        // The fragment found under the current tab's tag is removed, and that is expected to be
        // this page.
        fm.beginTransaction().remove(fm.findFragmentByTag(tabname)).commit();
	}
}
