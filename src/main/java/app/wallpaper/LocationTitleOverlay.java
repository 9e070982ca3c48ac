/*
 * Shows the current location's title, centred over the wallpaper, for a short time after the
 * location changes. The constructor subscribes to the GL model's location changes and to the tick
 * of a 2000 ms DelayTimer. A change that yields a new title shows the label and restarts the
 * timer, whose tick hides the label again. doDispose removes both subscriptions and disposes the
 * timer.
 */
package app.wallpaper;

import app.sound.DelayTimer;
import ui.UiScheme;
import font.TextField;
import font.TextFieldFactory;
import layout.DebugLayout;
import layout.LayoutAlgorithm;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import yo.lib.mp.model.location.Location;
import text.StringUtils;
import ui.scroll.DebugContainer;

public class LocationTitleOverlay extends DebugContainer {
    /**
     * While the stage renderer is paused the event is dropped without touching the label or the
     * controller, and a location without info throws. The label, style and timer change only when
     * the formatted title differs, but the controller is invalidated on every handled event so it
     * lays out again.
     */
    private EventListener locationChangeListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            Location location = LocationTitleOverlay.this.controller.engine.glModel.getLocation();
            location.getId();
            if (LocationTitleOverlay.this.getStage().getRenderer().isPaused()) {
                return;
            }
            if (location.getInfo() == null) {
                throw new RuntimeException("locataion.getInfo() is null, id=" + location.getId() + ", resolvedId=" + location.getResolvedId());
            }
            String title = location.getInfo().formatTitle();
            if (!StringUtils.areEqual(LocationTitleOverlay.this.titleLabel.getText(), title)) {
                LocationTitleOverlay.this.titleLabel.setText(title);
                LocationTitleOverlay.this.titleLabel.setVisible(true);
                LocationTitleOverlay.this.applyStyle();
                LocationTitleOverlay.this.invalidate();
                LocationTitleOverlay.this.delayTimer.reset();
                LocationTitleOverlay.this.delayTimer.start();
            }
            LocationTitleOverlay.this.controller.invalidate();
        }
    };

    private WallpaperScreen controller;
    private DelayTimer delayTimer;
    // Hides the title once the timer fires.
    private EventListener visibilityListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            LocationTitleOverlay.this.titleLabel.setVisible(false);
        }
    };
    public TextField titleLabel;

    public LocationTitleOverlay(WallpaperScreen controller) {
        // createDefaultFormat is static because it runs inside the super call, before any instance
        // field exists.
        super(createDefaultFormat());
        this.controller = controller;
        TextField labelField = TextFieldFactory.instance.create(controller.getStage().getUiScheme().getFontManager().getDefaultFont());
        this.titleLabel = labelField;
        // The label starts empty, so the first location event with a title always counts as a
        // change.
        labelField.setText("");
        addChild(this.titleLabel);
        DelayTimer timer = new DelayTimer(2000L, 1);
        this.delayTimer = timer;
        timer.onTick.add(this.visibilityListener);
        controller.engine.glModel.getLocation().onChange.add(this.locationChangeListener);
    }

    /**
     * Does nothing until the overlay is on a stage; otherwise copies the scheme's "color" and
     * "alpha" values onto the label.
     */
    private void applyStyle() {
        if (getStage() == null) {
            return;
        }
        UiScheme uiScheme = getStage().getUiScheme();
        int color = uiScheme.getInt("color");
        float alpha = uiScheme.getFloat("alpha");
        this.titleLabel.setColor(color);
        this.titleLabel.setAlpha(alpha);
    }

    @Override
    protected void doDispose() {
        this.controller.engine.glModel.getLocation().onChange.remove(this.locationChangeListener);
        this.delayTimer.onTick.remove(this.visibilityListener);
        this.delayTimer.dispose();
        this.delayTimer = null;
    }

    private static LayoutAlgorithm createDefaultFormat() {
        return new DebugLayout();
    }
}
