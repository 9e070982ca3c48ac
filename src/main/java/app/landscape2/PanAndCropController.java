/*
 * Connects a crop image view in a photo fragment to the landscape manifest's per-orientation pan
 * and crop data. onViewCreated must run first: it binds the views, takes the current orientation
 * from the configuration and wires the rotate and crop listeners. onPhotoLoaded then snapshots
 * orientation infos 1 and 2, applies the stored info for the current orientation and hands the
 * bitmap to the view. On a configuration change the pivot and undisclosed size are written back
 * under the old orientation before the new one is selected and its info loaded.
 * hasOrientationChanged compares the manifest with the load-time snapshot, while accept mode picks
 * the menu resource and button label.
 */
package app.landscape2;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import app.log.Logger;

import text.StringUtils;

import app.locale.Localizer;

import rs.lib.mp.pixi.Point2;
import rs.lib.mp.pixi.PointF2;

import yo.app.R;
import yo.lib.mp.model.landscape.LandscapeInfo;
import yo.lib.mp.model.landscape.LandscapeManifest;
import yo.lib.mp.model.landscape.LandscapeViewManifest;
import yo.skyeraser.core.editor.CropImageView;

import app.common.DebugFlags;

import photo.PhotoData;

public class PanAndCropController {
    /**
     * Supplies the photo data, activity, resources, hint and toast; every photo access goes
     * through it.
     */
    private final BasePhotoFragment host;
    private Button actionButton;
    /**
     * Chooses between the accept menu and label and the forward menu labelled "Next"; it changes
     * only through setAcceptMode.
     */
    private boolean acceptMode;
    private boolean rotationEnabled;
    private Handler handler;
    /**
     * Null until onViewCreated and again after detachView.
     */
    private CropImageView cropView;
    /**
     * Stays -1 from the constructor until updateActionButton first runs in onViewCreated.
     */
    private int menuRes;
    /**
     * Null until a photo loads; while it is null, hasOrientationChanged reports false.
     */
    private PanAndCropController.OrientationSnapshot orientations;


    /**
     * Uses actionButton, so it can only run after onViewCreated has found the button.
     */
    private void updateActionButton() {
        if (acceptMode) {
            menuRes = R.menu.sky_eraser_accept;
            actionButton.setText(Localizer.getAccept());
        } else {
            menuRes = R.menu.sky_eraser_forward;
            actionButton.setText(Localizer.get("Next"));
        }
    }


    /**
     * When no photo is loaded or the manifest has no entry for the current orientation, the view
     * keeps whatever info it already had.
     */
    private void applyLandscapeOrientationInfo() {
        Logger.log("PanAndCropController", "applyLandscapeOrientationInfo");
        LandscapeManifest.OrientationInfo orientationInfo =  this.getLandscapeOrientationInfo();
        if (orientationInfo == null) {
            Logger.log("PanAndCropController", "applyLandscapeOrientationInfo: NO orientationInfo available yet!");
        } else {
            cropView.setLandscapeOrientationInfo(orientationInfo);
        }
    }

    /**
     * Looks up the manifest entry keyed by the current orientation index, returning null while the
     * host has no photo data.
     */
    private LandscapeManifest.OrientationInfo getLandscapeOrientationInfo() {
        PhotoData data = this.getPhotoData();
        if (data == null) {
            Logger.log("PanAndCropController", "getLandscapeOrientationInfo: NO photo data available yet!");
            return null;
        } else {
            return getPhotoData().getInfo().getManifest().getOrientationInfo(orientation);
        }
    }


    /**
     * Index from toOrientationIndex: 1 for portrait, 2 for landscape, 0 otherwise; it keys the
     * manifest's orientation infos.
     */
    private int orientation;

    /**
     * A where of 0 turns the default view by -90 degrees, 1 by +90, and any other value by 0. The
     * horizon level is reset and stored pivot and scale are cleared before the bitmap is set
     * again, so the view does not reuse the old orientation info.
     */
    private void rotatePhoto(int where) {
        int degrees;
        if (where == 0) {
            degrees = -90;
        } else if (where == 1) {
            degrees = 90;
        } else {
            degrees = 0;
        }

        LandscapeViewManifest v = this.getPhotoData().getInfo().getManifest().getDefaultView();
        v.rotate(degrees);
        v.resetHorizonLevel();
        // The view receives the manifest's accumulated rotation, not just this step's degrees.
        cropView.setPhotoRotation(v.getRotation());
        this.resetPivotAndScale();
        Bitmap bitmap = getPhotoData().getBitmap();
        cropView.setPhoto(bitmap, orientation);
    }

