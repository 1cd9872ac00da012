package com.lanrelio.audionews.library.addfeed;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.lanrelio.audionews.library.AppPreferences;
import com.lanrelio.audionews.library.R;

/**
 * Base of the feed catalog screens: a toolbar whose title is a custom view that the fragments
 * write (AbsFeedFragment.customView), and the R.id.content container for the fragment.
 */
public abstract class AbsFeedActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme comes before super.onCreate, so the views are inflated with it.
		if (new AppPreferences(getApplicationContext()).isNightModeSelected()) {
			setTheme(R.style.Theme_Styled_Dark);
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feed);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_container);
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
		TextView customView = new TextView(actionBar.getThemedContext());
		customView.setTextAppearance(actionBar.getThemedContext(),
				R.style.TextAppearance_AppCompat_Widget_ActionBar_Title);
		customView.setSingleLine(true);
		customView.setText(getTitle());
		actionBar.setCustomView(customView);
		actionBar.setDisplayShowCustomEnabled(true);
	}

	/**
	 * The launching intent is handled once the fragments are created and attached.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		handleIntent(getIntent());
	}

	protected abstract void handleIntent(Intent intent);
}
