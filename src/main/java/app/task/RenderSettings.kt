package app.task

/**
 * Render options a host hands to the renderer (MpPixiRenderer.setRenderSettings).
 */
class RenderSettings
