package app.convert;

import okhttp3.ResponseBody;
import retrofit2.Converter;

import java.io.IOException;

/**
 * Converts response bodies to character values.
 */
final class CharacterConverter implements Converter<ResponseBody, Character> {
    static final CharacterConverter instance = new CharacterConverter();

    @Override
    public Character convert(ResponseBody value) throws java.io.IOException {
        String body = value.string();
        // Empty and multi-character bodies are rejected, never truncated to their first character.
        if (body.length() != 1) {
            throw sneakyThrow(new IOException("Expected body of length 1 for Character conversion but was " + body.length()));
        }
        return Character.valueOf(body.charAt(0));
    }

    // Throws a checked exception that the interface method does not declare.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original exception propagates as is; the return type
        // only lets callers write throw.
        throw (T) thrown;
    }
}
