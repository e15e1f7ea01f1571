// Stand-in for Fabric Loader's ModMetadata (not the real loader): what a mod's fabric.mod.json says about it.
package net.fabricmc.loader.api.metadata;

public final class ModMetadata {
    private final String id;

    public ModMetadata(String id) {
        this.id = id;
    }

    public String getId() { return id; }
}
