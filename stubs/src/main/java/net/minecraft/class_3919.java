// Stand-in for Minecraft's array property delegate (class_3919): a plain replacement so this project's code runs, not the real game class.
package net.minecraft;

public class class_3919 implements class_3913 {
}
