/*
 * Shows a WebView sign-in page for the URL in the launching intent's data and ends with a result
 * through one of three paths: a cookie named oauth_token or access_token after a page finishes, a
 * download with a feed content type (its URL plus cookies), or a redirect whose state matches
 * STATE_FEEDLY_AUTHENTICATION and carries a code, which a background task exchanges for an access
 * token. Every path ends in finish(Intent), which adds the launching intent's extras and sets
 * RESULT_OK. The page loader and the token task share the progress bar, so it stays visible while
 * the task runs. Below API 21, CookieSyncManager must be created in onCreate before the lifecycle
 * and page callbacks use it.
 */
package com.lanrelio.audionews.library.openid;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.HttpAuthHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.lanrelio.audionews.library.AppPreferences;
import com.lanrelio.audionews.library.R;
import com.lanrelio.audionews.library.utils.DownloadHelper;
import com.lanrelio.audionews.library.utils.feed.FeedUtils;
import com.lanrelio.library.utils.Utils;

import java.io.IOException;

import org.json.JSONException;

public class OpenIdAuthActivity extends ActionBarActivity {
  private static final String TAG = "OpenIdAuthActivity";

  /**
   * Result keys: EXTRA_URL and EXTRA_COOKIE are set only by the download path, and EXTRA_TOKEN by
   * the cookie path and the token task.
   */
  public static final String EXTRA_URL = "openid.extra.url";
  public static final String EXTRA_COOKIE = "openid.extra.cookie";
  public static final String EXTRA_TOKEN = "openid.extra.token";
  /**
   * Compared case-insensitively with the redirect's state query parameter to recognise the end of
   * the authorization.
   */
  private static final String STATE_FEEDLY_AUTHENTICATION = "state_feedly_authentication";
  /**
   * Null until a code arrives, and reset to null when cancelled; a finished task is kept until a
   * new one replaces it.
   */
  private FeedlyTokenRetrieveAsyncTask asyncTask;

  private static final int PROGRESS_MAX = 110;
  /**
   * Set above the page's 100 so the bar shows that the token exchange is still running after the
   * page itself has finished.
   */
  private static final int PROGRESS_FEEDLY_TOKEN = 110;
  private ProgressBar mProgressBar;

  private WebView mWebview;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // The theme is applied before super.onCreate and setContentView so that the inflated views
    // pick it up.
    final AppPreferences appPrefs = new AppPreferences(getApplicationContext());
    if (appPrefs.isNightModeSelected()) {
      super.setTheme(R.style.Theme_Styled_Dark);
    }

