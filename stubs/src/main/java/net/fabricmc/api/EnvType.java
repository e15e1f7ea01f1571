// Stand-in for Fabric Loader's EnvType (not the real loader): which side the process runs. This host is always
// CLIENT (one process holds the client and its integrated server).
package net.fabricmc.api;

public enum EnvType {
    CLIENT,
    SERVER
}
