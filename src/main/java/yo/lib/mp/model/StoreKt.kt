/*
 * Maps each Store value to its short string name. The when has no else branch, so adding a Store
 * value fails to compile until a branch is added here.
 */
@file:JvmName("StoreKt")

package yo.lib.mp.model

fun storeName(store: Store): String =
        when (store) {
            Store.APPLAND -> "appland"
            Store.PLAY_STORE -> "play"
            Store.APPSTORE -> "appstore"
            Store.AMAZON -> "amazon"
            Store.SAMSUNG_APPS -> "samsung"
            Store.HUAWEI -> "hms"
            Store.XIAOMI -> "xiaomi"
            Store.BETA -> "beta"
            Store.NASHSTORE -> "nashstore"
            Store.SBER_PORTAL -> "sberPortal"
            Store.SBER -> "sber"
            Store.RUSTORE -> "rustore"
            Store.RUMARKET -> "rumarket"
            Store.APPBAZAR -> "appbazar"
        }
