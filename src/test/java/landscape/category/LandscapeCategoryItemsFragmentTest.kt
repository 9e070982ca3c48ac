/*
 * Opens LandscapeCategoryItemsFragment for a category holding one landscape, inside a themed
 * AppCompatActivity. It takes the fragment through pause, stop, start and resume, then dispatches
 * a thumbnail-ready event from the fragment's loader. The list adapter must report a change at
 * that item's position. The observer is attached only after the restart, so only changes caused by
 * the event are recorded.
 */
package landscape.category

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import app.common.AppContext
import app.pritavan.CategoryItem
import app.pritavan.LandscapeItem
import bundle.BundleConverter
import category.CategoryBundleFactory
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import thumbnail.LandscapeThumbnailLoader.ThumbnailReadyEvent
import thumbnail.ThumbnailLoader
import yo.app.R

/** The category's landscapes: a thumbnail made ready refreshes its cell. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class LandscapeCategoryItemsFragmentTest {
    @Test
    fun aReadyThumbnailRefreshesItsCellAfterTheScreenStopsAndStartsAgain() {
        AppContext.init("yo.app", RuntimeEnvironment.getApplication())
        val item = LandscapeItem("13", "http://landscape/abc")
        val category = CategoryItem("13", "Featured")
        category.items.add(item)
        val fragment = LandscapeCategoryItemsFragment()
        // The arguments come from the category bundle factory's map, turned into an Android
        // Bundle.
        fragment.arguments = BundleConverter.toBundle(CategoryBundleFactory.createArguments("c1", false, category).toMap())
        val controller = Robolectric.buildActivity(AppCompatActivity::class.java)
        // The theme is set before setup(), which creates the views.
        controller.get().setTheme(R.style.MainTheme)
        // commitNow adds the fragment synchronously, so its view exists when this line returns.
        controller.setup().get().supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        // a landscape card opens over the screen and closes; the screen keeps its view
        controller.pause().stop().start().resume()

        // The value stays -1 if no change is reported, since 0 is the expected position.
        var changed = -1
        fragment.requireView().findViewById<RecyclerView>(R.id.list).adapter!!.registerAdapterDataObserver(
            object : RecyclerView.AdapterDataObserver() {
                // A change notice with or without a payload ends up here, because RecyclerView's
                // payload variant calls this one by default.
                override fun onItemRangeChanged(positionStart: Int, itemCount: Int) {
                    changed = positionStart
                }
            })
        // thumbnailLoader is private, so it is read by reflection; renaming the field breaks this
        // test.
        val loader = LandscapeCategoryItemsFragment::class.java.getDeclaredField("thumbnailLoader")
            .apply { isAccessible = true }.get(fragment) as ThumbnailLoader
        // Index 0 is the item's position in the list, the same position the observer is expected
        // to receive.
        loader.events.dispatch(ThumbnailReadyEvent(0, item))

        assertEquals(0, changed)
    }
}
