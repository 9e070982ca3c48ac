package yo.lib.mp.model

import app.common.AppContext

/** Links to the app's page in the store it was installed from. */
object StoreUtil {
    private val packageName: String
        get() = AppContext.instance.getContext().packageName

    /** The store's page of the app, as its own app opens it. */
    @JvmStatic
    val productPageUrl: String
        get() = when (YoModel.store) {
            Store.HUAWEI -> "appmarket://details?id=$packageName"
            Store.AMAZON -> "amzn://apps/android?p=$packageName"
            Store.SAMSUNG_APPS -> "samsungapps://ProductDetail/$packageName"
            Store.RUSTORE -> "rustore://apps.rustore.ru/app/$packageName"
            else -> "market://details?id=$packageName"
        }

    /** Where the user rates the app: the same page. */
    @JvmStatic
    val productRatePageUrl: String
        get() = productPageUrl

    /** A web link to download the free app, to share. */
    @JvmStatic
    val shortDownloadFreeUrl: String
        get() = "http://" + YoModel.rootDomain + "/download"
}
