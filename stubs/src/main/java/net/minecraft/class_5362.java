// Stand-in for Minecraft's explosion behavior (class_5362): a plain replacement so this project's code runs, not the real game class.
package net.minecraft;

public class class_5362 {
}
