/*
 * Parses the whole response body as a decimal int through one shared converter instance.
 */
package app.convert;

import okhttp3.ResponseBody;
import retrofit2.Converter;

/**
 * Converts response bodies to integer values.
 */
final class IntegerConverter implements Converter<ResponseBody, Integer> {
    static final IntegerConverter instance = new IntegerConverter();

    @Override
    public Integer convert(ResponseBody value) throws java.io.IOException {
        // Whitespace is not trimmed, so a body of "42\n" throws NumberFormatException instead of
        // giving 42.
        return Integer.valueOf(value.string());
    }
}
