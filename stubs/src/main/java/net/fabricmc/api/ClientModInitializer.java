// Stand-in for Fabric Loader's ClientModInitializer (not the real loader): the host calls it as the `client`
// entrypoint, after `main`.
package net.fabricmc.api;

public interface ClientModInitializer {
    void onInitializeClient();
}
