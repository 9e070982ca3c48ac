/*
 * Shows a vertical list of landscape categories, where each category row holds its own horizontal
 * list or two-row grid of landscape items, and passes user actions to PritaVanViewModel. The view
 * model drives the screen back through the callbacks and signals that doCreateView registers:
 * category and item change events, scroll requests, dialogs, progress, toasts and activity launch
 * requests. dispatchAction turns each launch request into an intent chosen by its request code.
 * onActivityResult and onRequestPermissionsResult hand the outcomes back to the view model. State
 * shared across methods includes categoryLists (category id to nested list, filled as rows bind),
 * pendingScroll and scrollNeeded for deferred item scrolling, and photoUri, which is kept across
 * instance-state saves; most handlers depend on viewModel, which doCreateView assigns and
 * doDestroy clears.
 */
package yo.host.ui.landscape;

import organizer.ShareIntents;
import app.debug.PritaVanController;
import app.debug.SurpriseDialog;
import landscapeui.SurpriseMenuData;

import ads.NativeBannerController;
import ads.RewardedAdsController;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.ConcatAdapter;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import bundle.BundleConverter;
import bundle.BundleMapper;
import app.system.DeviceUtils;
import app.display.DisplayUtils;
import app.display.DisplayUtils2;
import androidutils.IconLoader;
import androidutil.SettingsIntents;
import androidutil.ToastDurations;

import app.pritavan.ActionItem;
import app.pritavan.ActionModeState;
import app.pritavan.CategoryItem;
import app.pritavan.CategoryStateChange;
import pritavan.CreateLandscapeRequest;
import app.pritavan.ItemChangeEvent;
import app.pritavan.LandscapeItem;
import app.pritavan.PritaVanViewModel;
import pritavan.LandscapeSection;
import app.pritavan.ScrollStateChange;
import pritavan.SectionEvent;
import app.pritavan.UnlockDialogData;

import app.landscape.view.BannerViewHolder;
import landscapeview.CategoryActionsListener;
import landscapeview.CreateLandscapeListener;
import app.landscape.view.CreateLandscapeViewHolder;
import app.landscape.view.ItemActionListener;
import app.landscape.view.LandscapeViewHolder;
import landscapeview.RandomLandscapeListener;
import app.landscape.view.RandomLandscapeViewHolder;

import app.data.result.ActivityRequest;
import app.data.result.ActivityResultData;
import ui.DeleteDialogRequest;
import app.data.result.DialogListItem;
import app.data.result.LoadState;
import app.data.result.LoadState2;
import app.data.result.PermissionDialogRequest;
import app.data.result.PermissionDialogResult;
import app.data.result.ProgressState;

import app.menu.ActivityResultController;
import app.menu.MenuItem2;
import app.menu.Permission;
import app.menu.PermissionCallback;
import appcommon.PhotoFlowRequest;

import permissionui.PermissionRequester;
import permission.ui.StoragePermissionWizard;

import organizerview.ActionBarHelper;
import organizerview.ActionBarListener;
import organizerview.CategoryRowViewHolder;
import organizerview.LandscapeGroupViewHolder;
import organizerview.LandscapeItemViewHolderBase;
import organizerview.StubViewHolder;
import navigation.BackNavigationListener;
import organizerview.ViewHolderBase;

import app.camera.CameraPhotoUris;
import app.camera.LandscapeShowcase;

import navigation.IntentHelper;

import resultcode.ResultCodeMapper;

import util.CollectionUtils;

import rs.lib.mp.event.EventListener;
import rs.lib.mp.event.Signal;
import rs.lib.mp.pixi.Point2;

import kotlin.Unit;

import app.locale.Localizer;
import views.ViewUtils;
import app.log.Logger;
import app.common.DebugFlags;
import app.common.Log2;
import app.diagnostics.CrashReporter;
import display.ScreenSize;
import text.StringUtils;
import thumbnail.IconThumbnailLoader;
import thumbnail.LandscapeThumbnailLoader;
import thumbnail.ThumbnailLoader;
import app.image.CircleTransform;
import actionmenu.GridSizer;
import actionmenu.MenuItems;
import editor.EditorIntents;
import editorsource.EditorSource;
import landscape2.LandscapeIntents;
import editor.EraserResult;
import resultdata.ResultDataReader;
import app.util.Bundle2;
import app.state.Devices;
import app.landscape.migration.LandscapeMigrationTask;
import app.landscape.importer.LandscapeMigrationController;
import app.view.LocationParams;
import dialog.DialogFactory;
import dialog.ItemChoiceDialog;
import dialog.UnlockDialogBuilder;
import app.serverinfo.FooterAdapter;
import app.serverinfo.LandscapeCoverShareController;
import cache.LandscapeCache;
import diff.LandscapeDiffCallback;
import app.activity.BaseFragment;

import yo.app.R;
import yo.host.ui.landscape.card.LandscapeCardActivity;
import yo.host.ui.landscape.card.LandscapeCardDialogActivity;
import yo.host.ui.landscape.view.CategoryActionsView;
import yo.lib.android.view.ProgressView;
import yo.lib.mp.model.YoModel;
import yo.lib.mp.model.landscape.LandscapeInfo;
import yo.lib.mp.model.landscape.LandscapeInfoCollection;
import yo.lib.mp.model.landscape.ui.LandscapeSurpriseMenuItem;
import yo.lib.mp.model.landscape.ui.LandscapeSurpriseMenuUi;

public class PritaVanFragment extends BaseFragment {
    /**
     * Lock icon given to each LandscapeViewHolder that CategoryListAdapter creates; doCreateView
     * loads it, so it must exist before any item row is inflated.
     */
    private Drawable keyIcon;
    /**
     * Unlock dialog currently on screen, set by showDialog; updateProgressDialog and
     * onDialogDismissed set it back to null so a later hide request does not dismiss a dialog that
     * has already closed.
     */
    private AlertDialog dialog;
    /**
     * Set to true once an item scroll has been carried out or judged unnecessary; while it is
     * true, CategoryViewHolder.bind does not replay pendingScroll when a row binds.
     */
    private boolean scrollNeeded;
    /**
     * Result controller made for the latest photo flow with code 15; onActivityResult offers each
     * result to it first and stops if it consumes the result.
     */
    private ActivityResultController resultHandler;
    private StoragePermissionWizard photoPicker;
    /**
     * Visible area below the toolbar; scrollToCategory uses its height to place a category row
     * near the bottom edge or in the middle.
     */
    private View contentSection;
    private Drawable arrowIcon;
    private ActionBarHelper actionBarHelper;
    /**
     * Native banner controller shared with every BannerViewHolder; it is stopped in onStop (unless
     * a card is open) and when the close animation ends, and disposed in onDestroyView.
     */
    private NativeBannerController adController;
    /**
     * True from the moment a card activity is launched until the next onResume or hide; while it
     * is true, onStop keeps ads running and onStart skips the banner refresh.
     */
    private boolean cardOpened;
    /**
     * Share helper that menu action 16 uses for landscapes that are neither local nor content
     * URLs; its callbacks are set just before each shareAsync, and it is released in
     * onDestroyView.
     */
    private LandscapeCoverShareController tutorialHelper;
    /**
     * Output URI for the camera capture; onSaveInstanceState stores it under
     * "extra_photo_file_uri" and onViewCreated restores it, so the result for request code 2 can
     * still find the file after the fragment is recreated.
     */
    private Uri photoUri;
    /**
     * Tutorial overlay shown over the create-landscape row; null when none is shown, and only one
     * exists at a time.
     */
    private uk.co.deanwild.materialshowcaseview.MaterialShowcaseView showcase;
    /**
     * Most recent item scroll request; it is kept so that a category row that binds later can
     * replay the scroll in CategoryViewHolder.bind.
     */
    private ScrollStateChange pendingScroll;
    /**
     * Listener built lazily by getItemCallbacks and shared by every item view holder in every
     * nested list.
     */
    private ItemActionListener itemCallbacks;
    private PermissionRequester permissionRequester;
    private ProgressView progressView;
    private Toolbar toolbar;
    /**
     * Outer vertical list; its adapter is concatAdapter, which holds categoryAdapter followed by
     * the footer.
     */
    private RecyclerView categoriesList;
    private CategoryAdapter categoryAdapter;
    private ConcatAdapter concatAdapter;
    private LinearLayoutManager layoutManager;
    private View rootView;
    private PritaVanViewModel viewModel;
    /**
     * Pixel size from GridSizer, used as the square thumbnail size and as the base for scroll
     * offsets and for the fits-on-screen check.
     */
    private int thumbnailSize;
    private ThumbnailLoader categoryThumbs;
    private IconThumbnailLoader iconLoader;
    /**
     * Custom header view placed inside the toolbar, holding the title text and the landscape icon;
     * the methods that update the header return early while it is null.
     */
    private View actionBarView = null;
    /**
     * Reacts to create-landscape state events by finding the "create_landscape" row, scrolling to
     * it when the event asks for that, and rebinding it; a null event, unloaded categories or a
     * missing row all end the handler with no change.
     */
    private EventListener<SectionEvent> selectionListener = new EventListener<SectionEvent>() {
        @Override
        public void onEvent(SectionEvent event) {
            if (event == null) {
                return;
            }
            List<CategoryItem> list = viewModel.getCategoriesSource().getValue();
            if (list == null) {
                return;
            }
            int position = CollectionUtils.indexOf(list, new CollectionUtils.Matcher<CategoryItem>() {
                @Override
                protected boolean matches() {
                    return "create_landscape".equals(item.id);
                }
            });
            if (position < 0) {
                return;
            }
            if (event.scrollToItem) {
                // Puts the row's top edge thumbnailSize pixels below the top of the list, so the
                // row above it stays partly visible.
                layoutManager.scrollToPositionWithOffset(position, thumbnailSize);
            }
            categoryAdapter.notifyItemChanged(position);
        }
    };
    /**
     * One pool shared by every nested category list, so item views scrolled out of one row can be
     * reused by another row.
     */
    private final RecyclerView.RecycledViewPool viewPool = new RecyclerView.RecycledViewPool();
    /**
     * Category id to the nested RecyclerView that shows that category, filled when a row binds;
     * callers that find no entry treat the row as not loaded yet and return.
     */
    private final Map<String, RecyclerView> categoryLists = new HashMap<>();
    /**
     * Edit controls collected by onEditClick; onResume enables each of them and then empties the
     * list, and onDestroyView also empties it.
     */
    private List<View> pendingViews = new ArrayList<>();
    /**
     * Adapter position to the banner holder last bound there; entries are added in
     * CategoryAdapter.onBindViewHolder.
     */
    private SparseArray<BannerViewHolder> bannerHolders = new SparseArray<>();
    /**
     * Forwards the category action buttons to the view model; it is passed to
     * CategoryActionsView.bind for rows that are in edit mode.
     */
    private final CategoryActionsListener categoryActionsListener = new CategoryActionsListener() {
        @Override
        public void onPrimaryAction() {
            viewModel.onCategoryPrimaryAction();
        }

        @Override
        public void onSecondaryAction() {
            viewModel.onCategorySecondaryAction();
        }
    };
    private final RandomLandscapeListener randomListener = new RandomLandscapeListener() {
        @Override
        public void onItemClick(int position, LandscapeItem item) {
            viewModel.onItemClick(position, item);
        }
    };
    /**
     * Connects the create-landscape row to the view model and owns the tutorial overlay; getState
     * reads the current create-landscape state so the holder can render it.
     */
    private final CreateLandscapeListener createLandscapeListener = new CreateLandscapeListener() {
        // Runs when the showcase closes: clears the reference so a later showTutorial can build a
        // new overlay, and informs the view model only if it still exists, because doDestroy sets
        // it to null.
        private Unit onShowcaseClosed() {
            if (viewModel != null) {
                viewModel.onTutorialDismissed();
            }
            showcase = null;
            return null;
        }

        @Override
        public void showTutorial(View view) {
            // Returns when an overlay already exists, so repeated binds of the row never stack a
            // second tutorial.
            if (showcase != null) {
                return;
            }
            showcase = LandscapeShowcase.createShowcase(requireActivity(), view, () -> onShowcaseClosed());
            showcase.show(requireActivity());
        }

        @Override
        public void hideTutorial() {
            if (showcase != null) {
                showcase.hide();
            }
        }

        @Override
        public void onCreateClick() {
            viewModel.onCreateItemClick();
        }

        @Override
        public SectionEvent getState() {
            return viewModel.getCreateLandscapeState().getValue();
        }

        @Override
        public void onSecondaryAction() {
            viewModel.onCreateSecondaryAction();
        }

        @Override
        public void onTertiaryAction() {
            viewModel.onCreateTertiaryAction();
        }
    };
    /**
     * Dispatched with null before each activity request is launched; resultEvent is dispatched
     * with null at the start of each onActivityResult.
     */
    public Signal actionEvent = new Signal<>();
    public Signal resultEvent = new Signal<>();
    /**
     * Storage migration runner, started from onFlowResult when a migration is required; its finish
     * and progress callbacks are set in onViewCreated, and onDestroyView cancels it.
     */
    private LandscapeMigrationController sessionHelper = new LandscapeMigrationController();

