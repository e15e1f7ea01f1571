// Stand-in for Fabric Loader's MappingResolver (not the real loader): names the namespace the game's classes are
// in at run time.
package net.fabricmc.loader.api;

@FunctionalInterface
public interface MappingResolver {
    String getCurrentRuntimeNamespace();
}
