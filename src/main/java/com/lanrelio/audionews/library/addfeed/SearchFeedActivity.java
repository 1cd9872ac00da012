/*
 * Hosts a SearchFeedFragment and feeds it search queries. onCreate reuses the fragment found by
 * tag or adds a new one. From HONEYCOMB on, the action bar SearchView sends each text change and
 * each submit to searchByQueryString. Older versions use onSearchRequested, whose ACTION_SEARCH
 * intents arrive through onNewIntent and handleIntent. On destroy, the fragment's loaders are
 * cancelled, and if it reports changed data a reload-feeds intent is broadcast locally.
 */
package com.lanrelio.audionews.library.addfeed;

import android.annotation.SuppressLint;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NavUtils;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import com.lanrelio.audionews.library.AudioNewsActivity;
import com.lanrelio.audionews.library.MyApp;
import com.lanrelio.audionews.library.R;

public class SearchFeedActivity extends AbsFeedActivity {
	
	private static final String TAG = "SearchFeedActivity";
	
	private SearchFeedFragment mSearchFeedFragment;

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// Looking up by tag first means a fragment restored by the FragmentManager after
		// recreation is reused and not added a second time.
		mSearchFeedFragment = (SearchFeedFragment)getSupportFragmentManager().findFragmentByTag(SearchFeedFragment.TAG);
		if(mSearchFeedFragment == null){
			mSearchFeedFragment = new SearchFeedFragment();
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.add(R.id.content, mSearchFeedFragment, SearchFeedFragment.TAG);
			// commitAllowingStateLoss does not throw if the activity state has already been saved.
			ft.commitAllowingStateLoss();
		}
	}
	
    @Override
    public void onDestroy(){
        if(mSearchFeedFragment != null){
              // Loaders are cancelled before super.onDestroy runs.
              mSearchFeedFragment.cancelLoaders();
        }
        super.onDestroy();
        // search end the app must reload feeds
        if(mSearchFeedFragment != null && mSearchFeedFragment.dataChanged()){
            Intent i = ((MyApp)getApplication()).getMainActivityIntent();
            i.setAction(AudioNewsActivity.ACTION_RELOAD_FEEDS);
            LocalBroadcastManager.getInstance(this).sendBroadcast(i);
        }
       
    }		

	@SuppressLint("NewApi")
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.search_feed_activity, menu);
		super.onCreateOptionsMenu(menu);
		
		MenuItem searchMenuItem = menu.findItem(R.id.menu_search);
		// SearchView is used only from HONEYCOMB on. Below that, onSearchRequested opens the
		// system search UI, and a false return is only logged.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			final SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
			SearchView searchView = (SearchView)MenuItemCompat.getActionView(searchMenuItem);
			searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
			searchView.setQueryHint(getString(R.string.search_feed_hint));
			searchView.setIconifiedByDefault(false);
			searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener(){

				@Override
				public boolean onQueryTextSubmit(String query) {
					Log.d(TAG, "onQueryTextSubmit: "+query);
					// The second argument is true for a submitted query and false for each text
					// change.
					mSearchFeedFragment.searchByQueryString(query, true);
					return true;
				}

				@Override
				public boolean onQueryTextChange(String newText) {
					Log.d(TAG, "onQueryTextChange: "+newText);
					mSearchFeedFragment.searchByQueryString(newText, false);
					return true;
				}
				
			});
		    searchView.performClick();
			// Expands the search item at once, so the query field is open when the menu appears.
			MenuItemCompat.expandActionView(searchMenuItem);
		}else if(!onSearchRequested()){
	        Log.e(TAG, "onSearchRequested fail!");
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == android.R.id.home) {
			// This is called when the Home (Up) button is pressed in the action bar.
			// Use NavUtils in the Support Package to ensure proper handling of Up.
			NavUtils.navigateUpFromSameTask(this);
		} else if (itemId == R.id.menu_search) {
			// From HONEYCOMB on, the expanded SearchView handles this item, so only older versions
			// call onSearchRequested. The item is still passed to super in both cases.
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB && !onSearchRequested()){
		        Log.e(TAG, "onSearchRequested fail!");
			}
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onKeyDown (int keyCode, KeyEvent event){
		boolean flag = false;
		// The search key is consumed on every version, even though on HONEYCOMB and later it
		// triggers nothing here.
		if(keyCode == KeyEvent.KEYCODE_SEARCH){
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB && !onSearchRequested()){
		        Log.e(TAG, "onSearchRequested fail!");
			}
			flag = true;
		}else{
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}
	
    @Override
    protected void onNewIntent(final Intent intent) {
    	// Replaces the stored intent so that later getIntent calls return the newest search.
    	setIntent(intent);
    	handleIntent(intent);
    }
    
	@Override
	protected void handleIntent(final Intent intent) {
		if(intent != null){
			final String strAction = intent.getAction();
			Log.d(TAG, "handleIntent action:"+strAction+" receive!");
			
			if(Intent.ACTION_SEARCH.equals(strAction)){
				final String query = intent.getStringExtra(SearchManager.QUERY);
				// A missing or empty query is logged and ignored.
				if(query != null && query.length() > 0){
					mSearchFeedFragment.searchByQueryString(query, true);
				}else{
					Log.i(TAG, "Invalid ACTION_SEARCH extra SearchManager.QUERY value.");
				}
			}
		}
	}		
	
}
