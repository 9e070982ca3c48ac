/*
 * Puts a category holding a locked premium landscape and a plain one through
 * CategoryBundleFactory.createArguments and back through CategoryItem.fromJson. It checks that the
 * id, name, item order, lock flags and title survive, and that the boolean argument comes back as
 * isGeoLocation.
 */
package app.pritavan

import category.CategoryBundleFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import rs.lib.mp.json.JsonUtil

class CategoryItemTest {

    @Test
    fun categoryOpenedFromTheOrganizerKeepsItsLandscapesAndTheirLocks() {
        val category = CategoryItem("13", "Featured")
        val locked = LandscapeItem("13", "http://landscape/abc")
        locked.isPremium = true
        locked.isLocked = true
        locked.title = "Abc"
        val free = LandscapeItem("13", "http://landscape/def")
        category.items.add(locked)
        category.items.add(free)

        val args = CategoryBundleFactory.createArguments("c1", true, category)
        // The category travels as a JSON string under the "category" key, so it is parsed before
        // fromJson reads it.
        val opened = CategoryItem.fromJson(JsonUtil.parse(args.getString("category")))

        assertEquals("13", opened.id)
        assertEquals("Featured", opened.name)
        assertEquals(listOf("http://landscape/abc", "http://landscape/def"), opened.items.map { it.landscapeId })
        assertTrue(opened.items[0].isLocked)
        assertEquals("Abc", opened.items[0].title)
        assertFalse(opened.items[1].isLocked)
        assertTrue(args.getBoolean("isGeoLocation"))
    }
}
