package tutorial

import app.hud.HudScreen
import app.hud.InspectorFolderController
import app.indicator.TemperatureIndicator
import app.ui.UiControl
import font.TextStyle
import inspector.SheetView

/*
 * The HUD members the tutorials call, in the forms they use.
 */

internal fun HudScreen.getTopBar(): UiControl = topBar

/** The HUD's text style: the skin's medium font, as its messages use. */
internal fun HudScreen.getTextStyle(): TextStyle = checkNotNull(view.stage.uiManager.skinStyles).mediumFontStyle

/** The inspector's folder on the HUD: the sheet with the temperature indicator and the full inspector. */
internal fun HudScreen.getInspectorPanel(): InspectorFolderController = inspectorFolderController

internal fun InspectorFolderController.getFolder(): SheetView = folder

internal fun InspectorFolderController.getTemperatureIndicator(): TemperatureIndicator = temperatureIndicator
