// Stand-in for Minecraft's item display contexts (not the real thing). The constants carry their
// intermediary names, but name() gives the display names that the client code and generated
// visuals read ("gui", "ground", "first_person_right_hand" once lower-cased), as in the game.
package net.minecraft;

import java.lang.reflect.Field;

public enum class_811 {
    field_4315("NONE"),
    field_4323("THIRD_PERSON_LEFT_HAND"),
    field_4320("THIRD_PERSON_RIGHT_HAND"),
    field_4321("FIRST_PERSON_LEFT_HAND"),
    field_4322("FIRST_PERSON_RIGHT_HAND"),
    field_4316("HEAD"),
    field_4317("GUI"),
    field_4318("GROUND"),
    field_4319("FIXED");

    class_811(String displayName) {
        rename(this, displayName);
    }

    /** Java gives enum constants their identifiers as names; this sets the display name instead. */
    private static void rename(Enum<?> constant, String name) {
        try {
            Field theUnsafe = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
            theUnsafe.setAccessible(true);
            sun.misc.Unsafe unsafe = (sun.misc.Unsafe) theUnsafe.get(null);
            unsafe.putObject(constant, unsafe.objectFieldOffset(Enum.class.getDeclaredField("name")), name);
        } catch (ReflectiveOperationException e) {
            throw new ExceptionInInitializerError(e);
        }
    }
}
