// Stand-in for Minecraft's game menu screen (not the real thing): an empty screen that the client
// code recognises by its type.
package net.minecraft;

public class class_433 extends class_437 {
    /**
     * Unlike the game's game menu screen, this constructor takes no flag for showing the menu.
     */
    public class_433() {
        super(class_2561.method_43470("Game Menu"));
    }
}
