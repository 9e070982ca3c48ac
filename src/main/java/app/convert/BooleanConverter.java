/*
 * Reads the whole response body as text and parses it as a boolean through one shared instance.
 */
package app.convert;

import okhttp3.ResponseBody;
import retrofit2.Converter;

/**
 * Converts response bodies to boolean values.
 */
final class BooleanConverter implements Converter<ResponseBody, Boolean> {
    static final BooleanConverter instance = new BooleanConverter();

    @Override
    public Boolean convert(ResponseBody value) throws java.io.IOException {
        // Boolean.valueOf never throws and ignores case, so "TRUE" gives true and "yes" gives
        // false.
        return Boolean.valueOf(value.string());
    }
}
