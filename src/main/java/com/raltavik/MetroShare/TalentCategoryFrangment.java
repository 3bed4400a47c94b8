/*
 * Shows the talent section's landing screen: a category list on the left and one featured post
 * with its rating stars, merchant details and media links. onCreateView binds the views and starts
 * GetCategoriesListAsyncTask. Only when that returns a non-empty list does it build the category
 * table and start GetFeatureListAsyncTask, which picks the featured post and hands it to
 * createPostContent. The comment and rating buttons and the media rows all read the shared
 * featureItem, so they depend on that chain having finished. The activity calls onPublishComplete
 * through MetroShareActivity.Callback, and that call reloads the featured post.
 */
package com.raltavik.MetroShare;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.lorvera.android.view.LorveraInAppBanner;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.util.List;

import org.videolan.vlc.LibVLC;
import org.videolan.vlc.LibVlcException;

public class TalentCategoryFrangment extends Fragment implements MetroShareActivity.Callback {

    /**
     * Child 0 is shown while the featured post is loading and child 1 once createPostContent has
     * filled it; GetFeatureListAsyncTask.onPreExecute and the end of createPostContent flip
     * between the two.
     */
    ViewSwitcher detailsSwitcher;
    TableLayout contentTable;
    TableLayout mediaTable;
    TableLayout merTable;
    /**
     * Written on a background thread by GetCategoriesListAsyncTask and read on the UI thread in
     * onPostExecute and the row click handlers; a row's tag is its index into this list.
     */
    List<ShareCategoriesItem> cat_list;
    /**
     * Holds the last post of type "YesICan" found by GetFeatureListAsyncTask; the comment button
     * and both rating tasks read its ID. If a reload finds no match, the earlier value is kept.
     */
    FeaturedPostItem featureItem=null;
    /**
     * Bound to the looper of the thread that builds the fragment; onActivityResult uses it to
     * defer showing the rating dialog.
     */
    Handler handler = new Handler();
    View contentView;

    LinearLayout bannerLayout;
    TextView txt_title,
            txt_clickCount,
            txt_commentCount,
            txt_username, content_text;

