/*
 * Callback interface whose run method returns a value of any type.
 */
package app.util;

public interface Producer {
    Object run();
}
