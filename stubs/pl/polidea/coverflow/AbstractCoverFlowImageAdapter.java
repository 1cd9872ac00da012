// Stand-in for the polidea cover flow widget (not served by any registry): written for this
// project from its callers; only what they use.
package pl.polidea.coverflow;

import android.graphics.Bitmap;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

/**
 * Adapter for {@link CoverFlow}: subclasses say how many items there are, their ids, and make the
 * bitmap of each position; this class shows each bitmap in an ImageView and keeps the bitmaps it
 * made (weakly, so memory can still be reclaimed) to avoid making them again.
 */
@SuppressWarnings("deprecation")
public abstract class AbstractCoverFlowImageAdapter extends BaseAdapter {

	private final SparseArray<WeakReference<Bitmap>> mBitmaps =
			new SparseArray<WeakReference<Bitmap>>();

	/** Makes the bitmap shown at the given position. */
	protected abstract Bitmap createBitmap(int position);

	/** The bitmap at this position, made once and then taken from the cache. */
	@Override
	public Bitmap getItem(int position) {
		WeakReference<Bitmap> ref = mBitmaps.get(position);
		Bitmap bitmap = ref != null ? ref.get() : null;
		if (bitmap == null) {
			bitmap = createBitmap(position);
			mBitmaps.put(position, new WeakReference<Bitmap>(bitmap));
		}
		return bitmap;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView;
		if (convertView instanceof ImageView) {
			imageView = (ImageView) convertView;
		} else {
			imageView = new ImageView(parent.getContext());
			// Gallery casts its children's layout params to Gallery.LayoutParams.
			imageView.setLayoutParams(new Gallery.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			imageView.setAdjustViewBounds(true);
		}
		imageView.setImageBitmap(getItem(position));
		return imageView;
	}

	@Override
	public void notifyDataSetChanged() {
		// Positions may now hold other images.
		mBitmaps.clear();
		super.notifyDataSetChanged();
	}
}
