// Stand-in for Minecraft's tooltip type (intermediary class_1836); not the real game. Basic or advanced.
package net.minecraft;

public interface class_1836 {

}
