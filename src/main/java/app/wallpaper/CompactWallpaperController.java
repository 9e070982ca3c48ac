/*
 * Lays out the compact wallpaper screen on each doLayout pass: an optional weather panel at top
 * right, the landscape panel beneath it, a centred location title, a status-bar shade, the
 * landscape container with its bottom inset and cover strip, dark glass and a debug monitor. The
 * background holder is made in setupChildren and dropped before children are disposed, and
 * doLayout does nothing while it is null. Each full pass ends by flushing the thread queue and
 * requesting a GL render.
 */
package app.wallpaper;

import widget.DisplayBounds;
import app.indicator.LandscapePanel;

import rs.lib.mp.pixi.ColorQuad;
import rs.lib.mp.pixi.DisplayUtils;
import rs.lib.mp.pixi.Stage;
import rs.lib.mp.thread.ThreadControllerRegistry;

import app.device.DeviceDensity;
import app.ui.NanoMonitor;
import app.weather.panels.WeatherPanel;
import color.ColorTransformUtil;
import yo.lib.mp.gl.landscape.core.Landscape;
import yo.lib.mp.gl.landscape.core.LandscapeContainer;
import yo.lib.mp.model.options.DebugOptions;
import yo.wallpaper.Wallpaper;
import yo.wallpaper2.WallpaperOptions;
import app.log.Logger;

public class CompactWallpaperController extends WallpaperScreen {
    private SimpleBackgroundHolder backgroundHolder;

    public CompactWallpaperController(Wallpaper.WallpaperEngine wallpaperEngine) {
        super(wallpaperEngine);
    }

    @Override
    protected void setupChildren() {
        // Built from the engine's GL model, which supplies the panel model for the lazily created
        // background panel.
        this.backgroundHolder = new SimpleBackgroundHolder(this.engine.glModel);
    }

    // Cover height in pixels; 0 while active, -1 when the shift option is off.
    private int computeTopOffset() {
        int shift = -1;
        if (WallpaperOptions.shift.isEnabled()) {
            // Three quarters of an inch of pixels: at 320 dpi this is (int) 240.0 = 240.
            shift = (int) (0.75f * DeviceDensity.getInstance().getDpi());
        }
        if (this.active) {
            return 0;
        }
        return shift;
    }

    @Override
    protected void doBeforeChildrenDispose() {
        if (this.backgroundHolder != null) {
            this.backgroundHolder = null;
        }
        super.doBeforeChildrenDispose();
    }

