// Stand-in for Minecraft's options screen (not the real thing): an empty screen that the client
// code recognises by its type.
package net.minecraft;

public class class_429 extends class_437 {
    /**
     * Unlike the game's options screen, this constructor takes no parent screen or game options.
     */
    public class_429() {
        super(class_2561.method_43470("Options"));
    }
}
