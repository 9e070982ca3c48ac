package yo.lib.mp.viewmodel

/** A question to put to the user. */
class DialogState(val text: String)
