// Stand-in for Minecraft's create-world screen (not the real thing): an empty screen that a
// client mixin's tab receives.
package net.minecraft;

public class class_525 extends class_437 {
    public class_525() {
        super(class_2561.method_43470("Create New World"));
    }
}
