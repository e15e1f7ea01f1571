// Stand-in for Minecraft's crafting recipe input (class_9694): a plain replacement so this project's code runs, not the real game class.
package net.minecraft;

public class class_9694 {
}
