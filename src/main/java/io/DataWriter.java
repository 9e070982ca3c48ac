/*
 * Declares writes of a char, two string forms and a long.
 */
package io;

public interface DataWriter {
    void writeChar(char c);

    void write(String str);

    void writeString(String str);

    void writeLong(long value);
}
