package rs.lib.mp.task;

import rs.lib.mp.event.Event;

/**
 * An event about a task, which is its target.
 */
public class TaskEvent extends Event {
    public static final String START = "start";
    public static final String PROGRESS = "progress";
    public static final String ERROR = "error";
    public static final String FINISH = "finish";
    private static final String LAUNCH = "launch";

    public TaskEvent(String type) {
        super(type);
    }

    public TaskEvent(Task task, String type) {
        super(type);
        setTarget(task);
    }

    public Task getTask() {
        return (Task) getTarget();
    }

    public static String getLaunchType() {
        return LAUNCH;
    }
}
