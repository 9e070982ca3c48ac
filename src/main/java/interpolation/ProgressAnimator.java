/*
 * Base for progress-driven animations. setProgress passes the value through the interpolator when
 * that field is non-null, and otherwise unchanged, to the subclass's onProgressChanged.
 */
package interpolation;

import app.interpolation.Interpolator2;

public abstract class ProgressAnimator {
    private Interpolator2 interpolator;

    protected abstract void onProgressChanged(float progress);

    public final void setProgress(float progress) {
        Interpolator2 timeInterpolator = this.interpolator;
        if (timeInterpolator != null) {
            this.onProgressChanged(timeInterpolator.getInterpolation(progress));
        } else {
            this.onProgressChanged(progress);
        }
    }
}
