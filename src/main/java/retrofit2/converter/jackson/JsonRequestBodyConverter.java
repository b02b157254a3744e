/*
 * Turns a value into JSON bytes with the writer it is given, then wraps them in a request body
 * that carries a fixed JSON media type.
 */
package retrofit2.converter.jackson;

import com.fasterxml.jackson.databind.ObjectWriter;

import okhttp3.RequestBody;
import okhttp3.MediaType;

import retrofit2.Converter;

import java.io.IOException;

public final class JsonRequestBodyConverter<T> implements Converter<T, RequestBody> {
    /**
     * Every request body gets this JSON content type, whatever the class of the value.
     */
    private static final MediaType MEDIA_TYPE = MediaType.get("application/json; charset=UTF-8");

    private final ObjectWriter writer;

    public JsonRequestBodyConverter(ObjectWriter writer) {
        this.writer = writer;
    }

    @Override
    public RequestBody convert(T value) throws IOException {
        // The whole value is written into memory first, so the body length is known; serialization
        // failures reach the caller as an IOException.
        byte[] bytes = writer.writeValueAsBytes(value);
        return RequestBody.create(MEDIA_TYPE, bytes);
    }
}
