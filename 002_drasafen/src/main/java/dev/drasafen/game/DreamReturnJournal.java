/*
 * Captures a player's position, game mode, abilities, vitals, effects and hotbar slot into a Saved
 * record. It stores that record as one JSON journal per owner UUID under the world's
 * drasafen/dream-returns directory and can apply it back to the player later. capture and atBody
 * build records, write persists them through a temp file and an atomic move, and load or loadFor
 * read them back. delete does not remove a journal directly: it first writes a durable '.returned'
 * marker holding the wish id, and clearCompleted then removes both files, so a crash between the
 * steps still reads as completed. The file methods share the class lock, and validate runs on
 * every record that is built, written, read or restored.
 */
package dev.drasafen.game;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.lang.reflect.RecordComponent;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.class_1293;
import net.minecraft.class_1309;
import net.minecraft.class_1656;
import net.minecraft.class_1702;
import net.minecraft.class_1934;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2509;
import net.minecraft.class_2520;
import net.minecraft.class_2522;
import net.minecraft.class_2735;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5218;
import net.minecraft.class_5321;
import net.minecraft.class_6903;
import net.minecraft.class_7924;
import net.minecraft.server.MinecraftServer;

public final class DreamReturnJournal {
  private static final Gson JSON = new Gson();
  /**
   * Written as the schemaVersion key; read rejects a journal carrying any other value.
   */
  private static final int VERSION = 1;
  /**
   * 1 << 20 is 1,048,576 bytes, enforced both on the encoded bytes in write and on the file size
   * in read.
   */
  private static final int MAX_FILE_BYTES = 1 << 20;
  /** Upper bound on the length of the serialized effects NBT. */
  private static final int MAX_EFFECT_CHARS = 1 << 18;

  /**
   * Component names double as JSON keys through Gson and as the FIELDS whitelist, so adding or
   * renaming a component changes the file format and makes existing journals fail read.
   */
  public record Saved(
      UUID owner,
      UUID wishId,
      String dimension,
      double x,
      double y,
      double z,
      float yaw,
      float pitch,
      String gameMode,
      boolean allowFly,
      boolean flying,
      boolean invulnerable,
      boolean allowModifyWorld,
      float flySpeed,
      float walkSpeed,
      boolean noGravity,
      float health,
      float absorption,
      int foodLevel,
      float saturation,
      float exhaustion,
      int air,
      int fireTicks,
      int frozenTicks,
      String effectsNbt,
      int selectedSlot) {}

  /** Captures the player's body state so it can be restored after the dream. */
  public static Saved capture(class_3222 player, UUID wishId) {
    // Checked before any state is read, so capture never runs off the server thread.
    requireServer(player);
    Objects.requireNonNull(wishId, "wishId");
    if (!player.method_5805())
      throw new IllegalStateException("Cannot enter a dream with a dead body");
    // Same 256 limit that restore enforces, so a snapshot restore would reject fails here instead.
    if (player.method_6026().size() > 256)
      throw new IllegalStateException("Too many effects to journal safely");
    class_1656 abilities = player.method_31549();
    class_1702 food = player.method_7344();
    Saved saved =
        new Saved(
            player.method_5667(),
            wishId,
            player.method_37908().method_27983().method_29177().toString(),
            player.method_23317(),
            player.method_23318(),
            player.method_23321(),
            player.method_36454(),
            player.method_36455(),
            player.field_13974.method_14257().method_8381(),
            abilities.field_7478,
            abilities.field_7479,
            abilities.field_7480,
            abilities.field_7476,
            abilities.method_7252(),
            abilities.method_7253(),
            player.method_5740(),
            player.method_6032(),
            player.method_6067(),
            food.method_7586(),
            food.method_7589(),
            exhaustion(food),
            player.method_5669(),
            player.method_20802(),
            player.method_32312(),
            effects(player),
            player.method_31548().field_7545);
    // An out-of-range value, such as a pitch of 91, fails at capture rather than surfacing later
    // in write or restore.
    validate(saved);
    return saved;
  }

