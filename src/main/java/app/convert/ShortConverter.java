/*
 * Parses the whole response body as a decimal short through one shared converter instance.
 */
package app.convert;

import okhttp3.ResponseBody;
import retrofit2.Converter;

/**
 * Converts response bodies to short values.
 */
final class ShortConverter implements Converter<ResponseBody, Short> {
    static final ShortConverter instance = new ShortConverter();

    @Override
    public Short convert(ResponseBody value) throws java.io.IOException {
        // Text outside -32768..32767 throws NumberFormatException, and whitespace is not trimmed.
        return Short.valueOf(value.string());
    }
}
