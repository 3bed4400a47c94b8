/*
 * Fetches a list of news categories and a sponsor archive list in the background and shows each as
 * rows in its own table, with a banner view above them. onCreateView builds the views and the
 * banner, registers the fragment with the hosting MetroShareActivity as its news sub-category
 * callback, and starts GetNewsCatAsyncTask. onPublishComplete starts the same task again. The task
 * fills cat_list and currItem, then onPostExecute rebuilds both tables from them through
 * createTable and createTable2. Tapping a row adds a detail fragment into the tab_1 container, and
 * lifecycle callbacks toggle the banner's visibility.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.lorvera.android.view.LorveraInAppBanner;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class NewsCategoryFragement extends Fragment implements MetroShareActivity.Callback {

    /**
     * The task replaces this list wholesale rather than appending to it. Row tags are indexes into
     * it, so the rows must be rebuilt whenever it changes.
     */
    List<NewsCatItem> cat_list = new ArrayList<NewsCatItem>();
    TableLayout contentTable, dynamiccontentTable;
    private LorveraInAppBanner banner;
    LinearLayout bannerLayout;
    TextView txt_title;
    /**
     * Holds the first entry of the sponsor archive result, or null when the handler returned no
     * list; in that case createTable2 leaves its table empty.
     */
    ProgramArchieveSponsorCatItem currItem;

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // The banner is made INVISIBLE rather than GONE here, so it keeps its layout space while
        // the fragment is hidden.
        if (hidden) {
            banner.setVisibility(View.INVISIBLE);
        } else {
            banner.setVisibility(View.VISIBLE);
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        Utils.ac_neilson_code("News_SubCat_Layer", getActivity());

        // start inflate view
        View view = inflater.inflate(R.layout.news_cat_list, container, false);

        // set background
        view.setBackgroundDrawable(Utils.NewGradient(
                Constants.tabbar_content_bg_start_color,
                Constants.tabbar_content_bg_end_color, 0xFFF9EB, 0.0f));

        txt_title = (TextView) view.findViewById(R.id.news_cat_list_title);
        txt_title.setBackgroundDrawable(Utils.NewGradient(
                Constants.news_title_bar_end_color,
                Constants.news_title_bar_end_color,
                Constants.title_bar_stroke_color_code,
                Constants.title_bar_gradient_corners));

        // get user's screen resolution to calculate banner layout size
        DisplayMetrics displaySize = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay()
                .getMetrics(displaySize);
        int bannerWidth = displaySize.widthPixels;
        // In landscape the banner gets half the screen width, in portrait the full width: a
        // 1920x1080 display gives 960 pixels, while 1080x1920 gives 1080.
        if (displaySize.widthPixels > displaySize.heightPixels)
            bannerWidth = displaySize.widthPixels / 2;
        bannerLayout = (LinearLayout) view.findViewById(R.id.banner_layout);
        // init banner
        banner = new LorveraInAppBanner(getActivity(), new Handler(), bannerWidth,
                Constants.AD_BANNER_CODE, null);
        // Set the interval for auto banner reload to 15 seconds
        banner.setAutoReloadBanner(15 * 1000);
        bannerLayout.addView(banner);

        // get table layout
        contentTable = (TableLayout) view
                .findViewById(R.id.news_cat_list_table);
        dynamiccontentTable = (TableLayout) view
                .findViewById(R.id.news_dynamic_list_table);
        // set activity callback
        MetroShareActivity mMetroShareActivity = (MetroShareActivity) getActivity();
        // The cast requires the host activity to be MetroShareActivity. Registering lets that
        // activity call onPublishComplete on this fragment.
        mMetroShareActivity.setNewsSubCatCallback(this);

        // start async task to retrieve data
        GetNewsCatAsyncTask updateNewsCat = new GetNewsCatAsyncTask();
        // The single null argument is ignored by doInBackground.
        updateNewsCat.execute(new Object[] { null });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Hide the back button on the title bar
        if (getActivity() != null) {
            getActivity().findViewById(R.id.maintab_back)
                    .setVisibility(View.GONE);
        }
        // TabsFragment handle the hide / show of tabhost
        TabsFragment fragment = ((TabsFragment) getFragmentManager()
                .findFragmentById(R.id.tabs_fragment));
        // We will show the tab bar
        fragment.hideTabHost(false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pause hides the banner and its container, and onStart shows them again. A row tap in
        // createTable also hides them, and they stay hidden until the next start or
        // onPublishComplete.
        bannerLayout.setVisibility(View.GONE);
        banner.setVisibility(View.GONE);
    }

    @Override
    public void onStart() {
        super.onStart();
        bannerLayout.setVisibility(View.VISIBLE);
        banner.setVisibility(View.VISIBLE);
    }

    public void createTable2() {
        // Old rows are cleared before the early return, so a missing or empty sponsor list leaves
        // the table empty instead of showing stale rows.
        dynamiccontentTable.removeAllViews();

        LayoutInflater inflater = getActivity().getLayoutInflater();

        if (currItem == null || currItem.getList() == null
                || currItem.getList().isEmpty()) {
            return;
        }
        for (int i = 0; i < currItem.getList().size(); i++) {
            // contentTable only supplies layout params here, because attach is false; the row is
            // actually added to dynamiccontentTable below.
            TableRow tr = (TableRow) inflater.inflate(R.layout.news_cat_list_cell,
                    contentTable, false);
            TextView lbl_title = (TextView) tr
                    .findViewById(R.id.news_cat_list_cell_title);
            ImageView img_icon = (ImageView) tr
                    .findViewById(R.id.news_cat_list_cell_icon);

            // A null thumbnail leaves the icon's visibility as inflated, an empty one hides it,
            // and any other value is loaded as an image URL.
            if (currItem.getList().get(i).getThumbnail() != null) {
                if (currItem.getList().get(i).getThumbnail().length() != 0) {
                    UrlImageViewHelper.setUrlDrawable(img_icon,
                            currItem.getList().get(i).getThumbnail());
                    img_icon.setVisibility(View.VISIBLE);
                } else {
                    img_icon.setVisibility(View.GONE);
                }
            }
            lbl_title.setText(currItem.getList().get(i).getTitle());
            // Selecting the label is what lets a TextView with marquee ellipsizing scroll its
            // text.
            lbl_title.setSelected(true);

            // The tag stores the list index that onClick reads back to find the tapped entry; for
            // example, the third row carries tag 2.
            tr.setTag(i);
            dynamiccontentTable.addView(tr);
        }

        int count = dynamiccontentTable.getChildCount();
        // Listeners are attached in a second pass over the table's children. Every child was added
        // as a TableRow above, so the instanceof check passes for each one.
        for (int i = 0; i < count; i++) {
            View v = dynamiccontentTable.getChildAt(i);
            if (v instanceof TableRow) {
                v.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg) {
                        TableRow clickedButton = (TableRow) arg;
                        final int tag = (Integer) clickedButton.getTag();
                        FragmentManager fm = getFragmentManager();
                        ReplaySponsorDetailsFragment tmpFragment = new ReplaySponsorDetailsFragment();
                        // The detail fragment receives the entry's URL, its title and mode 1
                        // before the transaction commits.
                        tmpFragment.getURl(currItem.getList().get(tag).getUrl(),
                                currItem.getList().get(tag).getTitle());
                        tmpFragment.getMode(1);
                        // add, not replace, stacks the new fragment in tab_1 under the tag "1"
                        // over whatever is already there. No back-stack entry is recorded.
                        fm.beginTransaction()
                                .add(R.id.tab_1, tmpFragment, "1").commit();
                    }
                });
            }
        }
    }

    public void createTable() {
        // Clearing first means a null or empty cat_list shows no rows rather than the previous
        // ones.
        contentTable.removeAllViews();

        LayoutInflater inflater = getActivity().getLayoutInflater();

        if (cat_list == null || cat_list.isEmpty()) {
            return;
        }
        for (int i = 0; i < cat_list.size(); i++) {
            TableRow tr = (TableRow) inflater.inflate(R.layout.news_cat_list_cell,
                    contentTable, false);
            TextView lbl_title = (TextView) tr
                    .findViewById(R.id.news_cat_list_cell_title);
            lbl_title.setText(cat_list.get(i).getName());
            ImageView img_icon = (ImageView) tr
                    .findViewById(R.id.news_cat_list_cell_icon);
            // Unlike createTable2, the icon is always shown here and the thumbnail is passed on
            // unchecked.
            img_icon.setVisibility(View.VISIBLE);
            UrlImageViewHelper.setUrlDrawable(img_icon, cat_list.get(i)
                    .getThumbnail());
            tr.setTag(i);
            contentTable.addView(tr);
        }

        int count = contentTable.getChildCount();
        for (int i = 0; i < count; i++) {
            final View v = contentTable.getChildAt(i);
            if (v instanceof TableRow) {
                v.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg) {
                        TableRow clickedButton = (TableRow) arg;
                        final int tag = (Integer) clickedButton.getTag();

                        // The code is lower-cased before each substring test, so "Finance_HK"
                        // matches. The tests are separate ifs, so a code such as "localfinance"
                        // triggers both the News_Finance and the News_Local calls.
                        if (cat_list.get(tag).getCode().toLowerCase()
                                .contains("finance")) {
                            Utils.ac_neilson_code("News_Finance",
                                    getActivity());
                        }
                        if (cat_list.get(tag).getCode().toLowerCase()
                                .contains("local")) {
                            Utils.ac_neilson_code("News_Local",
                                    getActivity());
                        }
                        if (cat_list.get(tag).getCode().toLowerCase()
                                .contains("china")) {
                            Utils.ac_neilson_code("News_China",
                                    getActivity());
                        }
                        if (cat_list.get(tag).getCode().toLowerCase()
                                .contains("international")) {
                            Utils.ac_neilson_code("News_International",
                                    getActivity());
                        }
                        FragmentManager fm = getFragmentManager();
                        NewsListsFragement tmpFragment = new NewsListsFragement();
                        tmpFragment.getNewsCat(cat_list.get(tag).getCode());
                        tmpFragment.getNewTitle(cat_list.get(tag).getName());
                        // hide banner
                        bannerLayout.setVisibility(View.GONE);
                        banner.setVisibility(View.GONE);
                        fm.beginTransaction()
                                .add(R.id.tab_1, tmpFragment, "1").commit();

                    }
                });
            }
        }
    }

    @Override
    public void onPublishComplete() {
        // The callback can arrive after the fragment has been detached. getActivity is then null,
        // so the task and its progress dialog could not be created.
        if (getActivity() == null) return;
        // start async task to retrieve data
        GetNewsCatAsyncTask updateNewsCat = new GetNewsCatAsyncTask();
        updateNewsCat.execute(new Object[] { null });
        bannerLayout.setVisibility(View.VISIBLE);
        banner.setVisibility(View.VISIBLE);
    }

    /**
     * All three generic types are Object and unused: results travel through the fragment's fields,
     * not through the return value.
     */
    private class GetNewsCatAsyncTask extends AsyncTask<Object, Object, Object> {
        ProgressDialog pd;

        @Override
        protected Object doInBackground(Object... arg0) {
            GetNewsCatXMLHandler updatesession = new GetNewsCatXMLHandler();
            GetProgramArchieveSponsorXMLHandler updatedynamicsession = new GetProgramArchieveSponsorXMLHandler();
            try {
                // Both requests run one after the other on the background thread; the sponsor
                // request is made with NEWS_TABCODE.
                updatesession.GetNewsCatPostHandler();
                updatedynamicsession
                        .GetSponsorArchivePostHandler(Constants.NEWS_TABCODE);
                // Store the retrieved list in cat_list
                cat_list = updatesession.getResultList();
                if (updatedynamicsession.getResultList() == null) {
                    currItem = null;
                } else {
                    // Only the first element of the sponsor result list is kept; any others are
                    // dropped.
                    currItem = updatedynamicsession
                            .getResultList().get(0);
                }

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);

            // The dialog is dismissed before the activity check, so it does not stay on screen if
            // the fragment was detached.
            pd.dismiss();
            // If the fragment has been detached while loading, the fetched data is kept but the
            // tables are not rebuilt.
            if (getActivity() == null) return;
            // recreate table
            createTable();
            createTable2();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before doInBackground and shows a modal indeterminate progress
            // dialog, the final true argument. onPostExecute dismisses it.
            pd = ProgressDialog.show(getActivity(), "提示", "資料下載中，請稍候", true);
        }

    }
}
