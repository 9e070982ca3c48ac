/*
 * An Android fragment that lets the user mask the sky out of a photo on a drawing view, using a
 * bottom bar whose layout changes across three numbered scenes. showScene inflates one of three
 * bar layouts and wires each button through dispatchClick to a scene-specific
 * BottomButtonListener. It records the scene in sceneId, which updateMenuFromState and the
 * red-path callback read. Callbacks from the drawing view's color-kill process drive progress
 * display, hints and the move from scene 2 to scene 3. Finishing or leaving goes through
 * storeMask, which moves the result mask and photo into the shared data holder, and back presses
 * with unsaved changes raise a confirmation dialog.
 */
package app.landscape2;

import app.common.Log2;
import app.diagnostics.Analytics2;
import app.editor.AppVariantUtils;
import photo.PhotoData;
import ui.FragmentHelper;
import graphics.Drawables;
import editor.EditorTool;
import app.ui.navigation.PreviewFragmentNavigator;
import app.display.DisplayUtils;
import app.locale.Localizer;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnSystemUiVisibilityChangeListener;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import yo.app.R;
import yo.skyeraser.activity.SkyEraserActivity;
import yo.skyeraser.core.DrawingView;
import yo.skyeraser.ui.view.BottomBarButton;

/**
 * Its own OnClickListener role serves only the next button, whose id is R.id.button; bottom-bar
 * buttons get separate listeners. The system UI visibility callback is registered in onCreateView
 * and cleared in onDestroyView, but its handler does nothing.
 */
public class EditorFragment extends BasePhotoFragment implements DrawingView.EditCallback, OnClickListener, OnSystemUiVisibilityChangeListener {
	/**
	 * Passed to the base constructor and used as the tag for most log lines; LOG_TAG is used only
	 * when a dialog reports an unsupported button.
	 */
	private static final String TAG = "EditorFragment";
	private static final String LOG_TAG = "dg.i";

	/**
	 * Keys under which the two step flags are saved in onSaveInstanceState and read back in
	 * onCreateView.
	 */
	private static final String EXTRA_YELLOW_AREA_SELECTED = "EXTRA_YELLOW_AREA_SELECTED";
	private static final String EXTRA_RED_MARKER_DRAWN = "EXTRA_RED_MARKER_DRAWN";

	private ViewGroup bottomBarContainer;
	private BottomBar bottomBar;
	private DrawingView drawingView;
	private View rootView;
	private Button nextButton;
	/**
	 * Both flags gate confirmForward. yellowAreaSelected is set when select-area mode turns on,
	 * and redMarkerDrawn when a red path of any positive length appears in scene 3. Both are also
	 * set when forward data arrives that already has a mask.
	 */
	private boolean yellowAreaSelected;
	private boolean redMarkerDrawn;
	private ViewGroup toastSection;
	/**
	 * Written together with clickHandler by each bar setup method, so both refer to the same scene
	 * listener.
	 */
	private BottomButtonListener currentButtonListener;

	static private void ignoreClick(View v) {
	}

