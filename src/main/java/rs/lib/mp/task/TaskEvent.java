package rs.lib.mp.task;

/**
 * An event about a task, which is its target.
 */
public class TaskEvent extends TextureTaskFactory {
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

    @Override
    public Task getTask() {
        return (Task) getTarget();
    }

    /** The listener handles the task's error itself (an error screen with a retry button). */
    public void preventDefault() {
        consume();
    }

    /** Answers the task's error later: handle(true, manual) runs the task again. */
    public ErrorHandler getErrorHandler() {
        return new ErrorHandler(getTask());
    }

    public static class ErrorHandler extends TextureTaskFactory.Status {
        public ErrorHandler(Task task) {
            super(task);
        }

        public void handle(boolean retry, boolean manual) {
            retry(retry, manual);
        }
    }

    public static String getLaunchType() {
        return LAUNCH;
    }
}
