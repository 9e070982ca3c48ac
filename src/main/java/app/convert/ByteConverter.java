/*
 * Parses the whole response body as a decimal byte through one shared instance.
 */
package app.convert;

import okhttp3.ResponseBody;
import retrofit2.Converter;

/**
 * Converts response bodies to byte values.
 */
final class ByteConverter implements Converter<ResponseBody, Byte> {
    static final ByteConverter instance = new ByteConverter();

    @Override
    public Byte convert(ResponseBody value) throws java.io.IOException {
        // Text outside -128..127, such as "200", throws NumberFormatException, and whitespace is
        // not trimmed.
        return Byte.valueOf(value.string());
    }
}
