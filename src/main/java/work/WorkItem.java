package work;

/**
 * An item of work that app.network's sinks and callbacks pass around; no member is read from it.
 */
public interface WorkItem {
}
