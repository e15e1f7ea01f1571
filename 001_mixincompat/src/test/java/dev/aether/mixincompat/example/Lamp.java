package dev.aether.mixincompat.example;

import java.util.function.Supplier;

/** The example's target class, a stand-in for a game class. */
public class Lamp implements Supplier<String> {
    private int watts = 40;

    public String name() {
        return "lamp";
    }

    public int brightness() {
        return watts * 10;
    }

    public String describe() {
        return "about " + units(watts);
    }

    public static String units(int watts) {
        return watts + " W";
    }

    @Override
    public String get() {
        return "name=" + name() + ", brightness=" + brightness() + ", describe=" + describe();
    }
}
