// Stand-in for Minecraft's dust particle (intermediary class_2390); not the real game. A colour and a scale.
package net.minecraft;

import org.joml.Vector3f;

public record class_2390(Vector3f comp_2687, float comp_2688) implements class_2394 {}
