// Stand-in for Minecraft's packet (intermediary class_2596); not the real game. Packets travel inside one process here.
package net.minecraft;

public interface class_2596<T> {}
