// Stand-in for Minecraft's particle group (not the real thing): a cap on live particles that share
// it.
package net.minecraft;

public record class_5878(int maxCount) {
}
