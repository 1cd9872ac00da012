/*
 * Static helpers for Android apps. They check whether strings parse as numbers, build and classify
 * URLs as feeds or news by scheme, pattern or MIME type, and scan text for words, punctuation and
 * script-like fragments. They also read assets and raw resources, query device, storage and memory
 * figures, and build locales, localized resources, URIs and intents. The text methods share
 * patterns and word lists that are compiled once at class load. Several public methods hand off to
 * a private or longer overload, such as addLocationToUrl, getLocale and getRateIntent. Where the
 * platform API differs, Build.VERSION.SDK_INT decides which call runs.
 */
package com.lanrelio.library.utils;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.util.InetAddressUtils;
import org.apache.http.message.BasicNameValuePair;

/**
 * Only static members are declared, and the private constructor below keeps the class from being
 * instantiated.
 */
public final class Utils {

    /**
     * Log tag used by getMD5EncryptedString.
     */
    private static final String TAG = "Utils";
    /**
     * Scheme prefix that resIdToUri joins with the package name and FORESLASH to form a resource
     * URI.
     */
    public static final String ANDROID_RESOURCE = "android.resource://";
    public static final String FORESLASH = "/";
    /**
     * Regex character class used as the split delimiter in getLocale, so both "pt_BR" and "pt-BR"
     * split into language and country.
     */
    private static final String LOCALE_DELIMITER = "[_-]";
    private static final String[] FEED_SCHEMAS = new String[]{
            "itpc", "pcast", "feed", "rss"
    };
    private static final Pattern[] FEED_PATTERNS = new Pattern[]{
            Pattern.compile(".*xml", Pattern.CASE_INSENSITIVE),
            Pattern.compile(".*rss", Pattern.CASE_INSENSITIVE),
            Pattern.compile(".*feed.*", Pattern.CASE_INSENSITIVE),
            Pattern.compile(".*podcast.*", Pattern.CASE_INSENSITIVE),
            Pattern.compile(".*rss.*", Pattern.CASE_INSENSITIVE)
    };
    // Known mime type on the web for rss feed
    private static final String[] FEED_MIME_TYPES = new String[]{
            "text/xml",
            "application/xml",
            "application/rss+xml",
            "application/atom+xml",
            "application/rdf+xml",
    };
    // Known mime type on the web for text news
    private static final String[] TEXT_NEWS_MIME_TYPES = new String[]{
            "text/plain",
            "text/rtf",
            "text/html",
            "text/markdown"
    };
    /**
     * Only ASCII letters count as word characters, so accented letters neither form nor extend a
     * word here.
     */
    private static final Pattern PATTERN_WORDS = Pattern.compile("[a-zA-Z]+", Pattern.CASE_INSENSITIVE);
    private static final Pattern PATTERN_ALPHANUMERIC = Pattern.compile("[a-zA-Z0-9]+", Pattern.CASE_INSENSITIVE);
    /**
     * Matches "window.", "document." or "this." at a word boundary when an identifier start
     * character follows, e.g. "document.title".
     */
    private static final Pattern PATTERN_JS_VAR_ACCESS = Pattern.compile("\\b(window|document|this)\\.[A-Za-z_$]");
    /**
     * Matches a "$" at the start or after whitespace that is followed by "." or "(". The lookahead
     * does not consume that character, as in "$(" or " $.ajax".
     */
    private static final Pattern PATTERN_JS_SELECTOR = Pattern.compile("(\\s|^)\\$(?=\\.|\\()");
    /**
     * Matches ".length", ".nodeName" or ".nodeValue" ending at a word boundary, so ".lengthy" does
     * not match.
     */
    private static final Pattern PATTERN_JS_SUPPORTED_PROP = Pattern.compile("\\.(length|node(Name|Value))\\b");
    /**
     * A listed method name counts only when an opening parenthesis directly follows it, e.g.
     * ".push(".
     */
    private static final Pattern PATTERN_JS_SUPPORTED_METHOD = Pattern.compile("\\.(getAttribute|push|getElementById|getElementsByClassName|log|setTimeout|setInterval)(?=\\()");
    /**
     * One match covers a whole run of sentence-ending marks, so "?!" or "..." is found as a single
     * unit.
     */
    private static final Pattern PATTERN_PONCTUATION_PARAGRAPH = Pattern.compile("[.!?]+");


