// Stand-in for Fabric Loader's PreLaunchEntrypoint (not the real loader): the host calls it before `main`.
package net.fabricmc.loader.api.entrypoint;

public interface PreLaunchEntrypoint {
    void onPreLaunch();
}
