/*
 * Builds a centred loading page that shows a location title, the current temperature and weather
 * icon, a brand line, a loading label and a progress bar driven by the screen's progress task. The
 * page owns a Location and a MomentModel built on it. While the page is attached, it listens to
 * the model, the location, and the task's progress and label signals. Each handler only updates
 * text or values and calls invalidate, and doLayout does the placement. onAttach subscribes and
 * then reads the current state, onDetach unsubscribes and disables the model, and doDispose
 * releases the model and the location.
 */
package app.waitscreen

import app.common.Log2
import app.common.Task2
import app.state.Devices
import font.TextField
import font.FontStyleFactory
import app.landscape.stage.LandscapeStage
import app.locale.Localizer
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.TextureAtlas
import rs.lib.mp.pixi.RenderTextureDrawer
import rs.lib.mp.pixi.getTextures
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent
import ui.ProgressBar
import app.weather.icon.WeatherIconView
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.location.moment.MomentModel
import yo.lib.mp.model.weather.WeatherUtil
import kotlin.math.floor
import kotlin.math.max

class WaitPage(screen: WaitScreen, locationManager: LocationManager) : Page(screen) {
    /**
     * Created by the first reflectWeather call that finds a selected location, because it needs
     * the landscape stage's texture atlas; doLayout skips it while it is null.
     */
    private var weatherIcons: WeatherIconView? = null
    /**
     * Key that is translated into the title while location.info is null.
     */
    private var fallbackTitle = ""
    private val location: Location
    private val weatherModel: MomentModel
    private val titleField: TextField
    /**
     * Holds both the temperature text and the weather icons, so doLayout can hide them together.
     */
    private val container: DisplayContainer
    private val temperatureField: TextField
    private val brandField: TextField
    private val loadingField: TextField
    private val progressBar: ProgressBar
    private val momentListener: EventListener<DeltaEvent>
    private val locationListener: EventListener<Event>
    private val progressListener: EventListener<TaskEvent>
    private val labelListener: EventListener<Event>

    init {
        // The page's own location and a moment model bound to it; selectLocation changes what they
        // describe, and doDispose releases them.
        location = Location(locationManager, "progressWaitPage")
        weatherModel = MomentModel(location, "WaitScreen")
        titleField = FontStyleFactory.create(screen.mediumFontStyle).apply {
            // The title wraps at 250 units times the DPI scale, for example 500 px at scale 2.
            setWrapWidth(Devices.getDpiScale() * 250)
        }
        addChild(titleField)
        container = DisplayContainer()
        addChild(container)
        temperatureField = FontStyleFactory.create(screen.temperatureFontStyle).apply {
            // Placeholder until reflectWeather writes a real temperature or clears the text.
            setText("?")
        }.also { container.addChild(it) }
        brandField = FontStyleFactory.create(screen.mediumFontStyle).apply {
            setText(Localizer.translate("YoWindow Weather"))
            setAlpha(0.7f)
        }
        addChild(brandField)
        loadingField = FontStyleFactory.create(screen.mediumFontStyle).apply {
            setAlpha(0.7f)
        }
        addChild(loadingField)
        progressBar = ProgressBar().apply {
            setColor(0x498CC9)
            setBackgroundColor(0x1F5D94)
            setMinValue(0f)
        }
        addChild(progressBar)
        setInteractive(true)
        // Reads screen.progressTask, so the screen must already have a task when this page is
        // constructed.
        updateLoadingLabel()
        // The listeners are kept in fields so that onDetach and onTaskChanged remove the same
        // instances they added.
        momentListener = EventListener { reflectWeather() }
        locationListener = EventListener { updateTitle() }
        progressListener = EventListener { updateProgress() }
        labelListener = EventListener {
            updateLoadingLabel()
            positionLoadingLabel()
        }
    }

