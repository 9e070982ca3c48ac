/*
 * Abstract presenter that exposes a Signal of Integer for change notices and leaves task creation,
 * loading by selector and index, activation hooks and disposal to subclasses.
 */
package presenters;

import android.app.Activity;

import rs.lib.mp.event.Signal;

public abstract class ProviderPresenter {
	private final Signal<Integer> changeSignal = new Signal<>();

	public final Signal<Integer> getChangeSignal() {
		return changeSignal;
	}

	public abstract PresenterTask createTask();

	public abstract void load(ItemSelector selector, int index, Activity activity, int selected);

	public abstract void dispose();

	public abstract void onActivate();

	public abstract void onDeactivate();
}
