/*
 * A Gallery that turns unhandled taps into calls on its own click listener and, once a touch ends,
 * waits a configured delay before reporting the selected position to a headlines listener. The
 * gallery's gesture handling calls onDown, which sets isDown. onTouchEvent calls onUp on ACTION_UP
 * or ACTION_CANCEL, which clears the flag and reschedules one shared runnable on the view's
 * Handler. Because of that, several quick swipes produce a single notification. setAdapter starts
 * the selection at the middle item, and setAlpha uses a zero-length AlphaAnimation as a fallback
 * below Honeycomb.
 */
package com.lanrelio.audionews.library.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.Gallery;
import android.widget.SpinnerAdapter;

import com.lanrelio.audionews.library.HeadlinesFragment;
import com.lanrelio.audionews.library.R;
import com.lanrelio.audionews.library.db.INewsFeed;

public class ClickableGallery extends Gallery{
	/**
	 * Click listener
	 */
	private View.OnClickListener clickListener;
	/***
	 * To decide to do action.
	 */
	private boolean isDown=false;
	/***
	 * Headlines callback.
	 */
	private HeadlinesFragment.OnHeadlineSelectedListener headlinesListener;
	/***
	 * Feed
	 */
	private INewsFeed feed;
	/***
	 * Alpha animation.
	 */
	private AlphaAnimation alphaAnimation;
	/**
	 * Milliseconds to wait after the last touch ends before notifying, read from the
	 * on_play_change_delay integer resource by each constructor.
	 */
	private final int mHandlerDelay;	 	
    private final Handler mHandler = new Handler();	 
    /**
     * Notifies the selected article once the gallery is no longer touched.
     */
    private final Runnable mNotifyTimeTask = new Runnable(){		
		@Override
		public void run() {	
			// If a new touch began before the delay ran out, nothing is sent here; the next onUp
			// schedules the task again. Nothing is sent either until setHeadlinesListener has
			// supplied both a listener and a feed.
			if(!isDown && headlinesListener!=null && feed!=null){				
				headlinesListener.onNewsArticleSelected(feed,getSelectedItemPosition());
			}
		}		 
	};
	/**
	 * @param context
	 */
	public ClickableGallery(Context context) {
		super(context);
		mHandlerDelay = context.getResources().getInteger(R.integer.on_play_change_delay);
	}
	/**
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
	public ClickableGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mHandlerDelay = context.getResources().getInteger(R.integer.on_play_change_delay);
	}
	/**
	 * @param context
	 * @param attrs
	 */
	public ClickableGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
		mHandlerDelay = context.getResources().getInteger(R.integer.on_play_change_delay);
	}	
	/* (non-Javadoc)
	 * @see android.widget.AbsSpinner#setOnClickListener(android.view.View.OnClickListener)
	 */
	@Override
	public void setOnClickListener(View.OnClickListener l) {
		// The listener is kept here and not passed to the parent, so it fires only from
		// onSingleTapUp, when the Gallery itself has not handled the tap.
		this.clickListener = l;
	}
	/**
	 * Set headlines listener and Infeed.
	 * @param l OnHeadlineSelectedListener.
	 * @param feed NewsFeed.
	 */
	public void setHeadlinesListener(HeadlinesFragment.OnHeadlineSelectedListener l,INewsFeed feed) {
		this.headlinesListener = l;
		this.feed=feed;
	}
	/* (non-Javadoc)
	 * @see android.view.View#onTouchEvent(android.view.MotionEvent)
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action=event.getAction();
		switch (action) {
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            onUp();
        break;
		}
		// The event always reaches the parent afterwards, so scrolling and flinging keep working.
		return super.onTouchEvent(event);
	}
	/* (non-Javadoc)
	 * @see android.widget.Gallery#onDown(android.view.MotionEvent)
	 */
	@Override
	public boolean onDown(MotionEvent e) {
		this.isDown=true;
		return super.onDown(e);
	}
	/***
	 * Do the action.
	 */
	void onUp(){
		this.isDown=false;
		// Dropping the pending task first means only the most recent touch end counts, which
		// restarts the delay from now.
		mHandler.removeCallbacks(mNotifyTimeTask);
		mHandler.postDelayed(mNotifyTimeTask, mHandlerDelay);			
	}
	/* (non-Javadoc)
	 * @see android.widget.Gallery#onSingleTapUp(android.view.MotionEvent)
	 */
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		boolean isProcess=super.onSingleTapUp(e);
		// The click listener runs only when the Gallery left the tap unhandled; it then counts as
		// handled.
		if(!isProcess && this.clickListener!=null){
			this.clickListener.onClick(this);
			isProcess=true;			
		}	
		return isProcess;
	}
	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.AbsSpinner#setAdapter(android.widget.SpinnerAdapter)
	 */
	@Override
	public void setAdapter(SpinnerAdapter adapter) {
		super.setAdapter(adapter);
		if (!adapter.isEmpty()) {
			// Starts in the middle; with 5 items this selects index 2, and with 4 items it also
			// selects index 2.
			setSelection(adapter.getCount() / 2);
		}
	}
	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.View#setAlpha(float)
	 */
	@SuppressLint("NewApi")
	@Override
	public void setAlpha(float alpha) {
		// View.setAlpha exists from Honeycomb on; older versions use the animation branch below.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			super.setAlpha(alpha);
		}
		else{			
			if(this.alphaAnimation!=null){
				// Fill-after is turned off before cancelling so the old animation does not keep
				// its alpha, and animations never stack.
				this.alphaAnimation.setFillAfter(false);
				this.alphaAnimation.cancel();
				this.alphaAnimation=null;
			}			
			// An alpha of 0.5 becomes an animation from 0.5 to 0.5 with zero duration, and
			// fill-after keeps the view at half opacity. A value above 1 starts no animation, so
			// the view shows fully opaque.
			if(alpha<=1f){				
				this.alphaAnimation = new AlphaAnimation(alpha, alpha);
				this.alphaAnimation.setDuration(0);
				this.alphaAnimation.setFillAfter(true);
				startAnimation(this.alphaAnimation);	    
			}
		}
	}
}
