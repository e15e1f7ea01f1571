/*
 * Compiles small Java sources into classes of three kinds (server behavior, client visual and
 * world rule), instruments their bytecode and loads each one into its own class loader. Each
 * source is hashed per kind. That hash names its package, its cache directory and the marker file
 * that records local authoring, and it keys an in-memory map of pending or finished compilations
 * that run on one worker thread. The compiler class path is built once from the launcher, the mods
 * and, on a dedicated server, a downloaded client jar, all in named form. Compiled classes are
 * remapped to the runtime namespace before loading. A separate lookup lists class members found on
 * that class path.
 */
package dev.drasafen.runtime;

import com.google.gson.JsonObject;

import dev.drasafen.DrasaFen;
import dev.drasafen.core.ApiReferenceText;
import dev.drasafen.core.CreationLimits;
import dev.drasafen.core.Discovery;
import dev.drasafen.core.VanillaReferences;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Modifier;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.impl.launch.FabricLauncherBase;
import net.fabricmc.tinyremapper.InputTag;
import net.fabricmc.tinyremapper.OutputConsumerPath;
import net.fabricmc.tinyremapper.TinyRemapper;
import net.fabricmc.tinyremapper.TinyUtils;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.Handle;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

public final class JavaPrograms {
    /**
     * Names the cache subdirectory under root(). Every compiled module, the mappings copy and the
     * class path jars live beneath it, so a different value starts from an empty cache.
     */
    private static final String REVISION = "java-v42-mojmap-mc1.21.1";
    /**
     * One daemon thread runs every compilation, the class path warm-up and the remapper release in
     * submission order. Compilations therefore never overlap, and moduleRemapper and
     * remappedModules are touched only from this thread. As a daemon it does not keep the JVM
     * alive.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "DrasaFen-Java");
        t.setDaemon(true);
        return t;
    });
    /**
     * Access-ordered map from source hash to its compilation future; prepare evicts the least
     * recently used entry past 128. All reads and writes happen inside the synchronized prepare
     * and trustRemote, which lock on the class.
     */
    private static final Map<String, CompletableFuture<Class<?>>> CLASSES = new LinkedHashMap<>(32, 0.75f, true);
    /**
     * Built once by classpath() under CLASSPATH_LOCK and then returned as is; it lists the
     * named-form paths javac compiles against.
     */
    private static List<Path> classpath;
    /**
     * Remapped jar holding the mod inputs and the game in named form, cached under a fingerprint
     * of the class path; it is never set when the runtime namespace is already named.
     */
    private static Path namedGame;
    /**
     * When this is "named", the game already uses the names that sources are written against, so
     * the remapping steps below are skipped.
     */
    private static String namespace() { return FabricLoader.getInstance().getMappingResolver().getCurrentRuntimeNamespace(); }
    private static Path root() { return FabricLoader.getInstance().getConfigDir().resolve("drasafen-java"); }

    /**
     * Each kind has its own hashing prefix and the simple class name its source must declare; that
     * name is also the source file name and the class loadClasses looks up.
     */
    enum Kind {
        SERVER("ic-java-api2\n", "Behavior"),
        CLIENT("ic-visual-api1\n", "Visual"),
        WORLD("ic-world-api1\n", "Rule");

