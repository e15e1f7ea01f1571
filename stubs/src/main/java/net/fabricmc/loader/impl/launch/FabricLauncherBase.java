// Stand-in for Fabric Loader's launcher (not the real loader): the game's class path is this JVM's class path, plus
// the entries of the class loader that loaded the host when a launcher (such as a test runner) added one; only
// folders and files.
package net.fabricmc.loader.impl.launch;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

public final class FabricLauncherBase {
    private static final FabricLauncherBase LAUNCHER = new FabricLauncherBase();

    private FabricLauncherBase() {}

    public static FabricLauncherBase getLauncher() {
        return LAUNCHER;
    }

    public List<Path> getClassPath() {
        Stream<Path> loaded = Stream.empty();
        if (FabricLauncherBase.class.getClassLoader() instanceof URLClassLoader loader)
            loaded = Arrays.stream(loader.getURLs()).map(FabricLauncherBase::path);
        return Stream.concat(Arrays.stream(System.getProperty("java.class.path").split(File.pathSeparator))
                .filter(entry -> !entry.isBlank()).map(Path::of), loaded)
                .filter(path -> Files.isDirectory(path) || Files.isRegularFile(path)).distinct().toList();
    }

    private static Path path(URL url) {
        try {
            return Path.of(url.toURI());
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
