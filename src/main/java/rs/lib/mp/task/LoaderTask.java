package rs.lib.mp.task;

/**
 * Base of the tasks that load a resource (textures, files).
 */
public abstract class LoaderTask extends Task {
}
