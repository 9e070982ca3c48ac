/*
 * Opens the editor's steps as fragments in sky_eraser_fragment_container: blur, crop, horizon
 * level, sky, rotate, editor, eraser choice and the landscape card. Each public show method
 * creates a new fragment and packs its flags into a Bundle, usually save/finish on exit and
 * sometimes a preview_mode ordinal. It then passes them through addFragment to showFragment, which
 * replaces the container content. A back-stack entry hides the last listed fragment and may be
 * named "first_fragment". popToFirstFragment unwinds the stack to that name.
 */
package app.ui.navigation;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.landscape2.BlurFragment;
import app.landscape2.CropFragment;
import app.landscape2.EditorFragment;
import app.landscape2.EraserChoiceFragment;
import app.landscape2.HorizonLevelFragment;
import app.landscape2.PreviewFragment;
import app.landscape2.RotateFragment;
import app.landscape2.SkyPreviewFragment;
import app.landscape.importer.LandscapeBundleFactory;
import app.pritavan.LandscapeItem;
import bundle.BundleConverter;
import callbacks.WidgetConfigCallbacks;
import landscape.card.LandscapeCardFragment;
import ui.FragmentHelper;
import yo.lib.mp.model.YoModel;

import yo.app.R;

public class PreviewFragmentNavigator {
   /**
    * The two exit flags travel under arg_save_on_exit and arg_finish_on_exit; every fragment
    * opened here gets them except EraserChoiceFragment (no arguments) and LandscapeCardFragment.
    */
   private static Bundle createArgs(boolean saveOnExit, boolean finishOnExit) {
      Bundle args = new Bundle();
      args.putBoolean("arg_save_on_exit", saveOnExit);
      args.putBoolean("arg_finish_on_exit", finishOnExit);
      return args;
   }

   /**
    * A null args leaves whatever arguments the fragment already has. The fragment to hide is read
    * before the transaction starts, so it is the last one the manager lists at that moment.
    */
   private static void showFragment(FragmentManager fragmentManager, Fragment previewFragment, Bundle args, boolean addToBackStack, boolean historyDepth, boolean replace) {
      if (args != null) {
         previewFragment.setArguments(args);
      }

      Fragment prevFragment = null;
      // With no fragments, prevFragment stays null and nothing is hidden.
      if (!fragmentManager.getFragments().isEmpty()) {
         prevFragment = fragmentManager.getFragments().get(fragmentManager.getFragments().size() - 1);
      }

      FragmentTransaction transaction = fragmentManager.beginTransaction();
      prepareTransaction(transaction);
      // either replace the container's content or add on top of it
      if (replace) {
         transaction.replace(R.id.sky_eraser_fragment_container, previewFragment);
      } else {
         transaction.add(R.id.sky_eraser_fragment_container, previewFragment);
      }

      // Hiding and naming happen only for back-stack transactions; popping such an entry reverses
      // the whole transaction, so the hidden fragment shows again and the replace is undone.
      if (addToBackStack) {
         if (prevFragment != null) {
            transaction.hide(prevFragment);
         }

         String backStackName;
         // true names the entry "first_fragment", the marker popToFirstFragment searches for;
         // false adds an unnamed entry.
         if (historyDepth) {
            backStackName = "first_fragment";
         } else {
            backStackName = null;
         }

         transaction.addToBackStack(backStackName);
      }

      transaction.commit();
   }

