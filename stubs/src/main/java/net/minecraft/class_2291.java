// Stand-in for Minecraft's item string reader (intermediary class_2291); not the real game. Reads
// "namespace:item[component=value,...]", values in NBT text form read through each component's codec.
package net.minecraft;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.serialization.DataResult;
import java.util.LinkedHashMap;
import java.util.Map;

public class class_2291 {
    /**
     * The registries are ignored, and items and component types come from the static registries.
     * Minecraft looks them up through the registries it is given.
     */
    public class_2291(class_7225.class_7874 registries) {}

    public class_7215 method_9789(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        while (reader.canRead() && "[ ".indexOf(reader.peek()) < 0) reader.skip();
        String idText = reader.getString().substring(start, reader.getCursor());
        class_2960 id = class_2960.method_12829(idText);
        var item = id == null ? java.util.Optional.<class_6880.class_6883<class_1792>>empty() : class_7923.field_41178.method_55841(id);
        if (item.isEmpty()) { reader.setCursor(start); throw reader.error("Unknown item '" + idText + "'"); }
        Map<class_9331<?>, Object> components = new LinkedHashMap<>();
        if (reader.canRead() && reader.peek() == '[') {
            reader.skip();
            while (reader.canRead() && reader.peek() != ']') {
                reader.skipWhitespace();
                int keyStart = reader.getCursor();
                while (reader.canRead() && reader.peek() != '=') reader.skip();
                class_2960 typeId = class_2960.method_12829(reader.getString().substring(keyStart, reader.getCursor()).strip());
                class_9331<?> type = typeId == null ? null : class_7923.field_49658.method_10223(typeId);
                if (type == null || type.method_57875() == null) { reader.setCursor(keyStart); throw reader.error("Unknown component"); }
                reader.expect('=');
                String value = value(reader);
                class_2520 nbt = class_2522.method_10718("{v:" + value + "}").method_10580("v");
                DataResult<?> parsed = type.method_57875().parse(class_2509.field_11560, nbt);
                if (parsed.result().isEmpty()) throw reader.error("Malformed '" + typeId + "' component: " + parsed.error().orElse(""));
                // A repeated component replaces the earlier value here, while Minecraft rejects it
                // as repeated.
                components.put(type, parsed.result().get());
                reader.skipWhitespace();
                if (reader.canRead() && reader.peek() == ',') reader.skip();
            }
            reader.expect(']');
        }
        return new class_7215(item.get(), components);
    }

    /** The text of one value: up to a ',' or ']' outside quotes and brackets. */
    private static String value(StringReader reader) {
        int start = reader.getCursor(), depth = 0;
        char quote = 0;
        while (reader.canRead()) {
            char c = reader.peek();
            if (quote != 0) { if (c == '\\') reader.skip(); else if (c == quote) quote = 0; }
            else if (c == '"' || c == '\'') quote = c;
            else if (c == '[' || c == '{') depth++;
            else if (c == ']' || c == '}') { if (depth == 0) break; depth--; }
            else if (c == ',' && depth == 0) break;
            reader.skip();
        }
        return reader.getString().substring(start, reader.getCursor()).strip();
    }

    /** The item and the components read. */
    public record class_7215(class_6880<class_1792> comp_628, Map<class_9331<?>, Object> comp_2439) {}
}
