package net.valnelor;

import b.a.a.c.v;

import e.f0;

import h.e_2;

import java.io.IOException;

public final class JsonResponseBodyConverter<T> implements e_2<f0, T> {

    private final v reader;

    public JsonResponseBodyConverter(v reader) {
        this.reader = reader;
    }

    @Override
    public T a(f0 value) throws IOException {
        // The finally block closes the body even when reading throws.
        try {
            return reader.P0(value.e());
        } finally {
            value.close();
        }
    }
}
