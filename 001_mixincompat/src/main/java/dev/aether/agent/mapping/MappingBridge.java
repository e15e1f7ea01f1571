/*
 * Translates names in two directions: class names and method descriptors go from runtime names
 * back to intermediary, and method and field names go from intermediary to runtime. Each call asks
 * FabricLoader for its mapping resolver afresh. Names are converted between internal slash form
 * and the dotted form the resolver uses.
 */
package dev.aether.agent.mapping;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.MappingResolver;

import org.objectweb.asm.commons.Remapper;

/**
 * Translates names between the game's runtime namespace and intermediary through the loader's
 * mapping resolver. Where the runtime names are intermediary every call returns its input, and
 * names the mappings do not know come back unchanged. Class names are internal ("a/b/C").
 */
public final class MappingBridge {
    private static final String INTERMEDIARY = "intermediary";
    private static final MappingBridge INSTANCE = new MappingBridge();

    private MappingBridge() {}

    public static MappingBridge getInstance() {
        return INSTANCE;
    }

    public String unmapClassRuntimeToIntermediary(String runtimeInternal, ClassLoader loader) {
        // Example: "a/b/C" is passed as "a.b.C" and the answer is turned back into slash form; '$'
        // in nested names is left as it is.
        return resolver().unmapClassName(INTERMEDIARY, runtimeInternal.replace('/', '.')).replace('.', '/');
    }

    /** Every class named in the descriptor is unmapped; "()" + a field descriptor works too. */
    public String unmapMethodDescRuntimeToIntermediary(String runtimeDesc, ClassLoader loader) {
        // ASM's Remapper calls map for each class type in the descriptor, including array element
        // types, and keeps primitives as they are.
        return new Remapper() {
            @Override
            public String map(String internalName) {
                return unmapClassRuntimeToIntermediary(internalName, loader);
            }
        }.mapMethodDesc(runtimeDesc);
    }

    public String mapMethodIntermediaryToRuntime(String owner, String name, String desc, ClassLoader loader) {
        // Only the owner is dotted; name and desc are passed through as given.
        return resolver().mapMethodName(INTERMEDIARY, owner.replace('/', '.'), name, desc);
    }

    public String mapFieldIntermediaryToRuntime(String owner, String name, String desc, ClassLoader loader) {
        return resolver().mapFieldName(INTERMEDIARY, owner.replace('/', '.'), name, desc);
    }

    private static MappingResolver resolver() {
        // Not cached, so every translation goes back through FabricLoader.
        return FabricLoader.getInstance().getMappingResolver();
    }
}
