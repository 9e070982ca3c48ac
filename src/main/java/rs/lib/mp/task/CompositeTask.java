package rs.lib.mp.task;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import rs.lib.mp.RsError;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.thread.GlThreadController;

/**
 * A task made of child tasks. A "parallel" child starts as soon as the task runs; a "successive"
 * child starts once every child added before it has finished. The task finishes when all of its
 * children have finished. A child's error or cancellation ends the whole task, unless the child
 * was added with ignoreError.
 */
public class CompositeTask extends BaseTask {
    public static final String PARALLEL = "parallel";
    public static final String SUCCESSIVE = "successive";

    private final ArrayList<Child> entries = new ArrayList<>();
    private final ArrayList<Task> children = new ArrayList<>();

    /**
     * A watcher only waits for children that others start, and starts none of them itself.
     */
    public boolean watcher;
    private Child failedChild;
    /** The children that a child's error cancelled: a retry runs them again. */
    private final ArrayList<Child> cancelledChildren = new ArrayList<>();

    private final class Child implements EventListener<TaskEvent> {
        final Task task;
        final boolean ignoreError;
        final boolean successive;

        Child(Task task, boolean ignoreError, boolean successive) {
            this.task = task;
            this.ignoreError = ignoreError;
            this.successive = successive;
        }

        @Override
        public void onEvent(TaskEvent event) {
            // a child made on another thread finishes there; this task goes on on its own thread
            GlThreadController controller = getThreadController();
            if (controller == null || controller.isOwnerThread()) {
                onChildFinish(this);
                return;
            }
            controller.post(() -> {
                onChildFinish(this);
                return Unit.INSTANCE;
            });
        }
    }

    /**
     * Every child added, finished or not, in the order of adding.
     */
    public List<Task> getChildren() {
        return children;
    }

    public void add(Task task) {
        add(task, false, null);
    }

    public void add(Task task, boolean ignoreError) {
        add(task, ignoreError, null);
    }

    public void add(Task task, boolean ignoreError, String mode) {
        if (isFinished()) {
            throw new IllegalStateException("CompositeTask is finished, child can not be added, this=" + this);
        }
        children.add(task);
        if (task.isFinished()) return;
        Child child = new Child(task, ignoreError, SUCCESSIVE.equals(mode));
        entries.add(child);
        task.onFinishSignal.add(child);
        // children added while the task initializes start with its doStart
        if (isRunning() && !isInitializing()) startReadyChildren();
    }

    public void remove(Task task) {
        children.remove(task);
        for (int i = 0; i < entries.size(); i++) {
            Child child = entries.get(i);
            if (child.task != task) continue;
            entries.remove(i);
            task.onFinishSignal.remove(child);
            if (isRunning()) startReadyChildren();
            return;
        }
    }

    @Override
    protected void doStart() {
        startReadyChildren();
    }

    @Override
    protected void doCancel() {
        cancelChildren();
    }

    @Override
    protected void doRetry(boolean manual) {
        Child child = failedChild;
        failedChild = null;
        if (child == null) {
            startReadyChildren();
            return;
        }
        for (Child sibling : cancelledChildren) {
            entries.add(sibling);
            sibling.task.onFinishSignal.add(sibling);
        }
        entries.add(0, child);
        child.task.onFinishSignal.add(child);
        child.task.retry(manual);
        if (isRunning()) startReadyChildren();
    }

    /**
     * Called when a child has finished and did not end this task.
     */
    protected void doChildFinish(Task childTask) {
    }

    private void onChildFinish(Child child) {
        child.task.onFinishSignal.remove(child);
        if (!entries.remove(child) || !isRunning()) return;
        Task task = child.task;
        if (!child.ignoreError) {
            RsError error = task.getError();
            if (error != null) {
                failedChild = child;
                cancelledChildren.clear();
                cancelledChildren.addAll(entries);
                cancelChildren();
                errorFinish(error);
                return;
            }
            if (task.isCancelled()) {
                cancel();
                return;
            }
        }
        doChildFinish(task);
        if (isRunning()) startReadyChildren();
    }

    private void cancelChildren() {
        for (Child child : new ArrayList<>(entries)) {
            child.task.onFinishSignal.remove(child);
            child.task.cancel();
        }
        entries.clear();
    }

    private void startReadyChildren() {
        // A child may finish inside start() and change the list, so it is walked over a copy
        ArrayList<Child> list = new ArrayList<>(entries);
        for (int i = 0; i < list.size(); i++) {
            Child child = list.get(i);
            if (!isRunning()) return;
            // a successive child waits until it is the first one left
            if (child.successive && entries.indexOf(child) != 0) continue;
            // a child that the error cancelled has finished, and starts again once
            if (!watcher && !child.task.isRunning() && (!child.task.isFinished() || cancelledChildren.remove(child)) && entries.contains(child)) {
                child.task.start();
            }
        }
        if (isRunning() && entries.isEmpty()) done();
    }
}
