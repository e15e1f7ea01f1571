// Stand-in for Minecraft's loot table (intermediary class_52); not the real game. This host loads no loot data,
// so a table has no pools and rolls nothing.
package net.minecraft;

import java.util.function.Consumer;

public class class_52 {
    public class_52() {}

    public void method_51880(class_8567 parameters, long seed, Consumer<class_1799> drops) {
        method_320(new class_47(parameters, class_5819.method_43049(seed)), drops);
    }

    /** Rolls the table's pools into the consumer: there are none. */
    public void method_320(class_47 context, Consumer<class_1799> drops) {}
}