	/**
	 * Starts as a no-op so the field is never null before a scene is set up; each setup method
	 * replaces it before wiring buttons.
	 */
	private OnClickListener clickHandler = EditorFragment::ignoreClick;
	/**
	 * Serves undo and preview, which every scene wires the same way. Unlike BottomButtonListener
	 * it never changes the bar selection. Clicks are ignored while the drawing view reports busy.
	 */
	private OnClickListener bottomButtonListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (drawingView.isBusy()) {
				Log2.warn(TAG, "bottom button click canceled");
				return;
			}
			int id = v.getId();
			if (id == R.id.undoButton) {
				drawingView.undo();
			} else if (id == R.id.previewButton) {
				// The preview shows a fresh render of the current result. The fragment currently
				// found by FragmentHelper is hidden rather than removed, and the transaction goes
				// on the back stack, so back returns to this editor.
				Bitmap bitmap = drawingView.renderResult();
				EditorPreviewFragment fragment = new EditorPreviewFragment();
				fragment.setPreviewBitmap(bitmap);
				Bundle args = new Bundle();
				// The preview fragment receives its mode as the enum ordinal under the
				// "preview_mode" key.
				int modeOrdinal = PreviewFragment.Mode.MODE_PREVIEW.ordinal();
				args.putInt("preview_mode", modeOrdinal);
				fragment.setArguments(args);
				FragmentManager manager1 = getSkyEraserActivity().getSupportFragmentManager();
				Fragment fragment1 = FragmentHelper.findFragment(manager1);
				FragmentTransaction transaction = getSkyEraserActivity().getSupportFragmentManager().beginTransaction();
				if (fragment1 != null) {
					transaction.hide(fragment1);
				}
				transaction.add(R.id.sky_eraser_fragment_container, fragment, "editor_preview").addToBackStack(null).commit();

				// The listener refreshes the title once the editor is on top again and then
				// unregisters itself, so it runs once per preview trip.
				getSkyEraserActivity().getSupportFragmentManager().addOnBackStackChangedListener(backStackListener);
			}
		}
	};

	/**
	 * -1 means no menu; onCreateOptionsMenu inflates only when this is positive, and
	 * updateMenuFromState sets it.
	 */
	private int menuResId = -1;
	/**
	 * Bound to the drawing view in onCreateView and again in showStepOneToast. resetColorKiller
	 * detaches it by passing null, so these events stop reaching the fragment until it is rebound.
	 */
	private DrawingView.ColorKillCallback colorKillCallback = new DrawingView.ColorKillCallback() {
		@Override
		public void onColorKillFinished() {
			Log2.info(TAG, "onColorKillFinished");
			hideProgressView();
		}

		@Override
		public void onRedPathChanged() {
			// Add an encouraging message upon successful sky masking.
			if (sceneId == 3) {
				// The threshold is 15 mm converted to pixels with the display's horizontal
				// density. For example, at an xdpi of 254 it comes to 150 px, so a 100 px red path
				// sets redMarkerDrawn but shows no encouragement, while a 200 px path does both.
				int pathLength = drawingView.getColorKillRedPathLength();
				int pathThreshold = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 15, getContext().getResources().getDisplayMetrics());
				if (pathLength > 0) {
					redMarkerDrawn = true;
				}
				if (pathLength > pathThreshold) {
					showEncouragement();
				}
			}
		}

		@Override
		public void onColorKillStarted() {
			Log2.info(TAG, "onColorKillStarted");
			showProgressView();
		}

		@Override
		public void onSelectAreaModeEnabled() {
			// Entering select-area mode marks step one done, flags the photo data, shows the step
			// two hint and moves to scene 3. The move does nothing if scene 3 is already shown.
			Log2.info(TAG, "onSelectAreaModeEnabled");
			yellowAreaSelected = true;
			getPhotoData().setSelectMode(true);
			showStepTwoToast();
			setSceneNoForce(3);
		}

		@Override
		public void onProgressEnd() {
			hideProgress();
		}

		@Override
		public void onProgressStart() {
			showProgress();
		}

		@Override
		public void onNothingToUndo() {
			// The hint stays for 2000 ms, while showEncouragement uses 3000 ms.
			showHintFor(toastSection, Localizer.translate("\u0421\u043f\u0438\u0441\u043e\u043a \u0438\u0437\u043c\u0435\u0434\u043e\u043d\u0435\u043d\u0438\u0439 \u043f\u0443\u0441\u0442."), TimeUnit.SECONDS.toMillis(2));
		}

		@Override
		public void onUnselectedAreaErased() {
			showHint(toastSection, Localizer.translate("First select this area with Yellow marker, then erase with Red one"));
		}
	};

	private void showEncouragement() {
		showHintFor(toastSection, Localizer.translate("Good job."), TimeUnit.SECONDS.toMillis(3));
	}

	/**
	 * Routes the two buttons of the back-warning dialog. Positive discards the drawing changes and
	 * pops the back stack, but only when the fragment still has a fragment manager; the dialog is
	 * dismissed either way. Negative only cancels the dialog, and any other button is logged.
	 */
	private class BackWarningListener implements DialogInterface.OnClickListener {
		private final BasePhotoFragment fragment;

		public BackWarningListener(BasePhotoFragment fragment) {
			this.fragment = fragment;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			Log2.info("WarningDialog", "button press %d", which);
			switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					FragmentManager fragmentManager = fragment.getFragmentManager();
					if (fragmentManager != null) {
						drawingView.discardChanges();
						fragmentManager.popBackStack();
					}
					dialog.dismiss();
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					dialog.cancel();
					break;
				default:
					Log.d(LOG_TAG, "Unsupported dialog button type: " + which);
			}
		}
	}

	private BackWarningListener backWarningListener;

	public EditorFragment() {
		super(TAG);
		// Created once with this fragment, so both dialog buttons reach its fragment manager.
		backWarningListener = new BackWarningListener(this);
	}

	@Override
	protected String getTitle() {
		return Localizer.translate("Erase the sky");
	}

	@Override
	public void clearEditListener() {
		drawingView.setOnEditEventListener(null);
	}

	/**
	 * The overlay is cleared for an auto-masked parent before the base class is asked, so that
	 * happens even when the base consumes the back press. Unsaved drawing changes consume the
	 * press and show a warning. Otherwise the changes are discarded, the edit is rolled back when
	 * shouldFinishOnExit says so, and false lets the caller continue with the normal back
	 * behavior.
	 */
	@Override
	public boolean handleBack() {
		PhotoData photoData = getViewModel().config;
		//noinspection ConstantConditions
		if (photoData.getParent() != null && photoData.getParent().getDocument().getDefaultView().getManifest().getWasSkyAutoMasked()) {
			getViewModel().clearOverlay();
		}
		if (super.handleBack()) {
			return true;
		}
		if (drawingView.hasUnsavedChanges()) {
			showBackWarning();
			return true;
		} else {
			drawingView.discardChanges();
			if (shouldFinishOnExit()) {
				getViewModel().rollbackEdit();
			}
			return false;
		}
	}

	@Override
	protected void onEditingDone() {
		super.onEditingDone();
		// The view model's edit is committed only after the base class has handled completion.
		getViewModel().commitEdit();
	}

	@Override
	public void onPhotoDataLoaded(PhotoData data) {
		// The menu is updated before the null check, so it changes even when the drawing view has
		// already been recycled.
		updateMenuFromState(data);
		// A 5 dp inset, converted to pixels, is applied on all four sides of the image.
		int padding = DisplayUtils.dpToPx(getContext(), 5);
		if (drawingView == null) {
			return;
		}
		drawingView.setImagePadding(padding, padding, padding, padding);
		int orientation = data.getDocument().getManifest().getDefaultView().getRotation();
		drawingView.setPhotoRotation(orientation);
		// The loaded data is recycled once its photo and mask are in the drawing view and its mask
		// has been looked at below. Its bitmaps must not be used through data after that.
		drawingView.setPhotoAndMask(data.photo, data.mask);
		drawingView.setTouchEnabled(true);
		// Scene 2 is requested without force. After recycleResources has reset sceneId to -1 it
		// always re-inflates, but a repeat load while scene 2 is already showing keeps the current
		// bar.
		setSceneNoForce(2);
		//noinspection ConstantConditions
		if (data.getParent() != null && data.getParent().getDocument().getDefaultView().getManifest().getWasSkyAutoMasked()) {
			// For an auto-masked parent the next button finishes directly. Forward data says Next
			// instead, and if it already carries a mask both step flags are set so confirmForward
			// lets it through.
			nextButton.setText(Localizer.getDoneLabel());
		} else {
			if (data.isForward()) {
				nextButton.setText(Localizer.translate("Next"));
				if (data.mask != null) {
					yellowAreaSelected = true;
					redMarkerDrawn = true;
				}
			} else {
				nextButton.setText(Localizer.getDoneLabel());
			}
		}
		data.recycle();
		nextButton.setVisibility(View.VISIBLE);
		// restorePreview runs after the drawing view has its photo and mask, since it renders a
		// result for a preview fragment on top.
		restorePreview();
		super.onPhotoDataLoaded(data);
	}

	@Override
	public void recycleResources() {
		Log2.info(TAG, "recycle");
		drawingView.release();
		drawingView = null;
		sceneId = -1;
	}

	@Override
	public boolean getPhotoRequestType() {
		return true;
	}

	@Override
	public void onClick(View view) {
		if (view.getId() != R.id.button) {
			return;
		}
		PhotoData photoData = getPhotoData();
		if (photoData != null) {
			//noinspection ConstantConditions
			if (photoData.getParent() != null && photoData.getParent().getDocument().getDefaultView().getManifest().getWasSkyAutoMasked()) {
				acceptMask();
			} else if (photoData.isForward()) {
				confirmForward();
			} else {
				acceptMask();
			}
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		if (menuResId > 0) {
			inflater.inflate(menuResId, menu);
			translateMenu(menu);
			addOpenMenuItem(menu);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The flags are restored with their current values as defaults, so missing keys leave them
		// unchanged.
		View view = inflater.inflate(R.layout.sky_eraser_fragment, container, false);
		toastSection = (ViewGroup) view.findViewById(R.id.toast_section);
		if (savedInstanceState != null) {
			yellowAreaSelected = savedInstanceState.getBoolean(EXTRA_YELLOW_AREA_SELECTED, yellowAreaSelected);
			redMarkerDrawn = savedInstanceState.getBoolean(EXTRA_RED_MARKER_DRAWN, redMarkerDrawn);
		}
		rootView = view;
		// Registered on the activity's decor view and removed in onDestroyView, so a destroyed
		// view does not stay attached as the listener.
		requireActivity().getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(this);

		drawingView = (DrawingView) view.findViewById(R.id.drawing);
		drawingView.setContext(getActivity());
		// The red pen is the default brush until a bar button changes it.
		drawingView.setBrushType(DrawingView.BrushType.RED_PEN);
		bottomBarContainer = view.findViewById(R.id.sky_eraser_bottom_bar);

		bindColorKillerCallback();

		// Measures the bar container with unspecified width and height, which both encode as 0,
		// before the layout pass.
		bottomBarContainer.measure(0, 0);

		nextButton = (Button) view.findViewById(R.id.button);
		nextButton.setOnClickListener(this);
		return view;
	}

	private void bindColorKillerCallback() {
		drawingView.setColorKillerUiCallback(colorKillCallback);
	}

	@Override
	public void onDestroyView() {
		requireActivity().getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(null);
		if (drawingView != null && drawingView.getResultMask() != null) {
			resetColorKiller();
			storeMask();
		}
		super.onDestroyView();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.forward) {
			confirmForward();
			return true;
		} else if (item.getItemId() == R.id.accept) {
			resetColorKiller();
			acceptMask();
			return true;
		} else if (item.getItemId() == R.id.properties) {
			resetColorKiller();
			storeMask();
			PreviewFragmentNavigator.showProperties(getFragmentManager(), true);
			return true;
		} else if (item.getItemId() == R.id.open) {
			resetColorKiller();
			Activity activity = getActivity();
			PreviewFragmentNavigator.popToFirstFragment(getActivity().getSupportFragmentManager());
			Intent intent = new Intent(activity, SkyEraserActivity.class);
			intent.setAction("action_open_any");
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			activity.startActivity(intent);
			return true;
		} else {
			resetColorKiller();
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onResume() {
		// Touch is re-enabled only when data is loaded and the view has been edited; acceptMask is
		// the path that turns touch off.
		super.onResume();
		if (getPhotoData() != null && drawingView.isEdited()) {
			drawingView.setTouchEnabled(true);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(EXTRA_YELLOW_AREA_SELECTED, yellowAreaSelected);
		outState.putBoolean(EXTRA_RED_MARKER_DRAWN, redMarkerDrawn);
	}

	@Override
	public void onSystemUiVisibilityChange(int visibility) {
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if (getSkyEraserActivity().trackEditor) {
			Analytics2.logEvent("dse_editor", null);
		}
	}

	/**
	 * Holds the buttons found in the freshly inflated bar layout; any of them may be null when a
	 * layout lacks it. selectedButtons records what select marked so that clearSelection can
	 * unmark exactly those views. Undo, preview and the seek bar are never candidates for
	 * selection.
	 */
	private class BottomBar {
		private final View penButton;
		private final View eraserButton;
		private final View undoButton;
		private final View previewButton;
		private final View magicThresholdSeekBar;
		private final View smartEraserButton;
		private final View yellowPenButton;
		private final View magicWandButton;
		private List<View> selectedButtons;

		BottomBar(View rootView) {
			penButton = rootView.findViewById(R.id.penButton);
			eraserButton = rootView.findViewById(R.id.eraserButton);
			undoButton = rootView.findViewById(R.id.undoButton);
			previewButton = rootView.findViewById(R.id.previewButton);
			magicThresholdSeekBar = rootView.findViewById(R.id.magic_threshold_seek_bar);
			smartEraserButton = rootView.findViewById(R.id.smartEraserButton);
			yellowPenButton = rootView.findViewById(R.id.yellowPenButton);
			magicWandButton = rootView.findViewById(R.id.magicWandMode);
			selectedButtons = new ArrayList<>();
		}

		private void selectIfMatch(View view, int id) {
			if (view == null) {
				return;
			}
			if (view.getId() == id) {
				view.setSelected(true);
				// Selecting the same id twice adds the view twice; clearSelection empties the list
				// regardless, while ArrayList.remove in deselect drops only one occurrence.
				selectedButtons.add(view);
			}
		}

		private void deselectIfMatch(View view, int id) {
			if (view == null) {
				return;
			}
			if (view.getId() == id) {
				view.setSelected(false);
				selectedButtons.remove(view);
			}
		}

		/**
		 * Each candidate's id is compared with the requested one, so an id not among these five
		 * buttons changes nothing.
		 */
		public void select(int id) {
			selectIfMatch(penButton, id);
			selectIfMatch(eraserButton, id);
			selectIfMatch(smartEraserButton, id);
			selectIfMatch(yellowPenButton, id);
			selectIfMatch(magicWandButton, id);
		}

		public void deselect(int id) {
			deselectIfMatch(penButton, id);
			deselectIfMatch(eraserButton, id);
			deselectIfMatch(smartEraserButton, id);
			deselectIfMatch(yellowPenButton, id);
			deselectIfMatch(magicWandButton, id);
		}

		public void clearSelection() {
			for (View button : selectedButtons) {
				button.setSelected(false);
			}
			selectedButtons.clear();
		}
	}

	private void setupMainBottomBar(LayoutInflater inflater) {
		inflateBottomBar(R.layout.eraser_main_bottom_bar_items, inflater);
		// clickHandler is assigned before the buttons are wired because addButton captures the
		// handler passed at call time. Reassigning the field later does not rewire buttons that
		// already exist.
		clickHandler = currentButtonListener = new MainBarClickListener();
		addButton(R.id.undoButton, "undo", null, R.drawable.undo, bottomButtonListener);
		addButton(R.id.penButton, "red marker", Localizer.translate("Erase"), R.drawable.ic_red_pencil_with_outline, clickHandler);
		addButton(R.id.eraserButton, "blue marker", Localizer.translate("Recover"), R.drawable.ic_blue_pencil_with_outline, clickHandler);
		addButton(R.id.yellowPenButton, "yellow marker", Localizer.translate(Localizer.translate("Select")), R.drawable.ic_yellow_pencil_with_outline, clickHandler);
		addButton(R.id.previewButton, "preview", Localizer.translate("Preview"), R.drawable.ic_preview, bottomButtonListener);
		bottomBar.select(R.id.penButton);
		updateToolbarTitle();
	}

	/**
	 * Scene 2 resets the color killer, which detaches the callback, and then showStepOneAndReset
	 * reattaches it through showStepOneToast and clears the drawing. For forward data that is not
	 * finished, only yellow pen and undo stay enabled.
	 */
	private void setupYellowMarkerBar(LayoutInflater inflater) {
		inflateBottomBar(R.layout.eraser_bottom_bar_yellow_marker_items, inflater);
		clickHandler = currentButtonListener = new YellowBarClickListener();
		addButton(R.id.undoButton, "undo", null, R.drawable.undo, bottomButtonListener);
		addButton(R.id.penButton, "red marker", Localizer.translate("Erase"), R.drawable.ic_red_pencil_with_outline, clickHandler);
		addButton(R.id.eraserButton, "blue marker", Localizer.translate("Recover"), R.drawable.ic_blue_pencil_with_outline, clickHandler);
		addButton(R.id.yellowPenButton, "yellow marker", Localizer.translate(Localizer.translate("Select")), R.drawable.ic_yellow_pencil_with_outline, clickHandler);
		addButton(R.id.previewButton, "preview", Localizer.translate("Preview"), R.drawable.ic_preview, bottomButtonListener);
		bottomBar.select(R.id.yellowPenButton);
		resetColorKiller();
		showStepOneAndReset();
		updateToolbarTitle();
		if (getPhotoData().isForward() && (!getPhotoData().isFinished())) {
			setBottomBarEnabled(false);
			setButtonEnabled(R.id.yellowPenButton, true);
			setButtonEnabled(R.id.undoButton, true);
		}
	}

	/**
	 * Scene 3 uses the non-"ic" red and blue drawables, re-enables every bar button that the
	 * forward case of scene 2 disabled, and selects the yellow pen.
	 */
	private void setupYellowMarkerResultsBar(LayoutInflater inflater) {
		inflateBottomBar(R.layout.eraser_bottom_bar_yellow_marker_results_items, inflater);
		clickHandler = currentButtonListener = new YellowBarClickListener();
		addButton(R.id.undoButton, "undo", null, R.drawable.undo, bottomButtonListener);
		addButton(R.id.penButton, "red marker", Localizer.translate("Erase"), R.drawable.red_pencil_with_outline, clickHandler);
		addButton(R.id.eraserButton, "blue marker", Localizer.translate("Recover"), R.drawable.blue_pencil_with_outline, clickHandler);
		addButton(R.id.yellowPenButton, "yellow marker", Localizer.translate(Localizer.translate("Select")), R.drawable.ic_yellow_pencil_with_outline, clickHandler);
		addButton(R.id.previewButton, "preview", Localizer.translate("Preview"), R.drawable.ic_preview, bottomButtonListener);
		updateToolbarTitle();
		setBottomBarEnabled(true);
		bottomBar.select(R.id.yellowPenButton);
	}

	private void showStepOneAndReset() {
		showStepOneToast();
		drawingView.clear();
	}

	/**
	 * Scenes 2 and 3 always get the yellow-marker menu. Otherwise an auto-masked parent gets the
	 * main menu, forward data the forward menu, and anything else the main menu.
	 * invalidateOptionsMenu makes onCreateOptionsMenu run again with the new id.
	 */
	private void updateMenuFromState(PhotoData photoData) {
		if (sceneId == 2 || sceneId == 3) {
			menuResId = R.menu.sky_eraser_yellow_marker_menu;
		} else {
			//noinspection ConstantConditions
			if (photoData.getParent() != null && photoData.getParent().getDocument().getDefaultView().getManifest().getWasSkyAutoMasked()) {
				menuResId = R.menu.sky_eraser_main_menu;
			} else if (photoData.isForward()) {
				menuResId = R.menu.sky_eraser_forward;
			} else {
				menuResId = R.menu.sky_eraser_main_menu;
			}
		}
		getActivity().invalidateOptionsMenu();
	}

	private void addOpenMenuItem(Menu menu) {
		// The open item is shown only in the sample app variant; otherwise the menu keeps its
		// inflated visibility.
		if (!AppVariantUtils.isSampleApp(getActivity())) {
			return;
		}

		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.getItemId() == R.id.open) {
				item.setVisible(true);
			}
		}
	}

	/**
	 * The callback is detached before any running kill is stopped and reset, and it is reattached
	 * only by bindColorKillerCallback. Any visible toast is hidden as well.
	 */
	private void resetColorKiller() {
		drawingView.setColorKillerUiCallback(null);
		if (drawingView.isColorKillActive()) {
			drawingView.stopColorKill();
		}
		drawingView.resetColorKill();
		hideToast();
	}

	private void translateMenu(Menu menu) {
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			// Each inflated title is used as the lookup key for its translated title.
			item.setTitle(Localizer.translate(item.getTitle().toString()));
		}

	}

	private static void dispatchClick(String type, OnClickListener handler, View view1) {
		Log2.info(TAG, "onClick: %s", type);
		handler.onClick(view1);
	}

	private void inflateBottomBar(int layoutId, LayoutInflater inflater) {
		// Old buttons are removed first so scenes never stack. A new BottomBar is built each time,
		// which drops the previous selection list.
		bottomBarContainer.removeAllViews();
		inflater.inflate(layoutId, bottomBarContainer, true);
		bottomBar = new BottomBar(bottomBarContainer);
	}

	private void addButton(int id, String type, String label, int drawableId, OnClickListener handler) {
		// Precondition: the id must exist in the current bar layout and be a BottomBarButton,
		// unlike setButtonEnabled, which skips missing ids. A null label is passed through for the
		// undo button.
		BottomBarButton button = (BottomBarButton) bottomBarContainer.findViewById(id);
		button.setCaption(label);
		button.setButtonDrawable(Drawables.get(getActivity(), drawableId));
		button.setOnClickListener((view) -> dispatchClick(type, handler, view));
	}

	private void setButtonEnabled(int id, boolean enabled) {
		final BottomBarButton button = (BottomBarButton) bottomBarContainer.findViewById(id);
		if (button != null) {
			button.setEnabled(enabled);
		}
	}

	private void setBottomBarEnabled(boolean enabled) {
		// Only direct children of the container that are BottomBarButton instances are affected.
		for (int i = 0; i < bottomBarContainer.getChildCount(); i++) {
			View child = bottomBarContainer.getChildAt(i);
			if (child instanceof BottomBarButton) {
				child.setEnabled(enabled);
			}
		}
	}

	private void toggleColorKillerMode() {
		// Switches between color killer modes 1 and 2.
		int mode = drawingView.getColorKillerMode() == 1 ? 2 : 1;
		drawingView.setColorKillerMode(mode);
		// The wand button appears selected exactly when mode 1 is active.
		updateMagicWandMode();
	}

	private void undoAndRefresh() {
		drawingView.revertToOriginal();
		updateToolbarTitle();
	}

	private void restorePreview() {
		List<Fragment> fragments = getActivity().getSupportFragmentManager().getFragments();
		// The last fragment of the activity's manager is taken as the top. When it is not this
		// editor it is cast to PreviewFragment and given a fresh render of the result.
		Fragment top = fragments.get(fragments.size() - 1);
		if (top instanceof EditorFragment) {
			return;
		}
		Log2.info(TAG, "restorePreview: restoring ...");
		((PreviewFragment) top).onPreviewReady(drawingView.renderResult());
		getChildFragmentManager().addOnBackStackChangedListener(backStackListener);
	}

	/**
	 * Runs on every back-stack change but acts only once the editor is the activity's top fragment
	 * again. At that point it refreshes the title and removes itself from the activity's support
	 * fragment manager.
	 */
	private final FragmentManager.OnBackStackChangedListener backStackListener = new FragmentManager.OnBackStackChangedListener() {
		@Override
		public void onBackStackChanged() {
			if (getSkyEraserActivity().getTopFragment() instanceof EditorFragment) {
				updateToolbarTitle();
				getSkyEraserActivity().getSupportFragmentManager().removeOnBackStackChangedListener(this);
			}
		}
	};

	/**
	 * Brush buttons set the brush and return true, so the pressed button becomes the selected one.
	 * The yellow pen switches to scene 2, which replaces bottomBar, so the follow-up clear and
	 * select in onClick act on the new bar. The wand returns false because updateMagicWandMode
	 * sets its selection itself.
	 */
	private class MainBarClickListener extends BottomButtonListener {
		@Override
		protected boolean handleButton(int buttonId) {
			if (buttonId == R.id.penButton) {
				drawingView.setBrushType(DrawingView.BrushType.RED_PEN);
			} else if (buttonId == R.id.eraserButton) {
				drawingView.setBrushType(DrawingView.BrushType.BLUE_PEN);
			} else if (buttonId == R.id.smartEraserButton) {
				drawingView.setBrushType(DrawingView.BrushType.SMART_ERASER);
			} else if (buttonId == R.id.yellowPenButton) {
				setSceneNoForce(2);
				return true;
			} else if (buttonId == R.id.magicWandMode) {
				toggleColorKillerMode();
				return false;
			}
			return true;
		}
	}

	private class YellowBarClickListener extends BottomButtonListener {
		@Override
		// Note: this method can return false to abort the default behavior
		// that deselects all bottom bar items before selecting the one pressed.
		protected boolean handleButton(int buttonId) {
			if (buttonId == R.id.penButton) {
				// The red pen reverts the drawing view to its original and shows the step two
				// hint.
				undoAndRefresh();
				showStepTwoToast();
			} else if (buttonId == R.id.eraserButton) {
				drawingView.finishStroke();
				showRecoverHint();
			} else if (buttonId == R.id.yellowPenButton) {
				// An already selected yellow pen does nothing. Otherwise scene 2 is forced, which
				// re-inflates the bar and clears the drawing even when sceneId is already 2.
				if (!bottomBar.yellowPenButton.isSelected()) {
					showScene(2, true);
				}
				return true;
			} else if (buttonId == R.id.magicWandMode) {
				toggleColorKillerMode();
				return false;
			} else if (buttonId == R.id.closeSeekBar) {
				resetToMain();
			}
			return true;
		}

		private void resetToMain() {
			resetColorKiller();
			// Closing the seek bar detaches the color-kill callback and returns to the main bar.
			setSceneNoForce(1);
		}
	}

	private void updateMagicWandMode() {
		if (drawingView.getColorKillerMode() == 1) {
			bottomBar.select(R.id.magicWandMode);
		} else {
			bottomBar.deselect(R.id.magicWandMode);
		}
	}

	private abstract class BottomButtonListener implements OnClickListener {
		@Override
		public void onClick(View view) {
			// Clicks are dropped while the drawing view is busy. When handleButton returns true,
			// every selected button is unmarked and the pressed id alone is selected.
			if (drawingView.isBusy()) {
				Log2.warn(TAG, "bottom button click canceled");
				return;
			}
			if (!handleButton(view.getId())) {
				return;
			}
			bottomBar.clearSelection();
			bottomBar.select(view.getId());
		}

		protected abstract boolean handleButton(int buttonId);
	}

	/**
	 * -1 means no bar has been shown yet or the resources were recycled; 1, 2 and 3 are the main,
	 * yellow-marker and yellow-results bars.
	 */
	private int sceneId = -1;

	private void showScene(int sceneId, boolean force) {
		Log2.info(TAG, "showScene: force=%b, sceneId=%d, currentSceneId=%d", force, sceneId, this.sceneId);
		// A non-forced request for the current scene is skipped.
		if ((!force) && this.sceneId == sceneId) {
			return;
		}

		// Without an activity or a view, the method returns before sceneId is updated, so a later
		// request retries the change.
		if (getActivity() == null) {
			return;
		}

		ViewGroup rootContainer = (ViewGroup) getView();
		if (rootContainer == null) {
			return;
		}
		LayoutInflater inflater = LayoutInflater.from(getActivity());

		switch (sceneId) {
			case 1:
				setupMainBottomBar(inflater);
				break;
			case 2:
				setupYellowMarkerBar(inflater);
				break;
			case 3:
				setupYellowMarkerResultsBar(inflater);
				break;
		}
		// An id other than 1 to 3 inflates nothing but is still recorded.
		this.sceneId = sceneId;
	}

	private void setSceneNoForce(int sceneId) {
		showScene(sceneId, false);
	}

	private void showStepOneToast() {
		bindColorKillerCallback();
		// The step prefix comes from formatting "Step {0}." with "1"; the same pattern with "2" is
		// used for step two.
		showHint(toastSection, Localizer.format("Step {0}.", "1") + " " + Localizer.translate("Tap the sky to select a portion of it"));
	}

	private void showRecoverHint() {
		showHint(toastSection, Localizer.translate("Use Blue marker to recover."));
	}

	private void showStepTwoToast() {
		showHint(toastSection, Localizer.format("Step {0}.", "2") + " " + Localizer.translate("Erase the sky - draw with Red marker over Yellow areas"));
	}

	private void storeMask() {
		Log2.info(TAG, "storeMask");
		if (drawingView == null) {
			return;
		}
		// When the view has been edited and the data already holds a mask, the data is recycled
		// before its mask and photo are replaced with the view's current result.
		if (drawingView.isEdited()) {
			if (getDataHolder().getData().mask != null) {
				getDataHolder().getData().recycle();
			}
		}
		getDataHolder().getData().mask = drawingView.getResultMask();
		getDataHolder().getData().photo = drawingView.getPhoto();
		// Clearing the view's mask makes onDestroyView skip a second store.
		drawingView.setResultMask(null);
	}

	private static void dismissDialog(DialogInterface dialog, int which) {
		dialog.dismiss();
	}

	private void confirmForward() {
		String message;
		// Step one is checked before step two, so a missing yellow selection is reported first.
		// TextUtils.isEmpty treats the null message as empty, and only then is the mask stored and
		// the tool switched to SKY_EDITOR. The dialog cannot be cancelled and only dismisses
		// itself.
		if (!yellowAreaSelected) {
			message = Localizer.translate("Tap the sky to select a portion of it");
		} else if (!redMarkerDrawn) {
			message = Localizer.translate("Erase the sky - draw with Red marker over Yellow areas");
		} else {
			message = null;
		}
		if (!TextUtils.isEmpty(message)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(message);
			builder.setCancelable(false);
			builder.setPositiveButton("OK", EditorFragment::dismissDialog);
			builder.show();
		} else {
			resetColorKiller();
			storeMask();
			getViewModel().setTool(EditorTool.SKY_EDITOR);
		}
	}

	private void acceptMask() {
		// Touch is turned off before the color killer is reset and the mask is taken; onResume
		// turns it back on only for an edited view.
		drawingView.setTouchEnabled(false);
		resetColorKiller();
		storeMask();
		loadWithPermission(true);
	}

	protected void showBackWarning() {
		Log2.info(TAG, "showBackWarning");
		// The dialog cannot be dismissed by tapping outside or by back, so a choice must be made.
		// Both buttons go to backWarningListener, which tells them apart by the button code.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(Localizer.translate("Warning"));
		builder.setMessage(Localizer.translate("Your changes will be lost"));
		builder.setPositiveButton("OK", backWarningListener);
		builder.setNegativeButton(Localizer.translate("Cancel"), backWarningListener);
		builder.setCancelable(false);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	private WeakReference<Bitmap> previewBitmapRef = new WeakReference<>(null);
}
