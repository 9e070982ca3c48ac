/*
 * Declares reading a boolean by key with a fallback default, and writing one.
 */
package app.landscape2;

public interface BooleanStorage{
    public boolean getBoolean(String key, boolean def);

    void setBoolean(String key, boolean def);
}
