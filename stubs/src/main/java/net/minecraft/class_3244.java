// Stand-in for Minecraft's server play network handler (class_3244): a plain replacement so this project's code runs, not the real game class.
package net.minecraft;

public class class_3244 {
}