        final String salt;
        final String type;
        Kind(String salt, String type) { this.salt = salt; this.type = type; }
    }
    /**
     * One access-ordered cache per kind, from source text to hash, so repeated calls with the same
     * text skip rehashing.
     */
    private static final Map<Kind, Map<String, String>> HASHES = new EnumMap<>(Kind.class);
    /**
     * Synchronized because an access-ordered LinkedHashMap reorders entries even on get. Hashing
     * the kind's salt together with the source gives the same text a different hash per kind, so
     * server, client and world programs never share cache entries or marker files. Past 256
     * entries, the first key (the least recently used) is dropped.
     */
    private static synchronized String digest(String source, Kind kind) {
        Map<String, String> cache = HASHES.computeIfAbsent(kind, k -> new LinkedHashMap<>(64, 0.75f, true));
        String known = cache.get(source);
        if (known != null) return known;
        String hash = Discovery.hash(kind.salt + source);
        cache.put(source, hash);
        while (cache.size() > 256) cache.remove(cache.keySet().iterator().next());
        return hash;
    }
    public static String hash(String source) { return digest(source, Kind.SERVER); }
    public static String visualHash(String source) { return digest(source, Kind.CLIENT); }
    public static String worldHash(String source) { return digest(source, Kind.WORLD); }
    /**
     * A program counts as authored here when the marker file named by its hash exists; author and
     * authorVisual write these files.
     */
    public static boolean wasAuthored(String source) { return source != null && Files.isRegularFile(root().resolve("authored").resolve(hash(source))); }
    public static boolean wasVisualAuthored(String source) { return source != null && Files.isRegularFile(root().resolve("authored").resolve(visualHash(source))); }
    /**
     * Compiles synchronously as locally authored, then writes a marker file holding the loaded
     * class name. Later loads of the same text from elsewhere then pass the marker check in
     * prepare.
     */
    public static void author(String source) {
        // get() wraps a failure in ExecutionException around CompletionException; the catch walks
        // to the innermost cause so the caller sees the compiler's own message, such as the listed
        // errors.
        try {
            Class<?> type = prepare(source, true, Kind.SERVER).get();
            Files.createDirectories(root().resolve("authored"));
            Files.writeString(root().resolve("authored").resolve(hash(source)), type.getName(), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
        } catch (Exception e) { Throwable cause = e; while (cause.getCause() != null) cause = cause.getCause(); throw new IllegalArgumentException(cause.getMessage(), cause); }
    }
    /**
     * Returns the shared future from prepare. A source that was not compiled locally resolves only
     * when its marker file exists; otherwise the future fails with an IOException.
     */
    public static CompletableFuture<Class<? extends DiscoveryBehavior>> load(String source) {
        return prepare(source, false, Kind.SERVER).thenApply(t -> t.asSubclass(DiscoveryBehavior.class));
    }

    /**
     * Unlike authorVisual, a blank source is an error here. The marker is written under worldHash,
     * which loadWorld's check in prepare looks for.
     */
    public static void authorWorld(String source) {
        if (source == null || source.isBlank()) throw new IllegalArgumentException("A world rule needs source");
        CreationLimits.checkSource(source);
        try {
            Class<?> type = prepare(source, true, Kind.WORLD).get();
            Files.createDirectories(root().resolve("authored"));
            Files.writeString(root().resolve("authored").resolve(worldHash(source)), type.getName());
        } catch (Exception e) { Throwable cause = e; while (cause.getCause() != null) cause = cause.getCause(); throw new IllegalArgumentException(cause.getMessage(), cause); }
    }
    public static CompletableFuture<Class<? extends WorldBehavior>> loadWorld(String source) {
        return prepare(source, false, Kind.WORLD).thenApply(t -> t.asSubclass(WorldBehavior.class));
    }

    /**
     * A blank client source means there is no visual program, so the method returns without work.
     * Failures get a "Client code:" prefix to tell them apart from server errors.
     */
    public static void authorVisual(String source) {
        if (source == null || source.isBlank()) return;
        CreationLimits.checkSource(source);
        try {
            Class<?> type = prepare(source, true, Kind.CLIENT).get();
            Files.createDirectories(root().resolve("authored"));
            Files.writeString(root().resolve("authored").resolve(visualHash(source)), type.getName());
        } catch (Exception e) { Throwable cause = e; while (cause.getCause() != null) cause = cause.getCause(); throw new IllegalArgumentException("Client code: " + cause.getMessage(), cause); }
    }
    public static CompletableFuture<Class<? extends VisualBehavior>> loadVisual(String source) {
        return prepare(source, false, Kind.CLIENT).thenApply(t -> t.asSubclass(VisualBehavior.class));
    }

    /**
     * deadline is an absolute System.nanoTime value shared with the probe. The wait is the
     * remaining time in milliseconds, but at least 1, so an expired deadline never passes zero or
     * a negative value; a deadline 250 ms ahead waits up to 250 ms.
     */
    public static JsonObject previewVisual(Discovery discovery, Path directory, long deadline) throws Exception {
        String source = discovery.program().clientSource();
        String hash = visualHash(source);
        Class<? extends VisualBehavior> type = loadVisual(source).get(Math.max(1L, TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime())), TimeUnit.MILLISECONDS);
        // Under named, the module jar already holds the instrumented classes. Otherwise
        // guarded.jar, written by compile before remapping, holds the instrumented named classes,
        // which match the named class path handed to the probe.
        Path artifact = root().resolve(REVISION).resolve(hash).resolve(namespace().equals("named") ? "module-named.jar" : "guarded.jar");
        if (!Files.isRegularFile(artifact)) throw new IOException("Compiled visual artifact unavailable");
        // Copied because classpath() returns an unmodifiable list.
        ArrayList<Path> paths = new ArrayList<>(classpath());
        paths.add(artifact);
        return VisualProbe.capture(discovery, type.getName(), paths, directory, deadline);
    }
    private static boolean remoteTrusted;
    /**
     * Changes what prepare demands of client and world sources compiled without local authoring.
     * Turning the flag on drops only failed futures, so they are retried. Turning it off drops
     * every future, so later loads are checked against marker files again.
     */
    public static synchronized void trustRemote(boolean trusted) {
        if (trusted == remoteTrusted) return;
        remoteTrusted = trusted;
        if (trusted) {
            CLASSES.values().removeIf(CompletableFuture::isCompletedExceptionally);
        } else {
            CLASSES.clear();
        }
    }
    /**
     * Synchronized so that two callers with the same source share one future instead of compiling
     * twice.
     */
    private static synchronized CompletableFuture<Class<?>> prepare(String source, boolean locallyAuthored, Kind kind) {
        CreationLimits.checkSource(source);
        String key = digest(source, kind);
        CompletableFuture<Class<?>> known = CLASSES.get(key);
        // A cached future is reused unless the caller is authoring locally and the earlier attempt
        // failed. In that case the source is compiled again, for example after an earlier load
        // failed for lack of a marker file.
        if (known != null && (!locallyAuthored || !known.isCompletedExceptionally())) return known;
        // Reads as locallyAuthored || (kind != SERVER && remoteTrusted). A server source not
        // authored here always needs a marker file; client and world sources need one only while
        // the flag is off.
        boolean trusted = locallyAuthored || kind != Kind.SERVER && remoteTrusted;
        // Checked exceptions are wrapped in CompletionException so the future completes
        // exceptionally with the original exception as its cause.
        CompletableFuture<Class<?>> future = CompletableFuture.supplyAsync(() -> {
            try {
                // The marker is checked on the worker when the task runs, so a marker written
                // after the future was created still counts if it exists by then.
                if (!trusted && !Files.isRegularFile(root().resolve("authored").resolve(key))) throw new IOException("Java source was not authored on this installation. Use /ic revise to author it locally.");
                return compile(source, key, kind);
            }
            catch (Exception e) { throw new java.util.concurrent.CompletionException(e); }
        }, WORKER);
        // The new future replaces any failed one under the same key.
        CLASSES.put(key, future);
        while (CLASSES.size() > 128) CLASSES.remove(CLASSES.keySet().iterator().next());
        return future;
    }

    /**
     * Path of the jar or directory the class was loaded from.
     */
    private static Path location(Class<?> type) throws Exception { return Path.of(type.getProtectionDomain().getCodeSource().getLocation().toURI()); }

