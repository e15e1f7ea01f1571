// Stand-in for tiny-remapper's TinyUtils (not the real library): reads tiny v2 mappings between two of the file's
// namespaces. Descriptors in the file are in its first namespace and are translated to the source namespace.
package net.fabricmc.tinyremapper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.objectweb.asm.commons.SimpleRemapper;

public final class TinyUtils {
    private TinyUtils() {}

    public static IMappingProvider createTinyMappingProvider(Path mappings, String from, String to) {
        return names -> {
            List<String> lines = Files.readAllLines(mappings);
            String[] header = lines.isEmpty() ? new String[0] : lines.getFirst().split("\t");
            // Only tiny v2 files are accepted here; tiny-remapper's own TinyUtils also reads tiny
            // v1 mappings.
            if (header.length < 5 || !header[0].equals("tiny") || !header[1].equals("2"))
                throw new IOException("Not a tiny v2 mapping file: " + mappings);
            List<String> namespaces = Arrays.asList(header).subList(3, header.length);
            int source = namespaces.indexOf(from), target = namespaces.indexOf(to);
            if (source < 0 || target < 0) throw new IOException("No namespace " + (source < 0 ? from : to) + " in " + mappings);
            // Class names first: member descriptors need the whole class table.
            Map<String, String> firstToSource = new HashMap<>();
            List<String[]> members = new ArrayList<>();
            String[] owner = null;
            for (String line : lines.subList(1, lines.size())) {
                String[] parts = line.split("\t", -1);
                if (parts.length > 2 && parts[0].equals("c")) {
                    owner = Arrays.copyOfRange(parts, 1, parts.length);
                    String sourceName = name(owner, source);
                    firstToSource.put(owner[0], sourceName);
                    names.put(sourceName, name(owner, target));
                } else if (owner != null && parts.length > 4 && parts[0].isEmpty() && (parts[1].equals("m") || parts[1].equals("f"))) {
                    String[] memberNames = Arrays.copyOfRange(parts, 3, parts.length);
                    members.add(new String[] {name(owner, source), parts[1], parts[2], name(memberNames, source), name(memberNames, target)});
                }
            }
            SimpleRemapper descriptors = new SimpleRemapper(firstToSource);
            for (String[] m : members) {
                if (m[1].equals("m")) names.put(m[0] + "." + m[3] + descriptors.mapMethodDesc(m[2]), m[4]);
                else names.put(m[0] + "." + m[3], m[4]);
            }
        };
    }

    /** The name in a column; an empty column keeps the first namespace's name. */
    private static String name(String[] names, int column) {
        return column < names.length && !names[column].isEmpty() ? names[column] : names[0];
    }
}