    private Utils() {
    }

    /**
     * The parse result is thrown away and only success matters. Values outside -32768..32767 such
     * as "40000", surrounding spaces and null all throw NumberFormatException and give false.
     */
    public static boolean isParsableToShort(String strNum) {
        try {
            Short.parseShort(strNum);
        } catch (NumberFormatException nfe) {
            return false;
        }
        return true;
    }

    /**
     * getIntProperty relies on this check before calling Integer.parseInt. "+5" and "-12" pass,
     * while "1.0", " 1" and null give false.
     */
    public static boolean isParsableToInt(String strNum) {
        try {
            Integer.parseInt(strNum);
        } catch (NumberFormatException nfe) {
            return false;
        }
        return true;
    }

    /**
     * Same check against the long range, so "9999999999" passes here but fails isParsableToInt.
     */
    public static boolean isParsableToLong(String strNum) {
        try {
            Long.parseLong(strNum);
        } catch (NumberFormatException nfe) {
            return false;
        }
        return true;
    }

    public static boolean isParsableToBoolean(String strNum) {
        try {
            Boolean.parseBoolean(strNum);
        } catch (NumberFormatException nfe) {
            return false;
        }
        return true;
    }

    /**
     * Form encoding as UTF-8, so a space becomes "+" and "/" becomes "%2F": "a b/c" becomes
     * "a+b%2Fc". If the charset were rejected, the input would come back unchanged.
     */
    public static String encodeURL(String strUrl) {
        try {
            return URLEncoder.encode(strUrl, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return strUrl;
        }
    }

    /** The string representation of an url. */
    private static String urlPattern = "((https?|ftp|gopher|telnet|file|Unsure|http):((//)|(\\\\))+[\\w\\d:#@%/;$()~_?\\+-=\\\\\\.&]*)";
    /** The precompiled pattern of an url. */
    public static final Pattern PATTERN_URL = Pattern.compile(urlPattern, Pattern.CASE_INSENSITIVE);


    /**
     * Convert html to plain text
     * @param htmlStr
     * @return
     */
    public static String htmlToText(String htmlStr) {
        // Html.fromHtml parses tags and entities into styled text, and toString() drops the
        // styling, so "<b>a&amp;b</b>" yields "a&b".
        return Html.fromHtml(htmlStr).toString();
    }

    /**
     * Wraps the single name/value pair in a list so the private overload can do the joining and
     * encoding.
     */
    public static String addLocationToUrl(String url, String strParamName,String strParamValue) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair(strParamName, strParamValue));
        return addLocationToUrl(url, params);
    }

    private static String addLocationToUrl(String url, List<NameValuePair> params) {
        if (!url.contains("?"))
            url += "?";
        else if (!url.endsWith("?"))
            url += "&";
        // Parameters are form-encoded as UTF-8 and appended after the "?", or after an "&" when
        // the url already has a query.
        String paramString = URLEncodedUtils.format(params, "utf-8");
        url += paramString;
        return url;
    }

    /**
     * Check if URL seem to be feed URL
     * @param strUrl
     * @return
     */
    public static boolean isFeedUrl(String strUrl) {
        // A null URL gives false. The scheme test runs first because it is a cheap list lookup,
        // and the patterns are tried only if it fails.
        if (strUrl != null) {
            final Uri uri = Uri.parse(strUrl);
            if (Arrays.asList(FEED_SCHEMAS).contains(uri.getScheme())) {
                return true;
            }

            for (Pattern p : FEED_PATTERNS) {
                if (p.matcher(strUrl).find()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Exact, case-sensitive match against the list, so a header value with parameters such as
     * "text/xml; charset=utf-8" does not match.
     */
    public static boolean isFeedContentType(String mimeType) {
        return (mimeType != null && Arrays.asList(FEED_MIME_TYPES).contains(mimeType));
    }

    /**
     * Same exact-match rule as isFeedContentType, but against the plain-text, HTML, RTF and
     * Markdown types.
     */
    public static boolean isNewsContentType(String mimeType) {
        return (mimeType != null && Arrays.asList(TEXT_NEWS_MIME_TYPES).contains(mimeType));
    }

    /**
     * Guess the mime type from the file extension of the URL
     * @param strUrl
     * @return
     */
    public static String getMimeType(String strUrl) {
        // Returns null when the URL is null, when no extension can be taken from it, or when
        // MimeTypeMap knows no type for that extension.
        String type = null;
        if (strUrl != null) {
            String extension = MimeTypeMap.getFileExtensionFromUrl(strUrl);
            if (extension != null) {
                MimeTypeMap mime = MimeTypeMap.getSingleton();
                type = mime.getMimeTypeFromExtension(extension);
            }
        }
        return type;
    }

    public static boolean hasExtension(String strUrl, String strExtensionStartWithDot) {

        if (strUrl != null) {
            String extension = MimeTypeMap.getFileExtensionFromUrl(strUrl);
            // The extension comes without its dot. This is a substring test on it, not an equality
            // test.
            return (("." + extension).contains(strExtensionStartWithDot));
        } else {
            return false;
        }
    }

    /**
     * Return the first non-loopback IPv4 address of the device, or null
     * @return
     */
    public static String getIPAddress() {
        try {
            // Interfaces and their addresses are walked in enumeration order, and the first
            // non-loopback address whose text form is IPv4 wins. IPv6 addresses are skipped, and a
            // SocketException ends the search with null.
            for (Enumeration en = NetworkInterface.getNetworkInterfaces();
                 en.hasMoreElements(); ) {
                NetworkInterface intf = (NetworkInterface) en.nextElement();
                for (Enumeration enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = (InetAddress) enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        String ipv4 = inetAddress.getHostAddress();
                        if (InetAddressUtils.isIPv4Address(ipv4))
                            return ipv4;
                    }
                }
            }
        } catch (SocketException ex) {

        }
        return null;
    }

    /**
     * Format an int as a dotted IPv4 address, most significant byte first
     * @param i
     * @return
     */
    public static String intToIp(int i) {
        return ((i >> 24) & 0xFF) + "." +
                ((i >> 16) & 0xFF) + "." +
                ((i >> 8) & 0xFF) + "." +
                (i & 0xFF);
    }

    /**
     * True as soon as any word is a substring of the paragraph. An empty words array gives false.
     */
    public static boolean containsText(String paragraph, String[] words) {
        boolean ret = false;
        for (String s : words) {
            if (paragraph.contains(s)) {
                ret = true;
                break;
            }
        }
        return ret;
    }

    /**
     * Counts non-overlapping occurrences for each word and sums them. The search resumes after the
     * end of each hit, so "aa" in "aaaa" counts 2, not 3.
     */
    public static int containsTextOccurrences(String paragraph, String[] words) {
        int iOccurrences = 0;
        for (String s : words) {
            for (int lastIndex = 0; lastIndex != -1; ) {
                lastIndex = paragraph.indexOf(s, lastIndex);
                if (lastIndex != -1) {
                    iOccurrences++;
                    lastIndex += s.length();
                }
            }
        }
        return iOccurrences;
    }

    /**
     * True if the paragraph begins with any of the words. An empty array gives false.
     */
    public static boolean startWithText(String paragraph, String[] words) {
        boolean ret = false;
        for (String s : words) {
            if (paragraph.startsWith(s)) {
                ret = true;
                break;
            }
        }
        return ret;
    }

    public static String[] getWords(String text) {
        return getWords(text, 0);
    }

    /**
     * The split limit is maxWords. With 0, trailing empty pieces are dropped: "  Hi, you there!"
     * gives ["Hi","you","there"]. With 2, the second piece keeps the rest: ["Hi","you there!"].
     */
    public static String[] getWords(String text, int maxWords) {
        // Runs of other characters separate the runs of letters; those before the first word are
        // dropped first, so that no empty piece leads.
        return text.replaceFirst("^[^a-zA-Z]+", "").split("[^a-zA-Z]+", maxWords);
    }

    /**
     * Returns the start index of the maxWord-th word, or -1 when maxWord is 0 or below or the text
     * has fewer words. For "Hello big world" and 2 it returns 6.
     */
    public static int getLastWordPosition(String text, int maxWord) {
        Matcher m = PATTERN_WORDS.matcher(text);
        int i;
        // The bound is tested before find(), so the matcher stops on the maxWord-th word and
        // m.start() still refers to it.
        for (i = 0; i < maxWord && m.find(); i++) {
        }
        return (i > 0 && i == maxWord) ? m.start() : -1;
    }

    /**
     * Returns the index just after the first run of ".", "!" or "?" at or after startPos, or -1 if
     * there is none. For "Hi!! Yo." and 0 it returns 4.
     */
    public static int getFirstPonctuationParagraphPosition(String paragraph, int startPos) {
        int iRet = -1;
        // Matcher.find(int) throws when the index is negative or beyond the length, so the range
        // is checked first.
        if (paragraph != null && startPos >= 0 && startPos <= paragraph.length()) {
            Matcher m = PATTERN_PONCTUATION_PARAGRAPH.matcher(paragraph);
            if (m.find(startPos)) {
                iRet = m.end();
            }
        }
        return iRet;
    }

    /**
     * Concatenate all matches of the pattern, then return the first match in that result
     * @param src      source to match characters from
     * @param myPattern pattern to compile
     * @return
     */
    public static String getMatchedCharacters(String src, Pattern myPattern) {
        // Example: with [0-9]+ on "a1b22", the matches "1" and "22" join into "122". Matching
        // again on that string returns "122", so separate matches come back fused.
        Matcher matcher = myPattern.matcher(src);
        String tmpString = "";
        while (matcher.find()) {
            tmpString += matcher.group(0);
        }
        // With no match at all the joined string is empty and null is returned.
        if (!TextUtils.isEmpty(tmpString)) {
            matcher = myPattern.matcher(tmpString);
            if (matcher.find())
                return matcher.group(0);
            else
                return null;
        }
        return null;
    }

    /**
     * True if at least one ASCII letter appears anywhere in the paragraph.
     */
    public static boolean hasWords(String paragraph) {
        Matcher matcher = PATTERN_WORDS.matcher(paragraph);
        return matcher.find();
    }

    /**
     * True if any ASCII letter or digit appears anywhere.
     */
    public static boolean hasAlphanumeric(String paragraph) {
        Matcher matcher = PATTERN_ALPHANUMERIC.matcher(paragraph);
        return matcher.find();
    }

    /**
     * The four patterns are tried in order and the first hit decides, so later patterns run only
     * when the earlier ones found nothing.
     */
    public static boolean isJSCode(String paragraph) {
        boolean bRet = false;
        Matcher matcher = PATTERN_JS_VAR_ACCESS.matcher(paragraph);
        if (matcher.find())
            bRet = true;
        else {
            matcher = PATTERN_JS_SELECTOR.matcher(paragraph);
            if (matcher.find())
                bRet = true;
            else {
                matcher = PATTERN_JS_SUPPORTED_PROP.matcher(paragraph);
                if (matcher.find())
                    bRet = true;
                else {
                    matcher = PATTERN_JS_SUPPORTED_METHOD.matcher(paragraph);
                    bRet = matcher.find();
                }
            }
        }
        return bRet;
    }

    /**
     * Each match of PATTERN_URL is replaced by an empty string, and the spaces around it stay.
     */
    public static String removeUrl(String commentstr) {
        final Matcher matcher = PATTERN_URL.matcher(commentstr);
        return matcher.replaceAll("");
    }

    /**
     * A missing MD5 provider is logged and gives null.
     */
    public static String getMD5EncryptedString(String encTarget) {
        MessageDigest mdEnc = null;
        try {
            mdEnc = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            Log.w(TAG, "Exception while encrypting to md5", e);
            return null;
        }
        // getBytes() uses the platform default charset, so the digest of non-ASCII text depends on
        // it.
        mdEnc.update(encTarget.getBytes());
        // Signum 1 makes the digest a positive number, so the hex text never starts with a minus
        // sign.
        return new BigInteger(1, mdEnc.digest()).toString(16);
    }

    /**
     * Get the content of an asset file
     * @param ctx
     * @param strAssert
     * @return
     * @throws IOException
     */
    public static String getAssertContent(Context ctx,String strAssert) throws IOException {

        // Each line gets "\n" appended, so "\r\n" endings become "\n" and the result ends with a
        // newline even when the asset does not.
        StringBuilder buf=new StringBuilder();
        InputStream json=ctx.getAssets().open(strAssert);
        BufferedReader in=
                new BufferedReader(new InputStreamReader(json));
        String str;
        while ((str=in.readLine()) != null) {
            buf.append(str).append("\n");
        }
        in.close();
        return buf.toString();
    }

    /**
     * Get the content of Raw File
     * @param ctx: context
     * @param  resRaw : R -> raw -> file
     * @return str: String content
     * @throws IOException
     */
    public static String getRawContent(Context ctx,int resRaw) throws IOException {

        StringBuilder buf=new StringBuilder();
        // Same line-by-line reading as getAssertContent, but from a raw resource. The reader uses
        // the platform default charset.
        InputStream json=ctx.getResources().openRawResource(resRaw);
        BufferedReader in=
                new BufferedReader(new InputStreamReader(json));
        String str;
        while ((str=in.readLine()) != null) {
            buf.append(str).append("\n");
        }
        in.close();
        return buf.toString();
    }

    /**
     * Return the display size in pixels
     *
     * @param act
     * @return
     */
    public static Point getWindowSize(Activity act) {
        // Width and height in pixels come from the activity's resource display metrics.
        DisplayMetrics metrics = act.getResources().getDisplayMetrics();
        Point p = new Point();
        p.set(metrics.widthPixels, metrics.heightPixels);
        return p;
    }

    @SuppressLint("NewApi")
    public static boolean isExternalStorageRemovable() {
        // Before Gingerbread the platform call is unavailable and the storage is reported as
        // removable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            return Environment.isExternalStorageRemovable();
        }
        return true;
    }

    @SuppressLint("NewApi")
    public static int getBitmapSize(Bitmap bitmap) {
        // Before Honeycomb MR1 the size is computed as row bytes times height, which is the byte
        // count of the pixel buffer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            return bitmap.getByteCount();
        }
        // Pre HC-MR1
        return bitmap.getRowBytes() * bitmap.getHeight();
    }

    /**
     * Check how much usable space is available at a given path.
     * @param path The path to check
     * @return The space available in bytes
     */
    @SuppressLint("NewApi")
    public static long getUsableSpace(File path) {
        // On Gingerbread and later File.getUsableSpace answers directly. Otherwise StatFs
        // multiplies block size by available blocks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            return path.getUsableSpace();
        }
        final StatFs stats = new StatFs(path.getPath());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return stats.getBlockSizeLong() * stats.getAvailableBlocksLong();
        }
        // Both values are cast to long before multiplying, so the byte count is computed in long
        // arithmetic.
        return (long) stats.getBlockSize() * (long) stats.getAvailableBlocks();
    }

    public static int getMemoryClass(Context context) {
        // Per-app heap limit in megabytes as reported by ActivityManager.
        return ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
    }

    private static boolean hasExternalCacheDir() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
    }

    public static File getExternalCacheDir(Context context) {
        // From Froyo on the context supplies the external cache directory itself.
        if (hasExternalCacheDir()) {
            return context.getExternalCacheDir();
        }
        // Before Froyo we need to construct the external cache dir ourselves
        final File extDir = Environment.getExternalStorageDirectory();
        if (extDir != null) {
            // Builds "<external storage>/Android/data/<package>/cache/". Null comes back only when
            // external storage has no directory.
            String resources = "/Android/data/" + context.getPackageName() + "/cache/";
            return new File(extDir.getPath() + resources);
        }
        return null;
    }

    /**
     * Return Locale from String
     * @param strLang :language string like en -- fr
     * @return
     */
    public static Locale getLocale(String strLang) {

        // Splits on "_" or "-", e.g. "en" or "pt-BR".
        return getLocale(strLang,LOCALE_DELIMITER);
    }

    private static Locale getLocale(String strLang,String strDelimiter) {

        Locale l=null;

        if(strLang !=null && strDelimiter!=null)
        {
            // A limit of 3 keeps any further delimiters in the variant: "zh_CN_x_y" gives language
            // "zh", country "CN" and variant "x_y". A null input or delimiter gives null.
            String[] localeParts = strLang.split(strDelimiter, 3);

            if(localeParts.length==1)
                l = new Locale(localeParts[0]);
            else if(localeParts.length==2)
                l = new Locale(localeParts[0], localeParts[1]);
            else if(localeParts.length==3)
                l = new Locale(localeParts[0], localeParts[1], localeParts[2]);
        }

        return l;
    }

    /**
     * Return string from language,country,variant
     * @param language
     * @param country
     * @param variant
     * @return
     */
    public static String getLocale(String language,String country,String variant)
    {
        // Locale.toString joins the non-empty parts with "_", so ("fr","CA","") gives "fr_CA".
        return new Locale(language,country,variant).toString();
    }

    /**
     * return Locale resources
     * @param wm: WindowManager
     * @param ctx: context
     * @param locale:  the Locale
     * @return
     */
    public static Resources getLocaleResources(WindowManager wm,Context ctx, Locale locale)
    {
        DisplayMetrics dm = new DisplayMetrics();
        // Fills the metrics from the default display and hands them to the Context overload.
        wm.getDefaultDisplay().getMetrics(dm);
        return getLocaleResources(ctx,locale,dm);
    }

    /**
     * return Locale resources
     * @param ctx: context
     * @param dm:  the DisplayMetrics
     * @param locale:  the Locale
     * @return
     */
    public static Resources getLocaleResources(Context ctx,Locale locale,DisplayMetrics dm)
    {

        // The configuration is copied, so setting the locale changes only the new Resources and
        // not the context's own configuration.
        Configuration confTmp = new Configuration(ctx.getResources().getConfiguration());
        confTmp.locale=locale;
        return new Resources(ctx.getAssets(),dm,confTmp );

    }

    /**
     * Build an android.resource:// URI for a resource id of this package
     * @param ctx
     * @param resId
     * @return
     */
    public static Uri resIdToUri(Context ctx,int resId
    ) {
        return Uri.parse(ANDROID_RESOURCE + ctx.getPackageName()
                + FORESLASH + resId);
    }



    public static Intent getRateIntent(Context ctx)
    {
        // Builds the rate intent for the calling app's own package.
        return getRateIntent(ctx, ctx.getPackageName());
    }

    /**
     * Build an intent opening the market page of the given package
     * @return
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static Intent getRateIntent(Context ctx,String packageName){
        Intent rateIntent = new Intent(Intent.ACTION_VIEW);
        rateIntent.setData(Uri.parse("market://details?id=" + packageName));

        // On Lollipop and later the market page opens as its own document. Earlier versions use
        // the older flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            rateIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        } else {
            //noinspection deprecation
            rateIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        }

        return rateIntent;
    }

    /**
     * Check if there is an activity able to handle the given intent
     * @param ctx
     * @param intent
     * @return
     */
    public static boolean isIntentSafe(Context ctx,Intent intent) {
        final PackageManager packageManager = ctx.getPackageManager();
        // Flags 0 asks for all matching activities, and one match is enough for true.
        List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, 0);
        return  activities.size() > 0;

    }

    /**
     * Resolve the file path of a content URI
     * @param ctx
     * @param contentUri
     * @return
     */
    public static String getRealPathFromURI(Context ctx,Uri contentUri) {
        Cursor cursor = null;
        try {
            String[] proj = { MediaStore.Images.Media.DATA };
            // Reads the DATA column from the first row of the query result.
            cursor = ctx.getContentResolver().query(contentUri,  proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } finally {
            // The cursor is closed even when reading throws.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Resolve a theme attribute to the drawable it references
     * @param res
     * @param theme
     * @param id
     * @return
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static Drawable getDrawable(Resources res,Resources.Theme theme,int id)
    {
        Drawable mDrawable=null;
        int attrs[] = new int[] { id };
        // The theme resolves the attribute to a resource id, and 0 is returned when the attribute
        // is not set.
        TypedArray ta = theme.obtainStyledAttributes(attrs);
        int attributeResourceId = ta.getResourceId(0, 0);
        // The typed array is recycled once the id has been read.
        ta.recycle();
        // From Lollipop on the drawable is loaded against the given theme. Earlier versions use
        // the overload without a theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            mDrawable = res.getDrawable(attributeResourceId,theme);

        }
        else
        {
            mDrawable = res.getDrawable(attributeResourceId);
        }

        return mDrawable;

    }


}
