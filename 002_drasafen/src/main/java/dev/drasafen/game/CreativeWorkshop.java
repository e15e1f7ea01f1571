/*
 * Player workshop commands that start background work on discoveries (imagining, revising,
 * improving, reloading and exporting) and apply the results on the server thread. Each long job is
 * a CompletableFuture from GameServices whose whenComplete hands control back through
 * server.execute before any player, inventory or shared map is touched. Two concurrent maps keyed
 * by player UUID limit the work: IMAGINING allows up to three imagine jobs at once, and PENDING
 * allows one revise, improve or reload job at a time, shared across those three commands. Finished
 * discoveries go to LivePrograms.publish, and then matching stacks the owner carries are
 * refreshed.
 */
package dev.drasafen.game;

import dev.drasafen.DrasaFen;
import dev.drasafen.core.Catalog;
import dev.drasafen.core.Discovery;
import dev.drasafen.core.ModelService;
import dev.drasafen.core.ScriptProgram;
import dev.drasafen.runtime.JavaPrograms;
import dev.drasafen.runtime.JavaRuntime;
import dev.drasafen.runtime.LivePrograms;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1799;
import net.minecraft.class_2168;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_5218;
import net.minecraft.server.MinecraftServer;

/** Workshop commands for generating, revising and maintaining discoveries. */
public final class CreativeWorkshop {
  /**
   * Owners with a revise, improve or reload job running. A false return from add is the busy
   * check, and every completion path removes the owner on the server thread, failures included.
   */
  private static final Set<UUID> PENDING = ConcurrentHashMap.newKeySet();
  /**
   * Number of running imagine jobs per owner. The entry is removed when its count would reach
   * zero, so an absent key means no jobs.
   */
  private static final Map<UUID, Integer> IMAGINING = new ConcurrentHashMap<>();

  /** Starts creating a new item from a concept and gives the completed item to its creator. */
  public static int imagine(class_3222 player, String concept) {
    if (!player.method_7337() || concept.isBlank()) {
      NativeApi.message(player, class_2561.method_43470("Use creative mode and describe what to create."), false);
      return 0;
    }
    // merge increments atomically and returns the new count. A fourth request sees 4, so the
    // increment is undone, the count stays at 3 and the request is refused.
    if (IMAGINING.merge(player.method_5667(), 1, Integer::sum) > 3) {
      IMAGINING.merge(player.method_5667(), -1, Integer::sum);
      NativeApi.message(
          player,
          class_2561.method_43470("Three designs are already being created. Wait for one to finish."),
          false);
      return 0;
    }
    // Concepts longer than 80 characters are echoed as their first 80 characters plus an ellipsis.
    NativeApi.message(
        player, class_2561.method_43470("Creating " + (concept.length() > 80 ? concept.substring(0, 80) + "…" : concept) + ": code, properties and artwork…"), false);
    MinecraftServer server = player.method_37908().method_8503();
    // The callback keeps the UUID rather than the player object and looks the player up again,
    // because they may have left before the job finishes.
    UUID owner = player.method_5667();
    // A throw before the future exists becomes its failure, so the slot is released below.
    CompletableFuture.completedFuture(server).thenCompose(sv -> GameServices.get(sv)
        .imagine(concept, ignored -> {}))
        .whenComplete(
            (result, error) ->
                server.execute(
                    () -> {
                      // Runs first on both success and failure. Returning null from
                      // computeIfPresent deletes the entry, so a count of 1 disappears instead of
                      // becoming 0.
                      IMAGINING.computeIfPresent(owner, (id, n) -> n <= 1 ? null : n - 1);
                      // When this lookup yields null, delivery and messages are skipped, but
                      // logging still happens.
                      class_3222 online = server.method_3760().method_14602(owner);
                      if (error != null) {
                        // Future failures usually arrive wrapped, for example in a
                        // CompletionException. The chain is therefore followed to its innermost
                        // cause so the message shows the real reason.
                        Throwable cause = error;
                        while (cause.getCause() != null) cause = cause.getCause();
                        DrasaFen.LOGGER.warn(
                            "Creative design failed: {}", cause.getMessage());
                        if (online != null)
                          NativeApi.message(
                              online,
                              class_2561.method_43470("Could not create: " + cause.getMessage()),
                              false);
                        return;
                      }
                      DrasaFen.LOGGER.info(
                          "Creative design {} completed in {}ms",
                          result.discovery().readableName(),
                          result.millis());
                      if (online != null) {
                        // The finished item is built from the discovery and given to the player
                        // through WishRitual.deliver, and the research record is then updated for
                        // that player.
                        WishRitual.deliver(
                            server,
                            online.method_5667(),
                            Stacks.create(result.discovery()),
                            "creation completed during dream");
                        ResearchState.get(server).discovered(online, result.discovery(), true);
                        // The tagline is read from effectReasons only when that map exists. A null
                        // or blank tagline ends the sentence with a period, and non-blank program
                        // instructions are appended after it.
                        String tagline =
                            result.discovery().effectReasons() == null
                                ? null
                                : result.discovery().effectReasons().get("tagline");
                        String ability =
                            result.discovery().program() == null
                                ? ""
                                : result.discovery().program().instructions();
                        // result.millis() / 1000 is integer division, so a job of 1999 ms is
                        // reported as 1s.
                        NativeApi.message(
                            online,
                            class_2561.method_43470(
                                result.discovery().readableName() + " created in " + result.millis() / 1000 + "s" + (tagline == null || tagline.isBlank() ? "." : ": " + tagline) + (ability.isBlank() ? "" : " " + ability)),
                            false);
                      }
                    }));
    // Returns 1 as soon as the job is queued. The outcome is reported later by message.
    return 1;
  }

