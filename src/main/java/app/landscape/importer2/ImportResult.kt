package app.landscape.importer2

/**
 * What a restore added: landscapes to the MY dir (shown as "author") and to the IMPORTED dir
 * (shown as "recent").
 */
class ImportResult(private val addedToMy: Boolean, private val addedToImported: Boolean) {
    fun hasAuthor(): Boolean = addedToMy

    fun hasRecent(): Boolean = addedToImported
}
