// Stand-in for Fabric Loader's MappingResolver (not the real loader): names the namespace the game's classes are
// in at run time. This host has no mappings, so each name maps to itself.
package net.fabricmc.loader.api;

@FunctionalInterface
public interface MappingResolver {
    String getCurrentRuntimeNamespace();

    default String mapClassName(String namespace, String className) { return className; }

    default String unmapClassName(String targetNamespace, String className) { return className; }

    default String mapFieldName(String namespace, String owner, String name, String descriptor) { return name; }

    default String mapMethodName(String namespace, String owner, String name, String descriptor) { return name; }
}
