package app.landscape.organizer2

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import app.locale.Localizer

/**
 * The window's feedback and issue reports: an e-mail for the user to write, its text framed by
 * the window's report about the device (FeedbackReport's header before, its markers after).
 */
class FeedbackController(private val win: BaseHostController) {
    fun open() {
        val report = win.feedbackReport
        val text = report.getExtraHeader() + "\n\n" + report.getExtraFooter()
        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
            .putExtra(Intent.EXTRA_SUBJECT, Localizer.get("Feedback"))
            .putExtra(Intent.EXTRA_TEXT, text)
        val context = win.fragment.requireContext()
        try {
            context.startActivity(Intent.createChooser(intent, Localizer.get("Feedback")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(context, Localizer.get("Error"), Toast.LENGTH_SHORT).show()
        }
    }

    /** An issue is reported the same way. */
    fun report() = open()
}
