// Part of the host launcher (a stand-in for the game's data loading, not the real game): finds the JSON files that
// the mods on the class path ship under data/<namespace>/<folder>/.
package host;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import net.minecraft.class_2960;

/**
 * Only roots that hold a fabric.mod.json are read, so the game's own data never loads: Host gets
 * only the overworld it adds by hand plus the mods' dimensions, with no nether or end as a default
 * game world has.
 */
final class ModData {
	private ModData() {
	}

	/** The root of each mod on the class path: the folder or jar holding its fabric.mod.json. */
	static List<Path> roots() {
		List<Path> roots = new ArrayList<>();
		try {
			for (URL url : Collections.list(ModData.class.getClassLoader().getResources("fabric.mod.json")))
				roots.add(Path.of(toUri(url)).getParent());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return roots;
	}

	private static URI toUri(URL url) {
		try {
			URI uri = url.toURI();
			if (uri.getScheme().equals("jar")) {
				try {
					FileSystems.newFileSystem(uri, Map.of());
				} catch (FileSystemAlreadyExistsException ignored) {
					// already open
				}
			}
			return uri;
		} catch (URISyntaxException | IOException e) {
			throw new IllegalStateException("Cannot open " + url, e);
		}
	}

	/** Every data/<namespace>/<folder>/<path>.json of every mod, by id <namespace>:<path>. */
	static Map<class_2960, JsonObject> files(String folder) {
		Map<class_2960, JsonObject> found = new LinkedHashMap<>();
		for (Path root : roots()) {
			Path data = root.resolve("data");
			if (!Files.isDirectory(data)) continue;
			try (Stream<Path> namespaces = Files.list(data)) {
				for (Path namespace : namespaces.sorted().toList()) {
					Path base = namespace.resolve(folder);
					if (!Files.isDirectory(base)) continue;
					try (Stream<Path> files = Files.walk(base)) {
						for (Path file : files.filter(f -> f.toString().endsWith(".json")).sorted().toList()) {
							String path = base.relativize(file).toString().replace(file.getFileSystem().getSeparator(), "/");
							String ns = namespace.getFileName().toString().replace("/", "");
							found.put(class_2960.method_60655(ns, path.substring(0, path.length() - 5)),
									JsonParser.parseString(Files.readString(file)).getAsJsonObject());
						}
					}
				}
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		return found;
	}
}
