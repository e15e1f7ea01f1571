/*
 * Keeps one ModelService per running server, created lazily on the first get from drasafen.json in
 * the config directory, with a catalog and a generation log under the world's drasafen directory.
 * close clears that server's live programs, then removes and closes its service.
 */
package dev.drasafen.game;

import dev.drasafen.core.Catalog;
import dev.drasafen.core.ModelService;
import dev.drasafen.runtime.LivePrograms;

import java.nio.file.Path;
import java.util.IdentityHashMap;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_5218;
import net.minecraft.server.MinecraftServer;

/** Server-owned model service registry. */
public final class GameServices {
  /**
   * Keyed by reference identity, so each server object gets its own entry.
   */
  private static final Map<MinecraftServer, ModelService> SERVICES = new IdentityHashMap<>();

  /**
   * Synchronized so concurrent first calls create only one service per server.
   */
  public static synchronized ModelService get(MinecraftServer server) {
    return SERVICES.computeIfAbsent(
        server,
        s -> {
          try {
            ModelService.Config cfg =
                ModelService.Config.load(
                    FabricLoader.getInstance()
                        .getConfigDir()
                        .resolve("drasafen.json"));
            Path root = s.method_27050(class_5218.field_24188).resolve("drasafen");
            return new ModelService(
                cfg,
                new Catalog(root, cfg.catalogCache),
                root.resolve("generation.log"),
                FabricLoader.getInstance().getConfigDir());
          } catch (Exception e) {
            // computeIfAbsent stores nothing when the function throws, so a later get retries.
            throw new IllegalStateException("Cannot open Infinite Crafter catalog", e);
          }
        });
  }

  public static synchronized void close(MinecraftServer server) {
    LivePrograms.clear(server);
    // Removing the entry means a later get builds a fresh service.
    ModelService service = SERVICES.remove(server);
    if (service != null) service.close();
  }
}