    /**
     * A lock separate from the class monitor, so building the class path does not block prepare
     * and digest, which lock on the class.
     */
    private static final Object CLASSPATH_LOCK = new Object();
    /**
     * Builds the compiler class path once and returns it on later calls. Plain libraries come from
     * the system property, the launcher and, on a server, the libraries folder. Mod roots, the
     * game and this mod are inputs that are remapped to named when needed. Problems with the
     * launcher path or the client jar are logged and skipped.
     */
    private static List<Path> classpath() throws Exception {
        synchronized (CLASSPATH_LOCK) {
            if (classpath != null) return classpath;
            // Linked sets keep first-seen order, which is the order javac and classApi search, and
            // they drop duplicate paths.
            LinkedHashSet<Path> paths = new LinkedHashSet<>();
            LinkedHashSet<Path> inputs = new LinkedHashSet<>();
            for (String path : System.getProperty("java.class.path").split(File.pathSeparator)) if (!path.isBlank()) paths.add(Path.of(path).toAbsolutePath());
            // The launcher's class path may be unavailable; only a warning is logged and the build
            // continues.
            try { for (Path p : FabricLauncherBase.getLauncher().getClassPath()) if (Files.exists(p)) paths.add(p.toAbsolutePath()); }
            catch (Throwable e) { LOG.warn("Launcher class path unavailable: {}", e.toString()); }
            // A dedicated server also offers the jars in its libraries folder to the compiler.
            Path libraries = FabricLoader.getInstance().getGameDir().resolve("libraries");
            // Only a dedicated server adds its libraries folder.
            if (FabricLoader.getInstance().getEnvironmentType() == EnvType.SERVER)
                for (Path path : CompilerLibraries.jars(libraries)) paths.add(path.toAbsolutePath());
            for (ModContainer mod : FabricLoader.getInstance().getAllMods()) {
                // The game is added below from a game class's location, so its mod entry is
                // skipped along with the JDK and loader entries.
                if (Set.of("minecraft", "java", "fabricloader").contains(mod.getMetadata().getId())) continue;
                for (Path path : mod.getRootPaths()) {
                    // A root on the default file system is a directory or jar path used as is; a
                    // root inside a jar file system is traced back to the jar file holding it.
                    if (path.getFileSystem().equals(FileSystems.getDefault())) {
                        inputs.add(path);
                    } else if (path.toUri().getScheme().equals("jar")) {
                        String uri = path.toUri().toString();
                        // A URI such as jar:file:/mods/a.jar!/ yields file:/mods/a.jar: the first
                        // 4 characters are the jar: prefix, and everything from !/ onward is the
                        // path inside the jar. A malformed URI is skipped.
                        int split = uri.indexOf("!/");
                        if (split > 4) try { inputs.add(Path.of(URI.create(uri.substring(4, split)))); } catch (RuntimeException ignored) {}
                    }
                }
            }
            // The jars holding this game class and this class become inputs, so they are remapped
            // together with the mods.
            Path game = location(net.minecraft.class_1297.class);
            Path self = location(JavaPrograms.class);
            inputs.add(game);
            inputs.add(self);
            // Missing files would make the remapper or javac fail, so they are dropped before use.
            inputs.removeIf(candidate -> !Files.exists(candidate));
            paths.addAll(inputs);
            paths.removeIf(candidate -> !Files.exists(candidate));
            // Under named, the paths already use the names that sources use, so they are returned
            // without remapping.
            if (namespace().equals("named")) {
                // A dedicated server without a merged game jar has no client classes:
                // add the named 1.21.1 client jar so client-side source can compile.
                if (FabricLoader.getInstance().getEnvironmentType() == EnvType.SERVER
                        && paths.stream().noneMatch(candidate -> candidate.getFileName().toString().startsWith("minecraft-merged"))) {
                    // If the client jar cannot be obtained, the class path is still built, just
                    // without client classes.
                    try { paths.add(clientNamedJar(root().resolve(REVISION), paths)); }
                    catch (Exception e) { LOG.warn("Client classes unavailable; client code cannot be checked on this server: {}", e.toString()); }
                }
                classpath = List.copyOf(paths);
                return classpath;
            }
            // For any other namespace, the inputs are remapped to named so javac sees the same
            // names the sources use.
            Path cache = root().resolve(REVISION);
            Files.createDirectories(cache);
            // Each path contributes its name, size and modification time, so any changed, added or
            // removed jar gives a new fingerprint and a new remapped jar. An unreadable path
            // contributes only its name.
            String fingerprint = Discovery.hash(paths.stream().map(candidate -> {
                try { return candidate + ":" + Files.size(candidate) + ":" + Files.getLastModifiedTime(candidate); }
                catch (IOException ex) { return candidate.toString(); }
            }).collect(Collectors.joining("\n")));
            namedGame = cache.resolve("classpath-" + fingerprint + ".jar");
            if (!Files.exists(namedGame)) {
                // Writing under a temporary name and then moving means a crash mid-write never
                // leaves a partial file under the fingerprint name, which the exists check would
                // otherwise accept.
                Path temp = cache.resolve("classpath-" + fingerprint + ".tmp.jar");
                Files.deleteIfExists(temp);
                TinyRemapper remapper = remapper(namespace(), "named");
                try (OutputConsumerPath out = new OutputConsumerPath.Builder(temp).build()) {
                    // Non-input paths are read only to resolve references; only the inputs are
                    // remapped and written to the output jar.
                    remapper.readClassPath(paths.stream().filter(candidate -> !inputs.contains(candidate)).toArray(Path[]::new));
                    remapper.readInputs(inputs.toArray(Path[]::new));
                    remapper.apply(out);
                } finally { remapper.finish(); }
                Files.move(temp, namedGame, StandardCopyOption.REPLACE_EXISTING);
            }
            // namedGame comes first, so its classes are found before any same-named class later on
            // the path. Inputs are left out because their named forms are inside namedGame.
            ArrayList<Path> namedPaths = new ArrayList<>();
            namedPaths.add(namedGame);
            paths.stream().filter(candidate -> !inputs.contains(candidate)).forEach(namedPaths::add);
            // The server's runtime jar lacks client classes, so the named client jar is added so
            // client sources can compile.
            if (FabricLoader.getInstance().getEnvironmentType() == EnvType.SERVER) {
                try { namedPaths.add(clientNamedJar(cache, paths)); }
                catch (Exception e) { LOG.warn("Client classes unavailable; client code cannot be checked on this server: {}", e.toString()); }
            }
            classpath = List.copyOf(namedPaths);
            return classpath;
        }
    }

    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger("DrasaFen");
    private static final String CLIENT_VERSION = "1.21.1";
    /**
     * Remapper from named to the runtime namespace, kept across compilations so the class path is
     * read only once; it is used and released only on WORKER.
     */
    private static TinyRemapper moduleRemapper;
    /**
     * Counts the modules remapped by the current moduleRemapper; at 64 the remapper is rebuilt.
     */
    private static int remappedModules;

