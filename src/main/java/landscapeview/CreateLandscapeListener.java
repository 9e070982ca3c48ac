package landscapeview;

import android.view.View;

import app.landscape.view.BannerActionListener;
import app.pritavan.CategoryStatus;
import pritavan.SectionEvent;

/**
 * What the organizer's create-landscape row asks its screen, under the organizer's names: the
 * create button, the second and third actions (the random button and the row itself), the row's
 * state, and showing or hiding the hint over its buttons. The row's own BannerActionListener calls
 * reach these.
 */
public interface CreateLandscapeListener extends BannerActionListener {
    void onCreateClick();

    void onSecondaryAction();

    void onTertiaryAction();

    SectionEvent getState();

    void showTutorial(View view);

    void hideTutorial();

    @Override
    default CategoryStatus getStatus() {
        return getState();
    }

    @Override
    default void onRandomClick() {
        onSecondaryAction();
    }

    @Override
    default void onItemClick() {
        onTertiaryAction();
    }

    @Override
    default void showButtons(View buttons) {
        showTutorial(buttons);
    }

    @Override
    default void hideButtons() {
        hideTutorial();
    }
}
