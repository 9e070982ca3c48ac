/*
 * Empty versions of all four Listener callbacks, so a subclass overrides only the events it
 * handles.
 */
package app.interpolation

abstract class AnimationListener : Animation2.Listener {
  override fun onAnimationStart(animation: Animation2) {}
  override fun onAnimationEnd(animation: Animation2) {}
  override fun onAnimationCancel(animation: Animation2) {}
  override fun onAnimationRepeat(animation: Animation2) {}
}
