/*
 * Loads an OPML document in the background, either downloading it from a network URL or opening it
 * through the ContentResolver, and parses it into feeds tagged with the task's topic. On failure
 * it returns null and leaves a string resource id in errorStringRes describing the error.
 */
package com.lanrelio.audionews.library.utils.feed;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.webkit.URLUtil;

import com.lanrelio.audionews.library.R;
import com.lanrelio.audionews.library.db.INewsFeed;
import com.lanrelio.audionews.library.utils.DownloadHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

public abstract class OpmlReaderTask extends AsyncTask<String, Void, List<INewsFeed>> {

    protected static final String TAG = "OpmlReaderTask";
    
    protected final Context ctx;
    protected final int topic;
    /**
     * -1 means no error. It is volatile because doInBackground writes it on a worker thread and
     * another thread reads it afterward.
     */
    protected volatile int errorStringRes = -1;
    private final DownloadHelper downloadHelper;

    public OpmlReaderTask(Context ctx, int topic) {
        this.ctx = ctx;
        this.topic = topic;
        downloadHelper = new DownloadHelper(ctx);
    }

    @Override
    protected List<INewsFeed> doInBackground(String... args) {

        // Returns null without recording an error when no location is given.
        if(args==null || args.length < 1 || args[0]==null) {
            return null;
        }

        List<INewsFeed> subs = null;
        Reader reader = null;
        final String urlstr = args[0];
        try {
        	OpmlFeedParser parser = new OpmlFeedParser();
        	if(URLUtil.isNetworkUrl(urlstr)) {
        	    Map<String,String> params = null;
                // Extra arguments are read as name/value pairs; an odd one at the end maps to
                // null, so ("u","k1","v1","k2") gives {k1=v1, k2=null}.
                if(args.length > 1) {
                    params = new HashMap<String, String>();
                    for(int i=1; i < args.length; i+=2) {
                        final String parameter = args[i];
                        final String value = (i+1 < args.length) ? args[i+1] : null;
                        params.put(parameter, value);
                    }
                }
        		InputStream is = downloadHelper.downloadURL(urlstr, params);
        		reader = new InputStreamReader(is);
        	} else {
        		// Anything that is not an http or https URL is parsed as a URI and opened locally.
        		Uri uri = Uri.parse(urlstr);
	    		reader = new InputStreamReader(ctx.getContentResolver().openInputStream(uri));
        	}
        	
        	subs = parser.readFeeds(reader,topic);
        } catch(XmlPullParserException e) {
        	Log.w(TAG,"OpmlReaderTask fail:"+e);
        	errorStringRes = R.string.parse_file_error;
        } catch(Exception e) {
        	Log.w(TAG,"OpmlReaderTask fail:"+e);
            errorStringRes = R.string.open_file_error;
        } finally {
        	// Closing the reader also closes the underlying stream, whichever way it was opened.
        	if(reader!=null) {
        		try {
	        		reader.close();
	        	} catch(IOException e) {
	        		Log.i(TAG,"OpmlReaderTask cannot close reader:"+e);
	        	}
        	}
        }
        return subs;
    }
}
