/*
 * Base for alarm screens: subclasses handle back presses, alarm intents, refreshes and alarm state
 * changes, while final accessors keep the disposed, content-visible and paused flags.
 */
package app.debug;

import android.content.Intent;

import androidx.fragment.app.Fragment;

public abstract class BaseAlarmFragment extends Fragment {
    private boolean active;
    private boolean visible = true;
    private boolean paused;

    public abstract boolean onBackPressed();

    public abstract void onAlarmIntent(Intent intent);

    public abstract void refresh();

    public abstract void onAlarmState(boolean showing);

    /**
     * isDisposed returns whatever this stores, and it starts out false.
     */
    protected final void setDisposed(boolean value) {
        active = value;
    }

    /**
     * Content is visible until a subclass sets it otherwise.
     */
    protected final void setContentVisible(boolean value) {
        visible = value;
    }

    public final boolean isDisposed() {
        return active;
    }

    public final boolean isContentVisible() {
        return visible;
    }

    /**
     * True between onPause and onResume, and from the start when the activity is already paused.
     */
    protected final void setPaused(boolean value) {
        paused = value;
    }

    public final boolean isPaused() {
        return paused;
    }
}