  /** Completes the defining functionality of the held discovery. */
  public static int complete(class_3222 player) {
    // Holding nothing recognised or a block discovery sends the player to ModelRepair.block. Only
    // the robot family continues to revise, and every other family is refused.
    Discovery d = Stacks.definition(player.method_6047());
    if (d == null || d.family().equals("block")) return ModelRepair.block(player, true);
    if (!d.family().equals("robot")) {
      NativeApi.message(
          player,
          class_2561.method_43470(
              "Hold a discovered block, creature or vehicle to complete its defining functionality."),
          false);
      return 0;
    }
    // Delegates to revise with a fixed request, so it shares revise's PENDING gate and its
    // 1000-character limit. If this text grew past the limit, the command would always be refused.
    return revise(
        player,
        "Complete the ordinary defining functionality of this creature/vehicle from its identity and ingredients. Do not merely provide mounting and generic driving. Implement its actual propulsion, appropriate terrain constraints, resource use and interactions where its meaning requires them; biological creatures need appropriate autonomous behavior. Choose what belongs from the concept, not a fixed mechanic list. Preserve identity, appearance, saved resources and cargo. Controls must match code and use the correct movement units/sign. Do not claim actions you have not implemented.");
  }

  /** Updates a discovery's Java code from a player's behavior-change request. */
  public static int revise(class_3222 player, String request) {
    Discovery old = Stacks.definition(player.method_6047());
    // Invalid requests are refused before PENDING is touched, so a rejected command never occupies
    // the owner's slot.
    if (old == null || request.isBlank() || request.length() > 1000) {
      NativeApi.message(
          player,
          class_2561.method_43470(
              "Hold a discovery and use /ic revise <behavior change, up to 1000 characters>."),
          false);
      return 0;
    }
    if (!PENDING.add(player.method_5667())) {
      NativeApi.message(
          player, class_2561.method_43470("Your code is still being written."), false);
      return 0;
    }
    MinecraftServer server = player.method_37908().method_8503();
    UUID owner = player.method_5667();
    NativeApi.message(
        player, class_2561.method_43470("Writing Java behavior for " + old.readableName() + "…"), false);
    // Starting from an already completed future means an exception thrown by GameServices.get or
    // revise becomes a failed stage instead of escaping, so the callback still runs and releases
    // PENDING.
    CompletableFuture.completedFuture(server).thenCompose(sv -> GameServices.get(sv)
        .revise(old, request))
        .whenComplete(
            (updated, error) ->
                server.execute(
                    () -> {
                      // Released before any branch so that neither the error path nor the offline
                      // path can leave the owner blocked.
                      PENDING.remove(owner);
                      class_3222 online = server.method_3760().method_14602(owner);
                      if (error != null) {
                        Throwable cause = error;
                        while (cause.getCause() != null) cause = cause.getCause();
                        if (online != null)
                          NativeApi.message(
                              online, class_2561.method_43470("Code unchanged: " + cause.getMessage()), false);
                        return;
                      }
                      // Publishing happens even when the owner is offline. Only the inventory
                      // refresh below needs the owner online.
                      LivePrograms.publish(server, updated);
                      if (online == null) return;
                      // Only slots whose discovery id equals the updated id are passed to
                      // LivePrograms.item with the player's world. Stacks of other discoveries are
                      // left alone.
                      for (int i = 0; i < online.method_31548().method_5439(); i++) {
                        class_1799 stack = online.method_31548().method_5438(i);
                        Discovery d = Stacks.definition(stack);
                        if (d != null && d.id().equals(updated.id())) LivePrograms.item(stack, online.method_51469());
                      }
                      // Marks the inventory changed and updates the open menu once, after all
                      // slots are processed.
                      online.method_31548().method_5431();
                      online.field_7512.method_7623();
                      NativeApi.message(
                          online,
                          class_2561.method_43470(
                              "Java code updated. " + updated.program().instructions()
                                  + " Loaded copies update live and keep their saved resources. Previous source is backed up."),
                          false);
                    }));
    return 1;
  }

