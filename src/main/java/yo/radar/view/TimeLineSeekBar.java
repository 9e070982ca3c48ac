/*
 * A vertical LinearLayout that inflates view_time_line_seek_bar into itself and then reaches every
 * child through findViewById. setState sets what shows. The status text and retry button show in
 * the loading and error states, and the seek bar is hidden only while the frames load or fail. The
 * retry button's click fires one of two signals, chosen by the state at that moment. A caller that
 * intercepts touches can drive the bar: startSeeking first, then handleTouch for each event.
 * handleTouch maps the raw x position to a progress step, reports it to the external listener, and
 * ends tracking on up or cancel.
 */
package yo.radar.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.List;

import app.locale.Localizer;
import app.sound.DateFormatter;
import rs.lib.mp.event.Signal;
import timeline.TimeLineValue;
import yo.app.R;

/**
 * The radar's time line: the weather cells above a seek bar with a step per radar frame, and a
 * status line with a retry button while the frames or the weather cannot be shown.
 */
public class TimeLineSeekBar extends LinearLayout {
    /**
     * LOADING and ERROR concern the frames, so they hide the seek bar. The two weather states keep
     * it visible because the frames are already there to seek.
     */
    public enum LoadState {
        LOADING,
        LOADING_WEATHER,
        LOADED,
        ERROR,
        ERROR_LOADING_WEATHER
    }

    /** Told of the seek bar's progress and of the start and end of a drag. */
    public interface ProgressChangeListener extends SeekBar.OnSeekBarChangeListener {
    }

    /** The user asks to load the radar frames again. */
    public final Signal<Object> onRetry = new Signal<>();
    /** The user asks to load the weather cells again. */
    public final Signal<Object> onWeatherRetry = new Signal<>();

    private LoadState state = LoadState.LOADING;
    private float timeZone = 0f;
    /**
     * Set only by startSeeking, so handleTouch ends tracking just for a drag that startSeeking
     * began.
     */
    private boolean seeking = false;

    public TimeLineSeekBar(Context context) {
        this(context, null);
    }

