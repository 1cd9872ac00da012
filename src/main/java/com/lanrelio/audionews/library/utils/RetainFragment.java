package com.lanrelio.audionews.library.utils;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Non-UI fragment that keeps objects across configuration changes.
 */
public class RetainFragment extends Fragment {
    /**
     * Fixed tag, so each FragmentManager holds at most one instance that this lookup finds.
     */
    private static final String TAG = "RetainFragment";

    /**
     * Entries live as long as this instance. Nothing here removes them.
     */
    private final Map<String,Object> mapObjects = new HashMap <String,Object>();
    /**
     * Find or create a retain fragment to use.
     *
     * @param fm The FragmentManager layer to add the fragment to. 
     * @return The Retain fragment to use.
     */
    public static RetainFragment findOrCreateRetainFragment(FragmentManager fm) {
        // The tag lookup comes first so repeated calls share one fragment and its map.
        RetainFragment mRetainFragment = (RetainFragment) fm.findFragmentByTag(TAG);
        if (mRetainFragment == null) {
            mRetainFragment = new RetainFragment();
            fm.beginTransaction().add(mRetainFragment, TAG).commit();
        }
        return mRetainFragment;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Make sure to retain the instance on config changes
        setRetainInstance(true);
    }
    /**
     * Add an object
     * @param key
     * @param object 
     */
    public void addObject(String key, Object object) {
        // A second put under the same key replaces the earlier object.
        mapObjects.put(key,object);
    }  
    /***
     * Get obeject
     * @param key
     * @return
     */
    public Object getObject(String key){
        // Returns null for a key never added.
        return mapObjects.get(key);
    }
}
