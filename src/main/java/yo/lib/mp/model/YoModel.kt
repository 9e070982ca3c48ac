/*
 * Holds the app-wide model singletons and derives feature flags from the current `store` value and
 * `Devices.isLimitedDevice()`. Startup goes through `LoadTask`. Main-thread callers get the shared
 * instance from `requestAccess` or `buildAsyncAccess`. Its children load location, landscapes,
 * localization, options and remote config, and a last callback handles first launch and sets up
 * networking and servers. The billingService setter creates billingController, and start() starts
 * it only if that has already happened.
 */
package yo.lib.mp.model

import units.UnitSettings
import app.util.ParamsUtil
import random.RandomSource
import app.locale.Localizer
import rs.lib.mp.task.CallbackTask
import rs.lib.mp.task.CompositeTask
import runtime.TaskAsyncAccess
import app.common.DebugFlags
import billing.Host
import app.common.App
import app.common.Log2
import app.diagnostics.Analytics2
import app.diagnostics.PlatformServices
import yo.lib.mp.model.appdata.AppdataRepository
import yo.lib.mp.model.billing.BillingController
import yo.lib.mp.model.billing.BillingModel
import yo.lib.mp.model.landscape.LandscapeRepository
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.landscape.showcase.LandscapeShowcaseRepository
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.options.DebugOptions
import yo.lib.mp.model.options.GeneralOptions
import yo.lib.mp.model.options.GeneralSettings
import yo.lib.mp.model.options.Options
import yo.lib.mp.model.radar.YoRadar
import yo.lib.mp.model.server.YoServer
import yo.lib.mp.model.weather.MomentWeather
import app.state.Devices
import app.state.PrefsStore

object YoModel {
    val locationManager = LocationManager()
    val landscapeManager = LandscapeManager()
    val licenseManager = LicenseManager()
    @JvmField
    val landscapeRepo = LandscapeRepository()
    val showcaseRepo = LandscapeShowcaseRepository()
    val appdataRepo = AppdataRepository()
    val weatherResponseMonitor = WeatherResponseMonitor()
    @JvmField
    val billingModel = BillingModel()
    val radar = YoRadar()
    @JvmField
    val ad = YoAdvertising()
    @JvmField
    var edition: Edition = Edition.UNLIMITED
    @JvmField
    var store: Store = Store.PLAY_STORE
    var billingService: Host? = null
        set(value) {
            field = value
            checkNotNull(value)
            check(billingController == null)
            billingController = BillingController(value)
        }
    /**
     * Null until billingService is assigned. `requireBillingController` throws in that state.
     */
    var billingController: BillingController? = null

    /**
     * Created in `LoadTask.doInit` only if not yet set. Reading it before then throws
     * `UninitializedPropertyAccessException`.
     */
    lateinit var options: Options
    /**
     * `requestAccess` returns this same instance to every caller, so all callers share one load
     * unless the field is reassigned.
     */
    var loadTask = LoadTask()

    @JvmField
    var debugWeather: MomentWeather? = null
    @JvmField
    var debugSeasonId: String? = null

    /**
     * These flags are recomputed on every read from store and device checks, so reassigning store
     * changes them immediately.
     */
    @JvmStatic
    val isAuthorLandscapesSupported: Boolean
        get() = !isSberDevice

    @JvmStatic
    val SAVE_AUTHORED_LANDSCAPE_TO_FILES_FIRST: Boolean
        get() = DebugFlags.developer

    @JvmStatic
    val isAlarmClockSupported: Boolean
        get() = !Devices.isLimitedDevice()

    fun requireBillingController() = checkNotNull(billingController)

    @JvmStatic
    val isLandscapeLockingEnabled: Boolean
        get() = !isSberDevice && !Devices.isLimitedDevice()

    @JvmStatic
    val isUserAuthAvailable: Boolean
        get() = !isSberDevice && !Devices.isLimitedDevice()
    @JvmStatic
    val isParallaxAvailable: Boolean
        get() = !isSberDevice

