/*
 * Shows a news article in a WebView and pulls the article body out of the loaded page by running a
 * JavaScript file read from assets. Control runs from onAttach, which binds preferences and the
 * host activity listener, through onViewCreated and onActivityCreated. It ends in loadWebView,
 * which waits until the views, listener, article URL and, below KitKat, the JS handler all exist.
 * When progress reaches 100, injectJS returns the extracted HTML to onJSFinish in one of three
 * ways, chosen by API level: an evaluateJavascript callback, a JavaScript interface relayed
 * through a Handler, or an intercepted prompt. showGenericHTMLPage renders prebuilt HTML without
 * extraction, and stopLoading detaches both clients and blanks the view.
 */
package com.lanrelio.audionews.library.article;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanrelio.audionews.library.AppPreferences;
import com.lanrelio.audionews.library.R;
import com.lanrelio.audionews.library.db.INewsArticle;
import com.lanrelio.audionews.library.utils.HtmlHelper;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Fragment that displays a news article in a WebView. It also resets the WebView to a blank page when loading stops
 * or the fragment is destroyed.
 */
@SuppressLint("SetJavaScriptEnabled")
public class ArticleFragment extends Fragment {

  /**
   * Percent values: on API 14+ they go straight to setTextZoom, and on older APIs each one selects
   * the matching TextSize constant in changeFontSize.
   */
  private static final int FONT_SIZE_SMALLEST = 50;

  public static final int FONT_SIZE_SMALLER = 75;

  public static final int FONT_SIZE_NORMAL = 100;

  public static final int FONT_SIZE_LARGER = 150;

  public static final int FONT_SIZE_LARGEST = 200;

  /**
   * Used for logging only; FRAG_TAG holds the same text but is the key for FragmentManager
   * lookups.
   */
  protected static final String TAG = "ArticleFragment";

  protected static final String FRAG_TAG = "ArticleFragment";

  /**
   * Page scripts reach the bridge object as window.JSInterface under this name, and the same text
   * prefixes the prompt messages that carry extraction results.
   */
  private static final String JS_INTERFACE = "JSInterface";

  /**
   * A prompt message such as "JSInterface:true" is treated as an extraction result, and the text
   * after the prefix is parsed as the error-page flag.
   */
  private static final String JS_PROMPT_PREFIX = JS_INTERFACE + ":";

  /**
   * Loaded to reset the view; the progress and resource checks ignore a page at this URL.
   */
  public static final String BLANK_PAGE = "about:blank";

  /**
   * The host activity must implement this; castListener throws at attach time if it does not.
   */
  public static interface OnArticleLoadingListener {

    void onProgress(ArticleFragment artFrag, int progress);

    void onError(ArticleFragment artFrag);

    void onTitleDetected(ArticleFragment artFrag, String title);

    /**
     * In this class isFromCache is always false, and articlebody is the raw extraction result as
     * it comes back from the script.
     */
    void onFinish(ArticleFragment artFrag, String articlebody, boolean isFromCache, boolean isError);

  }

  /**
   * The static/global JS code to extract HTML content from a News article
   */
  private static String JS_CODE = null;

  /**
   * Set in onAttach and cleared in onDetach; every call site checks for null, so callbacks
   * arriving after detach are dropped.
   */
  OnArticleLoadingListener mArticleLoadingListener = null;

  /**
   * The News Article
   */
  private INewsArticle mArticle;

  /**
   * The handler of JS calls
   */
  private JSHandler mJSHandler;

  /**
   * These views are assigned in onViewCreated; the null check on mWebView guards most methods, and
   * mTvEmpty and mProgressBar are assumed non-null whenever it is set.
   */
  WebView mWebView;

  TextView mTvEmpty;

  ProgressBar mProgressBar;

  /**
   * The last text passed to selectText; the chrome client in showGenericHTMLPage reapplies it once
   * a page reaches 100%. Null means no highlight.
   */
  private String currentTextSelected = null;

