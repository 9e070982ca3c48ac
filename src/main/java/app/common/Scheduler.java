/*
 * post forwards to schedule, so a subclass needs only isIdle and schedule.
 */
package app.common;

public abstract class Scheduler {
    public abstract boolean isIdle();

    public abstract void schedule(Task2 task);

    public void post(Task2 task) {
        schedule(task);
    }
}
