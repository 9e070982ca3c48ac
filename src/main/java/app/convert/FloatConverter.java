/*
 * Parses the whole response body as a float through one shared, stateless converter instance.
 */
package app.convert;

import okhttp3.ResponseBody;
import retrofit2.Converter;

/**
 * Converts response bodies to float values.
 */
final class FloatConverter implements Converter<ResponseBody, Float> {
    static final FloatConverter instance = new FloatConverter();

    @Override
    public Float convert(ResponseBody value) throws java.io.IOException {
        // Float.valueOf trims surrounding whitespace, and unparsable text throws
        // NumberFormatException.
        return Float.valueOf(value.string());
    }
}
