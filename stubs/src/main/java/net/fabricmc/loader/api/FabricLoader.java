// Stand-in for Fabric Loader (not the real loader). It reads every fabric.mod.json on the class path and makes the
// entrypoints they name. It answers as the host runs: the client environment (one process holds the client and
// its integrated server), a development environment, and the runtime namespace "named" (the host has no mappings,
// so code is compiled against the class path as it is). The game folder is the system property fabric.gameDir,
// else run/ under the working directory; the config folder is fabric.configDir, else config/ under run/.
package net.fabricmc.loader.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.fabricmc.api.EnvType;
import net.fabricmc.loader.api.metadata.ModMetadata;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private final List<ModContainer> mods = new ArrayList<>();
    private final List<JsonObject> descriptors = new ArrayList<>();
    /** One instance per entrypoint class, shared between the keys that name it. */
    private final Map<String, Object> instances = new HashMap<>();

    private FabricLoader() {
        try {
            Enumeration<URL> found = FabricLoader.class.getClassLoader().getResources("fabric.mod.json");
            while (found.hasMoreElements()) {
                URL url = found.nextElement();
                JsonObject json;
                try (InputStream in = url.openStream()) {
                    json = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
                }
                descriptors.add(json);
                // Only mods with a fabric.mod.json are listed here; Fabric Loader's list also
                // holds built-in mods such as minecraft and java.
                mods.add(new ModContainer(new ModMetadata(json.get("id").getAsString()), List.of(root(url.toURI()))));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read the mods on the class path", e);
        }
    }

    /** The folder or jar root that holds a mod's fabric.mod.json. */
    private static Path root(URI descriptor) throws IOException {
        if (!descriptor.getScheme().equals("jar")) return Path.of(descriptor).getParent();
        URI jar = URI.create(descriptor.toString().substring(0, descriptor.toString().indexOf("!/")));
        try {
            return FileSystems.newFileSystem(jar, Map.of()).getPath("/");
        } catch (FileSystemAlreadyExistsException e) {
            return FileSystems.getFileSystem(jar).getPath("/");
        }
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public Path getGameDir() {
        String dir = System.getProperty("fabric.gameDir");
        return dir != null ? Path.of(dir) : Path.of(System.getProperty("user.dir"), "run");
    }

    /** Created when missing, as the loader does at start. */
    public Path getConfigDir() {
        String dir = System.getProperty("fabric.configDir");
        Path config = dir != null ? Path.of(dir) : getGameDir().resolve("config");
        try {
            Files.createDirectories(config);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return config;
    }

    public EnvType getEnvironmentType() { return EnvType.CLIENT; }

    public boolean isDevelopmentEnvironment() { return true; }

    public MappingResolver getMappingResolver() { return () -> "named"; }

    public Collection<ModContainer> getAllMods() { return List.copyOf(mods); }

    /** The entrypoints of every mod under the key, in class-path order; a class named twice is made once. */
    public synchronized <T> List<T> getEntrypoints(String key, Class<T> type) {
        List<T> result = new ArrayList<>();
        for (JsonObject json : descriptors) {
            JsonObject entrypoints = json.getAsJsonObject("entrypoints");
            if (entrypoints == null || !entrypoints.has(key)) continue;
            for (JsonElement entry : entrypoints.getAsJsonArray(key)) {
                // The adapter of the object form is ignored, and a value such as Class::field is
                // taken whole as a class name, where Fabric Loader's default adapter resolves the
                // member.
                String name = entry.isJsonObject() ? entry.getAsJsonObject().get("value").getAsString() : entry.getAsString();
                Object instance = instances.computeIfAbsent(name, FabricLoader::create);
                result.add(type.cast(instance));
            }
        }
        return result;
    }

    private static Object create(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create entrypoint " + className, e);
        }
    }
}
