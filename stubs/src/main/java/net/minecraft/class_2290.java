// Stand-in for Minecraft's item stack argument (intermediary class_2290); not the real game. An item and components.
package net.minecraft;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.Map;

public class class_2290 {
    private final class_6880<class_1792> item;
    private final Map<class_9331<?>, Object> components;

    public class_2290(class_6880<class_1792> item, Map<class_9331<?>, Object> components) { this.item = item; this.components = components; }

    /** A stack of the amount; more than a stack holds is refused when asked. */
    public class_1799 method_9781(int amount, boolean checkOverstack) throws CommandSyntaxException {
        class_1799 stack = new class_1799(item.comp_349(), amount);
        stack.method_57365(components);
        if (checkOverstack && amount > stack.method_7914())
            throw new CommandSyntaxException(() -> "Can't give more than " + stack.method_7914() + " of " + item.comp_349());
        return stack;
    }
}
