// Stand-in for Fabric Loader's ModInitializer (not the real loader): the host calls it as the `main` entrypoint.
package net.fabricmc.api;

public interface ModInitializer {
    void onInitialize();
}
