/*
 * Singleton of landscape identifier constants: a dotted default id with version 1, plus three ids
 * that start with #, for global, random and temporary choices.
 */
package yo.lib.mp.model.landscape;

public final class LandscapeConstant {
    public static final LandscapeConstant INSTANCE = new LandscapeConstant();

    /** Domain-like  landscape name */
    public static final String ID_LANDSCAPE_DEFAULT = "com.yowindow.village";

    public static final int LANDSCAPE_DEFAULT_VERSION = 1;

    public static final String ID_LANDSCAPE_GLOBAL = "#global";

    public static final String ID_LANDSCAPE_RANDOM = "#random";

    public static final String ID_TEMP = "#temp";

    private LandscapeConstant() {
    }
}
