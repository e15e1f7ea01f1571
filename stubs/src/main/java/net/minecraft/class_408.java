// Stand-in for Minecraft's chat screen (not the real thing): only its input field, which a client
// mixin lengthens.
package net.minecraft;

public class class_408 extends class_437 {
    protected class_342 field_2382;

    /**
     * The text argument is ignored; the game's chat screen starts its input field with it.
     */
    public class_408(String text) {
        super(class_2561.method_43470("Chat"));
    }

    @Override
    protected void method_25426() {
        field_2382 = method_37063(new class_342(field_22793, 4, field_22790 - 12, field_22789 - 4, 12,
                class_2561.method_43470("Chat")));
        method_48265(field_2382);
    }
}
