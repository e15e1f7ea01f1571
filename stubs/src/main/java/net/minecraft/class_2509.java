// Stand-in for Minecraft's NBT dynamic ops (intermediary class_2509); not the real game. Lets codecs read and write NBT.
package net.minecraft;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

public class class_2509 implements DynamicOps<class_2520> {
    public static final class_2509 field_11560 = new class_2509();

    protected class_2509() {}

    /**
     * The empty value is an empty compound in this stub; Minecraft's NBT ops use the end element
     * instead.
     */
    @Override public class_2520 empty() { return new class_2487(); }
    /**
     * Picks the element type from the number's class; Minecraft's NBT ops make a double from any
     * number here.
     */
    @Override public class_2520 createNumeric(Number value) { return class_2514.Value.of(value); }
    @Override public class_2520 createString(String value) { return class_2519.method_23256(value); }
    @Override public class_2520 createBoolean(boolean value) { return new class_2481((byte) (value ? 1 : 0)); }
    @Override public class_2520 createList(Stream<class_2520> values) {
        class_2499 list = new class_2499();
        values.forEach(list::add);
        return list;
    }
    @Override public class_2520 createMap(Map<String, class_2520> values) {
        class_2487 c = new class_2487();
        values.forEach(c::method_10566);
        return c;
    }

    @Override public DataResult<Number> getNumberValue(class_2520 input) {
        return input instanceof class_2514 n ? DataResult.success(n.method_10702()) : DataResult.error(() -> "Not a number: " + input);
    }
    @Override public DataResult<String> getStringValue(class_2520 input) {
        return input instanceof class_2519 s ? DataResult.success(s.method_10714()) : DataResult.error(() -> "Not a string: " + input);
    }
    @Override public DataResult<Boolean> getBooleanValue(class_2520 input) {
        return input instanceof class_2514 n ? DataResult.success(n.method_10698() != 0) : DataResult.error(() -> "Not a boolean: " + input);
    }
    @Override public DataResult<Stream<class_2520>> getStream(class_2520 input) {
        return input instanceof class_2499 l ? DataResult.success(l.stream()) : DataResult.error(() -> "Not a list: " + input);
    }
    @Override public DataResult<Map<String, class_2520>> getMapValues(class_2520 input) {
        if (!(input instanceof class_2487 c)) return DataResult.error(() -> "Not a compound: " + input);
        Map<String, class_2520> map = new LinkedHashMap<>();
        for (String k : c.method_10541()) map.put(k, c.method_10580(k));
        return DataResult.success(map);
    }
}
