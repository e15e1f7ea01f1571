// Stand-in for DataFixerUpper's MapCodec (not the real library): a codec for the fields of one map, as a block's
// codec is.
package com.mojang.serialization;

import java.util.Map;
import java.util.function.Supplier;

public interface MapCodec<A> {
    <T> DataResult<Map<String, T>> encode(A input, DynamicOps<T> ops);

    <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> input);

    /** A codec with no fields that always decodes to a value from the supplier. */
    static <A> MapCodec<A> unit(Supplier<A> value) {
        return new MapCodec<>() {
            @Override public <T> DataResult<Map<String, T>> encode(A input, DynamicOps<T> ops) { return DataResult.success(Map.of()); }
            @Override public <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> input) { return DataResult.success(value.get()); }
        };
    }
}