  /**
   * Built in onAttach; onViewCreated and configWebViewSettings read it, so they depend on attach
   * having already run.
   */
  AppPreferences appPrefs;

  public ArticleFragment() {
  }

  /**
   * Reuses the fragment registered under FRAG_TAG or makes a new one. In both cases it replaces
   * the R.id.article container, allowing the commit even after the host state has been saved.
   */
  public static ArticleFragment findOrCreateRetainFragment(FragmentManager fm) {
    ArticleFragment artFrag = (ArticleFragment) fm.findFragmentByTag(FRAG_TAG);
    if (artFrag == null) {
      artFrag = new ArticleFragment();
    }
    fm.beginTransaction().replace(R.id.article, artFrag, FRAG_TAG).commitAllowingStateLoss();
    return artFrag;
  }

  /**
   * Rejects outputs that mean "nothing extracted". evaluateJavascript returns JSON text, so a null
   * result arrives as "null" and an empty string arrives as two quote characters. For example, "
   * null " trims to "null" and gives false, while a quoted HTML fragment gives true.
   */
  public static boolean isValidJSResult(String result) {
    result = StringUtils.trimToEmpty(result);
    return !StringUtils.isEmpty(result) && !StringUtils.equals(result, "null") && !StringUtils.equals(result, "\"\"")
        && !StringUtils.equals(result, "\"");
  }

