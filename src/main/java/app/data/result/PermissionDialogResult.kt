package app.data.result

class PermissionDialogResult(
    var message: String,
    var dismissible: Boolean
)