  public static synchronized void write(MinecraftServer server, Saved saved) throws IOException {
    validate(saved);
    Path dir = directory(server, true);
    Path target = dir.resolve(saved.owner() + ".json");
    // A leftover marker would make clearCompleted either delete a new journal that shares its wish
    // id or throw on one that differs, so writing waits until the marker is cleared.
    if (Files.exists(
        dir.resolve(saved.owner() + ".returned"), LinkOption.NOFOLLOW_LINKS))
      throw new IOException("Clean up the completed return before starting another dream");
    // Record equality compares every component, including the effects string, so repeating an
    // identical write only re-syncs the directory, while any differing snapshot is refused.
    if (Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
      Saved existing = read(target, saved.owner());
      if (!existing.equals(saved))
        throw new IOException(
            "An unresolved dream return already exists for " + saved.owner());
      forceDirectory(dir);
      return;
    }
    // The only extra key next to the record components, and read accepts exactly this one.
    JsonObject json = JSON.toJsonTree(saved).getAsJsonObject();
    json.addProperty("schemaVersion", VERSION);
    byte[] bytes = (JSON.toJson(json) + "\n").getBytes(StandardCharsets.UTF_8);
    if (bytes.length > MAX_FILE_BYTES) throw new IOException("Dream return journal exceeds size limit");
    // The temp file sits in the same directory, so the atomic move stays on one filesystem.
    Path temp = Files.createTempFile(dir, saved.owner() + "-", ".tmp");
    try {
      try (FileChannel out =
          FileChannel.open(
              temp, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING)) {
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        while (buffer.hasRemaining()) out.write(buffer);
        // The contents are flushed before the rename, so the renamed journal is never empty or
        // partial on disk.
        out.force(true);
      }
      // There is no REPLACE_EXISTING here; readers see either no journal or the complete one.
      Files.move(temp, target, StandardCopyOption.ATOMIC_MOVE);
      // Syncing the directory persists the rename itself.
      forceDirectory(dir);
    } finally {
      // After a successful move this finds nothing to delete; after a failure it removes the
      // partial temp file.
      Files.deleteIfExists(temp);
    }
  }

