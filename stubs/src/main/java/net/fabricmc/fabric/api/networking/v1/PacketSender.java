// Stand-in for Fabric API's PacketSender (not the real library): handed to connection listeners; in this host a
// payload is sent with ServerPlayNetworking.send instead, so it has no members.
package net.fabricmc.fabric.api.networking.v1;

public interface PacketSender {
}
