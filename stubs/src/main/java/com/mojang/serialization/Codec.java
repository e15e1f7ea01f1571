// Stand-in for DataFixerUpper's Codec (not the real library): turns a value into a format through its ops, and
// back.
package com.mojang.serialization;

import java.util.ArrayList;
import java.util.List;

public interface Codec<A> {
    <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input);

    <T> DataResult<A> parse(DynamicOps<T> ops, T input);

    /** A list of these values; the first element that fails fails the whole list. */
    default Codec<List<A>> listOf() {
        Codec<A> element = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, List<A> input) {
                List<T> encoded = new ArrayList<>();
                for (A value : input) {
                    DataResult<T> result = element.encodeStart(ops, value);
                    if (result.result().isEmpty()) return DataResult.error(() -> result.error().orElse("Cannot encode " + value));
                    encoded.add(result.getOrThrow());
                }
                return DataResult.success(ops.createList(encoded.stream()));
            }

            @Override
            public <T> DataResult<List<A>> parse(DynamicOps<T> ops, T input) {
                return ops.getStream(input).flatMap(stream -> {
                    List<A> values = new ArrayList<>();
                    for (T item : stream.toList()) {
                        DataResult<A> result = element.parse(ops, item);
                        if (result.result().isEmpty()) return DataResult.error(() -> result.error().orElse("Cannot decode " + item));
                        values.add(result.getOrThrow());
                    }
                    return DataResult.success(values);
                });
            }
        };
    }
}