    /** Authors a small server and client program and reports whether each compiled. */
    public static String selfTest() {
        // The server sample reaches game chat and particle classes, Brigadier and JOML, so a
        // library missing from the compiler class path shows up as a compile error.
        String server = """
                import dev.drasafen.runtime.*;
                import net.minecraft.core.particles.DustParticleOptions;
                import net.minecraft.network.chat.Component;
                import com.mojang.brigadier.Message;
                import org.joml.Vector3f;
                public class Behavior implements DiscoveryBehavior {
                    public boolean onEvent(BehaviorContext c) throws Exception { Message message=Component.literal("compiler library probe");return message.getString()!=null && new Vector3f().lengthSquared()==0 && new DustParticleOptions(new Vector3f(1f,.5f,.2f),1f)!=null; }
                }
                """;
        // The client sample only resolves a client game class, which fails on a server that has no
        // named client jar.
        String client = """
                import dev.drasafen.runtime.*;
                import net.minecraft.client.Minecraft;
                public class Visual implements VisualBehavior {
                    public void onEvent(VisualContext c) throws Exception { if(Minecraft.getInstance()==null)return; }
                }
                """;
        // author and authorVisual write marker files, so running this also records both samples as
        // authored here.
        StringBuilder report = new StringBuilder();
        try { author(server); report.append("server code with JOML and Brigadier: ok"); }
        catch (Exception e) { report.append("server code with JOML and Brigadier: FAILED ").append(e.getMessage()); }
        report.append('\n');
        try { authorVisual(client); report.append("client code with Minecraft: ok"); }
        catch (Exception e) { report.append("client code with Minecraft: FAILED ").append(e.getMessage()); }
        return report.toString();
    }

    /**
     * Prepares the compiler class path in the background so the first compilation
     * does not wait for it. Best-effort: a failure here is only logged.
     */
    public static void warm() {
        // Queued on the same worker that compiles, so a compilation submitted later waits for the
        // class path instead of building it at the same time.
        WORKER.execute(() -> {
            try { long t = System.nanoTime(); classpath(); LOG.info("Compiler class path ready in {} ms", (System.nanoTime() - t) / 1_000_000); }
            catch (Exception e) { LOG.warn("Compiler class path not ready: {}", e.toString()); }
        });
    }

    /**
     * Downloads the official client jar for this version, checks its SHA-1 and
     * remaps it to named; later calls reuse the cached named jar.
     */
    private static Path clientNamedJar(Path cache, java.util.Collection<Path> launchPaths) throws Exception {
        // The early return means later calls need no network access once the named jar exists.
        Path named = cache.resolve("client-" + CLIENT_VERSION + "-named.jar");
        if (Files.exists(named)) return named;
        long started = System.nanoTime();
        Path official = cache.resolve("client-" + CLIENT_VERSION + "-official.jar");
        // Follows redirects and allows 20 seconds to connect; the jar download itself has a 5
        // minute timeout.
        java.net.http.HttpClient http = java.net.http.HttpClient.newBuilder().followRedirects(java.net.http.HttpClient.Redirect.NORMAL).connectTimeout(java.time.Duration.ofSeconds(20)).build();
        if (!Files.exists(official)) {
            // The version manifest lists each version id with a URL to its metadata, whose
            // downloads.client entry gives the jar URL and its SHA-1.
            var manifest = com.google.gson.JsonParser.parseString(http.send(java.net.http.HttpRequest.newBuilder(URI.create("https://piston-meta.mojang.com/mc/game/version_manifest_v2.json")).build(), java.net.http.HttpResponse.BodyHandlers.ofString()).body()).getAsJsonObject();
            String versionUrl = null;
            // The loop does not stop early, so the last entry with a matching id wins.
            for (var v : manifest.getAsJsonArray("versions")) if (v.getAsJsonObject().get("id").getAsString().equals(CLIENT_VERSION)) versionUrl = v.getAsJsonObject().get("url").getAsString();
            if (versionUrl == null) throw new IOException("Mojang has no version " + CLIENT_VERSION);
            var client = com.google.gson.JsonParser.parseString(http.send(java.net.http.HttpRequest.newBuilder(URI.create(versionUrl)).build(), java.net.http.HttpResponse.BodyHandlers.ofString()).body()).getAsJsonObject().getAsJsonObject("downloads").getAsJsonObject("client");
            // Downloaded to a temporary file, so the official file exists only after its checksum
            // has matched.
            Path download = cache.resolve("client-download.tmp");
            var response = http.send(java.net.http.HttpRequest.newBuilder(URI.create(client.get("url").getAsString())).timeout(java.time.Duration.ofMinutes(5)).build(), java.net.http.HttpResponse.BodyHandlers.ofFile(download));
            if (response.statusCode() != 200) throw new IOException("client download HTTP " + response.statusCode());
            java.security.MessageDigest digest = java.security.MessageDigest.getInstance("SHA-1");
            // Streams the file through SHA-1 in 64 KiB blocks instead of loading it whole.
            try (var in = Files.newInputStream(download)) { byte[] buffer = new byte[65536]; int count; while ((count = in.read(buffer)) > 0) digest.update(buffer, 0, count); }
            String sha1 = HexFormat.of().formatHex(digest.digest());
            // HexFormat gives lowercase hex, and comparing without case accepts either case in the
            // expected value. On a mismatch the download is deleted, so the next call downloads
            // again.
            if (!sha1.equalsIgnoreCase(client.get("sha1").getAsString())) { Files.deleteIfExists(download); throw new IOException("client jar checksum mismatch"); }
            Files.move(download, official, StandardCopyOption.REPLACE_EXISTING);
        }
        // Style references are read from the official jar; if that fails, only they are lost.
        try { VanillaReferences.capture(official, FabricLoader.getInstance().getConfigDir()); }
        catch (IOException | RuntimeException e) { LOG.warn("Vanilla style references unavailable; using drawing rules only: {}", e.toString()); }
        Path temp = cache.resolve("client-" + CLIENT_VERSION + "-named.tmp.jar");
        Files.deleteIfExists(temp);
        // Maps straight from official names to named.
        TinyRemapper remapper = remapper("official", "named");
        try (OutputConsumerPath out = new OutputConsumerPath.Builder(temp).build()) {
            remapper.readInputs(official);
            remapper.apply(out);
        } finally { remapper.finish(); }
        Files.move(temp, named, StandardCopyOption.REPLACE_EXISTING);
        // Once the named jar is in place, the official jar is no longer needed, because later
        // calls return at the exists check.
        Files.deleteIfExists(official);
        // Shifting right by 20 turns bytes into whole mebibytes (26,214,400 bytes shows as 25);
        // the seconds are truncated to whole seconds.
        LOG.info("Client classes for compiling are ready ({} MB, {} s)", Files.size(named) >> 20, (System.nanoTime() - started) / 1_000_000_000);
        return named;
    }