    /**
     * Wallpaper, widgets, daydream and map also exclude one further store value, which the other
     * flags do not.
     */
    @JvmStatic
    val isWallpaperAvailable: Boolean
        get() = !isSberDevice && store != Store.AMAZON && !Devices.isLimitedDevice()
    @JvmStatic
    val toForceFullScreenActivities: Boolean
        get() = isSberDevice

    @JvmStatic
    val areWidgetsAvailable: Boolean
        get() = !isSberDevice && store != Store.AMAZON && !Devices.isLimitedDevice()

    @JvmStatic
    val isShareAvailable: Boolean
        get() = !isSberDevice && !Devices.isLimitedDevice()
    @JvmStatic
    val areNotificationsAvailable: Boolean
        get() = !isSberDevice && !Devices.isLimitedDevice()
    @JvmStatic
    val isEmailAvailable: Boolean
        get() = !isSberDevice
    @JvmStatic
    val isDaydreamAvailable: Boolean
        get() = !isSberDevice && store != Store.AMAZON && !Devices.isLimitedDevice()
    @JvmStatic
    val isRateAvailable: Boolean
        get() = !isSberDevice
    @JvmStatic
    val isMapAvailable: Boolean
        get() = !isSberDevice && store != Store.AMAZON && !Devices.isLimitedDevice()
    @JvmStatic
    val isAdsAvailable: Boolean
        get() = !isSberDevice && !Devices.isLimitedDevice()
    /**
     * Sales are the only flag that also excludes this particular store value.
     */
    @JvmStatic
    val isSaleAvailable: Boolean
        get() = !isSberDevice && !Devices.isLimitedDevice() && store != Store.APPBAZAR
    @JvmStatic
    val isFree get() = edition == Edition.FREE

    /**
     * Picks a server by quarter thresholds of the draw. For example, 0.1 gives `SERVER_NAME2`, 0.6
     * gives `SERVER_NAME4`, and 0.75 or more gives `SERVER_NAME1`.
     */
    private fun randomiseYoServerName(): String {
        val randomIndex = RandomSource.Random.nextDouble()
        return when {
            randomIndex < 0.25 -> SERVER_NAME2
            randomIndex < 0.5 -> SERVER_NAME3
            randomIndex < 0.75 -> SERVER_NAME4
            else -> SERVER_NAME1
        }
    }

    /**
     * A draw below 0.5 picks the first location server, otherwise the second.
     */
    private fun randomiseLocationServerName(): String {
        val randomIndex = RandomSource.Random.nextDouble()
        return if (randomIndex < 0.5) LOCATION_SERVER_NAME1 else LOCATION_SERVER_NAME2
    }

    /**
     * Initializes YoServer parameters, which depend on the store and debug settings.
     */
    fun initYoServers() {
        // Server name precedence, from lowest to highest: the random pick, then the beta server on
        // beta builds, then a `DebugOptions` host on beta builds, then the fixed pairing for
        // developers on limited devices. That last one also replaces the client id.
        var serverName = randomiseYoServerName()
        // force beta servers for beta builds
        if (DebugFlags.beta) {
            serverName = BETA_SERVER_NAME
        }

        // debug, override server host
        if (DebugFlags.beta) {
            val debugServerHost = DebugOptions.yoServerName
            if (debugServerHost != null) {
                serverName = debugServerHost
            }
        }

        var clientId = GeneralSettings.clientId ?: ""

        if (Devices.isLimitedDevice() && DebugFlags.developer) {
            serverName = "mobile1"
            clientId = "devuser"
        }

        YoServer.instantiate(serverName, clientId)
        YoServer.version = 3

        // Client and build entries are written after instantiation. `LandscapeServer` defaults are
        // then taken from the params as they stand once the store-specific entry is added.
        val params = YoServer.params
        params.put("client", SERVER_CLIENT_ID)
        params.put("build", Devices.getVersionCodeText())

        if (store == Store.HUAWEI) {
            params.put("hms", null)
        }
        LandscapeServer.defaultParams = ParamsUtil.toMap(params)

        // Beta builds switch to the beta location server only when the developer flag is off.
        // Developers keep the random pick.
        var locationServerName = randomiseLocationServerName()
        // beta builds use the beta location server, except for developers
        if (DebugFlags.beta && !DebugFlags.developer) {
            locationServerName = LOCATION_BETA_SERVER_NAME
        }

        YoServer.locationServerName = locationServerName
    }

