// Stand-in for Minecraft's text (intermediary class_2561); not the real game. Plain strings: translatable texts show their key.
package net.minecraft;

import com.mojang.brigadier.Message;

public interface class_2561 extends Message {
    @Override String getString();

    static class_5250 method_43470(String text) { return new class_5250(text); }

    static class_5250 method_43471(String key) { return new class_5250(key); }

}