  /** Applies deliberate player feedback to improve or customize an already discovered item. */
  public static int improve(class_3222 player, String feedback) {
    Discovery old = Stacks.definition(player.method_6047());
    if (old == null || feedback == null || feedback.isBlank() || feedback.length() > 1000) {
      NativeApi.message(
          player,
          class_2561.method_43470(
              "Hold a discovery and use /ic improve <what to improve, up to 1000 characters>."),
          false);
      return 0;
    }
    if (!PENDING.add(player.method_5667())) {
      NativeApi.message(
          player,
          class_2561.method_43470("Your discovery is still being prepared."),
          false);
      return 0;
    }
    MinecraftServer server = player.method_37908().method_8503();
    UUID owner = player.method_5667();
    NativeApi.message(
        player, class_2561.method_43470("Improving " + old.readableName() + " from your feedback…"), false);
    // Unlike imagine and revise, this calls the service directly. A RuntimeException it throws
    // synchronously is caught below, and that handler must release PENDING itself because no
    // callback will run.
    CompletableFuture<Discovery> refinement;
    try {
      refinement = GameServices.get(server).improve(old, feedback);
    } catch (RuntimeException error) {
      PENDING.remove(owner);
      NativeApi.message(player, class_2561.method_43470("Discovery unchanged: " + error.getMessage()), false);
      return 0;
    }
    refinement.whenComplete(
        (updated, error) ->
            server.execute(
                () -> {
                  PENDING.remove(owner);
                  class_3222 online = server.method_3760().method_14602(owner);
                  if (error != null) {
                    Throwable cause = error;
                    while (cause.getCause() != null) cause = cause.getCause();
                    if (online != null)
                      NativeApi.message(
                          online, class_2561.method_43470("Discovery unchanged: " + cause.getMessage()), false);
                    return;
                  }
                  // Reject refinements that change the discovery's identity or native properties.
                    if (updated == null
                        || !old.id().equals(updated.id())
                        || !old.family().equals(updated.family())
                        || !old.shape().equals(updated.shape())
                        || !Objects.equals(old.stats(), updated.stats())
                        || !Objects.equals(old.traits(), updated.traits())) {
                    // If the result keeps the id but changes stats or traits, for example, it is
                    // logged and discarded. PENDING has already been released, and nothing is
                    // published.
                    DrasaFen.LOGGER.warn(
                        "Rejected refinement with changed identity or native properties for {}",
                        old.id());
                    if (online != null)
                      NativeApi.message(
                          online,
                          class_2561.method_43470(
                              "Improvement could not preserve this discovery's identity and native properties. Existing items kept."),
                          false);
                    return;
                  }
                  LivePrograms.publish(server, updated);
                  if (online == null) return;
                  // Counts every replaced inventory slot plus the cursor stack, if it matches. The
                  // count is reported to the player.
                  int refreshed = 0;
                  for (int i = 0; i < online.method_31548().method_5439(); i++) {
                    class_1799 stack = online.method_31548().method_5438(i);
                    Discovery d = Stacks.definition(stack);
                    if (d != null && d.id().equals(updated.id())) {
                      // A matching slot is replaced with a rebuilt stack rather than edited in
                      // place. improvedCopy carries the count, damage and saved state across.
                      online.method_31548().method_5447(i, improvedCopy(stack, updated));
                      refreshed++;
                    }
                  }
                  // The stack on the cursor is not in any inventory slot, so it is checked and
                  // replaced separately.
                  class_1799 cursor = online.field_7512.method_34255();
                  Discovery cursorDiscovery = Stacks.definition(cursor);
                  if (cursorDiscovery != null && cursorDiscovery.id().equals(updated.id())) {
                    online.field_7512.method_34254(improvedCopy(cursor, updated));
                    refreshed++;
                  }
                  online.method_31548().method_5431();
                  online.field_7512.method_7623();
                  String instructions =
                      updated.program() == null ? "" : updated.program().instructions();
                  NativeApi.message(
                      online,
                      class_2561.method_43470(
                          updated.readableName()
                              + " improved. "
                              + refreshed
                              + " inventory copies refreshed; saved state and wear retained."
                              + (instructions.isBlank() ? "" : " " + instructions)
                              + " Use /ic refresh on other copies."),
                      false);
                }));
    return 1;
  }