    public TimeLineSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.view_time_line_seek_bar, this, true);
        getRetryButton().setText(Localizer.get("Retry"));
        getRetryButton().setOnClickListener(v -> {
            // Read at click time: the one button retries the weather in ERROR_LOADING_WEATHER and
            // the frames in any other state.
            if (state == LoadState.ERROR_LOADING_WEATHER) {
                onWeatherRetry.dispatch(null);
            } else {
                onRetry.dispatch(null);
            }
        });
        // Applies the LOADING visibilities at once: the status shows "Loading...", retry is gone
        // and the seek bar is invisible.
        setState(LoadState.LOADING);
    }

    /** The time of a frame (local time in ms, as TimeFormat.toLocalTime gives it) as the time line shows it. */
    public static String formatTime(long localTime) {
        DateFormatter formatter = new DateFormatter();
        String amPm = formatter.formatAmPm(localTime);
        String time = formatter.formatTime(localTime, false, false);
        // Appends the am/pm marker with a space only when formatAmPm returns one; otherwise the
        // time stands alone.
        return amPm.isEmpty() ? time : time + " " + amPm;
    }

    public void setState(LoadState value) {
        state = value;
        TextView status = getStatusText();
        TextView retry = getRetryButton();
        boolean error = value == LoadState.ERROR || value == LoadState.ERROR_LOADING_WEATHER;
        boolean loading = value == LoadState.LOADING || value == LoadState.LOADING_WEATHER;
        // In LOADED no branch matches, so the status keeps its last text but is hidden just below.
        if (value == LoadState.ERROR) {
            status.setText(Localizer.get("Network error"));
        } else if (value == LoadState.ERROR_LOADING_WEATHER) {
            status.setText(Localizer.get("Weather not available"));
        } else if (loading) {
            status.setText(Localizer.get("Loading..."));
        }
        status.setVisibility(error || loading ? VISIBLE : GONE);
        retry.setVisibility(error ? VISIBLE : GONE);
        // INVISIBLE rather than GONE keeps the bar's space, so the layout doesn't jump when frames
        // arrive. For example, ERROR_LOADING_WEATHER shows "Weather not available", the retry
        // button and the bar together.
        getSeekBarWithLabel().setVisibility(value == LoadState.ERROR || value == LoadState.LOADING ? INVISIBLE : VISIBLE);
    }

    public LoadState getState() {
        return state;
    }

    public float getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(float value) {
        timeZone = value;
    }

    public WeatherCellsBar getWeatherCellsBar() {
        return findViewById(R.id.weather_cells_bar);
    }

    public SeekBarWithLabel getSeekBarWithLabel() {
        return findViewById(R.id.seek_bar_with_label);
    }

    private TextView getStatusText() {
        return findViewById(R.id.status_text);
    }

    private TextView getRetryButton() {
        return findViewById(R.id.retry_button);
    }

    public void setMax(int max) {
        getSeekBarWithLabel().setMax(max);
    }

    public void setValues(List<TimeLineValue> values) {
        getSeekBarWithLabel().setValues(values);
    }

    public void setProgress(int progress) {
        getSeekBarWithLabel().setProgress(progress);
    }

    public void setProgressChangeListener(ProgressChangeListener listener) {
        getSeekBarWithLabel().setExtSeekBarChangeListener(listener);
    }

    /** Frames are there to seek through. */
    public boolean canSeek() {
        // Matches exactly the states in which setState leaves the bar visible. A bar with max 0
        // has no step to move to, so e.g. LOADED with max 0 gives false.
        return (state == LoadState.LOADED || state == LoadState.LOADING_WEATHER
                || state == LoadState.ERROR_LOADING_WEATHER) && getSeekBarWithLabel().getSeekBar().getMax() > 0;
    }

    public boolean isTouchOnButton(MotionEvent ev) {
        return isTouchIn(getRetryButton(), ev);
    }

    /** Within the weather cells above the axis, which take their own touches. */
    public boolean isTouchInGraph(MotionEvent ev) {
        return isTouchIn(getWeatherCellsBar(), ev);
    }

    /**
     * A view that isn't VISIBLE never takes the touch. Otherwise the event's raw position is
     * tested against the view's global visible rect.
     */
    private static boolean isTouchIn(View view, MotionEvent ev) {
        if (view.getVisibility() != VISIBLE) {
            return false;
        }
        Rect rect = new Rect();
        view.getGlobalVisibleRect(rect);
        return rect.contains((int) ev.getRawX(), (int) ev.getRawY());
    }

    public void startSeeking() {
        seeking = true;
        startTracking();
    }

    /** Moves the thumb to the touch, as a drag on the bar itself would. */
    public void handleTouch(MotionEvent ev) {
        // The final position is applied before tracking ends, so the thumb stops where the finger
        // lifted.
        trackTouch(ev);
        if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
            if (seeking) {
                seeking = false;
                stopTracking();
            }
        }
    }

    public void startTracking() {
        getSeekBarWithLabel().startTracking();
    }

    public void trackTouch(MotionEvent ev) {
        SeekBarWithLabel bar = getSeekBarWithLabel();
        int[] location = new int[2];
        bar.getLocationOnScreen(location);
        // Puts the raw touch on the bar's axis: with the bar at screen x 100, an axis start of 20
        // and a raw x of 250, x is 130. xToProgress turns that into a step, which is clamped to
        // 0..max.
        float x = ev.getRawX() - location[0] - bar.getAxisStart();
        int progress = Math.max(0, Math.min(bar.getSeekBar().getMax(), bar.xToProgress(x)));
        SeekBar seekBar = bar.getSeekBar();
        // Only a real step change is set and reported. The external listener is called directly
        // with fromUser true, so it handles the move like a drag on the bar.
        if (seekBar.getProgress() != progress) {
            seekBar.setProgress(progress);
            SeekBar.OnSeekBarChangeListener listener = bar.getExtSeekBarChangeListener();
            if (listener != null) {
                listener.onProgressChanged(seekBar, progress, true);
            }
        }
    }

    public void stopTracking() {
        getSeekBarWithLabel().stopTracking();
    }
}
