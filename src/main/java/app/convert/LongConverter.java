/*
 * Parses the whole response body as a decimal long through one shared instance.
 */
package app.convert;

import okhttp3.ResponseBody;
import retrofit2.Converter;

/**
 * Converts response bodies to long values.
 */
final class LongConverter implements Converter<ResponseBody, Long> {
    static final LongConverter instance = new LongConverter();

    @Override
    public Long convert(ResponseBody value) throws java.io.IOException {
        // Whitespace is not trimmed, and text that is not a number throws NumberFormatException.
        return Long.valueOf(value.string());
    }
}
