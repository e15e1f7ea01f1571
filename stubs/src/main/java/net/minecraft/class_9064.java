// Stand-in for Minecraft's entity attachment kinds (not the real thing): the name-tag point.
package net.minecraft;

public enum class_9064 {
    field_47745
}