  public static synchronized Map<UUID, Saved> load(MinecraftServer server) throws IOException {
    Path dir = directory(server, false);
    if (!Files.exists(dir, LinkOption.NOFOLLOW_LINKS)) return Map.of();
    Map<UUID, Saved> out = new HashMap<>();
    long total = 0;
    try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir, "*.json")) {
      for (Path path : stream) {
        // Caps the number of accepted journals at 4096 before another is parsed.
        if (out.size() >= 4096) throw new IOException("Too many dream return journals");
        String name = path.getFileName().toString();
        UUID owner;
        try {
          // The *.json glob guarantees the suffix, so dropping the last 5 characters leaves the
          // UUID text.
          owner = UUID.fromString(name.substring(0, name.length() - 5));
        } catch (RuntimeException e) {
          throw new IOException("Invalid dream return filename: " + name, e);
        }
        // Requires the canonical lowercase form: "1-1-1-1-1" or uppercase hex parses but differs
        // from owner.toString(), so it is rejected.
        if (!name.equals(owner + ".json"))
          throw new IOException("Noncanonical dream return owner filename: " + name);
        // A marker means the return finished, so clearCompleted deletes both files and the owner
        // never reaches the map.
        if (clearCompleted(dir, owner)) continue;
        Saved saved = read(path, owner);
        total += Files.size(path);
        // The running total counts only journals actually read and is capped at 16 MiB, or
        // 16,777,216 bytes.
        if (total > 16L << 20)
          throw new IOException("Dream return journal total exceeds size limit");
        if (out.put(owner, saved) != null)
          throw new IOException("Duplicate dream return owner: " + owner);
      }
    }
    // The map returned to callers cannot be modified.
    return Map.copyOf(out);
  }

  public static synchronized Optional<Saved> loadFor(MinecraftServer server, UUID owner)
      throws IOException {
    Objects.requireNonNull(owner, "owner");
    Path dir = directory(server, false);
    // When the directory does not exist, the resolved path holds no marker, so clearCompleted
    // returns false and the exists check below yields empty.
    if (clearCompleted(dir, owner)) return Optional.empty();
    Path path = dir.resolve(owner + ".json");
    if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) return Optional.empty();
    return Optional.of(read(path, owner));
  }

  /** Restores a captured body; returns false when its dimension no longer exists. */
  public static boolean restore(class_3222 player, Saved saved) {
    requireServer(player);
    validate(saved);
    if (!player.method_5667().equals(saved.owner()))
      throw new IllegalArgumentException("Dream return owner does not match player");
    class_3218 world =
        player
            .method_37908()
            .method_8503()
            .method_3847(class_5321.method_29179(class_7924.field_41223, class_2960.method_60654(saved.dimension())));
    // Returns before touching the player, so the journal stays usable.
    if (world == null) return false;
    List<class_1293> desiredEffects;
    try {
      // Reverses effects(): the text is parsed as a compound, and its "effects" list is decoded
      // with registry-aware ops from the player.
      class_2487 root = class_2522.method_10718(saved.effectsNbt());
      class_2520 encoded = root.method_10580("effects");
      if (encoded == null) throw new IllegalArgumentException("Missing saved effects list");
      desiredEffects =
          class_1293.field_48821
              .listOf()
              .parse(class_6903.method_46632(class_2509.field_11560, player.method_56673()), encoded)
              .getOrThrow();
    } catch (Exception e) {
      throw new IllegalStateException("Cannot decode saved dream body effects", e);
    }
    if (desiredEffects.size() > 256)
      throw new IllegalArgumentException("Too many saved effects");
    // Every effect is checked for a duplicate type and for acceptance before the teleport, so
    // these failures leave the player unchanged.
    Set<Object> effectTypes = new HashSet<>();
    for (class_1293 effect : desiredEffects)
      if (!effectTypes.add(effect.method_5579()) || !player.method_6049(effect))
        throw new IllegalArgumentException("Duplicate or unsupported saved effect");
    // From here on the player is modified, so a later throw leaves a partial restore while the
    // journal remains for another attempt.
    player.method_48105(world, saved.x(), saved.y(), saved.z(), Set.of(), saved.yaw(), saved.pitch());
    // validate already ensured this name parses to a game mode.
    player.method_7336(class_1934.method_8378(saved.gameMode(), null));
    player.method_6012();
    for (class_1293 effect : desiredEffects)
      if (!player.method_6092(effect))
        throw new IllegalStateException("Saved status effect was rejected during restoration");
    class_1656 abilities = player.method_31549();
    abilities.field_7478 = saved.allowFly();
    abilities.field_7479 = saved.flying();
    abilities.field_7480 = saved.invulnerable();
    abilities.field_7476 = saved.allowModifyWorld();
    abilities.method_7248(saved.flySpeed());
    abilities.method_7250(saved.walkSpeed());
    player.method_5875(saved.noGravity());
    player.method_6033(saved.health());
    player.method_6073(saved.absorption());
    // Reading the values back detects clamping: a saved health of 30 against a maximum of 20 reads
    // back as 20, a difference of 10 above .001, so this throws.
    if (Math.abs(player.method_6032() - saved.health()) > .001F
        || Math.abs(player.method_6067() - saved.absorption()) > .001F)
      throw new IllegalStateException("Saved dream body health was clamped; retain the return journal");
    class_1702 food = player.method_7344();
    food.method_7580(saved.foodLevel());
    food.method_7581(saved.saturation());
    // Exhaustion is written through a food-state compound, see the setter below.
    exhaustion(food, saved.exhaustion());
    player.method_5855(saved.air());
    player.method_20803(saved.fireTicks());
    player.method_32317(saved.frozenTicks());
    player.method_18799(class_243.field_1353);
    player.field_6017 = 0;
    Compat.selectSlot(player, saved.selectedSlot());
    player.method_7355();
    player.field_13987.method_14364(new class_2735(saved.selectedSlot()));
    player.method_31548().method_5431();
    player.field_7498.method_34252();
    // The second handler is synced only when it is a different object from the first, which avoids
    // syncing the same one twice.
    if (player.field_7512 != player.field_7498) player.field_7512.method_34252();
    return true;
  }

  /** Moves the snapshot to the dream body's position and state while that body still exists. */
  static Saved atBody(Saved saved, DreamBody body) {
    // With no body, or one already removed, the original snapshot stands unchanged.
    if (body == null || body.method_31481()) return saved;
    // Position, dimension, absorption, air, fire and frozen ticks and effects come from the body,
    // and health is capped at the owner's method_6063 value. Rotation, game mode, abilities,
    // speeds, gravity, food and slot keep their captured values.
    Saved returned =
        new Saved(
            saved.owner(),
            saved.wishId(),
            body.method_37908().method_27983().method_29177().toString(),
            body.method_23317(),
            body.method_23318(),
            body.method_23321(),
            saved.yaw(),
            saved.pitch(),
            saved.gameMode(),
            saved.allowFly(),
            saved.flying(),
            saved.invulnerable(),
            saved.allowModifyWorld(),
            saved.flySpeed(),
            saved.walkSpeed(),
            saved.noGravity(),
            Math.min(body.method_6032(), body.owner().method_6063()),
            body.method_6067(),
            saved.foodLevel(),
            saved.saturation(),
            saved.exhaustion(),
            body.method_5669(),
            body.method_20802(),
            body.method_32312(),
            effects(body),
            saved.selectedSlot());
    // A body at 0 health fails here, since validate requires health of at least Float.MIN_VALUE.
    validate(returned);
    return returned;
  }

  /**
   * Produces a {effects:[...]} compound string, the same key restore reads back.
   */
  private static String effects(class_1309 entity) {
    class_2520 encoded =
        class_1293.field_48821
            .listOf()
            .encodeStart(
                class_6903.method_46632(class_2509.field_11560, entity.method_56673()),
                List.copyOf(entity.method_6026()))
            .getOrThrow();
    class_2487 root = new class_2487();
    root.method_10566("effects", encoded);
    return root.toString();
  }

  public static synchronized void delete(MinecraftServer server, UUID owner) throws IOException {
    Objects.requireNonNull(owner, "owner");
    Path dir = directory(server, false);
    if (!Files.exists(dir, LinkOption.NOFOLLOW_LINKS)) return;
    Path path = dir.resolve(owner + ".json");
    // With no journal, any stray marker is still cleared.
    if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
      clearCompleted(dir, owner);
      return;
    }
    // Reading validates the journal and supplies the wish id; a corrupt journal throws here and
    // stays in place.
    Saved saved = read(path, owner);
    Path marker = dir.resolve(owner + ".returned");
    Path temp = Files.createTempFile(dir, owner + "-returned-", ".tmp");
    try {
      try (FileChannel channel =
          FileChannel.open(
              temp, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING)) {
        ByteBuffer data = StandardCharsets.UTF_8.encode(saved.wishId().toString());
        while (data.hasRemaining()) channel.write(data);
        channel.force(true);
      }
      // REPLACE_EXISTING overwrites an older marker for the same owner.
      Files.move(temp, marker, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
      forceDirectory(dir);
    } finally {
      Files.deleteIfExists(temp);
    }
    // The marker is durable at this point; if the process stops before cleanup, the next load,
    // loadFor or delete finishes it.
    clearCompleted(dir, owner);
  }

  private static boolean clearCompleted(Path dir, UUID owner) throws IOException {
    Path marker = dir.resolve(owner + ".returned");
    if (!Files.exists(marker, LinkOption.NOFOLLOW_LINKS)) return false;
    // 36 is the length of a canonical UUID string, which is exactly what delete writes.
    if (!Files.isRegularFile(marker, LinkOption.NOFOLLOW_LINKS)
        || Files.size(marker) != 36)
      throw new IOException("Invalid completed dream return marker");
    UUID wish;
    try {
      wish = UUID.fromString(Files.readString(marker));
    } catch (IllegalArgumentException e) {
      throw new IOException("Invalid completed dream wish", e);
    }
    Path journal = dir.resolve(owner + ".json");
    // A marker naming another wish throws rather than deleting a different dream's journal.
    if (Files.exists(journal, LinkOption.NOFOLLOW_LINKS)
        && !read(journal, owner).wishId().equals(wish))
      throw new IOException("Completed dream marker does not match its return");
    // The journal goes first, so the marker survives until the journal is gone.
    if (Files.deleteIfExists(journal)) forceDirectory(dir);
    Files.delete(marker);
    forceDirectory(dir);
    return true;
  }

  private static Saved read(Path path, UUID expectedOwner) throws IOException {
    // Links, non-regular files and files over 1 MiB are rejected before anything is parsed.
    if (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS) || Files.size(path) > MAX_FILE_BYTES)
      throw new IOException("Invalid or oversized dream return: " + path.getFileName());
    try {
      JsonObject object =
          JsonParser.parseString(Files.readString(path, StandardCharsets.UTF_8)).getAsJsonObject();
      if (!object.has("schemaVersion") || object.get("schemaVersion").getAsInt() != VERSION)
        throw new IllegalArgumentException("Unsupported dream return schema");
      // The key set must equal FIELDS plus schemaVersion exactly, and a null value counts as
      // missing.
      for (String field : FIELDS)
        if (!object.has(field) || object.get(field).isJsonNull())
          throw new IllegalArgumentException("Missing saved body field: " + field);
      for (String field : object.keySet())
        if (!FIELDS.contains(field) && !field.equals("schemaVersion"))
          throw new IllegalArgumentException("Unknown saved body field: " + field);
      Saved saved = JSON.fromJson(object, Saved.class);
      validate(saved);
      if (!expectedOwner.equals(saved.owner()))
        throw new IllegalArgumentException("Saved owner differs from journal filename");
      return saved;
    } catch (RuntimeException e) {
      throw new IOException("Cannot read dream return " + path.getFileName(), e);
    }
  }

  /**
   * Built from the record's components, so it always tracks Saved.
   */
  private static final Set<String> FIELDS =
      Arrays.stream(Saved.class.getRecordComponents())
          .map(RecordComponent::getName)
          .collect(Collectors.toUnmodifiableSet());

  private static Path directory(MinecraftServer server, boolean create) throws IOException {
    // toRealPath resolves links in the world path, and each subdirectory below it is then checked
    // without following links.
    Path base = server.method_27050(class_5218.field_24188).toRealPath();
    Path path = base;
    for (String part : List.of("drasafen", "dream-returns")) {
      path = path.resolve(part);
      if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
        // Without create, the expected path is returned even though it does not exist, and callers
        // check existence themselves.
        if (!create) return base.resolve("drasafen/dream-returns");
        Files.createDirectory(path);
        // Syncs the parent so the new directory entry is durable.
        forceDirectory(path.getParent());
      }
      if (!Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS))
        throw new IOException("Dream journal directory cannot be a link or non-directory: " + path);
    }
    return path;
  }

  private static void forceDirectory(Path path) throws IOException {
    // Forcing a channel opened on the directory makes creations, renames and deletions inside it
    // durable.
    try (FileChannel channel = FileChannel.open(path, StandardOpenOption.READ)) {
      channel.force(true);
    }
  }

  private static void requireServer(class_3222 player) {
    Objects.requireNonNull(player, "player");
    if (player.method_37908().method_8503() == null
        || !player.method_37908().method_8503().method_18854())
      throw new IllegalStateException("Dream body capture/restore requires the server thread");
  }

  private static void validate(Saved saved) {
    Objects.requireNonNull(saved, "saved");
    Objects.requireNonNull(saved.owner(), "owner");
    Objects.requireNonNull(saved.wishId(), "wishId");
    // The dimension must be at most 256 characters and parse as an identifier.
    if (saved.dimension() == null
        || saved.dimension().length() > 256
        || class_2960.method_12829(saved.dimension()) == null)
      throw new IllegalArgumentException("Invalid saved dimension");
    number(saved.x(), -30_000_000, 30_000_000, "x");
    number(saved.z(), -30_000_000, 30_000_000, "z");
    number(saved.y(), -1_000_000, 1_000_000, "y");
    number(saved.yaw(), -1_000_000_000, 1_000_000_000, "yaw");
    number(saved.pitch(), -90, 90, "pitch");
    if (saved.gameMode() == null || class_1934.method_8378(saved.gameMode(), null) == null)
      throw new IllegalArgumentException("Invalid saved game mode");
    number(saved.flySpeed(), 0, 1_000, "fly speed");
    number(saved.walkSpeed(), 0, 1_000, "walk speed");
    // The Float.MIN_VALUE lower bound excludes zero and negative health.
    number(saved.health(), Float.MIN_VALUE, 1_000_000, "health");
    number(saved.absorption(), 0, 1_000_000, "absorption");
    number(saved.foodLevel(), 0, 20, "food");
    number(saved.saturation(), 0, 1_000_000, "saturation");
    number(saved.exhaustion(), 0, 1_000_000, "exhaustion");
    number(saved.air(), -1_000_000, 1_000_000, "air");
    number(saved.fireTicks(), -1_000_000, 1_000_000, "fire ticks");
    number(saved.frozenTicks(), 0, 1_000_000, "frozen ticks");
    // Slots 0 through 8, the hotbar range.
    number(saved.selectedSlot(), 0, 8, "selected slot");
    String encoded = saved.effectsNbt();
    if (encoded == null || encoded.isBlank() || encoded.length() > MAX_EFFECT_CHARS)
      throw new IllegalArgumentException("Invalid saved effects size");
    // Scans brackets outside quoted strings to limit nesting to 64 before restore parses the text.
    // For example, "{a:[1]}" peaks at depth 2 and ends at 0, and in "{'}'}" the quoted brace is
    // skipped.
    int depth = 0;
    char inString = 0;
    boolean escaped = false;
    for (int index = 0; index < encoded.length(); index++) {
      char character = encoded.charAt(index);
      if (inString != 0) {
        if (escaped) escaped = false;
        else if (character == '\\') escaped = true;
        else if (character == inString) inString = 0;
      } else if (character == '"' || character == '\'') inString = character;
      else if (character == '{' || character == '[') {
        depth++;
        if (depth > 64) throw new IllegalArgumentException("Saved effects nesting too deep");
      } else if (character == '}' || character == ']') {
        depth--;
        if (depth < 0) throw new IllegalArgumentException("Unbalanced saved effects");
      }
    }
    if (depth != 0 || inString != 0)
      throw new IllegalArgumentException("Unbalanced saved effects");
  }

  /**
   * Ints and floats widen to double here, so one check covers every type; NaN and the infinities
   * fail isFinite.
   */
  private static void number(double value, double minimum, double maximum, String name) {
    if (!Double.isFinite(value) || value < minimum || value > maximum)
      throw new IllegalArgumentException("Invalid saved " + name);
  }

  /**
   * The food state is serialized into a fresh compound and this single key is read from it.
   */
  private static float exhaustion(class_1702 food) {
    class_2487 state = new class_2487();
    food.method_7582(state);
    return state.method_10583("foodExhaustionLevel");
  }

  /**
   * The current state is serialized, the one key is overwritten and the compound is read back, so
   * the other food values keep their current values.
   */
  private static void exhaustion(class_1702 food, float value) {
    class_2487 state = new class_2487();
    food.method_7582(state);
    state.method_10548("foodExhaustionLevel", value);
    food.method_7584(state);
  }

  private DreamReturnJournal() {}
}
