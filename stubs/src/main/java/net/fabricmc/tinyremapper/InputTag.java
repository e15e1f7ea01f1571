// Stand-in for tiny-remapper's InputTag (not the real library): marks the inputs read with it, so one apply can
// write only those.
package net.fabricmc.tinyremapper;

public final class InputTag {
}
