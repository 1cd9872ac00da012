package com.lanrelio.audionews.library.article;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * This fragment inherit ArticleFragment with the difference that is not an attachable fragment.
 * That means that this headless Fragment creates its views directly instead of finding them in a layout.
 * This fragment is designed to be use in a non visual way and it is not retained across
 * configuration changes.
 * @see android.support.v4.app.Fragment#setRetainInstance(boolean)
 *
 */
@SuppressLint("ValidFragment")
public class UnattachableArticleFragment extends ArticleFragment {

	public static final String FRAG_TAG = "UnattachableArticleFragment";
	protected final static String TAG = "UnattachableArticleFragment";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);			
		//this non visual fragment is not retained across configuration changes
		setRetainInstance(false);
	}	
		
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		//instantiate views directly
		mWebView = new WebView(activity);
		mTvEmpty = new TextView(activity);
		mProgressBar = new ProgressBar(activity);
		
		//Disable the self scroll bar and the horizontal scroll
		mWebView.setVerticalScrollBarEnabled(false);
		mWebView.setHorizontalScrollBarEnabled(false);			
		// Runs after the WebView exists, since it configures that instance.
		configWebViewSettings();
		
		//we have not an attachable fragment that is a no visual fragment so we don't have
		//views to find by Id				
	}
	
	/**
	 * No listener is needed for this non visual fragment.
	 */
	@Override
	protected void castListener(Activity activity) {
	} 
	
	/**
	 * The only way to get loading callbacks, because castListener takes nothing from the activity.
	 */
	public void setOnLoadingProgressListener(
			OnArticleLoadingListener articleLoadingListener) {
		mArticleLoadingListener = articleLoadingListener;
	}
	
	/**
	 * No resource download, JavaScript dialogs or authentication prompt, since there is no visible
	 * UI to host them.
	 */
	@Override
	protected boolean isToDownloadResources() {
		return false;
	}

	@Override
	boolean allowJSDlgs() {
		return false;
	}

	@Override
	boolean askForAuthentication() {
		return false;
	}

	@Override
	protected void setWebViewBackground(int resourceId) {
		//Empty because this class is no visual, cause it should not to manage
		//the visual layout or instantiate one
	}
	
	@Override
	public void changeFontSize(int progress) {
		//Empty because this class is no visual, cause it should not to manage
		//the visual layout or instantiate one
	}

}
