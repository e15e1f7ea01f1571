// Stand-in for Fabric Loader's launcher (not the real loader): the game's class path is this JVM's class path.
package net.fabricmc.loader.impl.launch;

import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

public final class FabricLauncherBase {
    private static final FabricLauncherBase LAUNCHER = new FabricLauncherBase();

    private FabricLauncherBase() {}

    public static FabricLauncherBase getLauncher() {
        return LAUNCHER;
    }

    public List<Path> getClassPath() {
        return Arrays.stream(System.getProperty("java.class.path").split(File.pathSeparator))
                .filter(entry -> !entry.isBlank()).map(Path::of).toList();
    }
}