    /**
     * Edits the live manifest in place, unlike storeOrientationParams, which swaps in a copy.
     */
    private void resetPivotAndScale() {
        Logger.log("PanAndCropController", "resetPivotAndScale");
        getPhotoData().getInfo().getManifest().resetDisplayModeParams();
        this.cropView.setLandscapeOrientationInfo(null);
    }

    /**
     * Keeps the controller's index and the view's index in step; both are read when orientation
     * info is loaded or stored.
     */
    private void setCurrentOrientation(int orientation) {
        Logger.log("PanAndCropController", "setCurrentOrientation: orientation=%d", orientation);
        this.orientation = orientation;
        this.cropView.setCurrentOrientation(orientation);
    }

    private void showHint() {
        // guideSection is cast to ViewGroup, so the guide_section view must be a ViewGroup.
        this.host.showHint((ViewGroup)this.guideSection, Localizer.get("Arrange the landscape on the screen") + "\n" + Localizer.get("Zoom with your fingers"));
    }

    /**
     * Does nothing until the view reports that setup is finished. After that it reads the pivot
     * and undisclosed size, clamps them to the photo's height and width when downsampling
     * overshoots, and stores them under the current orientation in a manifest copy that replaces
     * the info's manifest.
     */
    public void storeOrientationParams() {
        Logger.log("PanAndCropController", "storeOrientationParams: orientation=%d", this.orientation);
        boolean setupFinished = this.cropView.isSetupFinished();
        if (!setupFinished) {
            Logger.log("PanAndCropController", "storeOrientationParams: setupFinished", setupFinished);
        } else {
            LandscapeInfo info = this.getPhotoData().getInfo();
            PointF pivot = this.cropView.getPhotoPivot();
            // Example: for a photo 1000 tall and a pivot y of 1000.4, y becomes 1000. Only y is
            // clamped; x passes through as read.
            if (pivot.y > this.getPhotoData().getHeight()) {
                Logger.log("PanAndCropController", "storeOrientationParams: !!! incorrect downsample precision. Pivot y=%f, photo height=%d !!!", pivot.y, this.getPhotoData().getHeight());
                pivot.y = this.getPhotoData().getHeight();
            }

            Point2 undisclosedSize = this.cropView.getUndisclosedSize();
            // Only the width is clamped; the undisclosed height passes through unchanged.
            if (undisclosedSize.x > getPhotoData().getWidth()) {
                Logger.log("PanAndCropController", "storeOrientationParams: !!! incorrect downsample precision. Undisclosed width=%f, photo width=%d !!!", undisclosedSize.x, getPhotoData().getWidth());
                undisclosedSize.x = this.getPhotoData().getWidth();
            }
            boolean debugPhotoScale = DebugFlags.debugPhotoScale;
            if (debugPhotoScale) {
                this.cropView.getPhotoScale();
            }
            LandscapeManifest.OrientationInfo orientationInfo = new LandscapeManifest.OrientationInfo();
            orientationInfo.setPivot(new PointF2(pivot.x, pivot.y));
            orientationInfo.setUndisclosedSize(undisclosedSize);
            LandscapeManifest manifest = info.getManifest();
            // The new entry goes into a copy that is then set on the info. With debugManifestCheck
            // on, a copy whose text differs from its source throws before anything is stored.
            LandscapeManifest manifestCopy = manifest.copy();
            if (DebugFlags.debugManifestCheck) {
                if (!StringUtils.areEqual(manifest.toString(), manifestCopy.toString())) {
                    throw new IllegalStateException("manifests mismatch");
                }
            }

            manifestCopy.setOrientationInfo(this.orientation, orientationInfo);
            info.setManifest(manifestCopy);
        }
    }

