/*
 * A screen host that also exposes a fragment host and factories that create a Screen from a
 * LayoutInflater and a Widget from a Context.
 */
package app.screen;

import android.content.Context;
import android.view.LayoutInflater;

import host.FragmentHost;
import host.ScreenHost;

public interface DrawingContext extends ScreenHost {
    FragmentHost getFragmentHandler();

    Screen createScreen(LayoutInflater layoutInflater);

    Widget createWidget(Context context);
}
