package app

/**
 * Extra lines about the device for the window's feedback report: a header before the report and
 * a footer of short markers after it.
 */
abstract class FeedbackReport(val window: YoWindowApp) {

    open fun getExtraHeader(): String = ""

    open fun getExtraFooter(): String = ""
}
