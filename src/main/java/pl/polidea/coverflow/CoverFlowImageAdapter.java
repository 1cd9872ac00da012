/*
 * Supplies cover-flow items from drawable resource ids. The item count comes from the image array,
 * and item ids come from a parallel array indexed by the same position, so that array must be at
 * least as long.
 */
package pl.polidea.coverflow;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;

public class CoverFlowImageAdapter extends AbstractCoverFlowImageAdapter {
	final static private String TAG = CoverFlowImageAdapter.class.getSimpleName();
	private final Context context;
	private final Integer[] mImageIds;
	private final Integer[] mIds;

	public CoverFlowImageAdapter(final Context context, final Integer[] imageIds, final Integer[] ids) {
	    this.context = context;
		mImageIds = imageIds;
		mIds = ids;
	}

	@Override
	public int getCount() {
		return mImageIds.length;
	}

	@Override
	public long getItemId(final int position) {
		// The Integer is unboxed here, so a null entry throws.
		return mIds[position];
	}

	public int getImageRes(final int position) {
		return mImageIds[position];
	}

	@Override
	protected Bitmap createBitmap(final int position) {
		Log.v(TAG, "creating item " + position);
		// The cast requires each resource to decode to a BitmapDrawable. Any other drawable type
		// throws ClassCastException.
		final BitmapDrawable drawable = (BitmapDrawable) context.getResources().getDrawable(
				mImageIds[position]);
		return drawable.getBitmap();
	}
}