    ImageView userIcon;
    ImageView ratingstar1, ratingstar2, ratingstar3, ratingstar4, ratingstar5;
    /**
     * Left null if LibVLC.getInstance throws in onCreateView, and then clicks on audio or video
     * media rows do nothing.
     */
    LibVLC mLibVLC;
    private LorveraInAppBanner banner;
    /**
     * Binds every view, wires the buttons, registers this fragment with the activity as its
     * talent-list callback, adds the banner and starts the category download. The returned view is
     * shown before any data arrives.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.talent_cat_list, container, false);

        view.setBackgroundDrawable(Utils.NewGradient(Constants.tabbar_content_bg_start_color, Constants.tabbar_content_bg_end_color, 16775659, 0f));

        detailsSwitcher = (ViewSwitcher)view.findViewById(R.id.switcher);
        // Starts on the loading child; createPostContent later moves to child 1.
        detailsSwitcher.setDisplayedChild(0);
        // Tapping the switcher area opens the feature details fragment on top, in the same tab_4
        // container and with the same "4" tag used by the other screens this fragment opens.
        detailsSwitcher.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                FragmentManager fm = getFragmentManager();
                TalentFeatureDetailsFragment tmpFragment = new TalentFeatureDetailsFragment();
                fm.beginTransaction().add(R.id.tab_4, tmpFragment, "4").commit();
            }
        });

        txt_title = (TextView)view.findViewById(R.id.talent_cat_list_title);
        txt_clickCount = (TextView)view.findViewById(R.id.life_details_clickcount);
        txt_commentCount = (TextView)view.findViewById(R.id.life_details_commentcount);
        ratingstar1 = (ImageView)view.findViewById(R.id.life_details_rating_1);
        ratingstar2 = (ImageView)view.findViewById(R.id.life_details_rating_2);
        ratingstar3 = (ImageView)view.findViewById(R.id.life_details_rating_3);
        ratingstar4 = (ImageView)view.findViewById(R.id.life_details_rating_4);
        ratingstar5 = (ImageView)view.findViewById(R.id.life_details_rating_5);

        userIcon = (ImageView)view.findViewById(R.id.life_cat_list_usericon);
        txt_username = (TextView)view.findViewById(R.id.life_cat_list_time);
        content_text = (TextView)view.findViewById(R.id.talent_cat_list_content);

        mediaTable = (TableLayout)view.findViewById(R.id.life_details_media_table);
        merTable = (TableLayout)view.findViewById(R.id.life_details_mer_table);
        contentTable = (TableLayout)view.findViewById(R.id.talent_cat_left_table);
        contentView = view.findViewById(R.id.talent_cat_list_content_view);
        contentView.setBackgroundDrawable(Utils.NewGradient(Color.TRANSPARENT, Color.TRANSPARENT, Constants.title_bar_stroke_color_code, 0f));

        View btn_comment = view.findViewById(R.id.life_details_content_comment_btn);
        btn_comment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fm = getFragmentManager();
                LifeDetailsCommentFragment tmpFragment = new LifeDetailsCommentFragment();
                // Passes the featured post's ID and the user name shown on screen, so this needs
                // createPostContent to have run first.
                tmpFragment.getPostID(featureItem.getID(),txt_username.getText().toString());

                fm.beginTransaction().add(R.id.tab_4, tmpFragment, "4").commit();

            }
        });

        View btn_rating = view.findViewById(R.id.life_details_content_rating_btn);
        btn_rating.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences share = getActivity().getSharedPreferences("MetroShare",Context.MODE_PRIVATE);
                // An empty value under this preference key sends the user to the login screen; any
                // other value lets them rate straight away.
                if(share.getString("bqhsnir", "").length() == 0){
                    Intent i = new Intent(getActivity(),LoginPageActivity.class);
                    // Request code 2; when login finishes with RESULT_OK, onActivityResult shows
                    // the same rating dialog.
                    startActivityForResult(i,2);
                }
                else{
                    View alertview = getActivity().getLayoutInflater().inflate(R.layout.rating_alertdialog, null);
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("請評分");
                    builder.setView(alertview);
                    final RatingBar rb = ( RatingBar )alertview.findViewById( R.id.reviewStars );
                    builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    // Uploads the rating off the UI thread. onPreExecute shows a
                                    // non-cancelable-looking progress dialog, and onPostExecute
                                    // dismisses it before showing a toast that depends on status.
                                    new AsyncTask<Void, Void, Void>(){
                                        ProgressDialog pd;
                                        String status = null;
                                        @Override
                                        protected Void doInBackground(Void... params) {
                                            SharedPreferences share = getActivity().getSharedPreferences("MetroShare",Context.MODE_PRIVATE);
                                            GetRatingUploadXMLHandler ratingsession = new GetRatingUploadXMLHandler();
                                            try {
                                                // Sends the featured post ID, the stored preference
                                                // value and the star rating cut to an int, so a bar
                                                // set to 3.5 is sent as "3".
                                                ratingsession.RatingGetXMLHandler(featureItem.getID(),share.getString("bqhsnir", ""),String.valueOf((int)rb.getRating()));
                                                status = ratingsession.getSuccess();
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
                                            // status is null when getSuccess() returned null or
                                            // the call threw.
                                            if(status == null)
                                                Toast.makeText(getActivity(), "評分失敗", Toast.LENGTH_SHORT).show();
                                            else if(status.equals("SUCCESS"))
                                                Toast.makeText(getActivity(), "評分成功", Toast.LENGTH_SHORT).show();
                                            else
                                                Toast.makeText(getActivity(), status, Toast.LENGTH_SHORT).show();
                                        }

                                        @Override
                                        protected void onPreExecute() {
                                            pd = ProgressDialog.show(getActivity(), "提示", "提交評分中，請稍候", true);
                                            super.onPreExecute();
                                        }

                                    }.execute();
                                }
                            });

                    builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            //User cancelled the dialog
                        }
                    });

                    builder.create();
                    builder.show();
                    // The custom view only gets a parent once show() has built the dialog's view
                    // tree, so the padding can only be cleared after show().
                    ViewGroup parent = (ViewGroup) alertview.getParent();
                    parent.setPadding(0, 0, 0, 0);
                }

            }
        });

        // Reports the screen tag for this sub-category layer through the shared Utils helper each
        // time the view is created.
        Utils.ac_neilson_code("mShareTalent_SubCat_Layer",getActivity());
        MetroShareActivity mMetroShareActivity = (MetroShareActivity) getActivity();
        // Lets MetroShareActivity call onPublishComplete on this fragment.
        mMetroShareActivity.setTalentListCallback(TalentCategoryFrangment.this);

        DisplayMetrics displaySize = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaySize);

        // In landscape the banner gets half the screen width, otherwise the full width. For
        // example, 1920x1080 gives 960, while 1080x1920 gives 1080.
        int width;
        if (displaySize.widthPixels > displaySize.heightPixels){
            width = displaySize.widthPixels/2;
        }else{
            width = displaySize.widthPixels;
        }

        //set up banner
        bannerLayout = (LinearLayout) view.findViewById(R.id.banner_layout);
        banner = new LorveraInAppBanner(getActivity(), new Handler(), width, Constants.AD_BANNER_CODE, null);
        banner.setAutoReloadBanner(15000);//--refresh the banner content every 15 seconds
        bannerLayout.addView(banner);
        //Banner setup end


        GetCategoriesListAsyncTask updateLeftList = new GetCategoriesListAsyncTask();
        // Only the category download is started here; the featured post is fetched from its
        // onPostExecute, so the two requests never overlap.
        updateLeftList.execute(new Object[]{null});

        // Fetches the shared LibVLC instance and turns off its verbose logging; the instance is
        // later used to stop playback before a new clip is opened.
        try {
            mLibVLC = LibVLC.getInstance();
            mLibVLC.changeVerbosity(false);
        } catch (LibVlcException e) {
            e.printStackTrace();
        }

        return view;
    }

    /**
     * Runs for any request code whose result is RESULT_OK, which here means a successful return
     * from the login screen opened by the rating button.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(resultCode==Activity.RESULT_OK){
            // Posting defers building the dialog until onActivityResult has returned, and it then
            // repeats the rating-button flow, now that a login value is stored.
            handler.post(new Runnable() {
                @Override
                public void run() {

                    View alertview = getActivity().getLayoutInflater().inflate(R.layout.rating_alertdialog, null);
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("請評分");
                    builder.setView(alertview);
                    final RatingBar rb = ( RatingBar )alertview.findViewById( R.id.reviewStars );

                    builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    new AsyncTask<Void, Void, Void>(){
                                        ProgressDialog pd;
                                        String status = null;
                                        @Override
                                        protected Void doInBackground(Void... params) {
                                            SharedPreferences share = getActivity().getSharedPreferences("MetroShare",Context.MODE_PRIVATE);
                                            GetRatingUploadXMLHandler ratingsession = new GetRatingUploadXMLHandler();
                                            try {
                                                ratingsession.RatingGetXMLHandler(featureItem.getID(),share.getString("bqhsnir", ""),String.valueOf((int)rb.getRating()));
                                                status = ratingsession.getSuccess();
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
                                            if(status == null)
                                                Toast.makeText(getActivity(), "評分失敗", Toast.LENGTH_SHORT).show();
                                            else if(status.equals("SUCCESS"))
                                                Toast.makeText(getActivity(), "評分成功", Toast.LENGTH_SHORT).show();
                                            else
                                                Toast.makeText(getActivity(), status, Toast.LENGTH_SHORT).show();
                                        }

                                        @Override
                                        protected void onPreExecute() {
                                            pd = ProgressDialog.show(getActivity(), "提示", "提交評分中，請稍候", true);
                                            super.onPreExecute();
                                        }

                                    }.execute();
                                }
                            });

                    builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            //User cancelled the dialog
                        }
                    });



                    builder.create();
                    builder.show();
                    ViewGroup parent = (ViewGroup) alertview.getParent();
                    parent.setPadding(0, 0, 0, 0);


                }
            });
        }

    }

    /**
     * Downloads the category list into cat_list in the background, showing a progress dialog
     * meanwhile. An UnsupportedEncodingException is only printed, and cat_list then keeps whatever
     * it held before.
     */
    private class GetCategoriesListAsyncTask extends AsyncTask<Object, Object, Object> {

