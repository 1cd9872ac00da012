// Stand-in for the polidea cover flow widget (not served by any registry): written for this
// project from its callers; only what they use.
package pl.polidea.coverflow;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.Gallery;

/**
 * A horizontal gallery in perspective: the selected item sits in the middle at full size, and the
 * items beside it are turned around their vertical axis and made smaller, the more so the further
 * they are from the middle.
 *
 * <p>Everything else (adapter, selection, listeners, fling callbacks, the Gallery XML attributes)
 * is plain {@link Gallery}.
 */
@SuppressWarnings("deprecation")
public class CoverFlow extends Gallery {

	/** Turn, in degrees, of an item one item width or more away from the middle. */
	private static final float MAX_ROTATION_ANGLE = 50f;
	/** Size of an item one item width or more away from the middle, against the centred one. */
	private static final float MIN_SCALE = 0.75f;

	private final Camera mCamera = new Camera();

	public CoverFlow(Context context) {
		super(context);
		init();
	}

	public CoverFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public CoverFlow(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		setStaticTransformationsEnabled(true);
	}

	@Override
	protected boolean getChildStaticTransformation(View child, Transformation t) {
		// Gallery sets the alpha (selected item opaque, others faded); the matrix is added here.
		super.getChildStaticTransformation(child, t);
		t.setTransformationType(Transformation.TYPE_BOTH);

		int childWidth = child.getWidth();
		int childHeight = child.getHeight();
		if (childWidth == 0) {
			return true;
		}
		int galleryCentre = getPaddingLeft()
				+ (getWidth() - getPaddingLeft() - getPaddingRight()) / 2;
		int childCentre = child.getLeft() + childWidth / 2;
		// -1 (an item width or more to the left) .. 0 (centred) .. 1 (to the right)
		float offset = (childCentre - galleryCentre) / (float) childWidth;
		offset = Math.max(-1f, Math.min(1f, offset));

		Matrix matrix = t.getMatrix();
		mCamera.save();
		// Items on either side turn their faces towards the middle.
		mCamera.rotateY(offset * MAX_ROTATION_ANGLE);
		mCamera.getMatrix(matrix);
		mCamera.restore();
		// Turn and shrink around the child's own centre rather than its top left corner.
		float scale = 1f - Math.abs(offset) * (1f - MIN_SCALE);
		matrix.preTranslate(-childWidth / 2f, -childHeight / 2f);
		matrix.postScale(scale, scale);
		matrix.postTranslate(childWidth / 2f, childHeight / 2f);
		return true;
	}
}
