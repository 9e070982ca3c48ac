package yo.lib.mp.model

/** The store the app was installed from; storeName() gives each one's short name. */
enum class Store {
    APPLAND, PLAY_STORE, APPSTORE, AMAZON, SAMSUNG_APPS, HUAWEI, XIAOMI, BETA, NASHSTORE, SBER_PORTAL, SBER, RUSTORE, RUMARKET, APPBAZAR
}
