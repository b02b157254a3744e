package net.valnelor;

import b.a.a.c.j;
import b.a.a.c.u;
import b.a.a.c.v;
import b.a.a.c.w;

import e.d0;
import e.f0;

import h.e_2;
import h.n;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.Objects;

/**
 * Convert objects to and from JSON
 */
public final class JsonConverterFactory extends e_2.a_2 {

    /**
     * Create an instance using a default {@link u} instance for
     * conversion.
     */
    public static JsonConverterFactory createDefault() {
        return create(new u());
    }

    /**
     * Rejects a null mapper here, so the failure shows at setup rather than on the first
     * conversion.
     */
    public static JsonConverterFactory create(u mapper) {
        Objects.requireNonNull(mapper, "mapper == null");
        return new JsonConverterFactory(mapper);
    }

    private final u mapper;

    private JsonConverterFactory(u mapper) {
        this.mapper = mapper;
    }

    /**
     * Resolves the declared type through the mapper and builds a new writer on every call. The
     * annotations and n are not read.
     */
    @Override
    public e_2<?, d0> c(Type type,
                        Annotation[] parameterAnnotations, Annotation[] methodAnnotations, n retrofit) {
        j javaType = mapper.s1().Y(type);
        w writer = mapper.S3(javaType);
        return new JsonRequestBodyConverter<>(writer);
    }

    /**
     * Resolves the type the same way as c, but wraps a reader that consumes the response body.
     */
    @Override
    public e_2<f0, ?> d(Type type, Annotation[] annotations,
                        n retrofit) {
        j javaType = mapper.s1().Y(type);
        v reader = mapper.A2(javaType);
        return new JsonResponseBodyConverter<>(reader);
    }
}