    // Window features must be requested before content is added, so this comes before
    // setContentView.
    requestWindowFeature(Window.FEATURE_PROGRESS);
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_open_id_auth);

    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_container);
    setSupportActionBar(toolbar);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    mWebview = (WebView) findViewById(R.id.act_open_id_webview);
    mProgressBar = (ProgressBar) findViewById(android.R.id.progress);

    // Clients and the download listener are installed before handleIntent starts the first load,
    // so no page event is missed.
    setupWebView();

    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      CookieSyncManager.createInstance(getApplicationContext());
    }

    handleIntent(getIntent());
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    // Cancelling keeps onPostExecute from running, so no result is set on an activity that is
    // already destroyed.
    cancelFeedlyTokenAsynTask();
  }

  @SuppressLint("SetJavaScriptEnabled")
  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  private void setupWebView() {
    mWebview.getSettings().setJavaScriptEnabled(true);
    mWebview.setWebChromeClient(new WebChromeClient() {
      public void onProgressChanged(WebView view, int progress) {
        // The progress meter disappears when the page reaches 100%,
        // but only if the feedly token is not being retrieved
        OpenIdAuthActivity.this.setProgress(progress);
        // Examples: page at 60 gives a visible bar at 60; page at 100 with the task running gives
        // a visible bar at 110; page at 100 with no task hides the bar.
        if (progress < 100 || isFeedlyTokenAsynTaskRunning()) {
          mProgressBar.setVisibility(View.VISIBLE);
        } else if (progress >= 100 && !isFeedlyTokenAsynTaskRunning()) {
          mProgressBar.setVisibility(View.GONE);
        }
        if (progress >= 100 && isFeedlyTokenAsynTaskRunning()) {
          mProgressBar.setProgress(PROGRESS_FEEDLY_TOKEN);
        } else {
          mProgressBar.setProgress(progress);
        }

      }
    });

    mWebview.setWebViewClient(new WebViewClient() {
      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon) {
        OpenIdAuthActivity.this.setTitle(url);
      }

      @Override
      public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // Checked first so a code is caught as soon as the redirect page finishes; the cookie scan
        // below still runs afterwards.
        parseFeedlyUrl(url);

        // Cookies are flushed so that getCookie sees the ones the page just set.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
          CookieSyncManager.getInstance().sync();
        } else {
          CookieManager.getInstance().flush();
        }

        // The cookie string is split at ';' into pairs, each trimmed, then each pair at its first
        // '=' so that a value containing '=' stays whole.
        String cookie = CookieManager.getInstance().getCookie(url);
        if (cookie != null) {
          String[] pairs = cookie.split(";");
          String[] parts;
          for (String pair : pairs) {
            parts = pair.trim().split("=", 2);
            if (parts.length == 2) {
              if (parts[0].equalsIgnoreCase("oauth_token") || parts[0].equalsIgnoreCase("access_token")) {
                Intent result = new Intent();
                result.putExtra(EXTRA_TOKEN, parts[1]);
                finish(result);
              }
            }
          }
        }
      }

      @Override
      public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        // A redirect that fails to load still has its code or error in the failing URL, so it is
        // parsed here too.
        parseFeedlyUrl(failingUrl);
      }

      @Override
      public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        Log.d(TAG, "onReceivedHttpAuthRequest. Host:" + host + ",Realm:" + realm + ",Current URL:" + view.getUrl());
        // Credentials stored in the WebView for this host and realm are reused; without them the
        // default handling applies.
        final String[] usernamePassword = view.getHttpAuthUsernamePassword(host, realm);
        if (usernamePassword != null) {
          handler.proceed(usernamePassword[0], usernamePassword[1]);
        } else {
          super.onReceivedHttpAuthRequest(view, handler, host, realm);
        }
      }

    });

    mWebview.setDownloadListener(new DownloadListener() {
      @Override
      public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        // Only feed content types end the activity; the URL and the session cookie let the caller
        // fetch the feed itself.
        if (Utils.isFeedContentType(mimeType)) {
          String cookie = CookieManager.getInstance().getCookie(url);
          Intent result = new Intent();
          result.putExtra(EXTRA_URL, url);
          result.putExtra(EXTRA_COOKIE, cookie);
          finish(result);
        }
      }
    });
  }

  @Override
  protected void onPause() {
    super.onPause();
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      CookieSyncManager.getInstance().stopSync();
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      CookieSyncManager.getInstance().startSync();
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.openid_activity, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Handle action bar item clicks here.
    int id = item.getItemId();

    if (id == android.R.id.home) {
      NavUtils.navigateUpFromSameTask(this);
      return true;
    }

    if (id == R.id.menu_refresh_openid) {
      this.mWebview.reload();
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void onNewIntent(Intent intent) {
    // Replacing the intent matters because finish(Intent) copies the extras of getIntent().
    setIntent(intent);
    handleIntent(intent);
  }

  private void handleIntent(Intent intent) {
    // With no intent the activity ends without setting a result, so the caller gets
    // RESULT_CANCELED.
    if (intent == null) {
      finish();
      return;
    }
    if (intent.getData() != null) {
      loadUrl(intent.getDataString());
    }
  }

  private void loadUrl(String strUrl) {
    mWebview.loadUrl(strUrl);
  }

  private void finish(Intent result) {
    // The launching intent's extras are added after the EXTRA_ values, so an extra with the same
    // key from the launch overwrites them.
    result.putExtras(getIntent());
    setResult(RESULT_OK, result);
    finish();
  }

  /**
   * Returns true when the URL ends the flow. Example:
   * "...?state=state_feedly_authentication&code=abc" stops loading and starts the task with "abc";
   * "...&error=x" finishes at once with no token.
   */
  private boolean parseFeedlyUrl(String url) {
    if (url != null) {
      final Uri uri = Uri.parse(url);
      // getQueryParameter throws on opaque URIs such as mailto:, so only hierarchical ones are
      // read.
      if (uri.isHierarchical()) {
        final String state = uri.getQueryParameter("state");
        if (state != null && state.equalsIgnoreCase(STATE_FEEDLY_AUTHENTICATION)) {
          String strError = uri.getQueryParameter("error");
          // An error wins over a code when both are present.
          if (strError != null) {
            Intent result = new Intent();
            finish(result);
            return true;
          }
          String strCode = uri.getQueryParameter("code");
          if (strCode != null) {
            mWebview.stopLoading();
            startFeedlyTokenAsynTask(strCode);
            return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * Feedly access token retrieval asyntask handling
   * @param strCode code received from feedly oauth2 operation.
   */
  private void startFeedlyTokenAsynTask(String strCode) {
    // Only one exchange runs at a time; a code that arrives while a task is pending or running is
    // ignored.
    if (asyncTask == null || asyncTask.getStatus() == AsyncTask.Status.FINISHED) {
      asyncTask = new FeedlyTokenRetrieveAsyncTask(this);
      // The code is the format argument of the Feedly token address setting.
      asyncTask.execute(new AppPreferences(getApplicationContext()).getFeedlyTokenUrl(strCode));
    }
  }

  private void cancelFeedlyTokenAsynTask() {
    if (asyncTask != null && asyncTask.getStatus() != AsyncTask.Status.FINISHED) {
      asyncTask.cancel(true);
      asyncTask = null;
    }
  }

  private boolean isFeedlyTokenAsynTaskRunning() {
    // Both PENDING and RUNNING count as running.
    return asyncTask != null && asyncTask.getStatus() != AsyncTask.Status.FINISHED;
  }

  /**
   * Inner class, so it uses the activity's progress bar and finish(Intent) directly.
   */
  private class FeedlyTokenRetrieveAsyncTask extends AsyncTask<String, String, String> {
    private final Context mContext;
    private final DownloadHelper dHelper;

    public FeedlyTokenRetrieveAsyncTask(Context ctx) {
      mContext = ctx;
      dHelper = new DownloadHelper(mContext);
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      // If the page has already completed, the bar jumps straight to the token stage.
      if (mProgressBar.getProgress() >= 100) {
        mProgressBar.setProgress(PROGRESS_FEEDLY_TOKEN);
      }
    }

    @Override
    protected String doInBackground(String... params) {

      String token = null;
      String jsonContent = null;
      try {
        // The token URL is sent as a POST, and the response body is parsed as JSON for the token.
        jsonContent = dHelper.downloadWebContent(params[0], "POST", null);
        token = FeedUtils.parseFeedlyAccessToken(jsonContent);
      } catch (IllegalStateException e) {
        // Every failure is logged and leaves the token null.
        Log.w(TAG, "Cannot retrieve feedly access token", e);
      } catch (IOException e) {
        Log.w(TAG, "Cannot retrieve feedly access token", e);
      } catch (JSONException e) {
        Log.w(TAG, "Cannot retrieve feedly access token", e);
      }
      return token;
    }

    @Override
    protected void onPostExecute(String token) {
      super.onPostExecute(token);
      mProgressBar.setProgress(PROGRESS_FEEDLY_TOKEN);
      Intent result = new Intent();
      // The result is RESULT_OK even when the token is null, so the caller must check EXTRA_TOKEN.
      result.putExtra(EXTRA_TOKEN, token);
      finish(result);
    }
  }
}
