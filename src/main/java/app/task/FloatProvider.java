/*
 * Callback interface whose run method returns a float on each call.
 */
package app.task;

public interface FloatProvider {
    float run();
}
