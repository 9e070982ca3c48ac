/*
 * Holds one int that is set at construction and afterwards only read.
 */
package app.util.cache;

public final class IntHolder {
   private int value;

   public IntHolder(int value) {
      this.value = value;
   }

   public final int getValue() {
      return this.value;
   }
}
