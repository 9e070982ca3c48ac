/*
 * Lays out the wide wallpaper screen on each doLayout pass: a full-width weather inspector near
 * the top, the landscape panel beneath it, a centred location title, a status-bar shade, the
 * landscape container with its bottom inset and cover strip, dark glass and a debug monitor. The
 * inspector holder is made in setupChildren and dropped before children are disposed, and doLayout
 * returns at once while it is null. The cover strip appears only in portrait, and each full pass
 * ends by flushing the thread queue and requesting a GL render.
 */
package app.wallpaper;

import widget.DisplayBounds;
import app.indicator.LandscapePanel;

import rs.lib.mp.gl.display.Box;
import rs.lib.mp.pixi.ColorQuad;
import rs.lib.mp.pixi.DisplayUtils;
import rs.lib.mp.pixi.Stage;
import rs.lib.mp.thread.ThreadControllerRegistry;

import app.device.DeviceDensity;
import app.ui.NanoMonitor;
import app.weather.widget.WeatherInspector;
import color.ColorTransformUtil;
import yo.lib.mp.gl.landscape.core.Landscape;
import yo.lib.mp.model.options.DebugOptions;
import yo.wallpaper.Wallpaper;
import yo.wallpaper2.WallpaperOptions;
import app.log.Logger;

public class WideWallpaperController extends WallpaperScreen {
    private BackgroundHolder backgroundHolder;

    public WideWallpaperController(Wallpaper.WallpaperEngine wallpaperEngine) {
        super(wallpaperEngine);
    }

    @Override
    protected void setupChildren() {
        this.backgroundHolder = new BackgroundHolder(this.engine.glModel);
    }

