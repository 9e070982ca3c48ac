/*
 * Private default mist visibility: 2000 metres, that is two kilometres.
 */
package yo.lib.mp.model.weather.part;

public final class SmartVisibilityKt {
    private static final float DEFAULT_EXPLICIT_MIST_VISIBILITY_M = 2000.0f;
}
