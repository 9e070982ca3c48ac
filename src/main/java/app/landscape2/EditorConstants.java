/*
 * Key strings the editor steps use for fragment arguments, saved state and the flags written to
 * the host's BooleanStorage.
 */
package app.landscape2;

public final class EditorConstants {
    public static final String EXTRA_RESTORED = "extra_restored";
    public static final String ARG_SAVE_ON_EXIT = "arg_save_on_exit";
    public static final String ARG_FINISH_ON_EXIT = "arg_finish_on_exit";
    public static final String PARAM_LANDSCAPE_UPDATED = "param_landscape_updated";
    public static final String PARAM_NEW_LANDSCAPE = "param_new_landscape";

}