    private fun positionLoadingLabel() {
        val stage = getStage() ?: error("Required value was null.")
        val unit = stage.uiManager.dpiScale
        val loading = loadingField
        // Centres the label horizontally and puts its bottom 8 DPI units above the progress bar;
        // floor keeps the text on whole pixels.
        val x = floor(getWidth() / 2f - loading.getWidth() / 2f)
        val y = floor(progressBar.getY() - 8 * unit - loading.getHeight())
        loading.setX(x)
        loading.setY(y)
    }

    private fun updateLoadingLabel() {
        // Shows the task's own label when it has one; otherwise it shows the translated generic
        // loading text followed by three dots.
        val s = Localizer.translate("Loading") + "..."
        val task = screen.progressTask ?: error("Required value was null.")
        loadingField.setText(task.getLabel() ?: s)
    }

    private fun updateProgress() {
        val task = screen.progressTask
        // A task with zero total units has no measurable progress, so the bar is hidden and the
        // division below is never reached.
        val visible = task != null && task.getTotalUnits() != 0L
        progressBar.setVisible(visible)
        if (!visible) return
        checkNotNull(task)

        var units = task.getUnits().toFloat()
        // Units beyond the total are logged and clamped, so 12 of 10 becomes 10 of 10 and the bar
        // shows 100; a total of -1 skips this check.
        if (units > task.getTotalUnits() && task.getTotalUnits() != -1L) {
            Log2.error("units > totalUnits, units=$units, totalUnits=${task.getTotalUnits()}, task=${task}")
            units = task.getTotalUnits().toFloat()
        }
        val progress = units / task.getTotalUnits()
        // The bar takes a percentage, so a fraction of 0.25 sets the value 25.
        progressBar.setValue(progress * 100)
    }

    private fun reflectWeather() {
        // With no location selected, the temperature text is cleared and the icons are hidden;
        // empty text also makes doLayout skip the temperature field.
        if (location.id == null) {
            temperatureField.setText("")
            weatherIcons?.setVisible(false)
            invalidate()
            return
        }

        // Weather counts as present only when the temperature is a number and the data has not
        // expired; otherwise both the temperature and the icons are hidden.
        val hasWeather = !weatherModel.weather.temperature.value.isNaN() && !weatherModel.weather.isExpired

        temperatureField.setVisible(hasWeather)
        if (hasWeather) {
            val s = " " + WeatherUtil.formatTemperature(weatherModel.weather, false, false)
            temperatureField.setText(s)
        }

        var icons = weatherIcons
        if (icons == null) {
            // Takes the large weather icon frames from the landscape stage's texture atlas.
            val atlas: Array<RenderTextureDrawer> = LandscapeStage.stage.landscapeTextures.getTextures("weather_icons_large")
            icons = WeatherIconView(atlas)
            weatherIcons = icons
            container.addChild(icons)
        }
        icons.setVisible(hasWeather)
        if (hasWeather) {
            // The night flag comes from the moment model, so the same weather can show a different
            // icon by day and by night.
            icons.updateFromWeather(weatherModel.weather, weatherModel.isNight())
        }

        invalidate()
    }

    private fun updateTitle() {
        val info = location.info
        if (info == null) {
            titleField.setText(Localizer.translate(fallbackTitle))
            return
        }
        var s = info.formatTitleWithSubtitle()
        // A stub location gets an empty title even when its info exists.
        if (location.isStubLocation) s = ""
        titleField.setText(s)
    }

    override fun onAttach() {
        invalidate()
        weatherModel.setEnabled(true)
        weatherModel.onChange.addListener(momentListener)
        // The listeners are added before the three refresh calls below, so the page shows the
        // current progress, title and weather without waiting for the next signal.
        location.onChange.addListener(locationListener)
        screen.progressTask?.let {
            it.onProgressSignal.addListener(progressListener)
            it.onLabelChangeSignal.addListener(labelListener)
        }
        updateProgress()
        updateTitle()
        reflectWeather()
    }