  /**
   * Builds a replacement stack for the updated discovery through Stacks.reclassified. It then
   * copies the old stack count, copies damage when both stacks are damageable, and removes
   * _ic_error from the script state.
   */
  private static class_1799 improvedCopy(class_1799 stack, Discovery updated) {
    class_1799 refreshed = Stacks.reclassified(stack, updated);
    refreshed.method_7939(stack.method_7947());
    // Damage is copied only when both the old and the new stack are damageable, so a result that
    // cannot take damage never receives a damage value.
    if (stack.method_7963() && refreshed.method_7963())
      refreshed.method_7974(stack.method_7919());
    // The state is read, edited and written back because removing the key from the read copy alone
    // is not enough to store the change. Without _ic_error, resume would report the behavior as
    // already active.
    class_2487 state = ScriptRuntime.state(refreshed);
    state.method_10551("_ic_error");
    ScriptRuntime.state(refreshed, state);
    return refreshed;
  }

  /** Exports a discovery's generated source files to the world folder without calling the model. */
  public static int source(class_3222 player) {
    Discovery d = Stacks.definition(player.method_6047());
    if (d == null || d.program() == null) {
      NativeApi.message(player, class_2561.method_43470("Hold an object with generated behavior."), false);
      return 0;
    }
    MinecraftServer server = player.method_37908().method_8503();
    // Programs with API version 2 are exported as <id>.java with a sibling <id>.client.java. Any
    // other version is written as <id>.lua.
    Path file =
        server.method_27050(class_5218.field_24188)
            .resolve("drasafen/program-sources")
            .resolve(d.id() + (d.program().apiVersion() == 2 ? ".java" : ".lua"));
    // inspect runs the supplier and yields a future of its result, so the file writes happen
    // inside that call rather than directly in the command.
    GameServices.get(server)
        .inspect(
            () -> {
              Catalog.atomicWrite(file, d.program().source());
              if (d.program().apiVersion() == 2)
                Catalog.atomicWrite(
                    file.resolveSibling(d.id() + ".client.java"),
                    d.program().clientSource() == null ? "" : d.program().clientSource());
              return file;
            })
        .whenComplete(
            (path, error) ->
                server.execute(
                    () -> {
                      // The original player object is used here instead of a fresh lookup, and the
                      // reply is skipped when method_14239 returns true. Only the file name is
                      // shown, not the full world path.
                      if (!player.method_14239())
                        NativeApi.message(
                            player,
                            class_2561.method_43470(
                                error == null
                                    ? "Saved generated source: drasafen/program-sources/"
                                        + file.getFileName()
                                    : "Could not save source"),
                            false);
                    }));
    return 1;
  }

