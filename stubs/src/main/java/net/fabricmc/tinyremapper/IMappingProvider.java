// Stand-in for tiny-remapper's IMappingProvider (not the real library): fills the table of new names. Keys are a
// class's internal name, "owner.name" for a field and "owner.name" + descriptor for a method, all in the source
// namespace.
package net.fabricmc.tinyremapper;

import java.io.IOException;
import java.util.Map;

@FunctionalInterface
public interface IMappingProvider {
    void load(Map<String, String> names) throws IOException;
}
