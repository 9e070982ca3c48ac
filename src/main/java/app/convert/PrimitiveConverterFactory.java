/*
 * Retrofit converter factory that maps String, the eight primitive types and their boxed forms to
 * shared converter singletons. On the request side, every accepted type goes through one converter
 * that writes the value's String.valueOf text as a UTF-8 plain-text body. On the response side,
 * each type is routed to its own converter, which reads the entire body as a string and parses it.
 * Types are matched by identity with Class objects, so generic or other types get null, and
 * Retrofit then moves on to the next registered factory.
 */
package app.convert;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Converter;
import retrofit2.Retrofit;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

/**
 * Converter factory for request and response bodies of type String, primitive
 * or boxed primitive.
 */
public final class PrimitiveConverterFactory extends Converter.Factory {

    /**
     * Private, so instances come only from create().
     */
    private PrimitiveConverterFactory() {
    }

    public static PrimitiveConverterFactory create() {
        return new PrimitiveConverterFactory();
    }

    @Override
    public Converter<?, RequestBody> requestBodyConverter(Type type, Annotation[] parameterAnnotations,
                                             Annotation[] methodAnnotations, Retrofit retrofit) {
        // Other types are left to other factories.
        if (type == String.class || type == boolean.class || type == Boolean.class || type == byte.class
                || type == Byte.class
                || type == char.class || type == Character.class || type == double.class
                || type == Double.class
                || type == float.class || type == Float.class || type == int.class
                || type == Integer.class
                || type == long.class || type == Long.class || type == short.class
                || type == Short.class) {
            return ToBodyConverter.instance;
        }
        // Returning null declines the type, so Retrofit asks the next factory in its list.
        return null;
    }

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        // Primitive and boxed forms share one converter, so both int and Integer are parsed by
        // IntegerConverter.
        if (type == String.class) {
            return StringConverter.instance;
        }
        if (type == Boolean.class || type == boolean.class) {
            return BooleanConverter.instance;
        }
        if (type == Byte.class || type == byte.class) {
            return ByteConverter.instance;
        }
        if (type == Character.class || type == char.class) {
            return CharacterConverter.instance;
        }
        if (type == Double.class || type == double.class) {
            return DoubleConverter.instance;
        }
        if (type == Float.class || type == float.class) {
            return FloatConverter.instance;
        }
        if (type == Integer.class || type == int.class) {
            return IntegerConverter.instance;
        }
        if (type == Long.class || type == long.class) {
            return LongConverter.instance;
        }
        if (type == Short.class || type == short.class) {
            return ShortConverter.instance;
        }
        return null;
    }
}