        ProgressDialog pd;
        @Override
        protected Object doInBackground(Object... arg0) {

            GetTalentCategoriesXMLHandler updatesession = new GetTalentCategoriesXMLHandler();
            try {
                updatesession.GetCategoriesPostHandler();
                // The list is assigned from the worker thread and only read after onPostExecute,
                // which runs on the UI thread once doInBackground has returned.
                cat_list = updatesession.getResultList();

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            // A null or empty list counts as a connection failure: the table is cleared, a
            // server-connection toast is shown and the featured post is never requested.
            pd.dismiss();
            // Display category items to left table
            if(cat_list != null && !cat_list.isEmpty()){
                createTable();

                // Chained here so that the featured post loads only after a successful category
                // load.
                GetFeatureListAsyncTask featurepostupdate = new GetFeatureListAsyncTask();
                featurepostupdate.execute(new Object[]{null});
            }else{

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

    /**
     * Fetches all featured posts and keeps the last one whose type is "YesICan"; onPostExecute
     * draws it only if featureItem is non-null.
     */
    private class GetFeatureListAsyncTask extends AsyncTask<Object, Object, Object> {

        @Override
        protected Object doInBackground(Object... arg0) {

            GetFeaturedPostXMLHandler updatesession = new GetFeaturedPostXMLHandler();
            try {
                updatesession.GetPostHandler();
                List<FeaturedPostItem> result_list = updatesession.getResultList();
                if(result_list != null && !result_list.isEmpty()){

                    // The loop does not stop at a match, so with two "YesICan" items the later one
                    // wins.
                    for (FeaturedPostItem tmp:result_list) {
                        if(tmp.getType().equals("YesICan")){
                            featureItem = tmp;
                        }
                    }
                }

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Going back to the loading child first means the showNext at the end of
            // createPostContent lands on child 1 again when the post is reloaded.
            if(detailsSwitcher.getDisplayedChild() == 1)
                detailsSwitcher.showPrevious();
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            if(featureItem != null)
                createPostContent(featureItem);
        }
    }

    /**
     * Rebuilds the left table from cat_list, one row per category coloured with that category's
     * theme colour. It then attaches click listeners that open TalentListFragment for the tapped
     * category and hide the banner.
     */
    public void createTable(){

        contentTable.removeAllViews();
        LayoutInflater inflater = getActivity().getLayoutInflater();

        int i = 0;
        for(i = 0; i<cat_list.size(); i++){

            TableRow tr = (TableRow)inflater.inflate(R.layout.talent_cat_list_cell, contentTable, false);

            TextView lbl_title = (TextView)tr.findViewById(R.id.life_cat_list_cell_title);

            lbl_title.setText(cat_list.get(i).getName());
            // Color.parseColor throws IllegalArgumentException if a theme colour string is not in
            // a form it accepts, such as "#RRGGBB".
            lbl_title.setBackgroundDrawable(Utils.NewGradient(Color.parseColor(cat_list.get(i).getThemeColor()), Color.parseColor(cat_list.get(i).getThemeColor()),Constants.title_bar_stroke_color_code, Constants.title_bar_gradient_corners));
            lbl_title.setTypeface(Utils.getFontType(getActivity()));
            lbl_title.setSelected(true);
            // The row index is stored as the tag so the click handler can look the category up in
            // cat_list.
            tr.setTag(i);
            contentTable.addView(tr);
        }

        // This second pass only sees the rows just added, because the table was cleared at the
        // start.
        int count = contentTable.getChildCount();
        for (i = 0; i<count; i++) {
            View v = contentTable.getChildAt(i);

            if (v instanceof TableRow) {
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg) {
                        TableRow clickedButton   = (TableRow) arg;
                        // The tag is the index set when the row was built, so it assumes cat_list
                        // has not changed since createTable ran.
                        int tag = (Integer) clickedButton.getTag();
                        FragmentManager fm = getFragmentManager();
                        // Each matching category name reports its own screen tag before the list
                        // fragment opens.
                        if (cat_list.get(tag).getName().equals("音樂廳"))
                            Utils.ac_neilson_code("mShareTalent_Music",getActivity());
                        if (cat_list.get(tag).getName().equals("聲Blog"))
                            Utils.ac_neilson_code("mShareTalent_SoundBlog",getActivity());
                        if (cat_list.get(tag).getName().equals("音樂廳"))
                            Utils.ac_neilson_code("mShareTalent_Music",getActivity());
                        if (cat_list.get(tag).getName().equals("跳舞廳"))
                            Utils.ac_neilson_code("mShareTalent_Dance",getActivity());
                        if (cat_list.get(tag).getName().equals("畫廊"))
                            Utils.ac_neilson_code("mShareTalent_Drawing",getActivity());
                        if (cat_list.get(tag).getName().equals("攝影工作室"))
                            Utils.ac_neilson_code("mShareTalent_Photo",getActivity());
                        if (cat_list.get(tag).getName().equals("出版社"))
                            Utils.ac_neilson_code("mShareTalent_Book",getActivity());

                        TalentListFragment tmpFragment = new TalentListFragment();
                        tmpFragment.getParentItem(cat_list.get(tag));
                        // The banner is hidden while the list fragment covers this one;
                        // onPublishComplete and onStart make it visible again.
                        bannerLayout.setVisibility(View.GONE);
                        banner.setVisibility(View.GONE);
                        fm.beginTransaction().add(R.id.tab_4, tmpFragment, "4").commit();

                    }
                });

            }
        }
    }
    /**
     * Fills the featured post view from tmpItem: text fields, avatar, rating stars, merchant rows
     * and media rows. It finishes by switching the ViewSwitcher to the content child.
     */
    public void createPostContent(FeaturedPostItem tmpItem){
        txt_title.setText(tmpItem.getTitle());
        txt_username.setText(tmpItem.getUserName());
        content_text.setText(tmpItem.getContent());
        txt_clickCount.setText(tmpItem.getClickCount());
        txt_commentCount.setText(tmpItem.getCommentCount());
        UrlImageViewHelper.setUrlDrawable(userIcon, tmpItem.getThumbnailUrl());

        // A null average counts as 0, and no star is changed then. A non-numeric string makes
        // Double.parseDouble throw NumberFormatException.
        String rating = tmpItem.getAvgRating();
        double ratingCount;
        if (rating == null)
            ratingCount = 0.0;
        else
            ratingCount = Double.parseDouble(rating);

        // Each whole point turns one star on, and a fraction turns the next star to half. For 3.5,
        // stars 1–3 are on and star 4 is half; for 0.5, only star 1 is half; for 2.0, stars 1 and
        // 2 are on with no half star.
        if(ratingCount < 1 && ratingCount > 0){
            ratingstar1.setImageResource(R.drawable.share_icon_star_half);
        }

        if(ratingCount >= 1) {
            ratingstar1.setImageResource(R.drawable.share_icon_star_on);
            if(ratingCount < 2 && ratingCount > 1){
                ratingstar2.setImageResource(R.drawable.share_icon_star_half);
            }
        }
        if(ratingCount >= 2) {
            ratingstar2.setImageResource(R.drawable.share_icon_star_on);
            if(ratingCount < 3 && ratingCount > 2){
                ratingstar3.setImageResource(R.drawable.share_icon_star_half);
            }
        }
        if(ratingCount >= 3) {
            ratingstar3.setImageResource(R.drawable.share_icon_star_on);
            if(ratingCount < 4 && ratingCount > 3){
                ratingstar4.setImageResource(R.drawable.share_icon_star_half);
            }
        }
        if(ratingCount >= 4) {
            ratingstar4.setImageResource(R.drawable.share_icon_star_on);
            if(ratingCount < 5 && ratingCount > 4){
                ratingstar5.setImageResource(R.drawable.share_icon_star_half);
            }
        }
        // Star 5 is only fully on for an average of exactly 5.
        if(ratingCount == 5) {
            ratingstar5.setImageResource(R.drawable.share_icon_star_on);
        }

        // For each merchant, one labelled row is added per non-null, non-empty field, in this
        // order: product, price, merchant, location, phone, email and website. A merchant with
        // only a price and a phone adds two rows.
        List<PostDetailsMerchantItem> merList = tmpItem.getMerList();
        if(merList != null && !merList.isEmpty()){

            merTable.removeAllViews();
            LayoutInflater inflater = getActivity().getLayoutInflater();

            // Rows from every merchant go into the same table in list order, with nothing
            // separating one merchant from the next.
            for(int i=0; i<merList.size(); i++ ){
                if(merList.get(i).getProductname()!= null && merList.get(i).getProductname().length() != 0){
                    TableRow tr = (TableRow)inflater.inflate(R.layout.mer_list_cell, mediaTable, false);
                    TextView txtLabel = (TextView)tr.findViewById(R.id.mer_list_cell_label);
                    txtLabel.setText("商品﹕");

                    TextView txtcontent = (TextView)tr.findViewById(R.id.mer_list_cell_content);
                    txtcontent.setText(merList.get(i).getProductname());
                    merTable.addView(tr);
                }
                if(merList.get(i).getPrice() != null && merList.get(i).getPrice().length() != 0){
                    TableRow tr = (TableRow)inflater.inflate(R.layout.mer_list_cell, mediaTable, false);
                    TextView txtLabel = (TextView)tr.findViewById(R.id.mer_list_cell_label);
                    txtLabel.setText("售價﹕");

                    TextView txtcontent = (TextView)tr.findViewById(R.id.mer_list_cell_content);
                    txtcontent.setText(merList.get(i).getPrice());
                    merTable.addView(tr);
                }
                if(merList.get(i).getMerchantName() != null && merList.get(i).getMerchantName().length() != 0){
                    TableRow tr = (TableRow)inflater.inflate(R.layout.mer_list_cell, mediaTable, false);
                    TextView txtLabel = (TextView)tr.findViewById(R.id.mer_list_cell_label);
                    txtLabel.setText("商戶﹕");

                    TextView txtcontent = (TextView)tr.findViewById(R.id.mer_list_cell_content);
                    txtcontent.setText(merList.get(i).getMerchantName());
                    merTable.addView(tr);
                }
                if(merList.get(i).getAddress() != null && merList.get(i).getAddress().length() != 0){
                    TableRow tr = (TableRow)inflater.inflate(R.layout.mer_list_cell, mediaTable, false);
                    TextView txtLabel = (TextView)tr.findViewById(R.id.mer_list_cell_label);
                    txtLabel.setText("地點﹕");

                    TextView txtcontent = (TextView)tr.findViewById(R.id.mer_list_cell_content);
                    txtcontent.setText(merList.get(i).getAddress());
                    merTable.addView(tr);
                }
                if(merList.get(i).getPhoneNum() != null && merList.get(i).getPhoneNum().length() != 0){
                    TableRow tr = (TableRow)inflater.inflate(R.layout.mer_list_cell, mediaTable, false);
                    TextView txtLabel = (TextView)tr.findViewById(R.id.mer_list_cell_label);
                    txtLabel.setText("電話﹕");

                    TextView txtcontent = (TextView)tr.findViewById(R.id.mer_list_cell_content);
                    txtcontent.setText(merList.get(i).getPhoneNum());
                    merTable.addView(tr);
                }
                if(merList.get(i).getEmailAddress() != null && merList.get(i).getEmailAddress().length() != 0){
                    TableRow tr = (TableRow)inflater.inflate(R.layout.mer_list_cell, mediaTable, false);
                    TextView txtLabel = (TextView)tr.findViewById(R.id.mer_list_cell_label);
                    txtLabel.setText("電郵﹕");

                    TextView txtcontent = (TextView)tr.findViewById(R.id.mer_list_cell_content);
                    txtcontent.setText(merList.get(i).getEmailAddress());
                    merTable.addView(tr);
                }
                if(merList.get(i).getWebsiteAddress() != null && merList.get(i).getWebsiteAddress().length() != 0){
                    TableRow tr = (TableRow)inflater.inflate(R.layout.mer_list_cell, mediaTable, false);
                    TextView txtLabel = (TextView)tr.findViewById(R.id.mer_list_cell_label);
                    txtLabel.setText("網址﹕");

                    TextView txtcontent = (TextView)tr.findViewById(R.id.mer_list_cell_content);
                    txtcontent.setText(merList.get(i).getWebsiteAddress());
                    merTable.addView(tr);
                }

            }

            merTable.setVisibility(View.VISIBLE);
        }else{
            merTable.removeAllViews();
            merTable.setVisibility(View.GONE);
        }

        // Final because the click handlers built below read this list when a row is tapped.
        final List<PostDetailsItem> mediaList = tmpItem.getList();
        if(mediaList != null && !mediaList.isEmpty()){

            mediaTable.removeAllViews();
            LayoutInflater inflater = getActivity().getLayoutInflater();

            for(int i=0; i<mediaList.size(); i++ ){
                TableRow tr = (TableRow)inflater.inflate(R.layout.media_list_cell, mediaTable, false);
                ImageView mediaImg = (ImageView)tr.findViewById(R.id.media_list_cell_pic);
                // The icon depends on substrings of the content type. Video and audio get fixed
                // icons and images load their own URL. A type with none of these keeps the
                // layout's default picture.
                if(mediaList.get(i).getContentType().contains("video"))
                    mediaImg.setImageResource(R.drawable.radio_btn_watch_small);
                if(mediaList.get(i).getContentType().contains("audio"))
                    mediaImg.setImageResource(R.drawable.radio_btn_listen_small);
                if(mediaList.get(i).getContentType().contains("image")) {
                    UrlImageViewHelper.setUrlDrawable(mediaImg, mediaList.get(i).getURL());
                }
                // The index is put on the image as well, because the click listener is attached to
                // the image and reads the tag from it.
                mediaImg.setTag(i);
                tr.setTag(i);
                mediaTable.addView(tr);
            }

            mediaTable.setVisibility(View.VISIBLE);
        }else{
            mediaTable.removeAllViews();
            mediaTable.setVisibility(View.GONE);
        }

        // Wires taps on each media picture. Audio and video first stop LibVLC in the background;
        // audio then goes to the activity's player, and video opens through ACTION_VIEW. Any other
        // type opens at once through ACTION_VIEW.
        int count = mediaTable.getChildCount();
        for (int i = 0; i<count; i++) {
            View v = mediaTable.getChildAt(i);

            if (v instanceof TableRow) {

                ImageView imgBtn = (ImageView)v.findViewById(R.id.media_list_cell_pic);

                imgBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        ImageView clickedButton   = (ImageView) arg0;
                        // Index into mediaList, set when the row was built.
                        final int tag = (Integer) clickedButton.getTag();
                        final Intent viewIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(mediaList.get(tag).getURL()));
                        if(mediaList.get(tag).getContentType().contains("audio") || mediaList.get(tag).getContentType().contains("video")){
                            if (mLibVLC != null) {
                                new AsyncTask<Void, Void, Void>(){
                                    ProgressDialog pd;
                                    @Override
                                    protected Void doInBackground(Void... params) {
                                        // Stopping runs off the UI thread, and the progress dialog
                                        // covers the wait.
                                        mLibVLC.stop();
                                        return null;
                                    }

                                    @Override
                                    protected void onPostExecute(Void result) {
                                        super.onPostExecute(result);
                                        pd.dismiss();
                                        // Audio plays inside the app: the player is given the post
                                        // title, then the clip URL, and then slides into view.
                                        if (mediaList.get(tag).getContentType().contains("audio")) {
                                            MetroShareActivity tmpActivity = (MetroShareActivity) getActivity();
                                            tmpActivity.playerProgramsetAs(txt_title.getText().toString());
                                            tmpActivity.playProgram(mediaList.get(tag).getURL());
                                            tmpActivity.slideToPlayer();
                                        } else {
                                            startActivity(viewIntent);
                                        }
                                    }

                                    @Override
                                        protected void onPreExecute() {
                                        super.onPreExecute();
                                        pd = ProgressDialog.show(getActivity(), null, "請稍候", true);
                                    }
                                }.execute();
                            }
                        }
                        else
                            startActivity(viewIntent);
                    }
                });
            }
        }
        // Moves to child 1; GetFeatureListAsyncTask.onPreExecute has already put the switcher back
        // on child 0.
        detailsSwitcher.showNext();
    }

    /**
     * Called by MetroShareActivity through the Callback interface. Unless the activity is heading
     * back to its landing screen, the banner is shown again and the featured post is reloaded.
     */
    @Override
    public void onPublishComplete() {
        MetroShareActivity mMetroShareActivity = (MetroShareActivity) getActivity();
        // A null activity means the fragment is detached, and then nothing is refreshed.
        if(mMetroShareActivity != null && !mMetroShareActivity.back_to_landing){
            bannerLayout.setVisibility(View.VISIBLE);
            banner.setVisibility(View.VISIBLE);
            GetFeatureListAsyncTask featurepostupdate = new GetFeatureListAsyncTask();
            featurepostupdate.execute(new Object[]{null});
        }
    }
    /**
     * Shows the tab bar and hides the main back button, since this is the top screen of the tab.
     */
    @Override
    public void onResume() {
        super.onResume();
        TabsFragment fragment = (TabsFragment) getFragmentManager().findFragmentById(R.id.tabs_fragment);
        fragment.hideTabHost(false);
        getActivity().findViewById(R.id.maintab_back).setVisibility(View.GONE);
    }
    /**
     * Hides the banner while the fragment is not in the foreground; onStart shows it again.
     */
    @Override
    public void onPause() {
        super.onPause();
        bannerLayout.setVisibility(View.GONE);
        banner.setVisibility(View.GONE);
    }
    /**
     * Shows the banner again; onStart runs after the banner is built in onCreateView, so banner is
     * non-null here.
     */
    @Override
    public void onStart() {
        super.onStart();
        bannerLayout.setVisibility(View.VISIBLE);
        banner.setVisibility(View.VISIBLE);
    }
}
