// Stand-in for Fabric API's KeyBindingHelper (not the real library): records a mod's key bindings for the client
// stand-in and hands each back.
package net.fabricmc.fabric.api.client.keybinding.v1;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.class_304;

public final class KeyBindingHelper {
    /** Every key binding registered, in order. */
    public static final List<class_304> KEY_BINDINGS = new CopyOnWriteArrayList<>();

    private KeyBindingHelper() {}

    public static class_304 registerKeyBinding(class_304 keyBinding) {
        // Unchecked here; Fabric API throws on a repeated translation key.
        KEY_BINDINGS.add(keyBinding);
        return keyBinding;
    }
}