  /**
   * Double-checked lazy load of assets/js/extract.js. If an IOException occurs, JS_CODE stays
   * null, so this call returns null and the next call tries the read again; injectJS treats null
   * as an error.
   */
  public static String getJSCode(Resources res) {
    // Get Javascript Code to extract article from HTML page. It's cached globally.
    if (JS_CODE == null) {
      synchronized (ArticleFragment.class) {
        if (JS_CODE == null) {
          try {
            InputStream is = res.getAssets().open("js/extract.js");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            JS_CODE = new String(buffer);
          } catch (IOException e) {
            Log.e(TAG, "Cannot get JS code to inject", e);
          }
        }
      }
    }
    return JS_CODE;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.frag_article_content, null);
  }

  /**
   * Runs after onAttach, so appPrefs is available. The stored font size falls back to
   * FONT_SIZE_NORMAL and is applied before any page is loaded.
   */
  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  @SuppressLint("NewApi")
  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // Find views
    mWebView = (WebView) view.findViewById(R.id.webview);
    mTvEmpty = (TextView) view.findViewById(R.id.webview_empty);
    mProgressBar = (ProgressBar) view.findViewById(android.R.id.progress);

    // Set WebView configuration values
    configWebViewSettings();

    // Set font size to webview
    changeFontSize(appPrefs.getArticleFontSize(FONT_SIZE_NORMAL));

  }

  /**
   * Below KitKat, loadWebView refuses to load without mJSHandler, so the handler is created here
   * before the load. The interface is registered only for JELLY_BEAN_MR1 up to KitKat; older
   * versions use the prompt route.
   */
  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // Reset the webview background to its default (black or white)
    setWebViewBackground();

    // Add handler for JS
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
      mJSHandler = new JSHandler(this);
      // Before JELLY_BEAN_MR1 every public method of an injected object is reachable from page scripts,
      // so older versions return the extracted HTML through a JS prompt instead
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
        mWebView.addJavascriptInterface(new MyJavaScriptInterface(mJSHandler), JS_INTERFACE);
      }
    }

    // Load web page with Article link
    loadWebView();
  }

  /**
   * Preferences come from the application context. castListener throws if the activity does not
   * implement OnArticleLoadingListener.
   */
  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    appPrefs = new AppPreferences(getActivity().getApplicationContext());
    castListener(activity);
  }

  /**
   * Clearing the listener drops late callbacks. Below KitKat the bridge is removed and the
   * handler's weak reference is cleared, so any queued extraction message is logged and ignored.
   */
  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  @SuppressLint("NewApi")
  @Override
  public void onDetach() {
    super.onDetach();
    mArticleLoadingListener = null;
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && mWebView != null)
        mWebView.removeJavascriptInterface(JS_INTERFACE);
      if (mJSHandler != null) {
        mJSHandler.releaseReferences();
        mJSHandler = null;
      }
    }
  }

  /**
   * stopLoading detaches both clients and blanks the page, so no progress or injection callbacks
   * reach a destroyed fragment.
   */
  @Override
  public void onDestroy() {
    super.onDestroy();
    stopLoading();
  }

  /**
   * Rethrows with a message naming the activity, which makes a wrong host easy to spot.
   */
  protected void castListener(Activity activity) {
    try {
      mArticleLoadingListener = (OnArticleLoadingListener) activity;
    } catch (ClassCastException e) {
      throw new ClassCastException(activity.toString() + " must implement OnArticleLoadingListener");
    }
  }

  /**
   * These settings apply to every page shown here. Cached copies win over the network, and below
   * JELLY_BEAN_MR2 the app cache size comes from preferences.
   */
  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  @SuppressLint("NewApi")
  protected void configWebViewSettings() {
    WebSettings settings = mWebView.getSettings();

    settings.setLoadsImagesAutomatically(true);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      /* Turn on the auto-resize so that a full screen width page won't be cut-off */
      settings.setUseWideViewPort(true);
      settings.setLoadWithOverviewMode(true);
    }
    settings.setDomStorageEnabled(true);
    settings.setJavaScriptEnabled(true); // NOSONAR
    settings.setJavaScriptCanOpenWindowsAutomatically(false);

    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
      settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
      settings.setAppCacheMaxSize(appPrefs.getHttpCacheSize());
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      mWebView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
    }

    settings.setAllowFileAccess(true);
    settings.setAppCacheEnabled(true);
    // Cached resources are used even when they have expired; the network is used only when nothing
    // is cached.
    settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
  }

  public INewsArticle getArticle() {
    return mArticle;
  }

  /**
   * If the views or listener don't exist yet, loadWebView does nothing, and onActivityCreated
   * loads the stored article later.
   */
  public void displayArticle(INewsArticle article) {
    this.mArticle = article;
    loadWebView();
  }

  /**
   * The clients are detached before stopping so that the stop and the blank-page load trigger no
   * progress updates or JS injection. Ends with the empty text shown and the progress bar hidden.
   */
  public void stopLoading() {
    // Try to reset progress counters to 0 and stop the webview
    if (mWebView != null) {
      mWebView.setWebViewClient(null);
      mWebView.setWebChromeClient(null);
      mWebView.stopLoading();
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
        mWebView.clearView();
      } else {
        mWebView.loadUrl(BLANK_PAGE);
      }
      mWebView.destroyDrawingCache();
      mTvEmpty.setVisibility(View.VISIBLE);
      mProgressBar.setProgress(100);
      mProgressBar.setVisibility(View.GONE);
    }
  }

  /**
   * True only strictly between 0 and 100; both a fresh view at 0 and a finished page at 100 count
   * as not loading.
   */
  public boolean isLoading() {
    return mWebView != null && mWebView.getProgress() > 0 && mWebView.getProgress() < 100;
  }

  /**
   * Highlights strText in the page using one of three strategies chosen by API level; null clears
   * the highlight. It is synchronized because the chrome client also calls it when a page
   * finishes.
   */
  @SuppressLint("NewApi")
  public synchronized void selectText(String strText) {
    currentTextSelected = strText;
    if (mWebView != null) {
      Log.d(TAG, "Going select text:" + strText);
      // Below Honeycomb with an unfocused view this test fails, and control falls to the next
      // branch, which is also true on those versions, so the JavaScript search is used instead.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB && mWebView.isFocused()) {
        try { // Call Android Java-level code
          Method method = WebView.class.getDeclaredMethod("setFindIsUp", Boolean.TYPE);
          // To turn off highlighting, clear the "Find/Find up" matches
          if (strText == null) {
            mWebView.clearMatches();
          } else {
            if (method != null) {
              method.invoke(mWebView, true);
            }
            mWebView.findAll(strText);
          }
        } catch (Exception ex) {
          Log.w(TAG, "Webview select/find feature (setFindIsUp) not supported!");
        }
      } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
        // Call plain Javascript
        // To turn off highlighting, clear user's selected text
        mWebView.loadUrl("javascript:(function(){self.getSelection().empty();})();");
        if (strText != null) {
          // Escape the text so it can be embedded in a JS string literal
          strText = strText.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r");
          // Searches forward first. If nothing is found, it searches backwards and keeps repeating
          // the backward search until it fails, leaving the earliest match selected.
          mWebView
              .loadUrl("javascript:(function(){var str=\"" + strText + "\"; var strFound=self.find(str); if (!strFound) {strFound=self.find(str,0,1);while (self.find(str,0,1)) continue;} })();");
        }
      } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
        // Call Android JELLY_BEAN-level codes
        // Will not support backwards direction
        mWebView.clearMatches();
        if (strText != null)
          mWebView.findAllAsync(strText);
      }
    }
  }

  /**
   * On API 14+ the value is used directly as a zoom percent, even when it matches no constant. For
   * example, 125 falls to default: TextSize.NORMAL on old APIs but setTextZoom(125) on newer ones.
   */
  @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
  public void changeFontSize(int size) {
    if (mWebView != null) {
      final WebSettings settings = mWebView.getSettings();
      switch (size) {
      case FONT_SIZE_LARGEST: if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
          settings.setTextSize(WebSettings.TextSize.LARGEST); else
              settings.setTextZoom(size); break;
      case FONT_SIZE_LARGER: if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
          settings.setTextSize(WebSettings.TextSize.LARGER); else
              settings.setTextZoom(size); break;
      case FONT_SIZE_SMALLER: if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
          settings.setTextSize(WebSettings.TextSize.SMALLER); else
              settings.setTextZoom(size); break;
      case FONT_SIZE_SMALLEST: if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
          settings.setTextSize(WebSettings.TextSize.SMALLEST); else
              settings.setTextZoom(size); break;
        default: if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
          settings.setTextSize(WebSettings.TextSize.NORMAL); else
              settings.setTextZoom(size); break;
      }
    }
  }

  /**
   * Shows a page with only the generic contentBody (parameter).
   * @param title The title
   * @param pubTime The publication time
   * @param imgURL A image URL
   * @param contentBody The generic body content
   */
  public void showGenericHTMLPage(String title, long pubTime, String imgURL, List<String> contentBody) {
    if (mWebView != null) {
      if (contentBody.isEmpty()) {
        Log.d(TAG, "Article body is empty!");
        if (mArticleLoadingListener != null)
          mArticleLoadingListener.onError(this);
      } else {
        // Stop any other background loading of other webpage
        stopLoading();

        // Reset the webview background to its default (black or white)
        setWebViewBackground();

        boolean isNightModeSelected = appPrefs.isNightModeSelected();

        // The image URL is passed only when preferences allow image downloads; otherwise the page
        // is built without it.
        String htmlData = HtmlHelper.getHtmlPage(title, pubTime, appPrefs.isToDownloadImages() ? imgURL : null, contentBody, isNightModeSelected);

        mWebView.setWebViewClient(null);
        // Replaces MyWebChromeClient for this page, so reaching 100% reapplies the selection
        // instead of injecting the extraction script.
        mWebView.setWebChromeClient(new WebChromeClient() {
          // Maintain current text selection
          @Override
          public void onProgressChanged(WebView view, int progress) {
            if (progress < 100)
              return;
            if (currentTextSelected != null) {
              selectText(currentTextSelected);
            }
          }
        });

        // Show the WebView
        mProgressBar.setVisibility(View.GONE);
        // stopLoading just made the empty text visible, so it is hidden again here.
        mTvEmpty.setVisibility(View.GONE);
        // Display it
        mWebView.loadDataWithBaseURL(null, htmlData, "text/html", Xml.Encoding.UTF_8.toString(), null);
      }
    }
  }

  /**
   * Loads a URL into a WebView, cancelling other loads if necessary.
   */
  void loadWebView() {
    if (mWebView != null && mArticleLoadingListener != null && mArticle != null && mArticle.getURL() != null
        && (mJSHandler != null || Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)) {

      // Stop any previous web page loading
      stopLoading();

      Log.d(TAG, "loadWebView(): Loading WebPage. URL:" + mArticle.getURL() + ", Article already has body:"
          + mArticle.hasBody());

      final WebSettings settings = mWebView.getSettings();

      // Follows the "show original page" preference. When it is off, network images are blocked
      // and MyWebViewClient intercepts requests other than the page URL.
      boolean downloadResources = isToDownloadResources();

      if (downloadResources) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
          settings.setPluginState(WebSettings.PluginState.ON_DEMAND);
        }
        settings.setBlockNetworkImage(false);
        // Set the webview background
        setWebViewBackground(android.R.color.background_light);
      } else {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
          settings.setPluginState(WebSettings.PluginState.OFF);
        }
        settings.setBlockNetworkImage(true); // NOSONAR
      }

      // Page dialogs are allowed only when the original page is shown; otherwise they are answered
      // silently.
      boolean allowJSDlgs = allowJSDlgs();

      // Pass content to webview
      final MyWebViewClient webViewClient = new MyWebViewClient(downloadResources, mArticle.getURL(),
          askForAuthentication());
      mWebView.setWebViewClient(webViewClient);
      mWebView.setWebChromeClient(
          new MyWebChromeClient(webViewClient, allowJSDlgs, allowJSDlgs, allowJSDlgs));

      // Show the WebView
      mProgressBar.setVisibility(View.VISIBLE);
      mProgressBar.setProgress(0);
      mTvEmpty.setVisibility(View.GONE);

      // Load the article page
      mWebView.loadUrl(mArticle.getURL());
    } else if (mWebView != null) {
      stopLoading();
    }
  }

  /**
   * Package-private hooks that a subclass in this package can override; askForAuthentication
   * always returns true here.
   */
  boolean isToDownloadResources() {
    return appPrefs.isToShowArticleOriginalPage();
  }

  boolean allowJSDlgs() {
    return isToDownloadResources();
  }

  boolean askForAuthentication() {
    return true;
  }

  /**
   * Night mode chooses the dark material background and otherwise the light one.
   */
  void setWebViewBackground() {
    if (appPrefs.isNightModeSelected()) {
      setWebViewBackground(R.color.background_material_dark);
    } else {
      setWebViewBackground(R.color.background_material_light);
    }
  }

  void setWebViewBackground(int colorID) {
    mWebView.setBackgroundColor(getResources().getColor(colorID));
  }

  /**
   * An invalid result is still forwarded when the view is gone or progress has reached 100. For
   * example, "null" at 80% is dropped, while "null" at 100% reaches onFinish.
   */
  void onJSFinish(String htmlContent, boolean isErrorPage) {
    Log.d(TAG, "onJSFinish. HTML Content is:" + htmlContent);
    // Send the WebView content when it is valid or when the page has finished loading
    if (mArticleLoadingListener != null
        && (isValidJSResult(htmlContent) || mWebView == null || mWebView.getProgress() >= 100)) {
      mArticleLoadingListener.onFinish(this, htmlContent, false, isErrorPage);
    }
  }

  /**
   * Runs the extraction script and routes the value to onJSFinish in one of three ways, chosen by
   * API level. A missing script reports onError.
   */
  @TargetApi(Build.VERSION_CODES.KITKAT)
  @SuppressLint("NewApi")
  private void injectJS(WebView view, final boolean isErrorPage) {
    Log.d(TAG, "Injecting Javascript code to extract HTML...");

    String jsCode = getJSCode(getResources());

    if (jsCode == null) {
      if (mArticleLoadingListener != null)
        mArticleLoadingListener.onError(this);
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      // The value of the script's last expression, the extract() call, becomes the callback value
      // on the UI thread.
      view.evaluateJavascript(jsCode + " extract();", new ValueCallback<String>() {

        @Override
        public void onReceiveValue(String value) {
          onJSFinish(value, isErrorPage);
        }

      });
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
      // Passes the extracted HTML into showHtmlBody on the bridge object. That call arrives off
      // the UI thread, so it is relayed through JSHandler.
      String evaluateJS = "javascript:" + jsCode + ";javascript:window.JSInterface.showHtmlBody(" + isErrorPage
          + ",extract());";
      view.loadUrl(evaluateJS);
    } else {
      // The prompt message carries the prefix plus "true" or "false", and the default value
      // carries the HTML; onJsPrompt intercepts it.
      String evaluateJS = "javascript:" + jsCode + ";prompt('" + JS_PROMPT_PREFIX + isErrorPage
          + "',extract());";
      view.loadUrl(evaluateJS);
    }
  }

  /**
   * Static and holding a weak reference, so queued messages don't keep the fragment alive. It is
   * created in onActivityCreated, so it is bound to the main looper and handleMessage runs on the
   * UI thread.
   */
  private static class JSHandler extends Handler {

    private final WeakReference<ArticleFragment> mRefFrag;

    JSHandler(ArticleFragment artFrag) {
      mRefFrag = new WeakReference<>(artFrag);
    }

    @Override
    public void handleMessage(Message msg) {
      final ArticleFragment artFrag = mRefFrag.get();
      // msg.obj must be an Object[] holding the Boolean error flag and then the HTML String, as
      // built by showHtmlBody.
      if (artFrag != null && msg.obj instanceof Object[]) {
        Object[] data = (Object[]) msg.obj;
        artFrag.onJSFinish((String) data[1], (Boolean) data[0]);
      } else {
        Log.w(TAG, "Cannot call onJSFinish because there isn't a valid (non null) ArticleFragment reference");
      }
    }

    /**
     * Called from onDetach; later messages find no fragment and are only logged.
     */
    public void releaseReferences() {
      mRefFrag.clear();
    }

  }

  /**
   * Javascript interface to make calls from JS code.
   */
  private final class MyJavaScriptInterface {

    /**
     * The Handler that showHtmlBody posts to; onActivityCreated passes the fragment's JSHandler.
     */
    private final Handler mHandler;

    MyJavaScriptInterface(Handler handler) {
      mHandler = handler;
    }

    @JavascriptInterface
    @SuppressWarnings("unused")
    public void showHtmlBody(boolean isErrorPage, String html) {
      Log.d(TAG, "Javascript code executed. Returning HTML body...");
      // Since JS code is executed in another thread, it needs to switch to UI thread to call onJSFinish
      Message msg = mHandler.obtainMessage();
      msg.obj = new Object[] {
        isErrorPage, html
      };
      if (!mHandler.sendMessage(msg)) {
        Log.w(TAG, "Handler failed to send a message");
      }
    }

  }

  /**
   * Web chrome client to receive updates about WebView progress and webpage title and avoid alerts.
   */
  protected class MyWebChromeClient extends WebChromeClient {

    /**
     * Read at 100% progress to learn whether the main page failed to load.
     */
    private final MyWebViewClient webViewClient;

    private final boolean allowJsAlert;

    private final boolean allowJsConfirm;

    private final boolean allowJsPrompt;

    public MyWebChromeClient(MyWebViewClient webViewClient, boolean allowJsAlert, boolean allowJsConfirm,
        boolean allowJsPrompt) {
      this.webViewClient = webViewClient;
      this.allowJsAlert = allowJsAlert;
      this.allowJsConfirm = allowJsConfirm;
      this.allowJsPrompt = allowJsPrompt;
    }

    /**
     * Updates the progress bar and the listener on every change; at 100% it also starts
     * extraction.
     */
    @Override
    public void onProgressChanged(WebView view, int progress) {
      Log.d(TAG, "OnProgress:" + progress);
      mProgressBar.setProgress(progress);
      if (progress >= 100)
        mProgressBar.setVisibility(View.GONE);
      else
        mProgressBar.setVisibility(View.VISIBLE);

      if (mArticleLoadingListener != null) {
        mArticleLoadingListener.onProgress(ArticleFragment.this, progress);
      }

      // Extract the article once the page is fully loaded
      if (progress >= 100 && !TextUtils.equals(BLANK_PAGE, view.getUrl()))
        injectJS(view, webViewClient != null && webViewClient.isErrorPage());

    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
      if (mArticleLoadingListener != null)
        mArticleLoadingListener.onTitleDetected(ArticleFragment.this, title);
    }

    @Override
    public void onReachedMaxAppCacheSize(long requiredStorage, long quota, WebStorage.QuotaUpdater quotaUpdater) {
      // Grants twice the requested amount; for example, a request for 4 MB sets the quota to 8 MB.
      Log.d(TAG, "onReachedMaxAppCacheSize: totalUsedQuota. Needed:" + requiredStorage);
      quotaUpdater.updateQuota(requiredStorage * 2);
    }

    /**
     * A console error mentioning showHtmlBody means the bridge call failed, so the listener's
     * onError is called.
     */
    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
      Log.e(TAG, "onConsoleMessage:" + consoleMessage.message());
      if (consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.ERROR && consoleMessage.message() != null
          && consoleMessage.message().contains("showHtmlBody")) {
        Log.e(TAG, "Cannot inject 'showHtmlBody' javascript function");
        if (mArticleLoadingListener != null)
          mArticleLoadingListener.onError(ArticleFragment.this);
      }
      return super.onConsoleMessage(consoleMessage);
    }

    /**
     * When dialogs are disallowed, the alert is confirmed without any UI, so the page script
     * continues.
     */
    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
      Log.d(TAG, "onJsAlert. Msg" + message);
      if (!allowJsAlert) {
        result.confirm();
        return true;
      } else {
        return super.onJsAlert(view, url, message, result);
      }
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
      Log.d(TAG, "onJsConfirm. Msg" + message);
      // When dialogs are disallowed, confirm() is answered as accepted.
      if (!allowJsConfirm) {
        result.confirm();
        return true;
      } else {
        return super.onJsAlert(view, url, message, result);
      }
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
      Log.d(TAG, "onJsPrompt. Msg" + message);
      // Checked before allowJsPrompt, so extraction results arrive even when dialogs are blocked.
      // For example, a message ending in "false" with HTML as the default value calls
      // onJSFinish(html, false).
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 && message != null
          && message.startsWith(JS_PROMPT_PREFIX)) {
        result.confirm();
        onJSFinish(defaultValue, Boolean.parseBoolean(message.substring(JS_PROMPT_PREFIX.length())));
        return true;
      }
      if (!allowJsPrompt) {
        // Cancelling makes the page's prompt() return null.
        result.cancel();
        return true;
      } else {
        return super.onJsAlert(view, url, message, result);
      }
    }

  }

  /**
   * Holds the state for one load: the current page URL, the error flag, and whether requests other
   * than the page URL are blocked.
   */
  private class MyWebViewClient extends WebViewClient {

    private boolean hasErrors = false;

    /**
     * Volatile because shouldInterceptRequest runs on a background thread while onPageStarted
     * writes the field on the UI thread.
     */
    private volatile String currentPageURL;

    private final boolean downloadResources;

    private final boolean handleAuthentication;

    public MyWebViewClient(boolean downloadResources, String artURL, boolean handleAuthentication) {
      this.downloadResources = downloadResources;
      this.handleAuthentication = handleAuthentication;
    }

    public boolean isErrorPage() {
      return hasErrors;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      Log.d(TAG, "shouldOverrideUrlLoading called. URL: " + url);
      return super.shouldOverrideUrlLoading(view, url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
      Log.d(TAG, "onPageStarted called. URL: " + url);
      super.onPageStarted(view, url, favicon);

      // Reset errors
      if (currentPageURL == null || !TextUtils.equals(currentPageURL, url)) {
        currentPageURL = url;
        hasErrors = false;
      }
    }

    @Override
    public void onLoadResource(WebView view, String url) {
      Log.d(TAG, "onLoadResource called. URL: " + url + ", Current Page URL:" + currentPageURL);

      // Block if not to download resources
      // And block resources that does not belong to the current page
      if (!downloadResources && currentPageURL != null && !TextUtils.equals(BLANK_PAGE, currentPageURL)
          && !TextUtils.equals(currentPageURL, url)) {
        view.getSettings().setBlockNetworkLoads(true);
      } else {
        view.getSettings().setBlockNetworkLoads(false);
      }

      super.onLoadResource(view, url);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @SuppressLint("NewApi")
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
      String url = null;
      if (request.getUrl() != null) {
        url = request.getUrl().toString();
      }
      // Covers API 21+, where the URL comes from the request object.
      Log.d(TAG, "shouldInterceptRequest called. URL: " + url + ", Current Page URL:" + currentPageURL);
      // On API 21+ a blocked request gets the same empty response as below; otherwise the call
      // goes through the default handling.
      return !isToInterceptRequest(view, url) ? super.shouldInterceptRequest(view, request)
          : new WebResourceResponse("", "", null);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @SuppressWarnings("deprecation")
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
      // Covers the older String-URL overload with the same blocking rule.
      Log.d(TAG, "shouldInterceptRequest called. URL: " + url + ", Current Page URL:" + currentPageURL);
      return isToInterceptRequest(view, url) ? new WebResourceResponse("", "", null)
          : super.shouldInterceptRequest(view, url);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
      super.onReceivedError(view, errorCode, description, failingUrl);
      Log.d(
          TAG,
          "onReceivedError: News Page cannot be load. ErrorCode:" + errorCode + ",Description:" + description
              + ",FailingUrl:" + failingUrl + ",IsCurrentPage?:" + failingUrl.equals(currentPageURL));
      // Only failures of the current main page set the flag; errors on other resources and on the
      // blank page are ignored.
      if (!TextUtils.equals(BLANK_PAGE, failingUrl) && TextUtils.equals(failingUrl, currentPageURL)) {
        hasErrors = true;
      }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
      super.onPageFinished(view, url);
      Log.d(
          TAG,
          "onPageFinished called. URL: " + url + ", Progress: " + mWebView.getProgress() + ",IsCurrentPage?:"
              + url.equals(currentPageURL) + ", hasErrors:" + hasErrors);
    }

    /**
     * Uses the stored HTTP auth credentials of the WebView, when available, to answer an authentication request.
     */
    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
      Log.d(TAG, "onReceivedHttpAuthRequest. Host:" + host + ",Realm:" + realm + ",Current URL:" + currentPageURL);
      // When handling is on and the WebView has stored credentials for this host and realm, they
      // are used; otherwise default handling cancels the request.
      if (handleAuthentication) {
        String[] usernamePassword = view.getHttpAuthUsernamePassword(host, realm);
        if (usernamePassword != null) {
          handler.proceed(usernamePassword[0], usernamePassword[1]);
          return;
        }
      }
      super.onReceivedHttpAuthRequest(view, handler, host, realm);
    }

    /**
     * True only when downloads are off, a real page has started, and the URL differs from it. For
     * example, an image on another host is blocked, the page URL itself passes, and everything
     * passes before onPageStarted.
     */
    private boolean isToInterceptRequest(WebView view, String url) {
      // Block if not to download resources
      // And block resources that does not belong to the current page
      return !downloadResources && currentPageURL != null && !TextUtils.equals(BLANK_PAGE, currentPageURL)
          && !TextUtils.equals(currentPageURL, url);
    }

  }

}
