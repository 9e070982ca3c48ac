/*
 * Returns the entire response body as a string, with no parsing, through a single shared,
 * stateless instance.
 */
package app.convert;

import okhttp3.ResponseBody;
import retrofit2.Converter;

/**
 * Converts response bodies to strings.
 */
final class StringConverter implements Converter<ResponseBody, String> {
    static final StringConverter instance = new StringConverter();

    @Override
    public String convert(ResponseBody value) throws java.io.IOException {
        return value.string();
    }
}
