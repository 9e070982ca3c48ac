package landscapeview;

/**
 * The buttons of a category in the organizer's edit mode: the primary one restores landscapes,
 * the secondary one adds them.
 */
public interface CategoryActionsListener {
    void onPrimaryAction();

    void onSecondaryAction();
}
