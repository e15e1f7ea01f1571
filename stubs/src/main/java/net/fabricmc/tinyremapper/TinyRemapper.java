// Stand-in for tiny-remapper (not the real library): renames the classes, methods and fields of class files with
// ASM's ClassRemapper over a mapping table. A member used through a subclass or an implementing class is found
// by walking the class hierarchy of the class path and inputs read. Work is done on the calling thread.
package net.fabricmc.tinyremapper;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.stream.Stream;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.Remapper;

public final class TinyRemapper {
    private final Map<String, String> names;
    private final boolean keepInputData;
    /** Super class and interfaces of every class read. */
    private final Map<String, String[]> parents = new HashMap<>();
    private final List<Input> inputs = new ArrayList<>();

    private record Input(InputTag tag, byte[] bytes) {}

    private TinyRemapper(Map<String, String> names, boolean keepInputData) {
        this.names = names;
        this.keepInputData = keepInputData;
    }

    public static Builder newRemapper() {
        return new Builder();
    }

    public InputTag createInputTag() {
        return new InputTag();
    }

    /** Classes that are only looked at for their hierarchy. */
    public void readClassPath(Path... paths) {
        for (Path path : paths) read(path, bytes -> {});
    }

    public void readInputs(Path... paths) {
        readInputs(null, paths);
    }

    public void readInputs(InputTag tag, Path... paths) {
        for (Path path : paths) read(path, bytes -> inputs.add(new Input(tag, bytes)));
    }

    /** Writes the remapped inputs read with one of the tags (all of them when no tag is given). */
    public void apply(BiConsumer<String, byte[]> output, InputTag... tags) {
        Remapper remapper = new Remapper() {
            @Override public String map(String internalName) { return names.getOrDefault(internalName, internalName); }
            @Override public String mapMethodName(String owner, String name, String descriptor) { return member(owner, "." + name + descriptor, name); }
            @Override public String mapFieldName(String owner, String name, String descriptor) { return member(owner, "." + name, name); }
            @Override public String mapRecordComponentName(String owner, String name, String descriptor) { return mapFieldName(owner, name, descriptor); }

            /** A lambda's method is the one of the interface it makes, whatever its parameters. */
            @Override
            public String mapInvokeDynamicMethodName(String name, String descriptor) {
                String owner = Type.getReturnType(descriptor).getInternalName();
                String prefix = owner + "." + name + "(";
                // Only keys whose owner is the made interface itself are searched, not its
                // parents, and with several overloads the first key in the HashMap's order wins;
                // tiny-remapper resolves the exact method through the class hierarchy.
                return names.entrySet().stream().filter(e -> e.getKey().startsWith(prefix)).map(Map.Entry::getValue).findFirst().orElse(name);
            }
        };
        List<InputTag> wanted = List.of(tags);
        for (Input input : inputs) {
            if (!wanted.isEmpty() && !wanted.contains(input.tag())) continue;
            ClassReader reader = new ClassReader(input.bytes());
            ClassWriter writer = new ClassWriter(0);
            reader.accept(new ClassRemapper(writer, remapper), 0);
            output.accept(remapper.map(reader.getClassName()), writer.toByteArray());
        }
        if (!keepInputData) inputs.clear();
    }

    public void finish() {
        inputs.clear();
        parents.clear();
    }

    /** The new name of a member of the owner or of the nearest class above it that has one. */
    private String member(String owner, String suffix, String name) {
        String mapped = names.get(owner + suffix);
        if (mapped != null) return mapped;
        for (String parent : parents.getOrDefault(owner, new String[0])) {
            String inherited = member(parent, suffix, null);
            if (inherited != null) return inherited;
        }
        return name;
    }

    /** Reads every class file of a jar or a folder. */
    private void read(Path path, java.util.function.Consumer<byte[]> sink) {
        try {
            if (Files.isDirectory(path)) {
                readTree(path, sink);
            } else if (Files.isRegularFile(path)) {
                try (FileSystem jar = FileSystems.newFileSystem(path)) {
                    readTree(jar.getPath("/"), sink);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + path, e);
        }
    }

    private void readTree(Path root, java.util.function.Consumer<byte[]> sink) throws IOException {
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : files.filter(f -> f.toString().endsWith(".class")).toList()) {
                byte[] bytes;
                try (InputStream in = Files.newInputStream(file)) {
                    bytes = in.readAllBytes();
                }
                ClassReader reader = new ClassReader(bytes);
                List<String> up = new ArrayList<>(List.of(reader.getInterfaces()));
                if (reader.getSuperName() != null) up.addFirst(reader.getSuperName());
                parents.put(reader.getClassName(), up.toArray(String[]::new));
                sink.accept(bytes);
            }
        }
    }

    public static final class Builder {
        private IMappingProvider mappings = names -> {};
        private boolean keepInputData;

        public Builder withMappings(IMappingProvider mappings) {
            this.mappings = mappings;
            return this;
        }

        public Builder keepInputData(boolean keep) {
            this.keepInputData = keep;
            return this;
        }

        /** Accepted for the callers; this stand-in works on one thread. */
        public Builder threads(int threads) {
            return this;
        }

        public TinyRemapper build() throws IOException {
            Map<String, String> names = new HashMap<>();
            mappings.load(names);
            return new TinyRemapper(names, keepInputData);
        }
    }
}
