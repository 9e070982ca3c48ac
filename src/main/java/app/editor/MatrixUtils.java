package app.editor;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;

public final class MatrixUtils {

	public static void clampRectInside(RectF r, RectF visibleRect) {
		// Aspect ratio is taken before any inset so both expansions keep the original proportions.
		float aspectRatio = r.width() / r.height();
		if (r.width() < visibleRect.width()) {
			// expand horizontally
			float dx = r.width() - visibleRect.width();
			r.inset(dx / 2, dx / aspectRatio / 2);
		}
		if (r.height() < visibleRect.height()) {
			// expand vertically
			float dy = r.height() - visibleRect.height();
			r.inset(dy * aspectRatio / 2, dy / 2);
		}
		// Edges are only moved inside once the rect covers the visible area in both directions;
		// otherwise the shifts could fight.
		if (r.width() >= visibleRect.width() && r.height() >= visibleRect.height()) {
			// move left edge inside
			if (r.left > visibleRect.left) {
				r.offsetTo(visibleRect.left, r.top);
			}
			// move top inside
			if (r.top > visibleRect.top) {
				r.offsetTo(r.left, visibleRect.top);
			}
			// move right edge inside
			if (r.right < visibleRect.right) {
				r.offset(visibleRect.right - r.right, 0.f);
			}
			// move bottom inside
			if (r.bottom < visibleRect.bottom) {
				r.offset(0, visibleRect.bottom - r.bottom);
			}
		}
	}

	/**
	 * Fits image so its height equals to destination rectangle height.
	 * Positions it to the horizontal center of destination rectangle.
	 */
	public static void fitToHeightCenter(int imageWidth, int imageHeight, Rect destination, Matrix m) {
		// Example: a 200x100 image into a 300x50 rect gives scale 0.5, width 100, so dx is left
		// plus 100.
		final float scale = (float) destination.height() / imageHeight;
		float dx = destination.left + (destination.width() - imageWidth * scale) / 2f;
		float dy = destination.top;
		m.postScale(scale, scale);
		// Scale is posted before translate so the offset is in destination pixels, not scaled
		// again.
		m.postTranslate(dx, dy);
	}

	/**
	 * Applies the orientation to the matrix, then fits the image to the screen rectangle width,
	 * aligning its bottom with the bottom of the screen rectangle.
	 */
	public static void fitToWidthRotated(int w, int h, Rect screenRect, int orientation, Matrix m) {
		ImageTransform.applyOrientation(m, orientation, w, h);
		int tw = w;
		int th = h;
		// Orientations of 90 or 270 swap width and height, so fitting uses the rotated size.
		if (orientation / 90 % 2 != 0) {
			tw = h;
			th = w;
		}
		float s = (float) screenRect.width() / tw;
		float dx = screenRect.left;
		// y: bottom aligned with bottom of the screen
		float dy = screenRect.top + screenRect.height() - th * s;

		m.postScale(s, s);
		m.postTranslate(dx, dy);
	}

	/**
	 * Fits image so its width equals to destination rectangle width.
	 * Positions it to the bottom of destination rectangle.
	 */
	public static void fitToWidthBottom(int imageWidth, int imageHeight, Rect destination, Matrix m) {
		final float scale = (float) destination.width() / imageWidth;
		float dx = destination.left;
		float dy = destination.top + destination.height() - imageHeight * scale;
		m.postScale(scale, scale);
		m.postTranslate(dx, dy);
	}

	/**
	 * Applies the orientation to the matrix, then fits the image to the screen rectangle width
	 * and centers it vertically.
	 */
	public static void fitToWidthCenterRotated(int w, int h, Rect screenRect, Matrix m, int orientation) {
		ImageTransform.applyOrientation(m, orientation, w, h);

		int tw = w;
		int th = h;
		if (orientation / 90 % 2 != 0) {
			tw = h;
			th = w;
		}
		float s = (float) screenRect.width() / tw;
		float dx = screenRect.left;
		// Centers the scaled height: half the rect height minus half the scaled image height.
		float dy = screenRect.top + screenRect.height() / 2 - (th * s / 2f);

		m.postScale(s, s);
		m.postTranslate(dx, dy);
	}

	/** Sets result = x * (1-t) + y * t */
	public static void interpolateRect(RectF result, float t, RectF x, RectF y) {
		// t of 0 gives x, t of 1 gives y; values outside 0..1 extrapolate.
		result.left = x.left * (1f - t) + y.left * t;
		result.top = x.top * (1f - t) + y.top * t;
		result.right = x.right * (1f - t) + y.right * t;
		result.bottom = x.bottom * (1f - t) + y.bottom * t;
	}

}
