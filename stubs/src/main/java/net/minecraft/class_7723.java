// Stand-in for Minecraft's dimension options holder (class_7723): a plain replacement so this project's code runs, not the real game class.
package net.minecraft;

public record class_7723() {
}