    /**
     * Input data is not kept, since these remappers are finished after a single apply.
     */
    private static TinyRemapper remapper(String from, String to) throws IOException { return remapper(from, to, false); }

    /** Extracts the bundled Minecraft 1.21.1 mappings into the cache once and returns the file. */
    public static synchronized Path mappingsFile() throws IOException {
        // Synchronized so that concurrent callers do not copy the resource at the same time; once
        // extracted, the copy is reused.
        Path mappings = root().resolve(REVISION).resolve("mc1211.tiny");
        if (!Files.exists(mappings)) {
            Files.createDirectories(mappings.getParent());
            try (InputStream stream = JavaPrograms.class.getResourceAsStream("/mappings/mc1211.tiny")) {
                if (stream == null) throw new IOException("Minecraft 1.21.1 mappings are missing");
                Files.copy(stream, mappings, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        return mappings;
    }

    private static TinyRemapper remapper(String from, String to, boolean keep) throws IOException {
        Path mappings = mappingsFile();
        // keep retains the data read in, so one remapper can serve many modules with its class
        // path read once.
        return TinyRemapper.newRemapper().withMappings(TinyUtils.createTinyMappingProvider(mappings, from, to)).keepInputData(keep).threads(2).build();
    }

    /** Releases the cached module remapper on the worker thread. */
    public static void release() {
        // Runs on WORKER, the only thread compile uses, so the remapper is never finished while a
        // module is being remapped; the next compilation builds a new one.
        WORKER.execute(() -> { if (moduleRemapper != null) { moduleRemapper.finish(); moduleRemapper = null; } });
    }

    /**
     * Compiles one source, or loads it from the module jar cached for this namespace. New source
     * goes through javac with a package line prepended. Every class is checked to sit in the
     * assigned package and is instrumented. For a non-named runtime, the instrumented classes are
     * written as guarded.jar and remapped. The result is loaded, then saved for reuse.
     */
    private static Class<?> compile(String source, String hash, Kind kind) throws Exception {
        boolean visual = kind == Kind.CLIENT;
        long started = System.nanoTime();
        // The hash-derived package keeps classes from different sources apart, and it is where
        // loadClasses looks for the entry class.
        String packageName = "dev.drasafen.generated.g" + hash;
        Path directory = root().resolve(REVISION).resolve(hash);
        Files.createDirectories(directory);
        Path compiled = directory.resolve("module-" + namespace() + ".jar");
        // A cached module jar is already instrumented and remapped, so it is loaded directly
        // without running javac.
        if (Files.isRegularFile(compiled)) {
            Map<String, byte[]> cached = new HashMap<>();
            try (JarFile jar = new JarFile(compiled.toFile())) {
                Enumeration<JarEntry> entries = jar.entries();
                while (entries.hasMoreElements()) {
                    JarEntry entry = entries.nextElement();
                    if (!entry.getName().endsWith(".class")) continue;
                    try (InputStream in = jar.getInputStream(entry)) { cached.put(entry.getName().replace(".class", ""), in.readAllBytes()); }
                }
            }
            return loadClasses(cached, packageName, kind);
        }
        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        // getSystemJavaCompiler returns null when the runtime has no compiler module.
        if (compiler == null) throw new IOException("A Java 21 runtime with jdk.compiler is required");
        List<Path> cp = classpath();
        Path sourceFile = directory.resolve(kind.type + ".java");
        Path output = directory.resolve("named");
        Files.createDirectories(output);
        // The prepended package line moves every line of the user's source down by one.
        Files.writeString(sourceFile, "package " + packageName + ";\n" + source);
        DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<>();
        try (StandardJavaFileManager files = compiler.getStandardFileManager(diagnostics, Locale.ROOT, StandardCharsets.UTF_8)) {
            // --release 21 compiles against the Java 21 API, -proc:none disables annotation
            // processors, and the class path is the named one from classpath().
            List<String> options = List.of("--release", "21", "-proc:none", "-encoding", "UTF-8", "-classpath", cp.stream().map(Path::toString).collect(Collectors.joining(File.pathSeparator)), "-d", output.toString());
            if (!Boolean.TRUE.equals(compiler.getTask(null, files, diagnostics, options, null, files.getJavaFileObjects(sourceFile)).call())) {
                String errors = diagnostics.getDiagnostics().stream().filter(d -> d.getKind() == Diagnostic.Kind.ERROR).limit(5).map(d -> "line " + (d.getLineNumber() - 1) + ": " + d.getMessage(Locale.ROOT)).collect(Collectors.joining("\n"));
                throw new IOException("Java compilation failed:\n" + errors);
            }
        }
        Map<String, byte[]> classes = new HashMap<>();
        try (var files = Files.walk(output)) {
            // javac writes nested and extra top-level classes as separate files, so every class
            // file under the output directory is read.
            for (Path file : files.filter(p -> p.toString().endsWith(".class")).toList()) {
                byte[] bytes = Files.readAllBytes(file);
                String name = new ClassReader(bytes).getClassName();
                // The internal name is checked, so a source that declares another package is
                // refused before anything is loaded.
                if (!name.startsWith(packageName.replace('.', '/') + "/")) throw new IOException("Source must define " + kind.type + " in its assigned package");
                // Keys are slash-separated internal names, the form loadClasses looks up after
                // replacing dots.
                classes.put(name, instrument(bytes, visual));
            }
        }
        // A non-named runtime resolves game classes under its own names, so the named bytecode
        // must be remapped before loading.
        if (!namespace().equals("named")) {
            Path guarded = directory.resolve("guarded.jar");
            writeJar(guarded, classes);
            // Cleared so that the map holds only the remapped classes, which apply writes back
            // through classes::put.
            classes.clear();
            // One remapper is reused for up to 64 modules before it is rebuilt.
            if (moduleRemapper == null || remappedModules >= 64) {
                if (moduleRemapper != null) moduleRemapper.finish();
                // Built with kept input data and given the named class path once; later modules
                // only add their own input tag.
                moduleRemapper = remapper("named", namespace(), true);
                moduleRemapper.readClassPath(cp.toArray(Path[]::new));
                remappedModules = 0;
            }
            // A separate tag per module makes apply write only this module's classes, not those of
            // earlier modules still held by the remapper.
            InputTag tag = moduleRemapper.createInputTag();
            try {
                moduleRemapper.readInputs(tag, guarded);
                moduleRemapper.apply(classes::put, tag);
                remappedModules++;
            } catch (Throwable error) {
                moduleRemapper.finish();
                moduleRemapper = null;
                throw error;
            }
        }
        // Classes are loaded before the jar is written, so a class that fails to load or has the
        // wrong type leaves no cached module behind.
        Class<?> result = loadClasses(classes, packageName, kind);
        // Writing to a temporary name and then moving means the cache check at the top never sees
        // a half-written jar.
        Path temp = directory.resolve("module.tmp.jar");
        writeJar(temp, classes);
        Files.move(temp, compiled, StandardCopyOption.REPLACE_EXISTING);
        DrasaFen.LOGGER.info("{} module compiled: {} (runtime namespace {}, {}ms)",
                kind == Kind.CLIENT ? "Client" : kind == Kind.WORLD ? "World" : "Server",
                hash.substring(0, 12), namespace(),
                (System.nanoTime() - started) / 1_000_000);
        return result;
    }

    private static void writeJar(Path path, Map<String, byte[]> classes) throws IOException {
        try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(path))) {
            for (Map.Entry<String, byte[]> entry : classes.entrySet()) {
                // Each internal-name key becomes a jar entry with .class appended.
                jar.putNextEntry(new JarEntry(entry.getKey() + ".class"));
                jar.write(entry.getValue());
                jar.closeEntry();
            }
        }
    }

    /**
     * Each call makes a fresh class loader whose parent is this class's loader, so module classes
     * see host types such as DiscoveryBehavior. findClass is reached only for names the parent
     * cannot resolve. asSubclass throws ClassCastException if the class does not implement the
     * interface for its kind.
     */
    private static Class<?> loadClasses(Map<String, byte[]> classes, String packageName, Kind kind) throws Exception {
        ClassLoader loader = new ClassLoader(JavaPrograms.class.getClassLoader()) {
            @Override protected Class<?> findClass(String name) throws ClassNotFoundException {
                byte[] bytes = classes.get(name.replace('.', '/'));
                if (bytes == null) throw new ClassNotFoundException(name);
                return defineClass(name, bytes, 0, bytes.length);
            }
        };
        return switch (kind) {
            case SERVER -> loader.loadClass(packageName + ".Behavior").asSubclass(DiscoveryBehavior.class);
            case CLIENT -> loader.loadClass(packageName + ".Visual").asSubclass(VisualBehavior.class);
            case WORLD -> loader.loadClass(packageName + ".Rule").asSubclass(WorldBehavior.class);
        };
    }

    /**
     * One listed member: its simple name, used for filtering and for spotting constructors, and
     * its printed line.
     */
    private record ApiMember(String name, String signature) {}
    /**
     * A class's printed header, the parent and interface names to visit next, and its listed
     * members.
     */
    private record ClassApi(String header, List<String> parents, List<ApiMember> members) {}
    /**
     * Shared across threads; classApi stops adding entries once it holds 256 classes.
     */
    private static final Map<String, ClassApi> API_CACHE = new ConcurrentHashMap<>();

    /** Lists the public and protected members of a class and its parents, up to 16000 characters. */
    public static String describe(String className) { return describe(className, List.of()); }
    /**
     * Walks the class, then its parents and interfaces breadth-first, up to 32 distinct classes,
     * printing each header and its matching members. Constructors appear only for the requested
     * class. With queries, a member is kept when its lowercased name contains any filter. Any
     * exception becomes a short message naming the exception type.
     */
    public static String describe(String className, List<String> queries) {
        // Accepts only letters, digits, underscores, dots and dollar signs, up to 160 characters,
        // before the name is used as a class file path.
        if (!className.matches("[a-zA-Z0-9_.$]{1,160}")) return "Use a Java class name.";
        try {
            List<String> filters = ApiReferenceText.queries(queries);
            StringBuilder text = new StringBuilder();
            ArrayDeque<String> pending = new ArrayDeque<>();
            HashSet<String> visited = new HashSet<>();
            pending.add(className);
            // visited stops repeats and cycles, such as an interface reached both from the class
            // and from its parent.
            while (!pending.isEmpty() && visited.size() < 32) {
                String current = pending.removeFirst();
                if (!visited.add(current)) continue;
                ClassApi api = classApi(current);
                if (api == null) {
                    // Only a missing requested class is an error; a missing parent is skipped.
                    if (current.equals(className)) return "Class not found in Minecraft 1.21.1 official names: " + className + ApiReferenceText.missingHostClassHint(className);
                    continue;
                }
                text.append(api.header());
                for (ApiMember member : api.members())
                    if ((current.equals(className) || !member.name().equals("<init>"))
                            && (filters.isEmpty() || filters.stream().anyMatch(q -> member.name().toLowerCase(Locale.ROOT).contains(q))))
                        text.append(member.signature()).append('\n');
                pending.addAll(api.parents());
            }
            // The 16000 character limit is applied by ApiReferenceText.completeLines to the
            // assembled text.
            return ApiReferenceText.completeLines(text.toString(), 16_000);
        } catch (Exception e) { return "Could not inspect class: " + e.getClass().getSimpleName(); }
    }

    /**
     * A client class that is absent from the dedicated server's class path is listed
     * from the mappings instead, without its parent classes.
     */
    private static ClassApi clientApiFromMappings(String className) {
        // Only client classes fall back to the mappings; other missing classes stay missing.
        if (!className.startsWith("net.minecraft.client.")) return null;
        List<String[]> rows = dev.drasafen.patch.GamePatches.mappedMembers(className);
        if (rows == null) return null;
        ArrayList<ApiMember> members = new ArrayList<>();
        // Each row holds the member name first and its printed line second.
        for (String[] row : rows) members.add(new ApiMember(row[0], row[1]));
        return new ClassApi(className + " (client class; this dedicated server lists it from the mappings: all named members with exact types, private ones too, but not its parent classes. Look up the parent model or renderer class separately.)\n", List.of(), List.copyOf(members));
    }

    /**
     * Searches the class path entries in order and reads the first matching class file, either
     * from a directory or by opening each jar in turn. Only public and protected fields and
     * methods are kept. Code, debug data and frames are skipped because only declarations are
     * read. A class not found there falls back to clientApiFromMappings.
     */
    private static ClassApi classApi(String className) throws Exception {
        ClassApi cached = API_CACHE.get(className);
        if (cached != null) return cached;
        String entry = className.replace('.', '/') + ".class";
        byte[] bytes = null;
        for (Path p : classpath()) {
            if (Files.isDirectory(p)) {
                Path f = p.resolve(entry);
                if (Files.isRegularFile(f)) { bytes = Files.readAllBytes(f); break; }
            }
            else try (JarFile jar = new JarFile(p.toFile())) { JarEntry found = jar.getJarEntry(entry); if (found != null) try (InputStream in = jar.getInputStream(found)) { bytes = in.readAllBytes(); break; } }
        }
        if (bytes == null) return clientApiFromMappings(className);
        StringBuilder header = new StringBuilder();
        ArrayList<String> parents = new ArrayList<>();
        ArrayList<ApiMember> members = new ArrayList<>();
        new ClassReader(bytes).accept(new ClassVisitor(Opcodes.ASM9) {
            @Override public void visit(int version, int access, String name, String signature, String parent, String[] interfaces) {
                // The parent part is empty only for java.lang.Object itself.
                header.append(name.replace('/', '.')).append(" extends ").append(parent == null ? "" : parent.replace('/', '.')).append('\n');
                if (signature != null) header.append("generic signature ").append(signature).append('\n');
                // Object is never queued, so every walk stops before it; interfaces are always
                // queued.
                if (parent != null && !parent.equals("java/lang/Object")) parents.add(parent.replace('/', '.'));
                if (interfaces != null) for (String type : interfaces) parents.add(type.replace('/', '.'));
            }
            @Override public FieldVisitor visitField(int access, String name, String desc, String signature, Object value) {
                // Modifier's PUBLIC, PROTECTED and STATIC values equal the class file access
                // flags, so they can test ASM's access value. Fields show static and their type
                // but not their visibility. Returning null skips field annotations.
                if ((access & (Modifier.PUBLIC | Modifier.PROTECTED)) != 0) members.add(new ApiMember(name, ((access & Modifier.STATIC) != 0 ? "static " : "") + Type.getType(desc).getClassName() + " " + name + (signature == null ? "" : " [generic " + signature + "]")));
                return null;
            }
            @Override public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
                // Constructors come through as <init> and print as void <init>(...), which
                // describe keeps only for the requested class.
                if ((access & (Modifier.PUBLIC | Modifier.PROTECTED)) != 0) members.add(new ApiMember(name, ((access & Modifier.PROTECTED) != 0 ? "protected " : "public ") + ((access & Modifier.STATIC) != 0 ? "static " : "") + Type.getReturnType(desc).getClassName() + " " + name + "(" + java.util.Arrays.stream(Type.getArgumentTypes(desc)).map(Type::getClassName).collect(Collectors.joining(", ")) + ")" + (signature == null ? "" : " [generic " + signature + "]")));
                return null;
            }
        }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        // The lists are copied, so cached entries cannot change afterwards.
        ClassApi result = new ClassApi(header.toString(), List.copyOf(parents), List.copyOf(members));
        if (API_CACHE.size() < 256) API_CACHE.put(className, result);
        return result;
    }

    /** Core data types that game code may read; ScriptProgram.checked stays closed. */
    private static boolean readableData(String owner, String method) {
        // Nested types are judged by their outer class, so dev/drasafen/core/Discovery$Inner
        // counts as Discovery.
        String type = owner.contains("$") ? owner.substring(0, owner.indexOf('$')) : owner;
        return Set.of("dev/drasafen/core/Discovery", "dev/drasafen/core/VisualDesign",
                        "dev/drasafen/core/ItemTraits", "dev/drasafen/core/BlockTraits",
                        "dev/drasafen/core/EquipmentStats", "dev/drasafen/core/ScriptProgram")
                .contains(type) && (!type.equals("dev/drasafen/core/ScriptProgram") || !method.equals("checked"));
    }

    /**
     * Throws when the owner names a denied capability and returns normally otherwise, so unlisted
     * owners such as java/lang/String pass. && binds tighter than ||. System is denied except
     * arraycopy, currentTimeMillis and nanoTime. java/lang/invoke is denied except the two
     * factories javac uses for lambdas and string concatenation. Core and runtime packages are
     * denied except the listed types. Client classes are allowed only for visual code.
     */
    private static void allowed(String owner, String method, boolean visual) {
        if (owner.startsWith("java/io/") || owner.startsWith("java/nio/file/")
                || owner.startsWith("dev/drasafen/patch/")
                || owner.startsWith("net/bytebuddy/")
                || owner.startsWith("java/net/")
                || owner.startsWith("java/lang/reflect/")
                || owner.startsWith("javax/") || owner.startsWith("sun/") || owner.startsWith("com/sun/")
                || owner.startsWith("java/nio/channels/") || owner.startsWith("java/util/logging/")
                || owner.startsWith("java/util/prefs/") || owner.startsWith("java/lang/instrument/")
                || owner.startsWith("java/lang/foreign/")
                || owner.startsWith("jdk/") || owner.startsWith("net/fabricmc/loader/")
                || !visual && owner.startsWith("net/minecraft/client/")
                || owner.startsWith("java/util/concurrent/")
                || Set.of("java/lang/Runtime", "java/lang/ProcessBuilder", "java/lang/ProcessHandle", "java/lang/Thread",
                        "java/lang/ClassLoader", "java/lang/Class", "java/util/Timer", "java/util/Formatter").contains(owner)
                || owner.equals("java/lang/System")
                && !Set.of("arraycopy", "currentTimeMillis", "nanoTime").contains(method)
                || owner.startsWith("java/lang/invoke/")
                && !Set.of("java/lang/invoke/LambdaMetafactory", "java/lang/invoke/StringConcatFactory").contains(owner)
                || owner.startsWith("dev/drasafen/core/") && !readableData(owner, method)
                || owner.startsWith("dev/drasafen/runtime/")
                && !Set.of(
                        "dev/drasafen/runtime/BehaviorContext",
                        "dev/drasafen/runtime/Panel",
                        "dev/drasafen/runtime/Panel$Widget",
                        "dev/drasafen/runtime/DiscoveryBehavior",
                        "dev/drasafen/runtime/VisualBehavior",
                        "dev/drasafen/runtime/VisualContext",
                        "dev/drasafen/runtime/VisualCanvas",
                        "dev/drasafen/runtime/WorldBehavior",
                        "dev/drasafen/runtime/WorldContext",
                        "dev/drasafen/runtime/Access").contains(owner))
            throw new IllegalArgumentException("Game code cannot use host capability " + owner.replace('/', '.'));
    }

    // Adds a budget check at method entry and before every branch, and rejects
    // references to host capabilities, class loaders, native or synchronized methods and locks.
    private static byte[] instrument(byte[] bytes, boolean visual) {
        ClassReader reader = new ClassReader(bytes);
        // COMPUTE_MAXS recomputes max stack and locals but not frames. The inserted call takes and
        // returns nothing, so the existing stack map frames, which reading with flags 0 keeps,
        // stay valid.
        ClassWriter out = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        reader.accept(new ClassVisitor(Opcodes.ASM9, out) {
            @Override public void visit(int version, int access, String name, String signature, String parent, String[] interfaces) {
                // A class loader of any kind could define classes that skip these checks.
                try { if (parent != null && ClassLoader.class.isAssignableFrom(Class.forName(parent.replace('/', '.'), false, JavaPrograms.class.getClassLoader())))
                    throw new IllegalArgumentException("Game code cannot use host capability " + parent.replace('/', '.')); }
                catch (ClassNotFoundException | LinkageError ignored) {}
                super.visit(version, access, name, signature, parent, interfaces);
            }
            @Override public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
                // A synchronized method would take a lock, like the MONITORENTER rejected below; a
                // native method has no bytecode to check.
                if ((access & (Opcodes.ACC_NATIVE | Opcodes.ACC_SYNCHRONIZED)) != 0)
                    throw new IllegalArgumentException("Native and synchronized methods are not game callbacks");
                return new MethodVisitor(Opcodes.ASM9, super.visitMethod(access, name, desc, signature, exceptions)) {
                    // check takes no arguments and returns nothing, so it can be inserted anywhere
                    // without changing the operand stack.
                    void guard() { super.visitMethodInsn(Opcodes.INVOKESTATIC, "dev/drasafen/runtime/RuntimeBudget", "check", "()V", false); }
                    // Checking at method entry and before every jump or switch means each loop
                    // iteration, which needs a branch, and each call, including recursion, reaches
                    // the budget check.
                    @Override public void visitCode() { super.visitCode(); guard(); }
                    @Override public void visitJumpInsn(int op, Label target) { guard(); super.visitJumpInsn(op, target); }
                    @Override public void visitTableSwitchInsn(int min, int max, Label dflt, Label... labels) { guard(); super.visitTableSwitchInsn(min, max, dflt, labels); }
                    @Override public void visitLookupSwitchInsn(Label dflt, int[] keys, Label[] labels) { guard(); super.visitLookupSwitchInsn(dflt, keys, labels); }
                    // Every call site's owner is checked, including calls to the program's own
                    // classes, which fall outside the denied prefixes.
                    @Override public void visitMethodInsn(int opcode, String owner, String method, String descriptor, boolean itf) {
                        allowed(owner, method, visual);
                        super.visitMethodInsn(opcode, owner, method, descriptor, itf);
                    }
                    // Field access is checked the same way, with the field name passed in the
                    // method slot.
                    @Override public void visitFieldInsn(int opcode, String owner, String field, String descriptor) { allowed(owner, field, visual); super.visitFieldInsn(opcode, owner, field, descriptor); }
                    @Override public void visitTypeInsn(int opcode, String type) {
                        // Arrays of Class are permitted; every other type reference is checked.
                        if (opcode != Opcodes.ANEWARRAY || !type.equals("java/lang/Class")) allowed(type, "", visual);
                        super.visitTypeInsn(opcode, type);
                    }
                    // The bootstrap behind a lambda or string concatenation is checked, and so is
                    // every method handle passed to it, so a method reference to a denied method
                    // is rejected too.
                    @Override public void visitInvokeDynamicInsn(String name, String descriptor, Handle bootstrap, Object... arguments) {
                        allowed(bootstrap.getOwner(), bootstrap.getName(), visual);
                        for (Object argument : arguments) if (argument instanceof Handle h) allowed(h.getOwner(), h.getName(), visual);
                        super.visitInvokeDynamicInsn(name, descriptor, bootstrap, arguments);
                    }
                    @Override public void visitInsn(int opcode) {
                        // MONITORENTER is what a synchronized block compiles to.
                        if (opcode == Opcodes.MONITORENTER) throw new IllegalArgumentException("Locks are not allowed inside game callbacks");
                        super.visitInsn(opcode);
                    }
                };
            }
        }, 0);
        // Any exception thrown above aborts the whole class; compile passes it on, so the future
        // fails and no module is written.
        return out.toByteArray();
    }
    /**
     * Only static members are used, so no instance is ever created.
     */
    private JavaPrograms() {}
}
