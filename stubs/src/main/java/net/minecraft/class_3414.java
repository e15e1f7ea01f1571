// Stand-in for Minecraft's sound event (class_3414): a plain replacement so this project's code runs, not the real game class.
package net.minecraft;

public class class_3414 {
}
