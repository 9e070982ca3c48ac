/*
 * A no-argument callback, run by Scheduler.schedule and Scheduler.post.
 */
package app.common;

public interface Task2 {
    void run();
}
