package ui

import app.data.result.ProgressState

/**
 * A switch in the landscape card's property list: its checked state and label (those of the
 * ProgressState) and its index among the properties UI's children.
 */
class PropertyListItem : ProgressState(false) {
    var index = 0
}