    // Cover height in pixels, or -1 when the shift option is off.
    private int computeTopOffset() {
        int shift = -1;
        if (WallpaperOptions.shift.isEnabled()) {
            // One inch of pixels in portrait (320 dpi gives 320), and 0 in landscape.
            float shiftY = 1.0f * DeviceDensity.getInstance().getDpi();
            if (!getStage().isPortrait()) {
                shiftY = 0.0f;
            }
            shift = (int) shiftY;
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
        if (this.backgroundHolder == null) {
            return;
        }
        ScreenManager root = this.engine.getView();
        Stage stage = root.getStage();
        float scale = stage.getUiScheme().getScale();
        float margin = 2.5f * scale;
        // The starting y is the margin plus the density field plus 56.25 scaled units: at scale 2
        // that is 5 + 112.5 = 117.5, plus density.
        float topOffset = margin + ((float) this.density) + (22.5f * 2.5f * scale);
        boolean inspectorVisible = WallpaperOptions.inspector.isVisible();
        WeatherInspector inspector = this.backgroundHolder.getBackground();
        // Created on the first pass with the option visible and kept afterwards; turning the
        // option off only hides it.
        if (inspectorVisible && inspector == null) {
            inspector = this.backgroundHolder.createBackground();
            this.hud.addChild(inspector);
        }
        if (inspector != null) {
            inspector.setVisible(inspectorVisible);
        }
        if (inspectorVisible) {
            inspector.validate();
            inspector.setX(margin);
            inspector.setY((float) Math.floor((double) topOffset));
            // Stretched across the screen between equal margins: width 1080 and scale 2 give x = 5
            // and width 1070.
            inspector.setWidth(getWidth() - (2.0f * margin));
            topOffset += inspector.getHeight() + margin;
        }
        LandscapePanel panel = this.landscapePanel;
        boolean titleVisible = panel != null;
        if (titleVisible) {
            // Centred horizontally below the inspector, using the panel's current width.
            panel.setX((int) ((getWidth() / 2.0f) - (panel.getWidth() / 2.0f)));
            panel.setY(topOffset);
        }
        LocationTitleOverlay overlay = this.hudController;
        if (overlay.isVisible()) {
            overlay.validate();
            overlay.setX((float) Math.floor((double) ((getWidth() / 2.0f) - (overlay.getWidth() / 2.0f))));
            overlay.setY((float) Math.floor((double) ((getHeight() / 2.0f) - (overlay.getHeight() / 2.0f))));
        }
        int stageWidth = stage.getPixelWidth();
        int stageHeight = stage.getPixelHeight();
        // A zero-sized stage stops the pass, skipping the shade, landscape sizing, dark glass,
        // monitor and render request.
        if (stageWidth == 0 || stageHeight == 0) {
            Logger.warning("WallpaperViewController.doLayout(), stage.width=" + stageWidth + ", stage.height=" + stageHeight);
            return;
        }
        // The shade shows only with the dark status-bar option on and dark glass off; when shown
        // it spans the stage width and is 82 scaled units tall.
        boolean tintStatusBarArea = WallpaperOptions.isDarkStatusBarBackground() && !WallpaperOptions.isDarkGlass();
        DisplayBounds darkProxy = getStatusBarShade();
        DisplayUtils.addOrRemoveChild(this, darkProxy, tintStatusBarArea);
        if (tintStatusBarArea) {
            ColorTransformUtil.setColor(darkProxy.requestColorTransform(), 0, 1.0f);
            darkProxy.applyColorTransform();
            darkProxy.setPixelSize(stageWidth, (int) (82.0f * scale));
        }
        Landscape landscape = getLandscape();
        // Shift needs the option, portrait orientation and a landscape that is not sky or ocean;
        // otherwise the cover height is 0.
        boolean shift = WallpaperOptions.shift.isEnabled() && getStage().isPortrait() && !isSkyOrOcean(landscape);
        ScreenManager screenManager = this.engine.getView();
        // Since shift already implies portrait and the option, computeTopOffset here returns the
        // full one-inch height.
        this.coverHeight = shift ? computeTopOffset() : 0;
        // The inset is the cover height plus 50 scaled units: 320 dpi at scale 2 gives 320 + 100 =
        // 420, or 100 with no shift.
        getLandscapeContext().setBottomInset((((float) this.coverHeight) + (scale * 50.0f)));
        // Inactive screens move up by the cover height, while active ones stay at 0 even though
        // the strip stays attached.
        setOffsetY(this.active ? 0 : -this.coverHeight);
        Box ac = screenManager.screen.landscapeController.getLandscapeContainer();
        ac.setSize((float) stageWidth, (float) stageHeight);
        boolean landscapeLayerVisible = shift;
        DisplayUtils.addOrRemoveChild(this.sceneContainer, this.landscapeLayer, landscapeLayerVisible);
        // The strip sits right under the container, as tall as the cover, with its clip y at the
        // container height minus the cover height.
        if (landscapeLayerVisible) {
            this.landscapeLayer.setX(0.0f);
            this.landscapeLayer.setY(ac.getHeight());
            this.landscapeLayer.setSize(getWidth(), (float) this.coverHeight);
            this.landscapeLayer.setClipY(ac.getHeight() - ((float) this.coverHeight));
        }
        // Dark glass covers the whole stage only while not active, and here it is attached to the
        // controller itself.
        boolean darkGlassVisible = WallpaperOptions.isDarkGlass() && !this.active;
        if (darkGlassVisible) {
            ColorQuad cq = getDarkGlass();
            cq.setSize((float) stageWidth, (float) stageHeight);
            updateDarkGlassAlpha(cq);
        }
        DisplayUtils.addOrRemoveChild(this, this.darkGlass, darkGlassVisible);
        boolean monitorVisible = DebugOptions.INSTANCE.isNanoMonitorVisible();
        NanoMonitor dispatcher = this.dispatcher;
        // The monitor is attached once on first need and then only shown or hidden, at the left
        // edge halfway down the stage.
        if (monitorVisible && dispatcher.getParent() == null) {
            addChild(dispatcher);
        }
        dispatcher.setVisible(monitorVisible);
        if (monitorVisible) {
            dispatcher.validate();
            dispatcher.setX(0.0f);
            dispatcher.setY((float) ((int) (((float) stageHeight) / 2.0f)));
        }
        // Queued thread work is flushed before the surface is asked to redraw.
        ThreadControllerRegistry.getCurrentController().getQueue().flush();
        this.engine.glSurfaceView.requestRender();
    }
}
