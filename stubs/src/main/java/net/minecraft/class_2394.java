// Stand-in for Minecraft's particle effect (intermediary class_2394); not the real game.
package net.minecraft;

/**
 * Declares no methods here, while Minecraft's particle effect declares one that gives its particle
 * type.
 */
public interface class_2394 {}
