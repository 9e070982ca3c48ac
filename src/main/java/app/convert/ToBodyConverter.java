package app.convert;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import retrofit2.Converter;

/**
 * Converts values to plain-text request bodies.
 * @param <T> value type handled by the converter
 */
final class ToBodyConverter<T> implements Converter<T, RequestBody> {
    /**
     * One stateless shared instance, typed as Object so it serves any T.
     */
    static final ToBodyConverter<Object> instance = new ToBodyConverter<>();

    private static final MediaType textMediaType = MediaType.parse("text/plain; charset=UTF-8");

    private ToBodyConverter() {
    }

    @Override
    public RequestBody convert(T value) {
        // String.valueOf turns null into the text "null" instead of failing.
        return RequestBody.create(textMediaType, String.valueOf(value));
    }
}
