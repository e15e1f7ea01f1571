/*
 * Reads a named non-static, protected or public field of an object by reflection, searching from
 * its runtime class up through its superclasses, and turns every failure into an
 * IllegalArgumentException.
 */
package dev.drasafen.runtime;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Lets generated code read a protected field, such as a model part a vanilla model keeps
 * protected. Generated code may not use reflection itself; this reaches protected and public
 * instance fields only, never private or static ones.
 */
public final class Access {
    /**
     * The value of the named field of target, looked up in target's class and then its
     * superclasses. Throws IllegalArgumentException when no such protected or public instance
     * field exists.
     */
    public static Object get(Object target, String field) {
        if (target == null) throw new IllegalArgumentException("Access.get needs an object");
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            for (Field candidate : type.getDeclaredFields()) {
                int modifiers = candidate.getModifiers();
                // A static field of that name is passed over and the search goes on.
                if (!candidate.getName().equals(field) || Modifier.isStatic(modifiers)) continue;
                // A private or package-private match ends the search in this class only: break
                // leaves the inner loop, so the superclasses are still tried.
                if (!Modifier.isProtected(modifiers) && !Modifier.isPublic(modifiers)) break;
                try {
                    candidate.setAccessible(true);
                    return candidate.get(target);
                } catch (ReflectiveOperationException | RuntimeException e) {
                    throw new IllegalArgumentException("Field " + field + " cannot be read: " + e.getMessage());
                }
            }
        }
        throw new IllegalArgumentException("No protected or public field " + field + " on " + target.getClass().getName());
    }

    private Access() {}
}
