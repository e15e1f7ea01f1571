// Stand-in for brigadier's Message (not the real library): a text that a command error or feedback carries.
package com.mojang.brigadier;

@FunctionalInterface
public interface Message {
    String getString();
}
