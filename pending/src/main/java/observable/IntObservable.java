package observable;

import rs.lib.mp.event.Signal;

public final class IntObservable {
  public Signal<Object> changeEvent = new Signal<>(false, 1, null);

  private int value;

  public final void setValue(int value) {
    // Setting an equal value dispatches no change event.
    if (this.value == value) return;
    this.value = value;
    Signal.dispatch(changeEvent, null, 1, null);
  }
}
