package app.convert;

import okhttp3.ResponseBody;
import rest.Converter;

/**
 * Converts response bodies to long values.
 */
final class LongConverter implements Converter<ResponseBody, Long> {
    static final LongConverter instance = new LongConverter();

    @Override
    public Long convert(ResponseBody value) {
        // Decimal only; a trailing "L" throws NumberFormatException.
        return Long.valueOf(value.string());
    }
}
