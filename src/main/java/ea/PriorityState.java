/*
 * A mutable pair of an int priority and an enabled flag, starting at 0 and false, read and written
 * through plain getters and setters.
 */
package ea;

public final class PriorityState {
   private int priority;
   private boolean enabled;

   public final int getPriority() {
      return this.priority;
   }

   public final boolean getEnabled() {
      return this.enabled;
   }

   public final void setEnabled(boolean enabled) {
      this.enabled = enabled;
   }

   public final void setPriority(int priority) {
      this.priority = priority;
   }
}
