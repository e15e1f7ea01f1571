// Stand-in for Minecraft's tracked data handler (intermediary class_2941); not the real game. Names a value type.
package net.minecraft;

public interface class_2941<T> {}
