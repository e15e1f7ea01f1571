// Stand-in for Minecraft's title screen (not the real thing): an empty screen that the client
// code recognises by its type.
package net.minecraft;

public class class_442 extends class_437 {
    public class_442() {
        super(class_2561.method_43470("Minecraft"));
    }
}
