package tutorial

import app.YoWindowApp

/**
 * The window's plants controller (YoWindowApp.plantsController); nothing calls on it yet.
 */
class PlantsTask(val win: YoWindowApp)