    /**
     * Most feature flags above turn off when this is true.
     */
    val isSberDevice: Boolean
        get() = store == Store.SBER || store == Store.SBER_PORTAL

    @JvmStatic
    val toAvoidStoreLinking: Boolean
        get() = isSberDevice || store == Store.APPLAND

    /**
     * Four store values plus the `isSberDevice` group count as Russian stores.
     */
    fun isRussianStore() = store == Store.RUSTORE || store == Store.RUMARKET || store == Store.NASHSTORE || store == Store.APPBAZAR ||
            isSberDevice

    /**
     * Asserts the main thread and returns the shared `loadTask`. It does not start the task.
     */
    fun requestAccess(): LoadTask {
        App.mainThread().assertThread()
        return loadTask
    }

    /**
     * Non-cancellable composite task whose children are added in the order shown in `doInit`.
     */
    class LoadTask() : CompositeTask() {

        /**
         * Picks the detected unit system, then invalidates options after the change.
         */
        private fun firstLaunchInitUnitSystem() {
            UnitSettings.selectUnitSystem(UnitSettings.detectUnitSystem())
            YoModel.options.invalidate()
        }

        /**
         * First launch is detected by a missing `installVersion`. Recording it here makes the
         * handling run once, for as long as that option is kept.
         */
        private fun handleFirstLaunch() {
            val version = Devices.getVersionCodeText()
            GeneralOptions.installVersion = version
            firstLaunchInitUnitSystem()
            Analytics2.logEvent("host_first_launch", null)
        }

        /**
         * Free editions give `licenseManager` the shared `billingModel` before any loading.
         * Options are created only if absent, so a repeated `doInit` reuses the existing instance.
         */
        override fun doInit() {
            setCancellable(false)
            if (YoModel.isFree) {
                YoModel.licenseManager.billingModel = YoModel.billingModel
            }

            add(CallbackTask {
                val launchCount = YoModel.settings.readValue("launchCount")
                Log2.log("launchCount=" + launchCount)
            }, false, "successive")
            add(YoModel.locationManager.loadTask)
            add(YoModel.landscapeRepo.loadTask)
            // Localization loading is added only when `Localizer` exposes a task.
            Localizer.loadingTask?.let { add(it, true) }
            if (!YoModel::options.isInitialized) YoModel.options = Options()
            add(YoModel.options.loadTask)
            add(RemoteConfigLoadTask(YoModelHelper.remoteConfigDefaultsXmlLocator), true)
            // Runs after the loads added above. It reads landscape JSON, handles first launch, and
            // installs the HTTP client before `initYoServers` configures the servers.
            add(CallbackTask {
                YoModel.landscapeManager.readJson()

                val firstLaunch = GeneralOptions.installVersion == null
                if (firstLaunch) {
                    this.handleFirstLaunch()
                }

                YoModelHelper.initNetworking()
                YoModel.initYoServers()

                // On limited devices in developer builds, this turns on verbose logging and
                // overwrites the client and build params that `initYoServers` just set.
                if (Devices.isLimitedDevice() && DebugFlags.developer) {
                    DebugFlags.verbose = true
                    YoServer.params.put("client", SERVER_CLIENT_ID)
                    YoServer.params.put("build", "2.31.3")
                    Log2.log("params.client=" + YoServer.params.get("client"))
                }
            }, false, "successive")
        }
    }