    static {
        // Runs once when the class loads and turns on AppCompat's support for vector drawables
        // loaded from resources.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    public PritaVanFragment() {
        setLogTag("PritaVanFragment");
    }

    /**
     * Finds the category position with an IdMatchFilter built from the request, scrolls the outer
     * list to it when scrollToCategory is set, and then always attempts the item scroll; when the
     * activity is gone, nothing happens.
     */
    private void applyItemScrollState(ScrollStateChange state) {
        if (getActivity() == null) {
            Logger.info("PritaVanFragment", "onItemScrollStateChanged: skipping cause activity is null!");
            return;
        }
        int categoryPosition = CollectionUtils.indexOf(this.viewModel.getCategoriesSource().getValue(), new IdMatchFilter(this, state));
        if (state.scrollToCategory) {
            scrollToCategory(categoryPosition, state.smooth);
        }
        scrollToItem(categoryPosition, state.itemIndex);
    }

    private WindowInsetsCompat applyWindowInsets(View v, WindowInsetsCompat insets) {
        // Both system bars and the display cutout are applied. Only the top inset is used, as padding for the
        // toolbar spacer and the content; the bottom inset is left to the list decoration.
        Insets systemInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
        View toolbarSpacing = findView(R.id.toolbar_top_spacing);
        // Top padding is replaced, not added, so repeated inset passes do not make the padding
        // grow.
        toolbarSpacing.setPadding(toolbarSpacing.getPaddingLeft(), systemInsets.top, toolbarSpacing.getPaddingRight(),
                toolbarSpacing.getPaddingBottom());
        // Fills the padded strip behind the status bar with the brand colour.
        toolbarSpacing.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.yobrand));
        View content = findView(R.id.landscape_categories_fragment);
        content.setPadding(content.getPaddingLeft(), systemInsets.top, content.getPaddingRight(), content.getPaddingBottom());
        return insets;
    }

    /**
     * Positive action of the storage permission dialog; it opens the gallery picker and passes the
     * dialog's request code to startActivityForResult.
     */
    private void openGallery(final Integer requestCode, DialogInterface dialog, int which) {
        startActivityForResult(DisplayUtils2.createGalleryIntent(requireActivity()), requestCode.intValue());
    }

    /**
     * pos indexes the manifest's child list, which has the same order as the MenuItem2 list built
     * in showSurpriseMenu, so the chosen row maps back to its surprise item id.
     */
    private Unit chooseSurpriseItem(List items, Integer pos) {
        String id = ((LandscapeSurpriseMenuItem) items.get(pos)).id;
        this.viewModel.onSurpriseItemSelected(id);
        return null;
    }

    /**
     * Routes a launch request by its code: for example, code 7 opens the landscape view and its
     * result returns to onActivityResult as case 7, and codes 11, 12 and 13 all open the
     * permission settings screen. Unknown codes launch nothing. The view model is told the request
     * was handled in every case, including when the launch method returns early, such as takePhoto
     * when no camera app exists.
     */
    private void dispatchAction(ActivityRequest ac) {
        int code = ac.code;
        switch (code) {
            case 2:
                takePhoto(ac);
                break;
            case 3:
                launchIntent(code);
                break;
            case 4:
                launchSystemSettings(ac);
                break;
            case 6:
                openLandscapeEditor(ac);
                break;
            case 7:
                openLandscapeView(ac);
                break;
            case 9:
                openPhotoEditor(ac);
                break;
            case 10:
                IntentHelper.openUri(requireActivity(), Uri.parse(ac.url));
                break;
            case 11:
            case 12:
            case 13:
                launchPermissionSettings(code);
                break;
            case 16:
                openCardActivity(ac);
                break;
            default:
                break;
        }
        this.viewModel.onActivityRequestHandled(ac);
    }

    /**
     * Copies the latest category list into the adapter and rebinds every row; used when the view
     * model asks for a full reload.
     */
    private void updateCategories() {
        this.categoryAdapter.updateItems();
        this.categoryAdapter.notifyDataSetChanged();
    }

    /**
     * Handles three cases. If the category was updated, its row is rebound and, when an item index
     * is given, that item is scrolled to after layout. If it was removed, the whole list is
     * refreshed and its cached nested list is dropped. Otherwise the bound nested list is pointed
     * at the current category data and scrolled to the first selected item.
     */
    private void onCategoryStateChanged(CategoryStateChange change) {
        if (change.updated) {
            Logger.infof("PritaVanFragment", "onCategoryStateChanged: updating %s category view", change.categoryId);
            int position = this.categoryAdapter.findPosition(change.categoryId);
            this.categoryAdapter.updateItems();
            this.categoryAdapter.notifyItemChanged(position);
            if (change.itemIndex != -1) {
                // Posted so that the scroll runs after the rebind has laid out the row's nested
                // list.
                this.categoriesList.post(() -> scrollToCategoryItem(position, change));
            }
            return;
        }
        if (change.removed) {
            Logger.infof("PritaVanFragment", "onCategoryStateChanged: removing category %s", change.categoryId);
            this.categoryAdapter.updateItems();
            this.categoryAdapter.notifyDataSetChanged();
            // Dropping the entry keeps later lookups from reaching a nested list that may now be
            // bound to another category.
            this.categoryLists.remove(change.categoryId);
            return;
        }
        // A category whose row has not bound yet has no list; it picks up the new data when it
        // binds.
        RecyclerView recycler = this.categoryLists.get(change.categoryId);
        if (recycler == null) {
            return;
        }
        RecyclerView.Adapter adapter = recycler.getAdapter();
        Objects.requireNonNull(adapter);
        CategoryListAdapter listAdapter = (CategoryListAdapter) adapter;
        List<CategoryItem> categories = this.viewModel.getCategoriesSource().getValue();
        if (categories == null) {
            Logger.warn("PritaVanFragment", "onCategoryStateChanged: categories NOT loaded");
            Logger.error("categories NOT loaded");
            return;
        }
        int categoryPosition = CollectionUtils.indexOf(categories, new CollectionUtils.Matcher<CategoryItem>() {
            @Override
            protected boolean matches() {
                return item.id.equals(change.categoryId);
            }
        });
        CategoryItem category = categoryPosition < 0 ? null : categories.get(categoryPosition);
        if (category == null) {
            Logger.warn("PritaVanFragment", "onCategoryStateChanged: category NOT found");
            Logger.error("category NOT found");
            return;
        }
        listAdapter.setCategory(category);
        // First item with selected set; -1 when none is selected, in which case no scroll happens.
        int itemPosition = CollectionUtils.indexOf(category.items, new CollectionUtils.Matcher<LandscapeItem>() {
            @Override
            protected boolean matches() {
                return item.selected;
            }
        });
        if (itemPosition != -1) {
            scrollToItem(categoryPosition, itemPosition);
        }
    }

    /**
     * Calls back with each position in the current category list whose id is "banner"; nothing
     * happens while the categories are not loaded.
     */
    private void forEachBannerIndex(final Callback<Integer> callback) {
        if (this.viewModel.getCategoriesSource().getValue() != null) {
            List<CategoryItem> list = this.viewModel.getCategoriesSource().getValue();
            for (int i = 0; i < list.size(); i++) {
                if ("banner".equals(list.get(i).id)) {
                    callback.accept(i);
                }
            }
        }
    }

    /**
     * Only visible requests are supported; an invisible request throws IllegalArgumentException
     * instead of dismissing a dialog.
     */
    private void showCreateLandscapeDialog(DeleteDialogRequest options) {
        if (!options.visible) {
            throw new IllegalArgumentException("Not supported");
        }
        new ItemChoiceDialog().show(getChildFragmentManager(), "create_landscape_dialog");
    }

    /**
     * Rebuilds the toolbar menu and header when the current section changes. The menu is cleared
     * first, so stale actions disappear even on the early returns. With the feature off, only the
     * generic title is shown; with no section, the icon is also hidden; with action mode off, the
     * header is left as it is. Otherwise each action is added with a click listener, the title
     * comes from the landscape when it is named, and the icon is loaded asynchronously and arrives
     * through updateActionBarIcon.
     */
    private void updateSectionMenu(LandscapeSection section) {
        Logger.infof("PritaVanFragment", "onCurrentLandscapeSectionStatChange: %s", section);
        Menu menu = this.toolbar.getMenu();
        menu.clear();
        AppCompatActivity activity = (AppCompatActivity) requireActivity();
        View view = this.actionBarView;
        if (view == null) {
            return;
        }
        TextView text = view.findViewById(R.id.text);
        ImageView image = this.actionBarView.findViewById(R.id.image);
        if (!this.viewModel.featureEnabled.getValue().booleanValue()) {
            text.setText(Localizer.get("Landscapes"));
            return;
        }
        if (section == null) {
            text.setText(Localizer.get("Landscapes"));
            ViewUtils.setVisibleOrGone(image, false);
            return;
        }
        ActionModeState mode = section.getModeState();
        if (!mode.isActionModeOn) {
            return;
        }
        FragmentActivity fragmentActivity = requireActivity();
        List<ActionItem> actions = mode.actions.getItems();
        for (int i = 0; i < actions.size(); i++) {
            ActionItem action = actions.get(i);
            // alwaysShown chooses between an action placed in the toolbar and one placed in the
            // overflow menu.
            MenuItem menuItem = action.alwaysShown
                    ? MenuItems.INSTANCE.addAlwaysShownItem(fragmentActivity, menu, mode, action.id)
                    : MenuItems.INSTANCE.addNeverShownItem(fragmentActivity, menu, mode, action.id);
            // Each menu click is routed through onMenuItemSelected, which needs a current
            // landscape.
            menuItem.setOnMenuItemClickListener(item -> onMenuItemClick(item));
        }
        LandscapeItem landscapeItem = section.getCurrentLandscape();
        if (landscapeItem != null && landscapeItem.named) {
            text.setText(landscapeItem.title);
        } else {
            text.setText(Localizer.get("Landscape"));
        }
        if (landscapeItem != null) {
            ViewUtils.setVisibleOrInvisible(image, true);
            this.iconLoader.requestIcon(landscapeItem);
        }
        MenuItems.INSTANCE.showOptionalIcons(menu);
        tintToolbarChildren();
    }

    /**
     * Used for request code 3; the editor result comes back under that same code.
     */
    private void launchIntent(final int requestCode) {
        startActivityForResult(EditorIntents.createIntent(), requestCode);
    }

    /**
     * Null or invisible requests show nothing; Yes calls onDeleteConfirmed, while No and
     * cancelling leave the state unchanged.
     */
    private void showConfirmDialog(DeleteDialogRequest options) {
        if (options != null && options.visible) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(options.message);
            builder.setPositiveButton(Localizer.get("Yes"), (dialog, which) -> onConfirmClick(dialog, which));
            builder.setNegativeButton(Localizer.get("No"), (dialog, which) -> ignoreNegativeClick(dialog, which));
            Dialog dialog = builder.create();
            dialog.setOnCancelListener(dialog_ -> ignoreDialogCancel(dialog_));
            dialog.show();
        }
    }

    /**
     * Offers Retry, which re-requests the permission through showPermissionRetry, or Cancel, which
     * does nothing.
     */
    private void showRetryDialog(final PermissionDialogRequest permissionDialogParams) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        String title = Localizer.get(Localizer.get("Landscapes"));
        builder.setMessage(Localizer.get(permissionDialogParams.message)).setCancelable(true).setTitle(title)
                .setNegativeButton(Localizer.get("Cancel"), (dialog, which) -> ignoreRetryCancel(dialog, which))
                .setPositiveButton(Localizer.get("Retry"), (dialog, which) -> onRetryClick(permissionDialogParams, dialog, which));
        builder.create().show();
    }

    /**
     * Stores the request in pendingScroll before applying it, so a category row that binds later
     * can replay it; immediate requests run at once, and all others are posted to run after any
     * pending layout of the outer list.
     */
    private void handleItemScrollState(ScrollStateChange state) {
        Logger.infof("PritaVanFragment", "onItemScrollStateChanged: state=%s", state);
        this.pendingScroll = state;
        Runnable fun = () -> applyItemScrollState(state);
        if (state.immediate) {
            fun.run();
        } else {
            this.categoriesList.post(fun);
        }
    }

    /**
     * Builds one listener on first use and returns the same instance afterwards; item clicks are
     * ignored while the fragment is not visible.
     */
    private ItemActionListener getItemCallbacks() {
        if (this.itemCallbacks == null) {
            this.itemCallbacks = new ItemActionListener() {
                @Override
                public void onItemClick(int idx, LandscapeItem landscapeItem) {
                    if (!PritaVanFragment.this.isVisible()) {
                        return;
                    }
                    viewModel.onItemClick(idx, landscapeItem);
                }

                @Override
                public void onLoadThumbnail(int idx, LandscapeItem landscapeItem, ImageView imageView) {
                    // The thumbnail loads asynchronously; when it is ready, thumbnailReadySignal
                    // calls onThumbnailReady, which rebinds that position.
                    categoryThumbs.requestThumbnail(idx, landscapeItem, imageView);
                }

                @Override
                public boolean onItemLongClick(int idx, LandscapeItem landscapeItem) {
                    return viewModel.onLandscapeItemLongClick(idx, landscapeItem);
                }

                @Override
                public void onItemDelete(LandscapeItem item) {
                    viewModel.onLandscapeDeleteRequested(item);
                }
            };
        }
        return this.itemCallbacks;
    }

    /**
     * The "random" category has no nested list, so its whole row in the outer list is rebound. For
     * other categories, an updated item rebinds its position, and a removed item is evicted from
     * LandscapeCache before notifyItemRemoved; an event that is neither changes nothing, and a
     * category whose row is not bound is only logged.
     */
    private void onItemStateChanged(ItemChangeEvent e) {
        Logger.infof("PritaVanFragment",
                "onItemStateChanged: cat=%s, post=%d, selected=%b, updated=%b, removed=%b", e.getCategoryId(), e.position,
                e.item.selected, e.updated, e.removed);
        if (e.getCategoryId().equals("random")) {
            int categoryPosition = CollectionUtils.indexOf(this.viewModel.getCategoriesSource().getValue(), new CollectionUtils.Matcher<CategoryItem>() {
                @Override
                protected boolean matches() {
                    return item.id.equals("random");
                }
            });
            this.categoryAdapter.notifyItemChanged(categoryPosition);
            return;
        }
        RecyclerView recycler = this.categoryLists.get(e.getCategoryId());
        String msg = String.format("onItemStateChanged: no list for category %s", e.getCategoryId());
        if (recycler == null) {
            Logger.info("PritaVanFragment", msg);
            return;
        }
        RecyclerView.Adapter adapter = recycler.getAdapter();
        Objects.requireNonNull(adapter);
        if (e.updated) {
            adapter.notifyItemChanged(e.position);
        } else if (e.removed) {
            LandscapeCache.evict(e.item);
            adapter.notifyItemRemoved(e.position);
        }
    }

    private void hideProgress() {
        this.progressView.setVisibility(View.GONE);
        // Removing every cancel listener here balances the listener that each showLoading call
        // adds.
        this.progressView.onCancel.removeAll();
    }

    /**
     * Returns false when no landscape is current. For action 16, local or content-URL landscapes
     * are shared directly with request code 17 and the method returns without telling the view
     * model; other landscapes are shared asynchronously through tutorialHelper, whose callbacks
     * are set before shareAsync. Action 2 opens the surprise menu. Except for the direct share,
     * every action is then reported to the view model.
     */
    private boolean onMenuItemSelected(MenuItem item) {
        int actionId = item.getItemId();
        LandscapeItem landscapeItem = this.viewModel.currentSection.getValue().getCurrentLandscape();
        if (landscapeItem == null) {
            return false;
        }
        if (actionId == 16) {
            if (LandscapeInfo.isLocal(landscapeItem.landscapeId) || LandscapeInfo.isContentUrl(landscapeItem.landscapeId)) {
                LandscapeInfo landscapeInfo = LandscapeInfoCollection.getOrNull(landscapeItem.landscapeId);
                Objects.requireNonNull(landscapeInfo);
                startActivityForResult(ShareIntents.INSTANCE.create(requireActivity(), landscapeInfo), 17);
                return true;
            }
            this.tutorialHelper.onLoadingChanged = b -> onLoadingChanged(b);
            this.tutorialHelper.onLinkReady = t -> onErrorMessage(t);
            this.tutorialHelper.onShareIntent = i -> onLaunchIntent(i);
            this.tutorialHelper.shareAsync(landscapeItem);
        } else if (actionId == 2) {
            showSurpriseMenu();
        }
        this.viewModel.onCurrentLandscapeActionClick(actionId);
        return true;
    }

    /**
     * Integer division gives how many cells of margin plus thumbnail fit across the first
     * dimension from ScreenSize. For example, with 1080 px, a 16 px margin and 200 px thumbnails,
     * 1080 / 216 = 5, so item counts up to 4 fit.
     */
    private boolean fitsOnScreen(final int items) {
        return items + 1 <= ScreenSize.getSize(requireActivity())[0]
                / (getResources().getDimensionPixelSize(R.dimen.base_content_margin) + Math.round(this.thumbnailSize));
    }

    /**
     * The index chosen in the dialog is passed to onCurrentLandscapeExtraAction; the request must
     * carry items, or requireNonNull throws.
     */
    private void showItemChooser(final DeleteDialogRequest options) {
        DialogListItem[] items = options.items;
        Objects.requireNonNull(items);
        DialogFactory.createDialog(requireActivity(), items, index -> onSectionSelected(index)).show();
    }

    /**
     * Each request creates a new result controller and a new permission wizard, replacing any
     * earlier ones, so onActivityResult offers results to the latest flow; the wizard's result
     * reaches onFlowResult through onPermissionResult.
     */
    private void startPhotoFlow(PhotoFlowRequest request) {
        ActivityResultController controller = this.resultHandler = new ActivityResultController(15);
        (this.photoPicker = new StoragePermissionWizard(this, controller)).resultEvents.addLambdaPersistent(t -> onPermissionResult(t));
        this.photoPicker.start(request);
    }

    /**
     * When a landscape migration is required, the migration starts instead and the wizard result
     * is not passed on; the view model hears from onMigrationFinished when the migration ends.
     */
    private void onFlowResult(boolean result) {
        if (LandscapeMigrationTask.isRequired()) {
            this.sessionHelper.startMigration();
            return;
        }
        this.viewModel.onStorageWizardFinish(result);
    }

    private void showToast(PermissionDialogResult result) {
        int duration = ToastDurations.toDuration(result.longDuration);
        Toast.makeText(getActivity(), result.text, duration).show();
    }

    /**
     * Compares by bitmap reference and returns when the same bitmap is already displayed, which
     * avoids a redundant set and log entry.
     */
    private void updateActionBarIcon(Bitmap icon) {
        View view = this.actionBarView;
        if (view == null) {
            return;
        }
        ImageView imageView = view.findViewById(R.id.image);
        if (imageView.getDrawable() instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) imageView.getDrawable();
            if (bitmapDrawable.getBitmap() == icon) {
                return;
            }
        }
        Log2.info("PritaVanFragment", "updating action bar icon to " + icon);
        imageView.setImageBitmap(icon);
    }

    /**
     * Null requests are ignored; a visible request opens the unlock dialog, and an invisible one
     * dismisses the current dialog, if any, and forgets it.
     */
    private void updateProgressDialog(DeleteDialogRequest options) {
        if (options == null) {
            return;
        }
        if (options.visible) {
            showDialog(options);
            return;
        }
        Dialog dialog = this.dialog;
        if (dialog != null) {
            dialog.dismiss();
        }
        this.dialog = null;
    }

    private void takePhoto(ActivityRequest ac) {
        // A URI must be created before launching, because the camera writes the full image to the
        // "output" extra; if no URI can be created, an error toast is shown.
        if ((this.photoUri = CameraPhotoUris.createPhotoUri(requireContext())) == null) {
            Toast.makeText(requireActivity(), Localizer.get("Error"), Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
        // No activity handles image capture, so the method returns silently; photoUri keeps the
        // value just created.
        if (intent.resolveActivity(requireActivity().getPackageManager()) == null) {
            return;
        }
        intent.putExtra("output", this.photoUri);
        // dispatchAction only calls this method for code 2, so the capture result arrives in
        // onActivityResult as case 2.
        startActivityForResult(intent, ac.code);
    }

    private Unit handleAction(final ActivityRequest actionRequest) {
        // Listeners learn that an activity is about to start before dispatchAction launches it.
        this.actionEvent.dispatch(null);
        dispatchAction(actionRequest);
        return null;
    }

    /**
     * Static so that other fragments can open the landscape view with their own request code and
     * extras.
     */
    public static void startActivityForUri(Fragment fragment, Uri uri, int code, Bundle bundle) {
        fragment.startActivityForResult(LandscapeIntents.createOpenIntent(fragment.requireContext(), uri, bundle), code);
    }

    public static void open(Fragment fragment, Uri uri, int code, Bundle bundle) {
        startActivityForUri(fragment, uri, code, bundle);
    }

    /**
     * The request must carry extras; they are converted into a Bundle for the landscape view
     * intent opened at ac.url.
     */
    private void openLandscapeView(ActivityRequest ac) {
        Bundle2 extras = ac.extras;
        Objects.requireNonNull(extras);
        Bundle bundle = BundleConverter.toBundle(extras.getMap());
        startActivityForUri(this, Uri.parse(ac.url), ac.code, bundle);
    }

    /**
     * Tablets get the dialog-styled card activity and other devices the full-screen one;
     * cardOpened is set before the launch so the onStop that follows keeps ads running.
     */
    private void openCardActivity(ActivityRequest ac) {
        this.cardOpened = true;
        Intent intent;
        if (Devices.isTablet()) {
            intent = new Intent(getActivity(), LandscapeCardDialogActivity.class);
        } else {
            intent = new Intent(getActivity(), LandscapeCardActivity.class);
        }
        intent.putExtras(BundleConverter.toBundle(ac.extras.getMap()));
        startActivityForResult(intent, ac.code);
    }

    private void openLandscapeEditor(ActivityRequest ac) {
        Bundle2 extras = ac.extras;
        Objects.requireNonNull(extras);
        // The landscapeId extra must resolve in LandscapeInfoCollection; otherwise requireNonNull
        // throws before any intent is built.
        LandscapeInfo landscapeInfo = LandscapeInfoCollection.getOrNull(extras.getString("landscapeId"));
        Objects.requireNonNull(landscapeInfo);
        startActivityForResult(EditorIntents.toIntent(EditorIntents.createRequest(requireContext(), landscapeInfo, EditorSource.ORGANIZER)), ac.code);
    }

    private void openPhotoEditor(ActivityRequest ac) {
        // An implicit action restricted to this app's package; if nothing handles it,
        // startActivityForResult throws, and the exception is recorded before the missing-feature
        // dialog is shown.
        Intent intent = new Intent("yo.skyeraser.activity.ACTION_OPEN_NEW_PHOTO");
        intent.setPackage(requireContext().getPackageName());
        intent.setData(Uri.parse(ac.url));
        Bundle2 extras = ac.extras;
        Objects.requireNonNull(extras);
        intent.putExtras(BundleConverter.toBundle(extras.getMap()));
        try {
            startActivityForResult(intent, ac.code);
        } catch (Exception e) {
            CrashReporter.recordException(e);
            showMissingFeatureDialog();
        }
    }

    /**
     * Positions at or below zero scroll to the top. Otherwise the offset leaves the row's bottom
     * near the bottom of contentSection: the row height is estimated as thumbnailSize plus 50 dp,
     * or taken as margin plus the real height once the row is laid out. For example, a 1600 px
     * content area and a 450 px row give an offset of 1150. A smooth request uses half the content
     * height instead.
     */
    private void scrollToCategory(final int position, boolean isSmoothScroll) {
        Logger.infof("PritaVanFragment", "scrollToCategory: %d", position);
        FragmentActivity activity = getActivity();
        StringUtils.checkNotNull(activity, "Activity is null");
        if (activity == null) {
            CrashReporter.Companion.recordNonFatal(new IllegalStateException("Activity is null"));
            return;
        }
        if (position <= 0) {
            this.categoriesList.scrollToPosition(0);
            return;
        }
        int contentHeight = this.thumbnailSize + DisplayUtils.dpToPx(activity, 50);
        View view = this.categoriesList.getLayoutManager().findViewByPosition(position);
        if (view != null && view.getHeight() > 0) {
            int height = view.getHeight();
            contentHeight = getResources().getDimensionPixelSize(R.dimen.base_content_margin) + height;
        }
        int offset = this.contentSection.getHeight() - contentHeight;
        if (isSmoothScroll) {
            offset = this.contentSection.getHeight() / 2;
        }
        this.layoutManager.scrollToPositionWithOffset(position, offset);
    }

    /**
     * position indexes the outer category list and itemPosition indexes the category's own items.
     * The first two items, or items that fit on screen, need no scroll. At position 0, when the
     * "native" list is a grid, two items share a column, so the index is halved: item 7 gives 3. A
     * request for the last item uses a plain scroll; any other item is placed half a thumbnail
     * from the start.
     */
    private void scrollToItem(final int position, final int itemPosition) {
        Logger.infof("PritaVanFragment", "scrollToItem: %d -> %d", position, itemPosition);
        if (getActivity() == null) {
            return;
        }
        // No scrolling is needed when the item already fits on the screen
        boolean shortList = itemPosition < 2 || fitsOnScreen(itemPosition);
        if (position == 0) {
            RecyclerView r = this.categoryLists.get("native");
            if (r != null && r.getLayoutManager() instanceof GridLayoutManager) {
                int rowCount = itemPosition / 2;
                shortList = rowCount < 2 || fitsOnScreen(rowCount);
            }
        }
        if (shortList) {
            // Marking the scroll as done even though none was needed stops bind from replaying
            // pendingScroll.
            this.scrollNeeded = true;
            Logger.info("PritaVanFragment", "scrollToItem: scroll NOT needed");
            return;
        }
        if (position < 0) {
            Logger.info("PritaVanFragment", "scrollToItem: category NOT found");
            return;
        }
        CategoryItem item = this.viewModel.getCategoriesSource().getValue().get(position);
        RecyclerView rv = this.categoryLists.get(item.id);
        // The category's row has not bound yet; bind replays pendingScroll later while
        // scrollNeeded is false.
        if (rv == null) {
            Logger.info("PritaVanFragment", "scrollToItem: category NOT loaded yet");
            return;
        }
        Logger.infof("PritaVanFragment", "scrollToItem: category=%s", rv.getTag());
        if (itemPosition == rv.getAdapter().getItemCount() - 1) {
            rv.scrollToPosition(itemPosition);
            return;
        }
        this.scrollNeeded = true;
        ((LinearLayoutManager) rv.getLayoutManager()).scrollToPositionWithOffset(itemPosition, Math.round(this.thumbnailSize / 2.0f));
    }

    /**
     * Loading takes precedence over error, so a state that is both shows the progress footer.
     */
    private static Unit updateProgressState(FooterAdapter adapter, LoadState state) {
        adapter.setState(state.isLoading() ? LoadState2.PROGRESS : state.isError() ? LoadState2.ERROR : LoadState2.DEFAULT);
        return null;
    }

    private void launchPermissionSettings(int requestCode) {
        startActivityForResult(SettingsIntents.createPermissionSettingsIntent(), requestCode);
    }

    private void onCreateLandscapeRequested(CreateLandscapeRequest request) {
        Objects.requireNonNull(request);
        showCreateLandscapeDialog(request.dialogRequest);
    }

    private void showMissingFeatureDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setTitle(Localizer.get("Error"));
        builder.setMessage(Localizer.get("Feature is missing"));
        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> ignorePositiveClick(dialog, which));
        builder.show();
    }

    /**
     * Returns when permissionRequester already holds a callback for the code. Only STORAGE is
     * accepted as the first permission, and anything else throws. The request is for
     * write-external-storage and goes through permissionRequester, so the result returns to the
     * callback registered for that code.
     */
    private void showPermissionRetry(PermissionDialogRequest permissionDialogParams) {
        if (this.permissionRequester.hasCallback(permissionDialogParams.requestCode)) {
            Logger.info("PritaVanFragment", "showPermissionDialog: permission dialog already shown");
            return;
        }
        if (permissionDialogParams.permissions[0] != Permission.STORAGE) {
            throw new RuntimeException("Unsupported permission " + permissionDialogParams.permissions[0]);
        }
        this.permissionRequester.requestPermissions(permissionDialogParams.requestCode, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"});
    }

    /**
     * The loader reports the item's position inside its category, so only that cell of the nested
     * list is rebound; lists that are not bound are skipped.
     */
    private void onThumbnailReady(LandscapeThumbnailLoader.ThumbnailReadyEvent e) {
        int pos = e.position;
        LandscapeItem item = e.item;
        RecyclerView rv = this.categoryLists.get(item.categoryId);
        if (rv == null) {
            Logger.infof("PritaVanFragment", "onThumbnailReady: list NOT found for %s", item.categoryId);
            return;
        }
        rv.getAdapter().notifyItemChanged(pos);
    }

    /**
     * Each call adds a persistent cancel listener, and hideProgress removes them all. The view is
     * shown or hidden according to state.visible, an empty text falls back to the localized wait
     * message, and cancelability follows the state.
     */
    private void showLoading(ProgressState state) {
        this.progressView.onCancel.addLambdaPersistent(ev -> onCancelLoading(ev));
        ViewUtils.setVisibleOrGone(this.progressView, state.visible);
        String defaultText = Localizer.get("Please wait...");
        String text = !TextUtils.isEmpty(state.text) ? state.text.toString() : defaultText;
        this.progressView.setText(text);
        this.progressView.setCancelable(state.cancelable);
    }

    /**
     * The positive button opens the gallery picker and passes the given request code; the
     * permission callback for code 123 calls this method with 18.
     */
    private void showStoragePermissionDialog(final Integer requestCode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setMessage(Localizer.get("YoWindow needs an access to the Storage to restore the landscapes.") + " "
                + Localizer.get("Enable Storage access in YoWindow system settings."));
        builder.setPositiveButton(Localizer.format("Open {0}", Localizer.getAppName()),
                (dialog, which) -> openGallery(requestCode, dialog, which));
        builder.create().show();
    }

    /**
     * Hides the progress view, and clears its listeners, whenever the state is not visible.
     */
    private Unit handleLoadingState(final ProgressState progress) {
        if (progress.visible) {
            showLoading(progress);
            return null;
        }
        hideProgress();
        return null;
    }

    /**
     * The organizer's location id is used as the landscape id, and nothing happens when it is
     * null. A missing manifest throws under strict checks and is otherwise recorded before
     * returning. A missing surprise menu is recorded and skipped unless allowMissing is set, in
     * which case requireNonNull throws. Each child becomes a MenuItem2 with a localized label and
     * emoji, in the same order chooseSurpriseItem expects.
     */
    private void showSurpriseMenu() {
        String landscapeId = this.viewModel.getOrganizerParams().getLocationId();
        if (landscapeId == null) {
            return;
        }
        LandscapeInfo info = LandscapeInfoCollection.getOrNull(landscapeId);
        Objects.requireNonNull(info);
        if (!info.hasManifest) {
            if (DebugFlags.strictChecks) {
                throw new IllegalStateException("Landscape manifest missing for " + info.getId());
            }
            CrashReporter.recordException(new IllegalStateException("Landscape manifest missing for " + info.getId()));
            return;
        }
        LandscapeSurpriseMenuUi surpriseMenuUi = info.getManifest().getSurpriseMenuUi();
        if (surpriseMenuUi == null && !DebugFlags.allowMissing) {
            CrashReporter.recordException(new IllegalStateException("Surprise menu missing"));
            return;
        }
        Objects.requireNonNull(surpriseMenuUi);
        List source = surpriseMenuUi.getChildren();
        List items = new ArrayList<>(source.size());
        for (int i = 0; i < source.size(); i++) {
            LandscapeSurpriseMenuItem item = (LandscapeSurpriseMenuItem) source.get(i);
            MenuItem2 menuItem = new MenuItem2(item.id, null, Localizer.get(item.label));
            menuItem.emoji = item.getEmoji();
            items.add(menuItem);
        }
        FragmentActivity activity = requireActivity();
        SurpriseDialog.create(activity, new SurpriseMenuData(activity, items), i -> chooseSurpriseItem(source, i)).show();
    }

    private void showDialog(DeleteDialogRequest options) {
        UnlockDialogBuilder builder = new UnlockDialogBuilder(requireActivity());
        // The options must be UnlockDialogData, which updateProgressDialogFor passes; the data
        // signal clears the reference once the dialog reports back.
        builder.dataSignal.addLambdaPersistent(o -> onDialogDismissed(o));
        (this.dialog = builder.build(((UnlockDialogData) options).landscapeId)).show();
    }

    /**
     * Makes every toolbar child's background transparent after the menu is rebuilt, so the new
     * action views match the toolbar.
     */
    private void tintToolbarChildren() {
        for (int i = 0; i < this.toolbar.getChildCount(); i++) {
            View child = this.toolbar.getChildAt(i);
            if (child instanceof TextView) {
                child.setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.transparent));
            }
            child.setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.transparent));
        }
    }

    /**
     * Order matters. resultEvent is dispatched first; the photo flow controller gets the first
     * chance and consumes its own results; every other result is sent to the view model, cancelled
     * ones included; cancelled results stop there. Then codes 7 and 9 deliver eraser results, 16
     * delivers the card result with its URI and extras, and 2 delivers the captured photo.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        this.resultEvent.dispatch(null);
        ActivityResultController resultController = this.resultHandler;
        if (resultController != null && resultController.onActivityResult(requestCode, resultCode, data, null)) {
            return;
        }
        ActivityResultData result = new ActivityResultData(requestCode, ResultCodeMapper.toResultCode(resultCode));
        ResultDataReader.fillFromIntent(result, data);
        this.viewModel.onCardResultInternal(result);
        if (resultCode == Activity.RESULT_CANCELED) {
            return;
        }
        switch (requestCode) {
            case 7:
            case 9: {
                EraserResult eraserResult = LandscapeIntents.readLandscapeParams(data);
                this.viewModel.onEraserResult(requestCode, eraserResult);
                break;
            }
            case 16: {
                result = new ActivityResultData(requestCode, ResultCodeMapper.toResultCode(resultCode));
                if (data.getData() != null) {
                    result.uri = data.getData().toString();
                }
                result.setBundle(new Bundle2(BundleMapper.toMap(data.getExtras())));
                this.viewModel.onLandscapeCardResult(result);
                break;
            }
            // Without a stored URI the capture result cannot be located, so it is ignored; after
            // use the URI is cleared so a later result cannot report the same file again.
            case 2: {
                Uri uri = this.photoUri;
                if (uri == null) {
                    return;
                }
                this.viewModel.onPhotoFileSelected(uri.toString());
                this.photoUri = null;
                break;
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        this.viewModel.onConfigurationChanged();
    }

    /**
     * Reads the personalized-ads flag, which defaults to true when the argument is absent, and
     * creates the helpers that need the activity before any view exists.
     */
    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        this.actionBarHelper = new ActionBarHelper((AppCompatActivity) requireActivity());
        boolean allowPersonalizedAds = getArguments().getBoolean("enable_personalized_ads", true);
        this.adController = new NativeBannerController(allowPersonalizedAds);
        this.adController.setCurrentId("landscapes");
        this.adController.setDebug(DebugFlags.allowMissing);
        this.tutorialHelper = new LandscapeCoverShareController(requireActivity());
    }

    /**
     * Only close transitions are changed: a 10 ms fade-out whose end stops ads. Every other
     * transition keeps the animation chosen by the superclass.
     */
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        Animation animation = super.onCreateAnimation(transit, enter, nextAnim);
        if (transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE) {
            animation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
            animation.setDuration(10L);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationRepeat(Animation animation2) {
                }

                @Override
                public void onAnimationStart(Animation animation2) {
                }

                @Override
                public void onAnimationEnd(Animation animation2) {
                    stopAds();
                }
            });
        }
        return animation;
    }

    /**
     * Builds the same header and action menu as updateSectionMenu from the current section, but
     * stops adding actions once the menu holds 3 items and sets no click listeners on them.
     */
    @Override
    @SuppressLint("RestrictedApi")
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        ActionBar actionBar = ((AppCompatActivity) requireActivity()).getSupportActionBar();
        Objects.requireNonNull(actionBar);
        actionBar.setDisplayShowTitleEnabled(false);
        View view = this.actionBarView;
        if (view == null) {
            return;
        }
        TextView text = view.findViewById(R.id.text);
        ImageView image = this.actionBarView.findViewById(R.id.image);
        if (!this.viewModel.featureEnabled.getValue().booleanValue()) {
            text.setText(Localizer.get("Landscapes"));
            return;
        }
        LandscapeSection section = this.viewModel.currentSection.getValue();
        if (section == null) {
            text.setText(Localizer.get("Landscapes"));
            ViewUtils.setVisibleOrGone(image, false);
            return;
        }
        ActionModeState mode = section.getModeState();
        if (!mode.isActionModeOn) {
            return;
        }
        FragmentActivity fragmentActivity = requireActivity();
        List<ActionItem> actions = mode.actions.getItems();
        for (int i = 0; i < actions.size() && menu.size() < 3; i++) {
            ActionItem action = actions.get(i);
            if (action.alwaysShown) {
                MenuItems.INSTANCE.addAlwaysShownItem(fragmentActivity, menu, mode, action.id);
            } else {
                MenuItems.INSTANCE.addNeverShownItem(fragmentActivity, menu, mode, action.id);
            }
        }
        LandscapeItem landscapeItem = section.getCurrentLandscape();
        if (landscapeItem != null && landscapeItem.named) {
            text.setText(landscapeItem.title);
        } else {
            text.setText(Localizer.get("Landscape"));
        }
        if (landscapeItem != null) {
            ViewUtils.setVisibleOrInvisible(image, true);
            this.iconLoader.requestIcon(landscapeItem);
        }
        MenuItems.INSTANCE.showOptionalIcons(menu);
        tintToolbarChildren();
    }

    /**
     * The view model is notified first, then the support action bar is detached. The thumbnail
     * loader is disposed and its dispose timer started before the reference is dropped, because
     * the timer is started through the same field. Clearing the view model's signals keeps them
     * from calling into this destroyed view; the remaining helpers are then released.
     */
    @Override
    public void onDestroyView() {
        this.viewModel.onViewDestroyed();
        ((AppCompatActivity) requireActivity()).setSupportActionBar(null);
        LandscapeThumbnailLoader thumbs = this.categoryThumbs;
        if (thumbs != null) {
            thumbs.dispose(false);
            this.categoryThumbs.startDisposeTimer();
            this.categoryThumbs = null;
        }
        this.pendingViews.clear();
        this.viewModel.onItemChanged.clear();
        this.viewModel.getOrganizerState().clear();
        this.viewModel.currentSection.clear();
        this.viewModel.onCreateLandscape.clear();
        this.viewModel.onItemChooser.clear();
        this.viewModel.onLogMessage.clear();
        this.tutorialHelper.release();
        this.adController.dispose();
        this.sessionHelper.cancelMigration();
        super.onDestroyView();
    }

    /**
     * Ignored after doDestroy has cleared the view model. Hiding resets cardOpened; showing
     * rebuilds the options menu and refreshes the banner rows before notifying the view model.
     */
    @Override
    public void onHiddenChanged(boolean isHidden) {
        Logger.infof("PritaVanFragment", "onHiddenChanged: %s", isHidden);
        PritaVanViewModel model = this.viewModel;
        if (model == null) {
            return;
        }
        if (isHidden) {
            this.cardOpened = false;
            model.onHideFragment();
        } else {
            requireActivity().invalidateOptionsMenu();
            updateBannerIndicator();
            this.viewModel.onShowFragment();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionRequester requester = this.permissionRequester;
        if (requester != null) {
            // A code with neither a callback nor a default callback is recorded as a non-fatal
            // error and dropped instead of being forwarded.
            if (!requester.hasCallback(requestCode) && !this.permissionRequester.hasDefaultCallback(requestCode)) {
                String msg = "Unexpetcted permission result for RC=" + requestCode;
                StringUtils.check(this.permissionRequester.hasCallback(requestCode), msg);
                CrashReporter.Companion.recordNonFatal(new Exception(msg));
                return;
            }
            this.permissionRequester.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Returning to this screen ends any card session and re-enables the edit controls collected
     * while it was away.
     */
    @Override
    public void onResume() {
        super.onResume();
        this.cardOpened = false;
        this.viewModel.onResumeDiscovery();
        for (int i = 0; i < this.pendingViews.size(); i++) {
            this.pendingViews.get(i).setEnabled(true);
        }
        this.pendingViews.clear();
    }

    /**
     * The view model writes its state into a Bundle2 that is flattened into outState; the pending
     * camera URI is added so a capture result can still be matched after the fragment is
     * recreated.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        Bundle2 state = new Bundle2();
        this.viewModel.onSaveState(state);
        outState.putAll(BundleConverter.toBundle(state.getMap()));
        Uri uri = this.photoUri;
        if (uri != null) {
            outState.putParcelable("extra_photo_file_uri", uri);
        }
    }

    /**
     * Returning from a card activity skips the banner refresh, matching onStop, which left ads
     * running.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (!this.cardOpened) {
            updateBannerIndicator();
        }
    }

    @Override
    public void onStop() {
        if (!this.cardOpened) {
            stopAds();
        }
        super.onStop();
    }

    /**
     * Dispatched when the view is created, so the host can reach the fragment's view model.
     */
    public final Signal<Fragment> fragmentReady = new Signal<>();

    /**
     * Signals the host first. Insets are applied only on devices that DeviceUtils selects, and the
     * migration callbacks are wired. Location parameters come from the arguments; saved state is
     * passed as settings, and is null on first creation. The menu is then invalidated so
     * onCreateOptionsMenu runs against the newly loaded state.
     */
    @Override
    public void onViewCreated(View view, Bundle savedState) {
        fragmentReady.dispatch(this);
        if (DeviceUtils.shouldApplyInsets(requireContext())) {
            ViewCompat.setOnApplyWindowInsetsListener(view, (view1, windowInsets) -> applyWindowInsets(view1, windowInsets));
        }
        this.sessionHelper.onMigrationFinished = () -> onMigrationFinished();
        this.sessionHelper.onProgressVisibilityChanged = b -> onMigrationProgressChanged(b);
        Bundle2 args = new Bundle2(BundleMapper.toMap(requireArguments()));
        LocationParams params = PritaVanController.Companion.parseParams(args);
        Bundle2 settings = savedState == null ? null : new Bundle2(BundleMapper.toMap(savedState));
        this.viewModel.onViewCreated(params, settings);
        if (savedState != null && savedState.containsKey("extra_photo_file_uri")) {
            this.photoUri = (Uri) savedState.getParcelable("extra_photo_file_uri");
        }
        requireActivity().invalidateOptionsMenu();
    }

    @Override
    public boolean handleBackPress() {
        Logger.info("PritaVanFragment", "doBackPressed");
        return this.viewModel.onBackPressed();
    }

    @Override
    public View doCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds the whole view tree, then obtains the view model, sets up the adapters and
        // registers every view model callback; the view model must exist before the listener
        // registrations below.
        this.rootView = inflater.inflate(R.layout.landscape_organizer_fragment_layout, container, false);
        AppCompatActivity activity = (AppCompatActivity) requireActivity();
        (this.toolbar = (Toolbar) this.rootView.findViewById(R.id.toolbar)).setNavigationOnClickListener(new BackNavigationListener(activity));
        this.toolbar.setNavigationIcon(R.drawable.ic_arrow_back_v);
        // Custom header inflated into the toolbar, starting with the generic title and a hidden
        // icon until a section is current.
        View actionBar = getLayoutInflater().inflate(R.layout.landscape_organizer_actionbar, container, false);
        this.actionBarView = actionBar;
        ((TextView) actionBar.findViewById(R.id.text)).setText(Localizer.get("Landscapes"));
        ViewUtils.setVisibleOrInvisible((ImageView) actionBar.findViewById(R.id.image), false);
        this.toolbar.addView(actionBar);

        ((Button) this.rootView.findViewById(R.id.test_button1)).setOnClickListener(v -> onTestButtonClick(v));

        (this.permissionRequester = new PermissionRequester(this)).registerCallback(123, new PermissionCallback() {
            @Override
            public void onResult(int[] result) {
                // An empty result array is ignored. If the first result is granted, the view
                // model's storage callback runs. If it is denied and DisplayUtils2 reports that no
                // rationale should be shown, the storage dialog with code 18 appears; otherwise
                // the retry dialog is offered.
                if (result.length == 0) {
                    return;
                }
                PermissionDialogRequest params = viewModel.buildStoragePermissionParams();
                // Only the first result is checked.
                if (result[0] == PackageManager.PERMISSION_GRANTED) {
                    params.callback.onResult(result);
                    return;
                }
                if (!DisplayUtils2.shouldShowRationale(requireActivity(), "android.permission.READ_EXTERNAL_STORAGE")) {
                    showStoragePermissionDialog(18);
                    return;
                }
                showRetryDialog(params);
            }
        });
        this.permissionRequester.registerCallback(124, new PermissionCallback() {
            @Override
            public void onResult(int[] result) {
                if (result.length == 0) {
                    return;
                }
                PermissionDialogRequest params = viewModel.buildPermissionParams();
                // 0 is PERMISSION_GRANTED; a denial always leads to the retry dialog, with no
                // rationale check.
                if (result[0] == 0) {
                    params.callback.onResult(result);
                    return;
                }
                showRetryDialog(params);
            }
        });

        this.contentSection = this.rootView.findViewById(R.id.content_section);
        this.progressView = (ProgressView) this.rootView.findViewById(R.id.progress_view);
        // thumbnailSize is the grid sizer's item size, a pixel size for thumbnails and offsets.
        this.thumbnailSize = GridSizer.INSTANCE.getItemSize(requireActivity());

        (this.iconLoader = new IconThumbnailLoader(requireContext())).setTransformEnabled(true);
        // Icons are cropped into circles at thumbnail size for the header image.
        this.iconLoader.setTransformation(new CircleTransform());
        this.iconLoader.setThumbnailSize(new Point2(this.thumbnailSize, this.thumbnailSize));
        // Each loaded icon goes to updateActionBarIcon, which skips a bitmap that is already
        // shown.
        this.iconLoader.loadedSignal.addLambda(bitmap -> updateActionBarIcon(bitmap));

        (this.categoryThumbs = new ThumbnailLoader(requireActivity())).setThumbnailSize(new Point2(this.thumbnailSize, this.thumbnailSize));
        // Each tick of the dispose timer is reported to the view model.
        this.categoryThumbs.disposeTimerSignal.addLambdaPersistent(o -> onThumbnailTick(o));
        this.categoryThumbs.thumbnailReadySignal.addLambda(d -> onThumbnailReady(d));

        (this.categoriesList = (RecyclerView) this.rootView.findViewById(R.id.categories_list)).setItemAnimator(null);
        // Extra space under the last position of the combined adapter only, so the last rows can
        // be scrolled clear of overlapping UI.
        int bottomPadding = DisplayUtils.dpToPx(requireActivity(), 92);
        this.categoriesList.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                if (parent.getChildAdapterPosition(view) == parent.getAdapter().getItemCount() - 1) {
                    outRect.bottom = bottomPadding;
                } else {
                    outRect.bottom = 0;
                }
            }
        });
        this.layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        this.categoriesList.setLayoutManager(this.layoutManager);
        this.categoriesList.setNestedScrollingEnabled(true);
        // A finger-down during a fling stops the fling at once; returning false never takes events
        // away from the children.
        this.categoriesList.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                if (e.getAction() == MotionEvent.ACTION_DOWN && rv.getScrollState() == RecyclerView.SCROLL_STATE_SETTLING) {
                    Logger.debug("PritaVanFragment", "stopScroll");
                    rv.stopScroll();
                }
                return false;
            }

            @Override
            public void onTouchEvent(RecyclerView rv, MotionEvent e) {
            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
            }
        });
        // Reports the first drag after each change of scroll state; repeated states are ignored,
        // and lastState starts at 0, the idle state.
        this.categoriesList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            private int lastState;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (this.lastState == newState) {
                    return;
                }
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    viewModel.markStarted();
                }
                this.lastState = newState;
            }
        });

        // Scoped to this fragment and created through the shared factory; every callback
        // registered below relies on this instance.
        this.viewModel = new ViewModelProvider(this, ViewModelFactory.Companion.getInstance()).get(PritaVanViewModel.class);

        // Isolated stable ids and view types keep the ids and view types of the category adapter
        // and the footer from colliding inside the combined adapter.
        ConcatAdapter.Config config = new ConcatAdapter.Config.Builder()
                .setStableIdMode(ConcatAdapter.Config.StableIdMode.ISOLATED_STABLE_IDS)
                .setIsolateViewTypes(true)
                .build();
        this.concatAdapter = new ConcatAdapter(config);
        this.categoriesList.setAdapter(this.concatAdapter);
        (this.categoryAdapter = new CategoryAdapter(Collections.emptyList())).setHasStableIds(true);
        this.concatAdapter.addAdapter(this.categoryAdapter);
        FooterAdapter footer = new FooterAdapter();
        footer.setRetryListener(() -> retryLoad());
        footer.setHasStableIds(true);
        this.concatAdapter.addAdapter(footer);

        // Each view model output is connected to a handler; the wrappers ending in For adapt
        // fragment methods to lambdas that return Unit.
        this.viewModel.getCreateLandscapeState().addListener(this.selectionListener);
        this.viewModel.setOnProgressStateChanged(s -> handleLoadingState(s));
        this.viewModel.onReloadRequested = () -> onReloadRequested();
        this.viewModel.onLogMessage.addListener(s -> logMessage(this, s));
        this.viewModel.getOrganizerState().addListener(state -> onSurpriseUpdate(state));
        this.viewModel.onItemChanged.addListener(i -> onItemStateChanged(i));
        this.viewModel.onCategoryStateChanged = s -> onCategoryStateChangedFor(s);
        this.viewModel.onShowPermissionDialog = p -> showPermissionRetryFor(p);
        this.viewModel.onOpenActivity = ac -> handleAction(ac);
        this.viewModel.setOnShowToast(s -> showToastFor(s));
        this.viewModel.setOnScrollToCategory(s -> onScrollToCategoryFor(s));
        this.viewModel.setOnScrollToItem(s -> onScrollToItemFor(s));
        this.viewModel.setOnShowUnlockDialog(s -> updateProgressDialogFor(s));
        this.viewModel.setOnShowDeleteLandscapesDialog(s -> showConfirmDialogFor(s));
        this.viewModel.onSetupRequested = a -> startPhotoFlowFor(a);
        this.viewModel.currentSection.addListener(section -> updateSectionMenu(section));
        this.viewModel.onShowStorageDialog.addListener(v -> showStoragePermissionDialog(v));
        this.viewModel.onItemChooser.addListener(v -> showItemChooser(v));
        // The footer shows progress, error with retry, or nothing, following the load state.
        this.viewModel.setOnLoadStateChanged(state -> updateProgressState(footer, state));
        this.viewModel.onCreateLandscape.addListener(r -> onCreateLandscapeRequested(r));

        // Action bar item clicks and closing of the action mode are forwarded to the view model.
        this.actionBarHelper.setListener(new ActionBarListener() {
            @Override
            public void onActionClick(int index) {
                viewModel.onStorageEvent(index);
            }

            @Override
            public void onClosed() {
                viewModel.onActionBarClosed();
            }
        });
        this.keyIcon = IconLoader.load(getActivity(), R.drawable.ic_key_24dp, -1040187393);
        this.arrowIcon = IconLoader.loadTinted(activity, R.drawable.ic_baseline_arrow_forward_24_v, R.color.default_icon_color);
        // Rewarded ads are preloaded only for free licenses when ads are available.
        if (YoModel.INSTANCE.getLicenseManager().isFree() && YoModel.isAdsAvailable()) {
            RewardedAdsController.Companion.preload();
        }
        return this.rootView;
    }

    /**
     * Resets and drops the permission requester, and removes the selection listener before
     * clearing the view model; the handlers that can run after this point check viewModel for
     * null.
     */
    @Override
    public void doDestroy() {
        this.actionBarHelper.dispose();
        PermissionRequester requester = this.permissionRequester;
        if (requester != null) {
            requester.reset();
            this.permissionRequester = null;
        }
        PritaVanViewModel model = this.viewModel;
        if (model != null) {
            model.getCreateLandscapeState().removeListener(this.selectionListener);
            this.viewModel.onDestroyFragment();
            this.viewModel = null;
        }
        this.iconLoader.loadedSignal.removeAll();
    }

    private boolean onMenuItemClick(MenuItem item) {
        return onMenuItemSelected(item);
    }

    private void onConfirmClick(DialogInterface dialog, int which) {
        this.viewModel.onDeleteConfirmed();
    }

    private static void ignoreNegativeClick(DialogInterface dialog, int which) {
    }

    private static void ignoreDialogCancel(DialogInterface dialog) {
    }

    /**
     * Shows a progress state built from the share helper's loading flag.
     */
    private Unit onLoadingChanged(Boolean loading) {
        showLoading(new ProgressState(loading.booleanValue()));
        return null;
    }

    /**
     * Each string from the share helper's onLinkReady is shown as a toast with longDuration false;
     * null becomes the localized "Error".
     */
    private Unit onErrorMessage(final String err) {
        showToast(new PermissionDialogResult(err == null ? Localizer.get("Error") : err, false));
        return null;
    }

    /**
     * Share intents use request code 17, which onActivityResult has no case for, so only the view
     * model's generic result sees them.
     */
    private Unit onLaunchIntent(Intent intent) {
        startActivityForResult(intent, 17);
        return null;
    }

    private Unit onSectionSelected(Integer index) {
        this.viewModel.onCurrentLandscapeExtraAction(index);
        return null;
    }

    private void onPermissionResult(StoragePermissionWizard.Result r) {
        // Only an OK result counts as success; every other wizard result is passed on as false.
        onFlowResult(r == StoragePermissionWizard.Result.OK);
    }

    private Unit onMigrationFinished() {
        this.viewModel.onStorageMigrationFinished();
        return null;
    }

    private Unit onMigrationProgressChanged(Boolean visible) {
        // The migration's visibility flag becomes a progress state, which may show or hide the
        // progress view.
        showLoading(ProgressState.Companion.fromVisible(visible));
        return null;
    }

    private static void ignorePositiveClick(DialogInterface dialog, int which) {
    }

    private void onCancelLoading(Object event) {
        this.viewModel.onLoadingCancelled();
    }

    /**
     * Forgets the dialog so updateProgressDialog does not dismiss one that has already closed.
     */
    private void onDialogDismissed(Object data) {
        this.dialog = null;
    }

    private void refreshBanner(Integer position) {
        // Notifies the combined adapter; categoryAdapter comes first in it, so category positions
        // and combined positions are the same.
        this.categoriesList.getAdapter().notifyItemChanged(position.intValue());
    }

    private void launchSystemSettings(ActivityRequest ac) {
        startActivityForResult(SettingsIntents.createSettingsIntent(), ac.code);
    }

    private static void ignoreRetryCancel(DialogInterface dialog, int which) {
    }

    private void onRetryClick(PermissionDialogRequest permissionDialogParams, DialogInterface dialog, int which) {
        showPermissionRetry(permissionDialogParams);
    }

    private void onTestButtonClick(View v) {
        this.viewModel.onTestButtonClick();
    }

    private Unit showPermissionRetryFor(final PermissionDialogRequest permissionDialogParams) {
        showPermissionRetry(permissionDialogParams);
        return null;
    }

    private Unit showToastFor(final PermissionDialogResult result) {
        showToast(result);
        return null;
    }

    private Unit onScrollToCategoryFor(final Integer position) {
        scrollToCategory(position, false);
        return null;
    }

    private Unit onScrollToItemFor(final ScrollStateChange state) {
        handleItemScrollState(state);
        return null;
    }

    private Unit updateProgressDialogFor(final UnlockDialogData options) {
        updateProgressDialog(options);
        return null;
    }

    private Unit showConfirmDialogFor(final DeleteDialogRequest options) {
        showConfirmDialog(options);
        return null;
    }

    private Unit startPhotoFlowFor(final PhotoFlowRequest request) {
        startPhotoFlow(request);
        return null;
    }

    private void onThumbnailTick(Object event) {
        this.viewModel.onDisposeTimeTick();
    }

    private void retryLoad() {
        this.viewModel.onRetryShowcaseLoad();
    }

    private Unit onReloadRequested() {
        updateCategories();
        return null;
    }

    private static void logMessage(PritaVanFragment fragment, String message) {
        fragment.log(message);
    }

    /**
     * Rebinds every banner row so its ad view can refresh when the screen returns.
     */
    private void updateBannerIndicator() {
        forEachBannerIndex(position -> refreshBanner(position));
    }

    private void onSurpriseUpdate(final ActionModeState actionModeState) {
        this.actionBarHelper.update(actionModeState);
    }

    private void stopAds() {
        this.adController.stop();
    }

    private Unit onCategoryStateChangedFor(final CategoryStateChange change) {
        onCategoryStateChanged(change);
        return null;
    }

    private void scrollToCategoryItem(int position, CategoryStateChange change) {
        scrollToItem(position, change.itemIndex);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Adapter for the outer list. It keeps its own copy of the categories, which updateItems
     * refreshes and which callers must follow with a notify call. It maps categories to view types
     * and saves each nested list's scroll state by category id when a row is recycled, so a rebind
     * restores the scroll position.
     */
    private class CategoryAdapter extends RecyclerView.Adapter<ViewHolderBase> {
        private View createView;
        private final Map<String, Parcelable> viewStates = new HashMap<>();
        private List<CategoryItem> categories;

        public CategoryAdapter(List<CategoryItem> list) {
            this.categories = list;
        }

        /**
         * The order of checks decides the type: stub wins over every id, then the fixed ids, then
         * kind 0 gives the grid type 2, and everything else is type 1.
         */
        @Override
        public int getItemViewType(int position) {
            CategoryItem category = this.categories.get(position);
            if (category.isStub) {
                return 4;
            }
            if (category.id.equals("current")) {
                return 8;
            }
            if (category.id.equals("create_landscape")) {
                return 7;
            }
            if (category.id.equals("random")) {
                return 5;
            }
            if (category.id.equals("banner")) {
                return 6;
            }
            if (category.kind == 0) {
                return 2;
            }
            return 1;
        }

        /**
         * Records banner holders, skips holders whose getType is 0, updates the single
         * create-landscape holder, restores a category's saved nested scroll state before binding,
         * and then binds any category row.
         */
        @Override
        public void onBindViewHolder(ViewHolderBase holder, int position) {
            if (holder instanceof BannerViewHolder) {
                bannerHolders.put(position, (BannerViewHolder) holder);
            }
            if (holder.getType() == 0) {
                return;
            }
            if (holder instanceof CreateLandscapeViewHolder) {
                ((CreateLandscapeViewHolder) holder).update();
                return;
            }
            if (holder instanceof CategoryViewHolder) {
                CategoryViewHolder categoryHolder = (CategoryViewHolder) holder;
                String id = this.categories.get(position).id;
                if (this.viewStates.containsKey(id)) {
                    RecyclerView.LayoutManager lm = categoryHolder.recyclerView.getLayoutManager();
                    Objects.requireNonNull(lm);
                    lm.onRestoreInstanceState(this.viewStates.get(id));
                }
            }
            if (holder instanceof CategoryRowViewHolder) {
                ((CategoryRowViewHolder) holder).bind(position, this.categories.get(position));
            }
        }

        /**
         * Type 7 reuses one inflated create view for every holder created, so that row keeps its
         * state. Types 4, 5 and 6 get their dedicated holders, and all remaining types, including
         * 1, 2 and 8, use CategoryViewHolder.
         */
        @Override
        public ViewHolderBase onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater vi = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (viewType == 4) {
                View view = vi.inflate(R.layout.landscape_category_stub_view_item, parent, false);
                return new StubViewHolder(view, thumbnailSize);
            }
            if (viewType == 7) {
                if (this.createView == null) {
                    this.createView = vi.inflate(R.layout.create_landscape_landscape_category_view_item, parent, false);
                }
                View view = this.createView;
                CreateLandscapeViewHolder holder = new CreateLandscapeViewHolder(view, createLandscapeListener);
                holder.setActivity(new WeakReference<>(PritaVanFragment.this.getActivity()));
                return holder;
            }
            if (viewType == 5) {
                View view = vi.inflate(R.layout.random_landscape_category_view_item, parent, false);
                return new RandomLandscapeViewHolder(view, randomListener);
            }
            if (viewType == 6) {
                View view = vi.inflate(R.layout.banner_category_view_item, parent, false);
                return new BannerViewHolder(view, adController);
            }
            View view = vi.inflate(R.layout.landscape_category_view_item, parent, false);
            return new CategoryViewHolder(view, viewType);
        }

        /**
         * Banner holders release their ad. Category rows save their layout manager state under the
         * category id held in their tag, so scrolling returns to the same place on the next bind.
         */
        @Override
        public void onViewRecycled(ViewHolderBase holder) {
            if (holder instanceof BannerViewHolder) {
                ((BannerViewHolder) holder).release();
            } else if (holder instanceof CategoryViewHolder) {
                CategoryViewHolder categoryHolder = (CategoryViewHolder) holder;
                RecyclerView.LayoutManager lm = categoryHolder.recyclerView.getLayoutManager();
                Objects.requireNonNull(lm);
                Parcelable state = lm.onSaveInstanceState();
                this.viewStates.put((String) categoryHolder.getCategoryId(), state);
            }
            super.onViewRecycled(holder);
        }

        /**
         * Keeps the previous list and records an error if the view model is already gone;
         * otherwise it copies the view model's list into a new ArrayList.
         */
        public void updateItems() {
            if (viewModel == null) {
                CrashReporter.recordException(new IllegalStateException("View model destroyed already"));
                return;
            }
            List<CategoryItem> newCategories = viewModel.getCategoriesSource().getValue();
            ArrayList<CategoryItem> categories2 = new ArrayList<>(newCategories.size());
            categories2.addAll(newCategories);
            Logger.infof("PritaVan::CategoryAdapter", "updateItems: categories before %d, after %d",
                    this.categories.size(), newCategories.size());
            this.categories = categories2;
        }

        /**
         * Returns the category's position in the adapter's copy, or -1 when no category has that
         * id.
         */
        public int findPosition(final String id) {
            return CollectionUtils.indexOf(this.categories, new CollectionUtils.Matcher<CategoryItem>() {
                @Override
                protected boolean matches() {
                    return item.id.equals(id);
                }
            });
        }

        @Override
        public int getItemCount() {
            return this.categories.size();
        }

        @Override
        public long getItemId(int position) {
            return this.categories.get(position).getStableId();
        }
    }

    private interface Callback<T> {
        void accept(T value);
    }

    /**
     * Adapter for one category's items: stub items become group holders, and real items become
     * square landscape cells. setCategory redraws everything for a row bound to another category,
     * while updateCategory diffs the same category.
     */
    private class CategoryListAdapter extends RecyclerView.Adapter<LandscapeItemViewHolderBase> {
        private final int itemViewType;
        private final int stubViewType;
        private CategoryItem category;

        public CategoryListAdapter(CategoryItem category) {
            this.itemViewType = 0;
            this.stubViewType = 1;
            this.category = category;
        }

        @Override
        public int getItemViewType(int position) {
            if (this.category.items.get(position).isStub) {
                return 1;
            }
            return 0;
        }

        @Override
        public LandscapeItemViewHolderBase onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 1) {
                View view = StubViewHolder.Companion.createView(thumbnailSize, parent);
                return new LandscapeGroupViewHolder(view, getItemCallbacks());
            }
            View view = ((LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.landscape_organizer_landscape_item, parent, false);
            // The thumbnail area is a square of thumbnailSize pixels, and the cell width matches
            // it so cells line up with the scroll offsets computed elsewhere.
            ViewGroup.LayoutParams params = view.findViewById(R.id.thumbnail_section).getLayoutParams();
            params.width = Math.round(thumbnailSize);
            params.height = Math.round(thumbnailSize);
            view.getLayoutParams().width = Math.round(thumbnailSize);
            // Makes cells focusable in touch mode on TV, so D-pad navigation can reach them.
            if (Devices.isTv()) {
                view.setFocusableInTouchMode(true);
            }
            LandscapeViewHolder holder = new LandscapeViewHolder(view, getItemCallbacks());
            holder.setLockIcon(keyIcon);
            return holder;
        }

        public void setCategory(CategoryItem category) {
            this.category = category;
            notifyDataSetChanged();
        }

        public void updateCategory(CategoryItem category) {
            // The diff is computed against the old category before the field is replaced, so only
            // the changed positions are rebound.
            DiffUtil.DiffResult result = DiffUtil.calculateDiff(new LandscapeDiffCallback(this.category, category));
            this.category = category;
            result.dispatchUpdatesTo(this);
        }

        @Override
        public void onBindViewHolder(LandscapeItemViewHolderBase holder, int position) {
            CategoryItem current = this.category;
            holder.bind(position, current, current.items.get(position));
        }

        @Override
        public int getItemCount() {
            return this.category.items.size();
        }
    }

    /**
     * Two-row horizontal grid used for category rows of type 2.
     */
    public static class YoGridLayoutManager extends GridLayoutManager {
        public YoGridLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
            super(context, attrs, defStyleAttr, defStyleRes);
        }

        public YoGridLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
            super(context, spanCount, orientation, reverseLayout);
        }

        // Predictive item animations are turned off for the grid
        @Override
        public boolean supportsPredictiveItemAnimations() {
            return false;
        }
    }

    /**
     * A category row: header with title, new badge and more arrow, an optional actions panel in
     * edit mode, an optional link, and a nested list. It remembers the orientation it was built
     * for so the actions panel can be rebuilt after a rotation.
     */
    private class CategoryViewHolder extends CategoryRowViewHolder {
        private int orientation;
        private final TextView linkView;
        private final ImageView moreButton;
        private final ImageView newBadge;
        private final int viewType;
        private final View headerSection;
        private final TextView titleView;
        private final CategoryActionsView actionsView;
        private final RecyclerView recyclerView;

        public CategoryViewHolder(View view, int type) {
            super(view);
            this.orientation = view.getContext().getResources().getConfiguration().orientation;
            this.linkView = view.findViewById(R.id.link);
            this.moreButton = view.findViewById(R.id.more);
            this.moreButton.setImageDrawable(arrowIcon);
            this.newBadge = view.findViewById(R.id.iv_new);
            this.viewType = type;
            this.headerSection = view.findViewById(R.id.header_section);
            this.titleView = view.findViewById(R.id.title);
            this.actionsView = view.findViewById(R.id.actions_container);
            this.recyclerView = view.findViewById(R.id.list);
            // Type 2 gets a two-span horizontal grid; other rows get a horizontal list that holds
            // focus at its ends: FOCUS_RIGHT (66) on the last item and FOCUS_LEFT (17) on the
            // first. FOCUS_UP (33) and FOCUS_DOWN (130) are not intercepted, so focus can leave
            // the row.
            this.recyclerView.setLayoutManager(type == 2 ? new YoGridLayoutManager(view.getContext(), 2, 0, false)
                    : new LinearLayoutManager(view.getContext(), 0, false) {
                @Override
                public View onInterceptFocusSearch(View focused, int direction) {
                    int position = getPosition(focused);
                    if (position == getItemCount() - 1 && direction == 66) {
                        return focused;
                    }
                    if (position == 0 && direction == 17) {
                        return focused;
                    }
                    if (direction != 33 && direction != 130) {
                        return super.onInterceptFocusSearch(focused, direction);
                    }
                    return null;
                }
            });
            // All rows share viewPool, so item views can move between categories.
            this.recyclerView.setRecycledViewPool(viewPool);
            this.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                private int lastState;

                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    // While this nested list is not idle (state 0), the outer list's layout is
                    // frozen; the change is skipped while the outer list is computing layout.
                    if (!categoriesList.isComputingLayout()) {
                        categoriesList.setLayoutFrozen(newState != 0);
                    }
                    if (this.lastState == newState) {
                        return;
                    }
                    if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                        viewModel.onScrollStarted();
                    }
                    this.lastState = newState;
                }
            });
        }

        @Override
        public void bind(final int position, CategoryItem category) {
            int currentOrientation = PritaVanFragment.this.requireContext().getResources().getConfiguration().orientation;
            // Rebuilds the actions panel only when the row is in edit mode and the orientation has
            // changed since the row was last built.
            if (this.orientation != currentOrientation && category.isEditMode) {
                this.actionsView.rebuild();
                this.orientation = currentOrientation;
            }
            this.titleView.setText(Localizer.get(category.title));
            // The more arrow and the header click are offered only when the category has more
            // items, the device is not a TV, and the organizer parameters do not hide it.
            boolean canMore = category.hasMore && !Devices.isTv() && !viewModel.getOrganizerParams().hideMore;
            ViewUtils.setVisibleOrGone(this.moreButton, canMore);
            if (canMore) {
                this.headerSection.setOnClickListener(v -> onMoreClick(category, v));
            }
            this.newBadge.setVisibility(category.isNew ? View.VISIBLE : View.GONE);
            boolean isActionViewVisible = ViewUtils.isVisible(this.actionsView);
            ViewUtils.setVisibleOrGone(this.actionsView, category.isEditMode);
            if (category.isEditMode) {
                this.actionsView.bind(position, category, categoryActionsListener);
                // Dismissing the actions panel records its edit control in pendingViews, and
                // onResume enables it again.
                this.actionsView.setDismissAction(() -> {
                    onEditClick();
                    return kotlin.Unit.INSTANCE;
                });
            } else if (isActionViewVisible) {
                this.actionsView.release();
            }
            this.linkView.setVisibility(category.showLink ? View.VISIBLE : View.GONE);
            if (category.showLink) {
                String title = Localizer.get("Create high quality landscapes");
                SpannableString linkText = new SpannableString(title);
                linkText.setSpan(new UnderlineSpan(), 0, linkText.length(), 0);
                this.linkView.setText(linkText);
                this.linkView.setOnClickListener(v -> onCreateClick(v));
            }
            // The previous tag tells which category this list last showed. On first bind an
            // adapter is created and the list is registered; for the same category the adapter is
            // diffed; for another category the list is registered under the new id and fully
            // refreshed.
            String tag = (String) this.recyclerView.getTag();
            this.recyclerView.setTag(category.id);
            if (this.recyclerView.getAdapter() == null) {
                CategoryListAdapter adapter = new CategoryListAdapter(category);
                categoryLists.put(category.id, this.recyclerView);
                this.recyclerView.setAdapter(adapter);
            } else if (category.id.equals(tag)) {
                ((CategoryListAdapter) this.recyclerView.getAdapter()).updateCategory(category);
            } else {
                categoryLists.put(category.id, this.recyclerView);
                ((CategoryListAdapter) this.recyclerView.getAdapter()).setCategory(category);
            }
            this.recyclerView.setItemAnimator(null);
            // Replays a pending item scroll when its category binds, and marks it done first so
            // the next binds do not repeat it.
            if (!scrollNeeded) {
                ScrollStateChange state = pendingScroll;
                if (state != null && category.id.equals(state.categoryId)) {
                    scrollNeeded = true;
                    scrollToItem(position, state.itemIndex);
                }
            }
        }

        private void onMoreClick(final CategoryItem category, View v) {
            viewModel.onMoreClick(category);
        }

        private Unit onEditClick() {
            pendingViews.add(this.actionsView.getEdit());
            return null;
        }

        private void onCreateClick(View v) {
            viewModel.onCreateLandscapeClick();
        }

        @Override
        public int getType() {
            return this.viewType;
        }

        /**
         * The tag holds the id of the category last bound, which onViewRecycled uses as the key
         * for saving the scroll state.
         */
        public Object getCategoryId() {
            return this.recyclerView.getTag();
        }
    }
}
