// Stand-in for Minecraft's block entity ticker (class_5558): a plain replacement so this project's code runs, not the real game class.
package net.minecraft;

@FunctionalInterface
public interface class_5558<T extends class_2586> {
}