    @Override
    protected void doLayout() {
        // Guards against layout before setupChildren has run or after doBeforeChildrenDispose has
        // cleared the holder.
        if (this.backgroundHolder == null) {
            return;
        }
        ScreenManager root = this.engine.getView();
        Stage stage = root.getStage();
        float scale = stage.getUiScheme().getScale();
        // Running y cursor: the top panel starts 90 scaled units down, 180 at scale 2, and each
        // placed element pushes it further down.
        float topOffset = 90.0f * scale;
        float rightMargin = 10.0f * scale;
        float margin = 2.5f * scale;
        boolean inspectorVisible = WallpaperOptions.inspector.isVisible();
        WeatherPanel inspector = this.backgroundHolder.getBackground();
        // The panel is created only the first time the option is visible and is then kept; later
        // passes only toggle its visibility, so turning the option off hides it rather than
        // removing it.
        if (inspectorVisible && inspector == null) {
            inspector = this.backgroundHolder.createBackground();
            this.hud.addChild(inspector);
        }
        if (inspector != null) {
            inspector.setVisible(inspectorVisible);
        }
        if (inspectorVisible) {
            inspector.validate();
            // Right-aligned and floored to a whole pixel: width 1080, scale 2 (right margin 20)
            // and panel width 400 give x = 660.
            inspector.setX((float) Math.floor((double) ((getWidth() - rightMargin) - inspector.getWidth())));
            inspector.setY((float) Math.floor((double) topOffset));
            // Moves the cursor so the landscape panel sits below the weather panel plus a 2.5-unit
            // scaled gap.
            topOffset += inspector.getHeight() + margin;
        }
        LandscapePanel panel = this.landscapePanel;
        boolean titleVisible = panel != null;
        if (titleVisible) {
            panel.validate();
            // Centred horizontally at the cursor's y; the int cast truncates x.
            panel.setX((int) ((getWidth() / 2.0f) - (panel.getWidth() / 2.0f)));
            panel.setY(topOffset);
        }
        LocationTitleOverlay overlay = this.hudController;
        if (overlay.isVisible()) {
            overlay.validate();
            overlay.setX((float) Math.floor((double) ((getWidth() / 2.0f) - (overlay.getWidth() / 2.0f))));
            overlay.setY((float) Math.floor((double) ((getHeight() / 2.0f) - (overlay.getHeight() / 2.0f))));
        }
        ScreenManager screenManager = this.engine.getView();
        int stageWidth = stage.getPixelWidth();
        int stageHeight = stage.getPixelHeight();
        // A zero-sized stage ends the pass here, so the shade, landscape sizing, dark glass,
        // monitor and render request are all skipped until a later layout sees a real size.
        if (stageWidth == 0 || stageHeight == 0) {
            Logger.warning("WallpaperViewController.doLayout(), stage.width=" + stageWidth + ", stage.height=" + stageHeight);
            return;
        }
        // The shade shows only with the dark status-bar option on and dark glass off;
        // addOrRemoveChild attaches or detaches it to match, and when shown it spans the stage
        // width and is 82 scaled units tall.
        boolean tintStatusBarArea = WallpaperOptions.isDarkStatusBarBackground() && !WallpaperOptions.isDarkGlass();
        DisplayBounds darkProxy = getStatusBarShade();
        DisplayUtils.addOrRemoveChild(this, darkProxy, tintStatusBarArea);
        if (tintStatusBarArea) {
            ColorTransformUtil.setColor(darkProxy.requestColorTransform(), 0, 1.0f);
            darkProxy.applyColorTransform();
            darkProxy.setPixelSize(stageWidth, (int) (82.0f * scale));
        }
        LandscapeContainer ac = screenManager.screen.landscapeController.getLandscapeContainer();
        ac.setSize((float) stageWidth, (float) stageHeight);
        Landscape landscape = ac.getLandscape();
        boolean shift = WallpaperOptions.shift.isEnabled() && !isSkyOrOcean(landscape);
        // Reset each pass so the cover height is 0 whenever shift is off or the landscape is sky
        // or ocean; computeTopOffset is reached only with the option on, so it yields 0 while
        // active or the 0.75-inch height otherwise.
        this.coverHeight = 0;
        if (shift) {
            this.coverHeight = computeTopOffset();
        }
        // The bottom inset is the cover height plus 50 scaled units: inactive at 320 dpi and scale
        // 2 gives 240 + 100 = 340.
        ac.getContext().setBottomInset((((float) this.coverHeight) + (scale * 50.0f)));
        // Inactive screens shift up by the cover height, bringing the landscape layer below the
        // container into view.
        setOffsetY(this.active ? 0 : -this.coverHeight);
        boolean landscapeLayerVisible = shift;
        DisplayUtils.addOrRemoveChild(this.sceneContainer, this.landscapeLayer, landscapeLayerVisible);
        // The layer sits just under the landscape container, as tall as the cover, with its clip y
        // at the container height minus the cover height.
        if (landscapeLayerVisible) {
            this.landscapeLayer.setX(0.0f);
            this.landscapeLayer.setY(ac.getHeight());
            this.landscapeLayer.setSize(getWidth(), (float) this.coverHeight);
            this.landscapeLayer.setClipY(ac.getHeight() - ((float) this.coverHeight));
        }
        // Dark glass is shown only while not active; it covers the whole stage and lives in the
        // scene container.
        boolean darkGlassVisible = WallpaperOptions.isDarkGlass() && !this.active;
        if (darkGlassVisible) {
            ColorQuad cq = getDarkGlass();
            cq.setSize((float) stageWidth, (float) stageHeight);
            updateDarkGlassAlpha(cq);
        }
        DisplayUtils.addOrRemoveChild(this.sceneContainer, this.darkGlass, darkGlassVisible);
        boolean monitorVisible = DebugOptions.INSTANCE.isNanoMonitorVisible();
        NanoMonitor nanoMonitor = this.dispatcher;
        // The debug monitor is attached once on first need and afterwards only shown or hidden, at
        // the left edge halfway down the stage.
        if (monitorVisible && nanoMonitor.getParent() == null) {
            addChild(nanoMonitor);
        }
        nanoMonitor.setVisible(monitorVisible);
        if (monitorVisible) {
            nanoMonitor.validate();
            nanoMonitor.setX(0.0f);
            nanoMonitor.setY((float) ((int) (((float) stageHeight) / 2.0f)));
        }
        // Queued work on the current thread controller is flushed before the GL surface is asked
        // to redraw with the new layout.
        ThreadControllerRegistry.getCurrentController().getQueue().flush();
        this.engine.glSurfaceView.requestRender();
    }
}