    override fun onDetach() {
        weatherModel.onChange.removeListener(momentListener)
        location.onChange.removeListener(locationListener)
        // Both listeners are removed before the model is disabled, so no change caused by
        // disabling reaches this page's handlers.
        weatherModel.setEnabled(false)
        screen.progressTask?.let {
            it.onProgressSignal.removeListener(progressListener)
            it.onLabelChangeSignal.removeListener(labelListener)
        }
    }

    /**
     * While attached, both the progress listener and the label listener move to the new task; a
     * detached page gets them at attach.
     */
    override fun onTaskChanged(task: Task?, oldTask: Task?) {
        if (isAttached()) {
            oldTask?.onProgressSignal?.removeListener(progressListener)
            oldTask?.onLabelChangeSignal?.removeListener(labelListener)
            task?.onProgressSignal?.addListener(progressListener)
            task?.onLabelChangeSignal?.addListener(labelListener)
        }
        // Progress is refreshed even when the page is detached, so the bar already matches the new
        // task's totals when the page is next shown.
        updateProgress()
        invalidate()
    }

    override fun doDispose() {
        // Releases the model before the location it was built on.
        weatherModel.dispose()
        location.dispose()
        super.doDispose()
    }

    override fun doLayout() {
        val stage = requireStage()
        val unit = stage.uiManager.dpiScale
        val margin = 8 * unit
        var y: Float
        titleField.setX(floor(getWidth() / 2f - titleField.getWidth() / 2f))
        // Places the title's bottom 72 units above the vertical centre (a margin of 8 plus 64),
        // but never higher than the top margin. For example, with height 800, scale 1 and a title
        // 40 tall: y = max(8, 400 - 40 - 8 - 64) = 288.
        y = max(margin, getHeight() / 2 - titleField.getHeight() - margin - 64 * unit)
        titleField.setY(floor(y))
        y += titleField.getHeight()
        // On a phone in landscape, the temperature and the icons are hidden.
        container.setVisible(!(Devices.isPhone() && stage.isLandscape()))
        if (container.isVisible()) {
            // Stacks the temperature and then the icons below the title, each after an 8-unit gap;
            // empty temperature text is skipped.
            temperatureField.takeIf { s -> s.getText() != "" }?.apply {
                setX(floor(this@WaitPage.getWidth() / 2f - getWidth() / 2f))
                y += margin
                setY(floor(y))
                y += getHeight()
            }
            weatherIcons?.takeIf { s -> s.isVisible() }?.apply {
                // The icons are scaled to 1.4, so the centring uses their width times 1.4.
                setX(floor(this@WaitPage.getWidth() / 2f - getWidth() * 1.4f / 2f))
                y += margin
                setY(floor(y))
                setScaleX(1.4f)
                setScaleY(1.4f)
                setAlpha(0.8f)
                y += getHeight()
            }
        }
        // Lays out the bottom group upward. The progress bar sits 15 units above the bottom edge,
        // is half the page wide and starts at one quarter, then the loading label and the brand
        // line each go one margin higher. For example, at width 800 the bar spans x 200 to 600.
        var x = getWidth() / 4f
        y = getHeight() - 15 * unit
        progressBar.setX(x)
        progressBar.setY(y)
        progressBar.setSize(getWidth() / 2f, margin)
        y -= loadingField.getHeight() + margin
        loadingField.setX(floor(getWidth() / 2f - loadingField.getWidth() / 2f))
        loadingField.setY(floor(y))
        y -= brandField.getHeight() + margin
        brandField.setX(floor(getWidth() / 2f - brandField.getWidth() / 2f))
        brandField.setY(floor(y))
    }

    fun selectLocation(id: String) {
        // Passes a Task2 whose run refreshes the title and the weather for the newly selected
        // location.
        location.select(id, object : Task2 {
            override fun run() {
                updateTitle()
                reflectWeather()
            }
        })
    }

    /**
     * Only delegates to the location; the title and the weather are not refreshed here.
     */
    fun reset() = location.reset()
}
