/*
 * Declares a logging sink for errors, free-text messages and typed key/value entries, with flush
 * for pending output.
 */
package app.common;

public interface Logger {
    void flush();

    void logError(Throwable error);

    void logFlag(String key, boolean value);

    void logFloat(String key, float value);

    void logInt(String key, int value);

    void logLong(String key, long value);

    void logMessage(String message);

    void logText(String key, String value);
}