   public static void popToFirstFragment(FragmentManager fragmentManager) {
      // POP_BACK_STACK_INCLUSIVE pops the named entry as well as everything above it. If no entry
      // carries that name, nothing is popped.
      fragmentManager.popBackStack("first_fragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
   }

   /**
    * The parameter order here is historyDepth then addToBackStack, the reverse of addFragment and
    * showSimpleFragment, so check the order when calling.
    */
   public static void showBlurPreview(FragmentManager fragmentManager, boolean historyDepth, boolean addToBackStack, boolean saveOnExit, boolean finishOnExit) {
      BlurFragment blurFragment = new BlurFragment();
      Bundle args = createArgs(saveOnExit, finishOnExit);
      // Only the enum ordinal is stored, so reordering PreviewFragment.Mode constants changes what
      // stored values mean to the reader.
      args.putInt("preview_mode", PreviewFragment.Mode.MODE_BLUR.ordinal());
      addFragment(fragmentManager, blurFragment, args, addToBackStack, historyDepth);
   }

   public static void showCropPreview(FragmentManager fragmentManager, boolean historyDepth, boolean addToBackStack, boolean saveOnExit, boolean finishOnExit) {
      CropFragment cropFragment = new CropFragment();
      Bundle args = createArgs(saveOnExit, finishOnExit);
      args.putInt("preview_mode", PreviewFragment.Mode.MODE_CROP.ordinal());
      addFragment(fragmentManager, cropFragment, args, addToBackStack, historyDepth);
   }

   /**
    * saveOnExit is always false for the editor step.
    */
   public static void showSimpleFragment(FragmentManager fragmentManager, boolean addToBackStack, boolean historyDepth, boolean finishOnExit) {
      addFragment(fragmentManager, new EditorFragment(), createArgs(false, finishOnExit), addToBackStack, historyDepth);
   }

   public static void showPlainFragment(FragmentManager fragmentManager, boolean addToBackStack) {
      // No arguments at all, and any back-stack entry is unnamed.
      addFragmentNoArgs(fragmentManager, new EraserChoiceFragment(), addToBackStack, false);
   }

   /**
    * Always pushed as an unnamed back-stack entry; createSaveArgs fixes finishOnExit to false.
    */
   public static void showHorizonLevelPreview(FragmentManager fragmentManager, boolean saveOnExit) {
      HorizonLevelFragment horizonFragment = new HorizonLevelFragment();
      Bundle args = createSaveArgs(saveOnExit);
      args.putInt("preview_mode", PreviewFragment.Mode.MODE_HORIZON_LEVEL.ordinal());
      addFragment(fragmentManager, horizonFragment, args, true, false);
   }

   /**
    * Always pushed as an unnamed back-stack entry, with no preview_mode key.
    */
   public static void showSkyPreview(FragmentManager fragmentManager, boolean saveOnExit, boolean finishOnExit) {
      addFragment(fragmentManager, new SkyPreviewFragment(), createArgs(saveOnExit, finishOnExit), true, false);
   }

   /**
    * Opens RotateFragment, with no preview_mode key.
    */
   public static void showWarpPreview(FragmentManager fragmentManager, boolean historyDepth, boolean addToBackStack, boolean saveOnExit, boolean finishOnExit) {
      addFragment(fragmentManager, new RotateFragment(), createArgs(saveOnExit, finishOnExit), addToBackStack, historyDepth);
   }

   /**
    * The landscape's properties are its card (the screen that lists a landscape's properties, a photo
    * landscape's own among them): the card of the landscape being edited, for the selected location.
    */
   public static void showProperties(FragmentManager fragmentManager, boolean addToBackStack) {
      // The fragment's activity must implement WidgetConfigCallbacks, or the cast throws
      // ClassCastException. requireActivity throws IllegalStateException if the fragment is not
      // attached.
      Fragment step = FragmentHelper.findFragment(fragmentManager);
      showProperties(fragmentManager, addToBackStack, ((WidgetConfigCallbacks) step.requireActivity()).getSettings().getLandscapeInfo().getId());
   }

   /** The properties as the first step (a saved landscape opened in the editor for them). */
   public static void showProperties(FragmentManager fragmentManager, boolean addToBackStack, String landscapeId) {
      LandscapeItem item = new LandscapeItem("author", landscapeId);
      // The card arguments are built for the location currently selected in YoModel's location
      // manager, then converted from a map into a Bundle.
      Bundle args = BundleConverter.toBundle(LandscapeBundleFactory.INSTANCE.createArguments(YoModel.INSTANCE.getLocationManager().getSelectedId(), false, item, false, 1, null).toMap());
      // Never named, so popToFirstFragment does not stop at it.
      addFragment(fragmentManager, new LandscapeCardFragment(), args, addToBackStack, false);
   }

   private static Bundle createSaveArgs(boolean saveOnExit) {
      return createArgs(saveOnExit, false);
   }

   private static void addFragment(FragmentManager fragmentManager, Fragment fragment, Bundle args, boolean addToBackStack, boolean historyDepth) {
      // Every path in this class passes replace=true.
      showFragment(fragmentManager, fragment, args, addToBackStack, historyDepth, true);
   }

   private static void addFragmentNoArgs(FragmentManager fragmentManager, Fragment fragment, boolean addToBackStack, boolean historyDepth) {
      addFragment(fragmentManager, fragment, null, addToBackStack, historyDepth);
   }

   private static void prepareTransaction(FragmentTransaction transaction) {
   }

   /**
    * This and the other Default variants fix finishOnExit to false.
    */
   public static void showCropPreviewDefault(FragmentManager fragmentManager, boolean historyDepth, boolean addToBackStack, boolean saveOnExit) {
      showCropPreview(fragmentManager, historyDepth, addToBackStack, saveOnExit, false);
   }

   public static void showSimpleFragmentDefault(FragmentManager fragmentManager, boolean addToBackStack, boolean historyDepth) {
      showSimpleFragment(fragmentManager, addToBackStack, historyDepth, false);
   }

   public static void showSkyPreviewDefault(FragmentManager fragmentManager, boolean saveOnExit) {
      showSkyPreview(fragmentManager, saveOnExit, false);
   }

   public static void showWarpPreviewDefault(FragmentManager fragmentManager, boolean historyDepth, boolean addToBackStack, boolean saveOnExit) {
      showWarpPreview(fragmentManager, historyDepth, addToBackStack, saveOnExit, false);
   }
}
