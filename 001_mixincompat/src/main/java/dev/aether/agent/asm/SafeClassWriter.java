/*
 * Supplies ASM's common-super-class lookup for frame computation by parsing .class resources
 * rather than loading classes. getCommonSuperClass builds each type's super chain through
 * superChain, which reads each class with read. It then returns the first entry of the first chain
 * that the second chain also contains.
 */
package dev.aether.agent.asm;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;

/**
 * A ClassWriter that finds common super classes by reading class bytes through the given loader.
 * It never loads a class, so it is safe inside a ClassFileTransformer. A class it cannot read
 * counts as a direct subclass of java/lang/Object.
 */
public class SafeClassWriter extends ClassWriter {
    private static final String OBJECT = "java/lang/Object";
    private final ClassLoader loader;

    public SafeClassWriter(int flags, ClassLoader loader) {
        super(flags);
        // A null loader falls back to the system class loader.
        this.loader = loader != null ? loader : ClassLoader.getSystemClassLoader();
    }

    @Override
    protected String getCommonSuperClass(String type1, String type2) {
        if (type1.equals(type2)) return type1;
        List<String> chain1 = new ArrayList<>();
        List<String> chain2 = new ArrayList<>();
        // As in ClassWriter, an interface on either side gives java/lang/Object.
        if (superChain(type1, chain1) || superChain(type2, chain2)) return OBJECT;
        // chain1 runs from type1 up to java/lang/Object, so its first entry found in chain2 is the
        // closest shared super class.
        for (String candidate : chain1) {
            // Example: for a/Dog extends a/Animal and a/Cat extends a/Animal, chain1 is [a/Dog,
            // a/Animal, java/lang/Object], and a/Animal is found first. Both chains end in
            // java/lang/Object, so this loop always returns.
            if (chain2.contains(candidate)) return candidate;
        }
        return OBJECT;
    }

    /** Fills the chain from the type up to java/lang/Object; returns whether the type is an interface. */
    private boolean superChain(String type, List<String> chain) {
        boolean isInterface = false;
        for (String current = type; current != null; ) {
            chain.add(current);
            ClassReader reader = read(current);
            // An unreadable class ends the walk, and java/lang/Object is appended after it.
            if (reader == null) break;
            // Only the starting type's access flags decide the interface result.
            if (current.equals(type)) isInterface = (reader.getAccess() & Opcodes.ACC_INTERFACE) != 0;
            current = reader.getSuperName();
        }
        if (!chain.getLast().equals(OBJECT)) chain.add(OBJECT);
        return isInterface;
    }

    private ClassReader read(String internalName) {
        // Only the resource is read and the class is never defined; a missing resource gives a
        // null reader.
        try (InputStream in = loader.getResourceAsStream(internalName + ".class")) {
            return in != null ? new ClassReader(in) : null;
        } catch (IOException e) {
            return null;
        }
    }
}
