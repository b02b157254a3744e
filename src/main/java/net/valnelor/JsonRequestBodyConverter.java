package net.valnelor;

import b.a.a.c.w;

import e.d0;
import e.x;

import h.e_2;

import java.io.IOException;

public final class JsonRequestBodyConverter<T> implements e_2<T, d0> {
    /**
     * Every request body gets this JSON content type, whatever the class of the value.
     */
    private static final x MEDIA_TYPE = x.c("application/json; charset=UTF-8");

    private final w writer;

    public JsonRequestBodyConverter(w writer) {
        this.writer = writer;
    }

    @Override
    public d0 a(T value) throws IOException {
        byte[] bytes = writer.z0(value);
        return d0.f(MEDIA_TYPE, bytes);
    }
}
