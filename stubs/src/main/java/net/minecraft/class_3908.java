// Stand-in for Minecraft's named screen handler factory (class_3908): a plain replacement so this project's code runs, not the real game class.
package net.minecraft;

public interface class_3908 {
}
