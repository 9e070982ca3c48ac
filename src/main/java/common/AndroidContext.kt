package common

import android.content.Context
import core.MpContext

/**
 * The Android context behind an [MpContext]: what the ad network needs to load and size its ads.
 */
class AndroidContext(val context: Context) : MpContext()
