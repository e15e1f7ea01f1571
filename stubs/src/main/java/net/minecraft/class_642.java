// Stand-in for Minecraft's server list entry (not the real thing): the server's address.
package net.minecraft;

public class class_642 {
    public String field_3761;

    public class_642(String name, String address) {
        // The name is not kept here; Minecraft's entry stores it.
        field_3761 = address;
    }
}
