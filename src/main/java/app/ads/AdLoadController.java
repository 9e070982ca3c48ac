/*
 * Ad options extended with a load task and a call to start loading.
 */
package app.ads;

import rs.lib.mp.task.Task;

public interface AdLoadController extends AdOptions {

    Task getLoadTask();

    void start();
}
