/*
 * Parses the whole response body as a double through one shared, stateless converter instance.
 */
package app.convert;

import okhttp3.ResponseBody;
import retrofit2.Converter;

/**
 * Converts response bodies to double values.
 */
final class DoubleConverter implements Converter<ResponseBody, Double> {
    static final DoubleConverter instance = new DoubleConverter();

    @Override
    public Double convert(ResponseBody value) throws java.io.IOException {
        // Double.valueOf trims surrounding whitespace, and unparsable text throws
        // NumberFormatException.
        return Double.valueOf(value.string());
    }
}