    /**
     * Starts each manager. Billing starts only if billingService was assigned earlier, since
     * otherwise the controller is null.
     */
    @JvmStatic
    fun start() {
        locationManager.start()
        landscapeManager.start()
        landscapeRepo.start()
        billingController?.start()
        weatherResponseMonitor.start()
    }

    @JvmStatic
    val settings = PrefsStore

    const val LOCATION_SERVER_NAME1 = "location1"
    const val LOCATION_SERVER_NAME2 = "location2"
    const val LOCATION_BETA_SERVER_NAME = "beta-location"
    const val SERVER_CLIENT_ID = "android"
    const val SERVER_NAME1 = "android1"
    const val SERVER_NAME2 = "android2"
    const val SERVER_NAME3 = "android3"
    const val SERVER_NAME4 = "android4"
    const val BETA_SERVER_NAME = "beta"
    const val ORIGINAL_ROOT_DOMAIN = "skyview.example"

    const val CURRENT_WEATHER_PRELOAD_TIMEOUT: Long = 2000

    /**
     * Each call wraps the shared `loadTask` in a new `CompositeTask`, so access objects differ
     * while the underlying load is shared.
     */
    @JvmStatic
    fun buildAsyncAccess(): TaskAsyncAccess {
        val task = CompositeTask()
        task.add(requestAccess())
        return TaskAsyncAccess(task)
    }

    /**
     * Resolution order is the user domain, then the server domain, then remote config
     * `root_domain`, then `ORIGINAL_ROOT_DOMAIN`. A server domain equal to `ORIGINAL_ROOT_DOMAIN`
     * counts as unset. For example, with no user domain, a server domain equal to the default and
     * a remote value "x", the result is "x".
     */
    @JvmStatic
    val rootDomain: String
        get() {
            var serverRootDomain = GeneralSettings.serverRootDomain
            if (serverRootDomain == ORIGINAL_ROOT_DOMAIN) {
                serverRootDomain = null
            }

            return GeneralSettings.userRootDomain
                ?: serverRootDomain
                ?: remoteConfig.getString("root_domain")
                ?: ORIGINAL_ROOT_DOMAIN
        }

    /**
     * Until this is replaced, `rootDomain` reads `root_domain` from an instance backed by no-op
     * platform services.
     */
    @JvmField
    var remoteConfig = YoRemoteConfig(PlatformServices.NoopPlatformServices())

    /**
     * List of all supported languages.
     */
    @JvmField
    val SUPPORTED_LANGUAGES = arrayOf(
            "en", // English
            "es", // Spanish
            "ar", // Arabic
            "fa", // Persian
            "bg", // Bulgarian
            "id", // Indonesian
            "bs", // Bosnian
            "ca", // Catalan
            "et", // Estonian
            "eu", // Basque
            "nl", // Dutch
            "de", // German
            "sk", // Slovak
            "cs", // Czech
            "da", // Danish
            "fr", // French
            "pl", // Polish
            "hu", // Hungarian
            "sv", // Swedish
            "it", // Italian
            "no", // Norwegian
            "tr", // Turkish
            "hr", // Croatian
            "sr", // Serbian
            "mk", // Macedonian
            "sl", // Slovenian
            "ru", // Russian
            "uk", // Ukrainian
            "ro", // Romanian
            "pt", // Portuguese
            "fi", // Finnish
            "sq", // Albanian
            "lv", // Latvian
            "el", // Greek, Modern (1453–)
            "ja", // Japanese
            "ko", // Korean
            "chs", // ZH Chinese (simplified)
            "cht", // ZH Chinese (traditional)
            "vi", // Vietnamese
            "be", // Belarusian
            "he", // Hebrew
            "hy", // Armenian
            "uz" // Uzbek
    )
}