    /**
     * Order matters: the old orientation's values are saved before the index changes, since
     * afterwards they would be filed under the new orientation. Only then is the new orientation's
     * info applied.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        this.storeOrientationParams();
        this.setCurrentOrientation(this.toOrientationIndex(newConfig.orientation));
        this.applyLandscapeOrientationInfo();
    }

    /**
     * Must run before onPhotoLoaded and before any method that touches the views.
     */
    public void onViewCreated(View view) {
        this.cropView = (CropImageView)view.findViewById(R.id.editor_view);
        this.cropView.setCropEnabled(this.cropEnabled);
        // A Handler built without a looper binds to the calling thread's looper, so this must run
        // on a looper thread such as the main thread.
        this.handler = new Handler();
        Configuration config = this.getResources().getConfiguration();
        this.setCurrentOrientation(this.toOrientationIndex(config.orientation));
        this.previewContainer = (ViewGroup)view.findViewById(R.id.preview_container);
        this.cropView.setCropEventListener(new CropImageView.CropEventListener() {
            @Override
            public void onCropEvent() {
                // A crop event ends by hiding the host's toast; crop end does nothing.
                PanAndCropController.handleCropEvent(PanAndCropController.this);
            }

            @Override
            public void onCropEnd() {
            }
        });
        this.guideSection = view.findViewById(R.id.guide_section);
        this.rotateLeftView = view.findViewById(R.id.rotate_left);
        this.rotateLeftView.setOnClickListener((view1) -> { onRotateLeftClick(view1); });
        View leftView = this.rotateLeftView;
        int visibility;
        // 0 and 4 are View.VISIBLE and View.INVISIBLE, so disabled rotation hides the buttons but
        // keeps their space in the layout.
        if (this.rotationEnabled) {
            visibility = 0;
        } else {
            visibility = 4;
        }

        leftView.setVisibility(visibility);
        this.rotateRightView = view.findViewById(R.id.rotate_right);
        this.rotateRightView.setOnClickListener((view1) -> {
            onRotateRightClick(view1);
        });
        View rightView = this.rotateRightView;
        if (this.rotationEnabled) {
            visibility = 0;
        } else {
            visibility = 4;
        }

        rightView.setVisibility(visibility);
        this.actionButton = (Button)view.findViewById(R.id.button);
        this.updateActionButton();
    }

    /**
     * Does nothing when the view was never created or has been detached.
     */
    public void releaseCrop() {
        CropImageView view = this.cropView;
        if (view != null) {
            view.release();
        }
    }

    public boolean getAcceptMode() {
        return acceptMode;
    }

    /**
     * Only a real change updates the button, so setting the current value again leaves menuRes and
     * the label untouched.
     */
    public void setAcceptMode(boolean value) {
        boolean changed = value != this.acceptMode;
        if (changed) {
            this.acceptMode = value;
            this.updateActionButton();
        }
    }

    private ViewGroup previewContainer;

    private View guideSection;
    private View rotateLeftView;
    private View rotateRightView;

    private boolean cropEnabled;

    /**
     * Snapshots copies of orientation infos 1 and 2 before any editing, so later manifest changes
     * can be detected; a missing entry is recorded as null. actionButton must already exist. The
     * view steps are skipped when no view is attached, but the snapshot and the button are still
     * updated.
     */
    public void onPhotoLoaded(PhotoData data, Bitmap bitmap) {
        LandscapeManifest manifest = data.getInfo().getManifest();
        LandscapeViewManifest defaultView = manifest.getDefaultView();
        LandscapeManifest.OrientationInfo v1 = manifest.getOrientationInfo(1);
        LandscapeManifest.OrientationInfo copy1;
        if (v1 != null) {
            copy1 = v1.copy();
        } else {
            copy1 = null;
        }

        LandscapeManifest.OrientationInfo v2 = manifest.getOrientationInfo(2);
        LandscapeManifest.OrientationInfo copy2 = null;
        if (v2 != null) {
            copy2 = v2.copy();
        }

        this.orientations = new PanAndCropController.OrientationSnapshot(copy1, copy2);

        this.actionButton.setVisibility(View.VISIBLE);
        this.getActivity().invalidateOptionsMenu();
        CropImageView view = this.cropView;
        if (view != null) {
            // The orientation info and sample size are given to the view before setPhoto hands it
            // the bitmap.
            this.applyLandscapeOrientationInfo();
            view.setRealPhotoSampleSize(data.getScale());
            view.setPhotoRotation(defaultView.getRotation());
            view.setPhoto(bitmap, this.orientation);
            if (this.cropEnabled) {
                this.showHint();
            }
        }
    }

