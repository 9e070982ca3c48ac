/*
 * Abstract source of an input stream, whose open method may throw IOException.
 */
package app.stream;

import java.io.IOException;
import java.io.InputStream;

public abstract class StreamProvider {
    public abstract InputStream open() throws IOException;
}
