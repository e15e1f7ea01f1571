/*
 * Turns intermediary names into runtime names for mixin bytecode and refmaps. A singleton reads
 * the resolver once, lazily, on the first mapping call, and records whether the runtime namespace
 * is intermediary. In that identity case every map method then returns its input. remapRefmapJson
 * walks a refmap's JSON and rewrites each selector string through remapSelector. remapSelector
 * splits a selector into owner, name and descriptor and maps each part with the same class, field
 * and method lookups that the ASM remapper uses.
 */
package dev.aether.mixincompat;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.MappingResolver;

import org.objectweb.asm.commons.Remapper;

/**
 * Maps intermediary names, as mods and their refmaps carry them, to the game's runtime names
 * through the loader's mapping resolver. When the runtime namespace is intermediary every name
 * maps to itself, and names the mappings do not know always come back unchanged.
 */
public final class LiveRefmapRemapper {
    private static final String INTERMEDIARY = "intermediary";
    private static final LiveRefmapRemapper INSTANCE = new LiveRefmapRemapper();

    private volatile MappingResolver resolver;
    /**
     * Meaningful only once resolver is non-null.
     */
    private volatile boolean identity;

    private LiveRefmapRemapper() {}

    public static LiveRefmapRemapper getInstance() {
        return INSTANCE;
    }

    /** Reads the runtime namespace once; later calls return at once. */
    public synchronized void ensureInitialized(ClassLoader loader) {
        if (resolver != null) return;
        MappingResolver r = FabricLoader.getInstance().getMappingResolver();
        // identity is written before the volatile resolver, so any thread that sees resolver set
        // also sees the right identity.
        identity = INTERMEDIARY.equals(r.getCurrentRuntimeNamespace());
        resolver = r;
    }

    /** An ASM remapper from intermediary to runtime names, for whole mixin classes. */
    public Remapper createFastAsmRemapper() {
        return new Remapper() {
            @Override
            public String map(String internalName) {
                return mapClassName(internalName);
            }

            @Override
            public String mapMethodName(String owner, String name, String descriptor) {
                return LiveRefmapRemapper.this.mapMethodName(owner, name, descriptor);
            }

            @Override
            public String mapFieldName(String owner, String name, String descriptor) {
                return LiveRefmapRemapper.this.mapFieldName(owner, name, descriptor);
            }
        };
    }

    /**
     * Parses a refmap into mixin internal name, then raw annotation string, then runtime
     * selector. Entries under "mappings" come first; the "data" sections fill in what they lack.
     */
    public Map<String, Map<String, String>> remapRefmapJson(String json) {
        Map<String, Map<String, String>> out = new HashMap<>();
        JsonObject root = JsonParser.parseString(json).getAsJsonObject();
        // Mappings go in first, and putIfAbsent in collectMixins keeps them over later data
        // entries for the same key; among data sections, the first in the JSON's order wins.
        if (root.has("mappings")) collectMixins(root.getAsJsonObject("mappings"), out);
        if (root.has("data")) {
            for (Map.Entry<String, JsonElement> section : root.getAsJsonObject("data").entrySet()) {
                collectMixins(section.getValue().getAsJsonObject(), out);
            }
        }
        return out;
    }

    private void collectMixins(JsonObject mixins, Map<String, Map<String, String>> out) {
        for (Map.Entry<String, JsonElement> mixin : mixins.entrySet()) {
            // A mixin named in several sections gets one merged entry map.
            Map<String, String> entries = out.computeIfAbsent(mixin.getKey(), k -> new HashMap<>());
            for (Map.Entry<String, JsonElement> e : mixin.getValue().getAsJsonObject().entrySet()) {
                entries.putIfAbsent(e.getKey(), remapSelector(e.getValue().getAsString()));
            }
        }
    }

    /**
     * Maps "Lowner;name(desc)", "Lowner;name:desc", "name(desc)" or a bare name. A member without
     * an owner keeps its name; only its descriptor is mapped.
     */
    public String remapSelector(String selector) {
        if (selector == null || identity()) return selector;
        // end is the first ':' or '(', whichever comes first, and semi is the last ';' before it,
        // so a ';' inside the descriptor is never taken for the owner's end.
        int end = selector.replace(':', '(').indexOf('(');
        int semi = selector.lastIndexOf(';', end < 0 ? selector.length() : end);
        // A name that starts with 'L' but has no ';' before end is treated as a bare name.
        String owner = selector.startsWith("L") && semi > 0 ? selector.substring(1, semi) : null;
        String name = selector.substring(owner != null ? semi + 1 : 0, end < 0 ? selector.length() : end);
        String desc = end < 0 ? null : selector.substring(end + 1);
        boolean field = end >= 0 && selector.charAt(end) == ':';
        Remapper remapper = createFastAsmRemapper();
        // A method descriptor without a return type, as in "common()", is no member reference and is kept as it is.
        String mappedDesc = desc == null ? "" : field ? ":" + remapper.mapDesc(desc)
            : desc.matches("[^)]*\\).+") ? remapper.mapMethodDesc("(" + desc) : "(" + desc;
        // Without an owner there is nothing to look the name up against, so only the descriptor
        // changes; a bare "f" comes back as "f".
        if (owner == null) return name + mappedDesc;
        // Traced: "La/B;f(I)V" gives owner a/B, name f and desc "I)V"; the name is looked up with
        // "(I)V", and the descriptor becomes mapMethodDesc("(I)V"). "La/B;g:I" takes the field
        // path and gives "La/B;" plus mapped g plus ":" plus mapped I.
        String mappedName = desc == null ? name
            : field ? mapFieldName(owner, name, desc) : mapMethodName(owner, name, "(" + desc);
        return "L" + mapClassName(owner) + ";" + mappedName + mappedDesc;
    }

    public String mapClassName(String internalName) {
        if (internalName == null || identity()) return internalName;
        // Dotted for the resolver, then turned back into slash form.
        return resolver.mapClassName(INTERMEDIARY, internalName.replace('/', '.')).replace('.', '/');
    }

    public String mapFieldName(String owner, String name, String desc) {
        if (identity()) return name;
        return resolver.mapFieldName(INTERMEDIARY, owner.replace('/', '.'), name, desc);
    }

    public String mapMethodName(String owner, String name, String desc) {
        if (identity()) return name;
        return resolver.mapMethodName(INTERMEDIARY, owner.replace('/', '.'), name, desc);
    }

    /** Callers that run before ensureInitialized, such as class transformers, start it here. */
    private boolean identity() {
        if (resolver == null) ensureInitialized(LiveRefmapRemapper.class.getClassLoader());
        return identity;
    }
}
