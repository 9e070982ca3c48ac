/*
 * Reports the item count and which index is selected among a set of items.
 */
package presenters;

public interface ItemSelector {
    boolean isSelected(int i);

    int getItemCount();

    int getSelectedIndex();
}
