/*
 * Holds an int, starting at 0, that dispatches changeEvent with a null payload only when it is set
 * to a different value.
 */
package observable;

import rs.lib.mp.event.Signal;

public final class IntObservable {
  public Signal<Object> changeEvent = new Signal<>(false);

  private int value;

  public final void setValue(int value) {
    // Setting the same value twice dispatches only once.
    if (this.value == value) return;
    this.value = value;
    changeEvent.dispatch(null);
  }
}
