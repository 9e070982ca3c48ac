package editor

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import app.common.AppContext
import editorsource.EditorSource
import landscape2.LandscapeIntents
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.skyeraser.activity.SkyEraserActivity

/**
 * Intents of the landscape editor (SkyEraserActivity): open it to start from any photo, or open a
 * landscape in it.
 */
object EditorIntents {
    /** A landscape to open in the editor, and the screen that asks. */
    class Request(val context: Context, val info: LandscapeInfo, val source: EditorSource)

    @JvmStatic
    fun createIntent(): Intent {
        val intent = Intent(AppContext.getContext(), SkyEraserActivity::class.java)
        intent.action = "action_open_any"
        return intent
    }

    @JvmStatic
    fun createRequest(context: Context, info: LandscapeInfo, source: EditorSource): Request = Request(context, info, source)

    @JvmStatic
    fun toIntent(request: Request): Intent {
        val extras = Bundle()
        extras.putString("source", request.source.name)
        return LandscapeIntents.createOpenIntent(request.context, Uri.parse(request.info.id), extras)
    }
}
