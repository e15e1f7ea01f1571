// Stand-in for Minecraft's client world (not the real thing): a world on the client side, keyed
// like the server world it shows.
package net.minecraft;

public class class_638 extends class_1937 {
    public class_638(class_5321<class_1937> key) {
        super(key, true);
    }
}
