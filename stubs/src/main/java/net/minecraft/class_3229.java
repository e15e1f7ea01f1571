// Stand-in for Minecraft's flat generator layer (class_3229): not the real game class; a thickness of one block.
package net.minecraft;

public record class_3229(int thickness, class_2248 block) {
}
