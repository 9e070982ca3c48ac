/*
 * Shows a unit-system picker plus one picker per measurement aspect, and keeps them in step.
 * Choosing a system loads its units into the aspect items. Editing any aspect switches the picker
 * to the "custom" system and saves the change there, seeding "custom" from the displayed values if
 * it was not already selected. The flags applyingUnits and syncingCustom stop the two kinds of
 * listeners from triggering each other. onHide resets the reused system picker's listeners before
 * the next build.
 */
package debugmenu

import app.locale.Localizer
import app.locale.Localizer.localize
import units.UnitConstants
import units.UnitMapProvider
import units.UnitSettings
import units.UnitSystem
import app.model.Group
import app.model.Note

class UnitSettingsScreen : SettingsMenu() {
    /**
     * Set while an aspect edit switches the picker to "custom", so the picker's listener records
     * the selection without reloading units.
     */
    private var syncingCustom = false
    /**
     * Set while loadUnits writes values into the aspect items, so their listeners ignore those
     * programmatic changes.
     */
    private var applyingUnits = false

    override val title = Localizer.localize("Units")

    private val unitSystemItem = Note("unit_system", computeUnitSystemTitle())


    private val aspectsGroup = Group("aspects", localize("Units"))

    /**
     * Strips everything from the first colon onward and trims the rest, e.g. "Unit system:"
     * becomes "Unit system"; a string without a colon is only trimmed.
     */
    private fun computeUnitSystemTitle(): String {
        val unitSystemText = localize("Unit system:")
        val index = unitSystemText.indexOf(":")
        var result = if (index == -1) unitSystemText else unitSystemText.substring(0, index)
        result = result.trim()
        return result
    }

    override fun buildMenu() {
        disposeNodes()

        val main = Group("main", null)
        addNode(main)

        val editor = UnitSettings.getSelectedUnitSystem()
        unitSystemItem.attributes.clear()
        for(key in unitSystems) {
            // Throws if any id in unitSystems is unknown to UnitSettings.
            val ed = checkNotNull(UnitSettings.findUnitSystem(key))
            unitSystemItem.attributes[key] = localize(ed.titleKey())
        }
        // Set before the listener below is attached, so this does not trigger loadUnits.
        unitSystemItem.valueChanged.value = editor.id
        main.addChild(unitSystemItem)

        // aspectsGroup and unitSystemItem are fields that outlive each build, so their old
        // contents are cleared first to avoid duplicates.
        aspectsGroup.children.clear()
        addNode(aspectsGroup)

        for (i in UnitConstants.aspects.indices) {
            val aspect = UnitConstants.aspects[i]
            val item: Note
            // Pressure level has two fixed choices, sea and location, instead of a unit map.
            if (aspect == "pressureLevel") {
                item = Note(aspect, localize("Display pressure for"))
                item.attributes["sea"] = localize("Sea level")
                item.attributes["location"] = localize("Location level")
                aspectsGroup.addChild(item)
            } else {
                val map = UnitMapProvider.getMap(aspect)
                item = Note(aspect, localize(UnitConstants.aspectTitles[i]))
                for (key in map.keys) {
                    val title = UnitSettings.formatUnit(key).trim()
                    item.attributes.put(key, title)
                }
                aspectsGroup.addChild(item)
            }
        }

        loadUnits(editor)

        // E.g. picking "metric" loads metric units into every aspect, with their listeners muted,
        // and then selects "metric"; during an aspect edit only the selection is recorded.
        unitSystemItem.valueChanged.addLambda( { value ->
            value as String
            if (!syncingCustom) {
                val editor_ = checkNotNull(UnitSettings.findUnitSystem(value))
                loadUnits(editor_)
            }
            UnitSettings.selectUnitSystem(value)
        })

        for (node in aspectsGroup.children) {
            val item = node as Note
            val aspect = item.id
            item.valueChanged.addLambda { value ->
                if (applyingUnits) return@addLambda
                // Switch to custom, save only if previous selection was not custom
                syncingCustom = true
                value as String
                if (unitSystemItem.valueChanged.value != "custom") {
                    saveCustomUnits()
                }
                // This assignment fires the picker listener above, which skips loadUnits because
                // syncingCustom is true.
                unitSystemItem.valueChanged.value = "custom"
                val editor_ = checkNotNull(UnitSettings.findUnitSystem("custom"))
                if (aspect == "pressureLevel") {
                    editor_.setPressureLevel(value)
                } else {
                    editor_.setValue(aspect, value)
                }
                editor_.save()

                syncingCustom = false
            }
        }
    }

    /**
     * Copies every non-pressure aspect's displayed unit and the displayed pressure level into the
     * custom system, then saves it.
     */
    private fun saveCustomUnits() {
        val editor = checkNotNull(UnitSettings.findUnitSystem("custom"))
        for (node in aspectsGroup.children) {
            val item = node as Note
            val aspect = item.id
            if (aspect != "pressureLevel") {
                val unit = item.valueChanged.value as String
                editor.setValue(aspect, unit)
            }
            val pressureLevel = (getNodeById("pressureLevel") as Note).valueChanged.value as String
            editor.setPressureLevel(pressureLevel)
        }
        editor.save()
    }

    private fun setPressureLevel(value: String) {
        val item = getNodeById("pressureLevel") as Note
        item.valueChanged.value = value
    }

    /**
     * The casts throw if buildMenu has not yet created a Note for every aspect.
     */
    private fun loadUnits(editor: UnitSystem) {
        applyingUnits = true
        for (aspect in UnitConstants.aspects) {
            val item = getNodeById(aspect) as Note
            if (aspect != "pressureLevel") {
                val value = editor.getUnit(aspect)
                item.valueChanged.value = value
            }
        }
        setPressureLevel(editor.getPressureLevel())
        applyingUnits = false
    }

    override fun onHide() {
        // The same unitSystemItem is reused across builds and gets a new listener each time, so
        // its valueChanged is reset here.
        unitSystemItem.valueChanged.clear2()
    }

    companion object {
        /**
         * The order here sets the order of the picker's choices; "custom" must be present because
         * aspect edits switch to it.
         */
        private val unitSystems = arrayOf("us", "metric", "uk", "finland", "russia", "custom")
    }

}
