/*
 * Shows the landing page with a banner ad and five section buttons. Each button stores its section
 * number in mode and starts MetroShareActivity with that number in the "mode" extra. This activity
 * then finishes itself.
 */
package com.raltavik.MetroShare;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.LinearLayout;

import com.lorvera.android.view.LorveraInAppBanner;

public class TestingActivity extends Activity {

	View btn_music;
	View btn_replay;
	View btn_talent;
	View btn_life;
	View btn_news;
	
	private LorveraInAppBanner banner;

	int mode = 0; // 1 = news, 2 = music, 3 = life, 4 = talent, 5 = replay
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.landing_page);
		
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		// In landscape the banner only takes half of the screen width
		int t_width = dm.widthPixels;
		if (dm.widthPixels > dm.heightPixels) {
			// For example, 1280x720 gives a 640 px banner, while portrait 720x1280 keeps 720.
			t_width = dm.widthPixels / 2;
		}
		
		LinearLayout bannerLayout = (LinearLayout)  findViewById(R.id.landing_page_ads);
		banner = new LorveraInAppBanner(this, new Handler(),
				t_width, Constants.AD_BANNER_CODE, null);
		banner.setAutoReloadBanner(15000);
		bannerLayout.addView(banner);
		
		btn_music = (View) findViewById(R.id.landing_page_music);
		btn_replay = (View) findViewById(R.id.landing_page_replay);
		btn_talent = (View) findViewById(R.id.landing_page_talent);
		btn_life = (View) findViewById(R.id.landing_page_life);
		btn_news = (View) findViewById(R.id.landing_page_news);

		btn_music.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				TestingActivity.this.mode = 2;
				// Each listener sets the field and then passes it in; startIntentBymode reads only
				// its argument.
				startIntentBymode(mode);

			}

		});

		btn_replay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				TestingActivity.this.mode = 5;
				startIntentBymode(mode);

			}

		});

		btn_life.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				TestingActivity.this.mode = 3;
				startIntentBymode(mode);
			}

		});

		btn_talent.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				TestingActivity.this.mode = 4;
				startIntentBymode(mode);
			}

		});

		btn_news.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				TestingActivity.this.mode = 1;
				startIntentBymode(mode);
			}

		});

	}

	/**
	 * Finishing right after the start removes this activity, so it is not kept underneath
	 * MetroShareActivity.
	 */
	public void startIntentBymode(int t_mode) {
		Intent i = new Intent(this, MetroShareActivity.class);
		i.putExtra("mode", t_mode);
		startActivity(i);
		finish();
	}

}