    /**
     * Static entry called by the anonymous crop listener.
     */
    static void handleCropEvent(PanAndCropController controller) {
        controller.finishHost();
    }


    /**
     * Example: native 2 maps to index 2, native 1 to 1, and any other value, such as 0 or 3, to 0.
     */
    private int toOrientationIndex(int nativeOrientation) {
        byte index;
        switch(nativeOrientation) {
            case 1:
                index = 1;
                break;
            case 2:
                index = 2;
                break;
            default:
                index = 0;
        }

        return index;
    }

    private void finishHost() {
        this.host.hideToast();
    }

    private void onRotateLeftClick(View view) {
        this.rotatePhoto(0);
    }

    private void onRotateRightClick(View view) {
        this.rotatePhoto(1);
    }

    public int getMenuRes() {
        return menuRes;
    }

    /**
     * True only when either orientation entry now differs from its load-time copy, including an
     * entry that was added or removed since loading.
     */
    public boolean hasOrientationChanged() {
        PanAndCropController.OrientationSnapshot snapshot = this.orientations;
        return snapshot != null && !snapshot.matches(getPhotoData().getInfo());
    }

    /**
     * After this, releaseCrop, getSkyBackground and onPhotoLoaded still check for the missing
     * view; the other view methods need onViewCreated to run again.
     */
    public void detachView() {
        this.cropView = (CropImageView)null;
    }

    private Activity getActivity() {
        return this.host.getActivity();
    }

    private Resources getResources() {
        return this.host.getResources();
    }

    public void setRotationEnabled(boolean rotationEnabled) {
        this.rotationEnabled = rotationEnabled;
    }

    /**
     * Reports false when no view is attached.
     */
    public boolean getSkyBackground() {
        return cropView != null && cropView.isSkyColorBackground();
    }

    /**
     * Needs an attached view.
     */
    public void setSkyBackground(boolean skyBackground) {
        this.cropView.setSkyColorBackground(skyBackground);
    }


    private PhotoData getPhotoData() {
        return this.host.getPhotoData();
    }

    /**
     * Rotation and crop start enabled and menuRes starts at -1; the views are bound later in
     * onViewCreated.
     */
    public PanAndCropController(BasePhotoFragment host) {
        this.host = host;
        this.menuRes = -1;
        this.rotationEnabled = true;
        this.cropEnabled = true;
    }

    // Orientation infos for both orientations as they were when the photo was loaded.
    private final class OrientationSnapshot {
        private LandscapeManifest.OrientationInfo orientation1;
        private LandscapeManifest.OrientationInfo orientation2;


        /**
         * Either argument may be null when the manifest had no entry for that orientation.
         */
        public OrientationSnapshot(LandscapeManifest.OrientationInfo orientation1, LandscapeManifest.OrientationInfo orientation2) {
            this.orientation1 = orientation1;
            this.orientation2 = orientation2;
        }

        /**
         * Compares the live entries 1 and 2 with the stored copies; index 0 is never checked.
         */
        public final boolean matches(LandscapeInfo info) {
            LandscapeManifest manifest = info.getManifest();
            LandscapeManifest.OrientationInfo orientation1 = manifest.getOrientationInfo(1);
            LandscapeManifest.OrientationInfo orientation2 = manifest.getOrientationInfo(2);
            return this.sameInfo(orientation1, this.orientation1) && this.sameInfo(orientation2, this.orientation2);
        }

        /**
         * Two nulls match, and a live null never matches a stored copy; otherwise
         * OrientationInfo.equals decides.
         */
        private final boolean sameInfo(LandscapeManifest.OrientationInfo info, LandscapeManifest.OrientationInfo storedInfo) {
            if (info == null && storedInfo == null) {
                return true;
            } else {
                return info != null && info.equals(storedInfo);
            }
        }

    }
}
