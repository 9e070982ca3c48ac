/*
 * Animates a view's scale, and optionally its alpha, between a rest state and a focused state
 * driven by one progress value from 0 to 1. A TimeAnimator calls onTimeUpdate each frame, which
 * eases elapsed time and moves progress from where it was toward the target through setProgress.
 * Scale comes from progress alone; alpha follows progress too, but only while fadeEnabled is set,
 * and a separate ViewPropertyAnimator also fades alpha on non-immediate moves.
 */
package app.tv.search;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TimeAnimator;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

public class AlphaScaleAnimator implements TimeAnimator.TimeListener {
    public boolean fadeEnabled = false;
    public float minAlpha = 0.8f;
    private final float scaleRange;
    private final View view;
    private final int durationMs;
    private float startValue;
    private float deltaValue;

    private float progress = 0f;
    private final TimeAnimator timeAnimator = new TimeAnimator();
    private final Interpolator interpolator = new AccelerateDecelerateInterpolator();
    private ViewPropertyAnimator animator;

    public AlphaScaleAnimator(View view, float finalScale, int duration) {
        this.view = view;
        this.durationMs = duration;
        // Extra scale at full progress, e.g. finalScale 1.2 gives 0.2, so progress 0.5 yields
        // scale 1.1.
        scaleRange = finalScale - 1f;
        timeAnimator.setTimeListener(this);
    }

    public void animate(boolean in, boolean immediate) {
        // Ends any running tick sequence first so frames from an earlier move cannot overwrite the
        // new one.
        stopTimeAnimator();
        float target = in ? 1f : 0f;
        // Maps target to alpha: with minAlpha 0.8, target 1 gives 1.0 and target 0 gives 0.8.
        float alpha = this.minAlpha + (1f - minAlpha) * target;
        if (animator != null) {
            animator.cancel();
        }
        if (immediate) {
            setProgress(target);
            if (fadeEnabled) {
                view.setAlpha(alpha);
            }
        } else if (progress != target) {
            // Start and delta are taken from the current progress, so a reversed move continues
            // from mid-way, e.g. from 0.3 to 1 uses start 0.3 and delta 0.7.
            startValue = progress;
            deltaValue = target - progress;
            timeAnimator.start();
            if (fadeEnabled) {
                animator = view.animate();
                animator.alpha(alpha);
                animator.setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Clears the reference once the fade ends so a later animate call skips
                        // the cancel.
                        AlphaScaleAnimator.this.animator = null;
                    }
                });
            }
        }
    }

    public void setProgress(float p) {
        this.progress = p;
        float scale = 1f + scaleRange * progress;
        view.setScaleX(scale);
        view.setScaleY(scale);
        if (fadeEnabled) {
            view.setAlpha(minAlpha + progress * (1f - minAlpha));
        }
    }

    @Override
    public void onTimeUpdate(TimeAnimator animation, long totalTime, long deltaTime) {
        float fractionComplete;
        // Past the duration the animator is ended and the fraction pinned to 1; with a duration of
        // 0 the first frame finishes at once, and the division below is never reached.
        if (totalTime >= durationMs) {
            timeAnimator.end();
            fractionComplete = 1f;
        } else {
            // E.g. 150 ms elapsed of 300 ms gives 0.5 before easing.
            fractionComplete = (float) ((double) totalTime / durationMs);
        }
        float progress = (interpolator == null) ? fractionComplete : interpolator.getInterpolation(fractionComplete);
        setProgress(startValue + progress * deltaValue);
    }

    private void stopTimeAnimator() {
        timeAnimator.end();
    }
}
