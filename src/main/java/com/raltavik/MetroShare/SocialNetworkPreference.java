/*
 * Builds a settings row in code with an icon, a name and status column, and a login/logout button.
 * Subclasses supply the icon, the name, the login state and the login and logout actions.
 * onCreateView builds the views, keeps the status text and button in fields, then fills them
 * through updateLoginStatus. updateLoginStatus must only be called after onCreateView, because
 * before then those fields are null. Subclasses can call it again after the login state changes.
 */
package com.raltavik.MetroShare;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class SocialNetworkPreference extends Preference {
	private Button mButtonLogin;
	private TextView mTxtName;
	private TextView mTxtStatus;

	public SocialNetworkPreference(Context context) {
		super(context);
	}

	public SocialNetworkPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SocialNetworkPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	protected abstract int getIconResId();

	protected abstract int getNameResId();

	protected abstract boolean isLoggedIn();

	protected abstract void login();

	protected abstract void logout();

	/**
	 * Reads isLoggedIn separately for the text, colour and button label, so all three follow
	 * whatever the subclass reports at this moment.
	 */
	protected final void updateLoginStatus() {
		mTxtStatus.setText(isLoggedIn() ? R.string.logged_in_text
				: R.string.not_logged_in_text);
		mTxtStatus.setTextColor(getContext().getResources().getColor(
				isLoggedIn() ? R.color.logged_in : R.color.logged_out));

		mButtonLogin.setText(isLoggedIn() ? R.string.logout : R.string.login);
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		final int paddingPx = getContext().getResources().getDimensionPixelSize(R.dimen.preference_padding);

		LinearLayout baseFrame = new LinearLayout(getContext());
		baseFrame.setOrientation(LinearLayout.HORIZONTAL);
		baseFrame.setGravity(Gravity.CENTER_VERTICAL);
		baseFrame.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);

		ImageView imgIcon = new ImageView(getContext());
		imgIcon.setImageResource(getIconResId());
		baseFrame.addView(imgIcon);

		LinearLayout textFrame = new LinearLayout(getContext());
		textFrame.setOrientation(LinearLayout.VERTICAL);
		textFrame.setPadding(paddingPx, 0, 0, 0);

		mTxtName = new TextView(getContext());
		mTxtName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		mTxtName.setText(getNameResId());
		textFrame.addView(mTxtName);

		mTxtStatus = new TextView(getContext());
		mTxtStatus.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		textFrame.addView(mTxtStatus);

		// Zero width with weight 1 makes the text column take all the space left over, pushing the
		// button to the right edge.
		LinearLayout.LayoutParams parm = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
		parm.weight = 1f;
		baseFrame.addView(textFrame, parm);

		mButtonLogin = new Button(getContext());
		mButtonLogin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// The button toggles on the current state; any exception from login or logout is
				// printed and swallowed so the click cannot crash the screen. The labels are not
				// refreshed here.
				try {
					if (isLoggedIn())
						logout();
					else
						login();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
		baseFrame.addView(mButtonLogin);

		// Fills the status text and button label once the views exist.
		updateLoginStatus();

		return baseFrame;
	}

}
