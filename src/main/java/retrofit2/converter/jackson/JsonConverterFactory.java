package retrofit2.converter.jackson;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.ObjectWriter;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Converter;
import retrofit2.Retrofit;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.Objects;

/**
 * Convert objects to and from JSON
 */
public final class JsonConverterFactory extends Converter.Factory {

    /**
     * Create an instance using a default {@link ObjectMapper} instance for
     * conversion.
     */
    public static JsonConverterFactory createDefault() {
        return create(new ObjectMapper());
    }

    /**
     * Rejects a null mapper here, so the failure shows at setup rather than on the first
     * conversion.
     */
    public static JsonConverterFactory create(ObjectMapper mapper) {
        Objects.requireNonNull(mapper, "mapper == null");
        return new JsonConverterFactory(mapper);
    }

    private final ObjectMapper mapper;

    private JsonConverterFactory(ObjectMapper mapper) {
        this.mapper = mapper;
    }

    /**
     * Resolves the declared type through the mapper and builds a new writer on every call. The
     * annotations and Retrofit are not read.
     */
    @Override
    public Converter<?, RequestBody> requestBodyConverter(Type type,
                        Annotation[] parameterAnnotations, Annotation[] methodAnnotations, Retrofit retrofit) {
        JavaType javaType = mapper.getTypeFactory().constructType(type);
        ObjectWriter writer = mapper.writerFor(javaType);
        return new JsonRequestBodyConverter<>(writer);
    }

    /**
     * Resolves the type the same way as requestBodyConverter, but wraps a reader that consumes the response body.
     */
    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations,
                        Retrofit retrofit) {
        JavaType javaType = mapper.getTypeFactory().constructType(type);
        ObjectReader reader = mapper.readerFor(javaType);
        return new JsonResponseBodyConverter<>(reader);
    }
}
