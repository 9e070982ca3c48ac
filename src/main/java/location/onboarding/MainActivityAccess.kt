package location.onboarding

import permission.ui.PermissionUiController
import yo.activity.MainActivity

// The forms in which the onboarding reaches the main activity's controller and permission helper.

internal val MainActivity.onboardingController: LocationOnboardingController?
    get() = getOnboardingController()

internal val MainActivity.permissionHelper: PermissionUiController
    get() = getPermissionHelper()
