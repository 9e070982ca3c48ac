/*
 * Drives a LandscapePickerController through a selection round. Setting the index updates
 * locationEvent; startSelection publishes a pending request with the choices. applySelection or
 * revertSelection then closes that request and marks the controller changed.
 */
package app.landscape.importer

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class LandscapePickerControllerTest {

    @Test
    fun choosingEverywhereShowsItAsTheCardsBinding() {
        val picker = LandscapePickerController()
        picker.geoLocationEnabled = true
        picker.locationName = "Paris"
        // With geo-location enabled, index 0 shows the location's name.
        picker.setSelectedIndex(0)
        assertEquals("Paris", picker.locationEvent.value.title)

        picker.startSelection()
        val request = picker.selectionEvent.value
        assertTrue(request.pending)
        assertEquals(listOf("Paris", "Everywhere I go"), request.items!!.map { it.title })

        picker.applySelection(1)

        assertEquals(1, picker.getSelectedIndex())
        assertTrue(picker.selectionApplied)
        assertTrue(picker.changed)
        assertFalse(request.pending)
        assertEquals("Everywhere I go", picker.locationEvent.value.title)
    }

    @Test
    fun revertGoesBackToTheChoiceShownWhenTheDialogOpened() {
        val picker = LandscapePickerController()
        picker.locationName = "Paris"
        picker.setSelectedIndex(1)
        picker.startSelection()
        // This change after the dialog opened is what revertSelection undoes.
        picker.setSelectedIndex(0)

        // Revert restores index 1, the one set before startSelection.
        picker.revertSelection()

        assertEquals(1, picker.getSelectedIndex())
        assertTrue(picker.changed)
        assertFalse(picker.selectionEvent.value.pending)
    }
}