  /**
   * Reloads edited exported Java source from the world folder. It never calls the model, so
   * repeated experiments preserve the object's identity, copies, and resources.
   */
  public static int reload(class_3222 player) {
    Discovery old = Stacks.definition(player.method_6047());
    // Only API version 2 programs qualify. The id becomes part of the file names, so it must be
    // exactly 64 lowercase hexadecimal characters.
    if (old == null || old.program() == null || old.program().apiVersion() != 2 || !old.id().matches("[a-f0-9]{64}")) {
      NativeApi.message(player, class_2561.method_43470("Hold a discovery with Java code. /ic script exports its source before editing."), false);
      return 0;
    }
    if (!PENDING.add(player.method_5667())) {
      NativeApi.message(player, class_2561.method_43470("Your code is still being prepared."), false); return 0;
    }
    MinecraftServer server = player.method_37908().method_8503();
    // The start time is taken when the command runs, so the reported time covers the whole job,
    // including the file reads and catalog replacement.
    UUID owner = player.method_5667(); long started = System.nanoTime();
    Path directory = server.method_27050(class_5218.field_24188).resolve("drasafen/program-sources");
    CompletableFuture.completedFuture(server).thenCompose(sv -> GameServices.get(sv).background(() -> {
      Path source = directory.resolve(old.id() + ".java");
      Path client = directory.resolve(old.id() + ".client.java");
      // Throwing inside background fails the future. A missing source file, or either file larger
      // than 256,000 bytes, is then reported as Code unchanged, and PENDING is released in the
      // callback.
      if (!Files.isRegularFile(source) || Files.size(source) > 256_000
          || Files.exists(client) && Files.size(client) > 256_000)
        throw new IllegalArgumentException("Export with /ic script, then edit the source files.");
      // When no client file exists, the existing client source is kept. A blank or null result is
      // stored as no client source.
      String visual = Files.exists(client) ? Files.readString(client) : old.program().clientSource();
      // Only the two sources come from disk. Instructions, scale and seat are taken from the old
      // program, and checked() validates the new program before it is authorized.
      ScriptProgram p = new ScriptProgram(2, Files.readString(source), old.program().instructions(),
          old.program().scale(), old.program().seat(), visual == null || visual.isBlank() ? null : visual).checked();
      // The edited sources are compiled and authorized here, so the runtime accepts them.
      JavaPrograms.author(p.source()); JavaPrograms.authorVisual(p.clientSource());
      // The catalog swaps in the new program under the old discovery, and the resulting updated
      // discovery is what gets published in the callback.
      return GameServices.get(server).catalog.replaceProgram(old, p);
    })).whenComplete((updated, error) -> server.execute(() -> {
      PENDING.remove(owner); class_3222 online = server.method_3760().method_14602(owner);
      if (error != null) { Throwable reason = error; while (reason.getCause() != null) reason = reason.getCause();
        if (online != null) NativeApi.message(online, class_2561.method_43470("Code unchanged: " + reason.getMessage()), false); return; }
      LivePrograms.publish(server, updated);
      if (online != null) {
        // Unlike revise, every inventory stack is passed to LivePrograms.item, not only those
        // whose id matches.
        for (int i = 0; i < online.method_31548().method_5439(); i++)
          LivePrograms.item(online.method_31548().method_5438(i), online.method_51469());
        online.method_31548().method_5431(); online.field_7512.method_7623();
        // Nanoseconds are converted with integer division, so 2,499,999 ns is shown as 2 ms.
        NativeApi.message(online, class_2561.method_43470("Code reloaded in " + (System.nanoTime()-started)/1_000_000 + " ms. State retained; no API request."), false);
      }
    }));
    return 1;
  }

  /**
   * Writes ModelService.promptDump to drasafen/prompts/system-prompt.txt in the world folder
   * through inspect. The result is reported to the command source, and a failure is shown using
   * the exception's string form.
   */
  public static int prompt(class_2168 source) {
    MinecraftServer server = source.method_9211();
    Path file =
        server
            .method_27050(class_5218.field_24188)
            .resolve("drasafen/prompts/system-prompt.txt");
    GameServices.get(server)
        .inspect(
            () -> {
              Catalog.atomicWrite(file, ModelService.promptDump());
              return file;
            })
        .whenComplete(
            (path, error) ->
                server.execute(
                    () ->
                        source.method_9226(
                            () ->
                                class_2561.method_43470(
                                    error == null
                                        ? "Prompt written: " + path
                                        : "Prompt not written: " + error),
                            false)));
    return 1;
  }

  public static int setup(class_3222 player) {
    MinecraftServer server = player.method_37908().method_8503();
    // A null server skips both checks, so the setup message is still sent. Otherwise, method_3816
    // returning true or method_19466 returning false leads to the refusal.
    if (server != null
        && (server.method_3816() || !server.method_19466(player.method_7334()))) {
      NativeApi.message(
          player,
          class_2561.method_43470(
              "On this server the owner chooses the AI provider, key and model in config/drasafen-openai.json."),
          false);
      return 0;
    }
    // The client is sent an ai_setup message with an empty JSON object.
    Network.send(player, "ai_setup", "{}");
    return 1;
  }

  /**
   * Re-enables the held stack's generated behavior by removing _ic_error, calling
   * JavaRuntime.reset and storing the edited state. A stack without that key is reported as
   * already active and left untouched.
   */
  public static int resume(class_3222 player) {
    class_1799 stack = player.method_6047();
    Discovery d = Stacks.definition(stack);
    if (d == null || d.program() == null) {
      NativeApi.message(player, class_2561.method_43470("Hold an object with generated behavior."), false);
      return 0;
    }
    class_2487 state = ScriptRuntime.state(stack);
    if (!state.method_10545("_ic_error")) {
      NativeApi.message(player, class_2561.method_43470("This object's behavior is already active."), false);
      return 0;
    }
    state.method_10551("_ic_error");
    JavaRuntime.reset(stack);
    ScriptRuntime.state(stack, state);
    NativeApi.message(
        player, class_2561.method_43470("Behavior re-enabled. The saved code and resources are unchanged."), false);
    return 1;
  }

  private CreativeWorkshop() {}
}
