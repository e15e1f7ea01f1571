// Stand-in for Minecraft's loot context (intermediary class_47); not the real game. The parameters and random of one roll.
package net.minecraft;

public class class_47 {
    private final class_8567 parameters;
    private final class_5819 random;

    public class_47(class_8567 parameters, class_5819 random) { this.parameters = parameters; this.random = random; }

    public class_3218 method_299() { return parameters.method_51863(); }
    public class_5819 method_294() { return random; }

    @SuppressWarnings("unchecked")
    public <T> T method_296(class_169<T> parameter) { return (T) parameters.get(parameter); }
}
