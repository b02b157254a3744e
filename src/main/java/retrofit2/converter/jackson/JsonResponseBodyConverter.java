/*
 * Reads one JSON value from a response body with the reader it is given, and closes the body after
 * that single read.
 */
package retrofit2.converter.jackson;

import com.fasterxml.jackson.databind.ObjectReader;

import okhttp3.ResponseBody;

import retrofit2.Converter;

import java.io.IOException;

public final class JsonResponseBodyConverter<T> implements Converter<ResponseBody, T> {

    private final ObjectReader reader;

    public JsonResponseBodyConverter(ObjectReader reader) {
        this.reader = reader;
    }

    @Override
    public T convert(ResponseBody value) throws IOException {
        // The finally block closes the body even when reading throws.
        try {
            // charStream decodes using the body's declared charset, or UTF-8 when none is set.
            return reader.readValue(value.charStream());
        } finally {
            value.close();
        }
    }
}
