/*
 * Holds setup for touch gesture detection: a listener, a drag threshold of twice the scaled touch
 * slop, a line width of 2 mm in pixels and an optional handler. Detection starts enabled only for
 * apps targeting an SDK above LOLLIPOP_MR1.
 */
package app.editor;

import android.content.Context;
import android.os.Handler;
import android.util.TypedValue;
import android.view.ViewConfiguration;

public class TouchGestureDetector
{
	public interface Listener
	{
	}

	public static class NoOpListener implements Listener
	{
	}

	private int pointerId = 0;
	private final Listener listener;
	private int dragThreshold;
	private int lineWidth;
	private final Handler handler;
	private boolean enabled;

	public TouchGestureDetector(Context context, Listener listener)
	{
		this(context, listener, null);
	}

	public TouchGestureDetector(Context context, Listener listener, Handler handler)
	{
		this.listener = listener;
		this.dragThreshold = ViewConfiguration.get(context).getScaledTouchSlop() * 2;
		// applyDimension converts 2 millimetres to pixels using the display metrics, so the value
		// varies between screens.
		lineWidth = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 2, context.getResources().getDisplayMetrics());
		this.handler = handler;
		// enabled by default for apps targeting API 23 and above
		if (context.getApplicationInfo().targetSdkVersion > android.os.Build.VERSION_CODES.LOLLIPOP_MR1)
		{
			setEnabled(true);
		}
	}

	public void setEnabled(boolean b)
	{
		enabled = b;
	}
}
