/*
 * Shows an overlay while the player's world matches DREAM_WORLD and turns G and R presses into
 * wake and next-trial requests. receive parses a JSON packet into the shared static state and
 * stamps receivedAt. tick resets everything outside the dream, stamps enteredAt on the first dream
 * tick, and sends at most one request per key press via Keys. render draws fading entry edges, a
 * pulsing danger border and a panel from the current state, or from a placeholder until one
 * arrives.
 */
package dev.drasafen.client;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.drasafen.game.Network;

import java.util.List;
import java.util.Locale;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3675;
import net.minecraft.class_5481;

import org.lwjgl.glfw.GLFW;

/** Dream world HUD overlay plus the wake / next-trial key input. */
public final class DreamHud {
  private static final String DREAM_WORLD = "drasafen:dream";
  /**
   * The entry fade lasts 800,000,000 ns, which is 0.8 s; after that entryEdges draws nothing.
   */
  private static final long ENTRY_NANOS = 800_000_000L;
  private static final Keys KEYS = new Keys();
  /**
   * Null means no packet yet or the last packet was inactive, so render falls back to
   * State.waiting().
   */
  private static State state;
  /**
   * render adds the time since this stamp to elapsedSeconds, so the clock keeps running between
   * packets.
   */
  private static long receivedAt;
  /**
   * Zero means no entry fade; tick sets it on the first tick inside the dream.
   */
  private static long enteredAt;
  private static boolean wasInDream;

  public static void receive(String json) {
    // A parse failure keeps the previous state and timestamp.
    try {
      State incoming = State.parse(json);
      // An inactive packet clears the state instead of being stored.
      state = incoming.active() ? incoming : null;
      receivedAt = System.nanoTime();
    } catch (RuntimeException ignored) {
      // Malformed packets are ignored.
    }
  }

  /**
   * This can stay true for one tick after leaving the dream, until tick clears the state.
   */
  public static boolean active() {
    class_310 client = class_310.method_1551();
    return client.field_1687 != null
        && client.field_1724 != null
        && (inDream(client) || state != null);
  }

  public static void tick(class_310 client) {
    if (client.field_1687 == null || client.field_1724 == null) {
      clear();
      return;
    }
    boolean dream = inDream(client);
    // Poll the raw G and R keys on the window handle rather than through key bindings.
    boolean wakeKey = class_3675.method_15987(class_310.method_1551().method_22683().method_4490(),
        GLFW.GLFW_KEY_G);
    boolean nextKey = class_3675.method_15987(class_310.method_1551().method_22683().method_4490(),
        GLFW.GLFW_KEY_R);
    // Keys is still sampled outside the dream, so a key held while entering is not taken as a new
    // press.
    if (!dream) {
      state = null;
      enteredAt = 0L;
      receivedAt = 0L;
      wasInDream = false;
      KEYS.sample(false, false, wakeKey, nextKey);
      return;
    }
    if (!wasInDream) {
      wasInDream = true;
      enteredAt = System.nanoTime();
    }
    // Input counts only when field_1755 is null and method_1569 is true. Otherwise the press is
    // used up as an edge and sends nothing.
    Command command = KEYS.sample(true, client.field_1755 == null && client.method_1569(),
        wakeKey, nextKey);
    // If the request channel cannot be sent on, the press is dropped.
    if (command != Command.NONE && ClientPlayNetworking.canSend(Network.Request.ID)) {
      ClientPlayNetworking.send(new Network.Request("dream",
          command == Command.WAKE ? "wake" : "next", 0));
    }
  }

  public static void clear() {
    state = null;
    enteredAt = 0L;
    receivedAt = 0L;
    wasInDream = false;
    KEYS.clear();
  }

  public static void render(class_332 draw) {
    class_310 client = class_310.method_1551();
    if (client.field_1724 == null || !inDream(client) || client.field_1755 != null) {
      return;
    }
    int width = draw.method_51421();
    int height = draw.method_51443();
    long now = System.nanoTime();
    entryEdges(draw, width, height, now);
    if (state != null && state.danger()) {
      // Alpha swings between 40 and 110 with a period of about 0.94 s (2π × 0.15 s). The side bars
      // fill only between the top and bottom bars, so corners are not drawn twice.
      int warn = (int) (75 + 35 * Math.sin(now / 150_000_000.0)) << 24 | 0xB91C1C;
      draw.method_25294(0, 0, width, 5, warn);
      draw.method_25294(0, height - 5, width, height, warn);
      draw.method_25294(0, 5, 5, height - 5, warn);
      draw.method_25294(width - 5, 5, width, height - 5, warn);
    }
    State shown = state == null ? State.waiting() : state;
    class_327 font = client.field_1772;
    // The panel is at most 352 wide with a 10-pixel margin on each side. Below 100 it is skipped,
    // but the edges and border above have already been drawn.
    int panelWidth = Math.min(352, width - 20);
    if (panelWidth < 100) {
      return;
    }
    int left = (width - panelWidth) / 2;
    int top = 12;
    int inner = panelWidth - 24;
    List<class_5481> hintLines = font.method_1728(class_2561.method_43470(shown.hint()), inner);
    int lines = Math.min(2, hintLines.size());
    // With one hint line, barY = 12+25+10+6 = 53, statusY is 65, footerY is 80 and bottom is 99.
    // max(1, lines) reserves a line even for an empty hint.
    int barY = top + 25 + Math.max(1, lines) * 10 + 6;
    int statusY = barY + 12;
    int footerY = statusY + 15;
    int bottom = footerY + 19;
    draw.method_25294(left - 2, top + 2, left + panelWidth + 2, bottom + 3, 939919635);
    draw.method_25296(left, top, left + panelWidth, bottom, -534767567, -820963804);
    draw.method_25294(left, top, left + panelWidth, top + 1, -966007576);
    draw.method_25294(left, top + 1, left + panelWidth, top + 2, 813492463);
    draw.method_25294(left, top + 2, left + 1, bottom, 1113821605);
    draw.method_25294(left + panelWidth - 1, top + 2, left + panelWidth, bottom, 1113821605);
    draw.method_25294(left, bottom - 1, left + panelWidth, bottom, 1347837571);
    // The placeholder shows the dash clock. A real state shows the server time plus local time
    // since receipt, so 12.0 s received 1.5 s ago reads 0:13.
    double elapsed = state == null ? -1.0
        : shown.elapsedSeconds() + Math.max(0L, now - receivedAt) / 1.0e9;
    String clock = (shown.completed() > 0 ? "\u2713 " + shown.completed() + " \u00b7 " : "")
        + formatElapsed(elapsed);
    int clockWidth = font.method_1727(clock);
    // The title leaves room for the clock plus a 12-pixel gap, but is never narrower than 20.
    draw.method_51433(font, font.method_27523(shown.title(),
        Math.max(20, inner - clockWidth - 12)), left + 12, top + 10, -1645573, true);
    draw.method_51433(font, clock, left + panelWidth - 12 - clockWidth, top + 10, -5971994, false);
    for (int i = 0; i < lines; i++) {
      draw.method_51430(font, hintLines.get(i), left + 12, top + 25 + i * 10, -4210217, false);
    }
    String count = shown.total() > 0 ? shown.progress() + " / " + shown.total() : "—";
    int countWidth = font.method_1727(count);
    int barWidth = Math.max(12, inner - countWidth - 10);
    draw.method_25294(left + 12, barY, left + 12 + barWidth, barY + 4, -13355699);
    // The fill uses long so progress × barWidth cannot overflow. Since parse caps progress at
    // total, the fill never exceeds barWidth; 3 of 8 on a 200-pixel bar fills 75.
    int filled = shown.total() > 0
        ? (int) ((long) shown.progress() * barWidth / shown.total()) : 0;
    if (filled > 0) {
      draw.method_25294(left + 12, barY, left + 12 + filled, barY + 4, -10696493);
      draw.method_25294(left + 12, barY, left + 12 + filled, barY + 1, -4721681);
    }
    draw.method_51433(font, count, left + panelWidth - 12 - countWidth, barY - 2, -2823698, false);
    // Danger outranks every other status. The null check gives the placeholder its own message.
    String status = shown.danger()
        ? "DANGER NEAR YOUR BODY — G TO WAKE"
        : state == null
            ? "Entering the dream…"
            : shown.ready()
            ? "Your wish is ready"
            : "Your wish keeps generating if you wake";
    draw.method_51433(font, font.method_27523(status, inner), left + 12, statusY,
        shown.danger() ? -36756 : shown.ready() ? -5052736 : -5919804, false);
    draw.method_25294(left + 12, footerY - 5, left + panelWidth - 12, footerY - 4, 1281581694);
    String wake = "G — wake anytime";
    String next = "R — change trial";
    int nextWidth = font.method_1727(next);
    // The wake hint is trimmed to leave room for the right-aligned next hint.
    draw.method_51433(font, font.method_27523(wake, Math.max(20, inner
        - (next.isEmpty() ? 0 : nextWidth + 12))), left + 12, footerY, -3020563, false);
    if (!next.isEmpty()) {
      draw.method_51433(font, next, left + panelWidth - 12 - nextWidth, footerY, -7087905, false);
    }
  }

  private static boolean inDream(class_310 client) {
    // A null world counts as outside the dream.
    return client.field_1687 != null
        && client.field_1687.method_27983().method_29177().toString().equals(DREAM_WORLD);
  }

  private static void entryEdges(class_332 draw, int width, int height, long now) {
    if (enteredAt == 0L) {
      return;
    }
    // The fraction of the entry fade left runs from 1 down to 0; at 0.4 s it is 0.5.
    double remaining = 1.0 - Math.max(0L, now - enteredAt) / (double) ENTRY_NANOS;
    if (remaining <= 0.0) {
      return;
    }
    // There are eight bands, each 1/48 of the screen thick. Band i has alpha 48 × remaining ×
    // (8−i)/8, so at the start the outer band gets 48 and the innermost gets 6.
    for (int i = 0; i < 8; i++) {
      int alpha = (int) (48.0 * remaining * (8 - i) / 8.0);
      int color = alpha << 24 | 0x221B43;
      int x0 = i * width / 48;
      int x1 = (i + 1) * width / 48;
      int y0 = i * height / 48;
      int y1 = (i + 1) * height / 48;
      draw.method_25294(x0, 0, x1, height, color);
      draw.method_25294(width - x1, 0, width - x0, height, color);
      draw.method_25294(x1, y0, width - x1, y1, color);
      draw.method_25294(x1, height - y1, width - x1, height - y0, color);
    }
  }

  /**
   * Formats whole seconds as m:ss, or as h:mm:ss from one hour up; 3725.9 gives 1:02:05. Negative
   * or non-finite input gives the dash placeholder.
   */
  static String formatElapsed(double elapsed) {
    if (!Double.isFinite(elapsed) || elapsed < 0) {
      return "—:—";
    }
    long seconds = (long) Math.min(elapsed, Integer.MAX_VALUE);
    long minutes = seconds / 60;
    return minutes >= 60 ? minutes / 60 + ":" + two(minutes % 60) + ":" + two(seconds % 60)
        : minutes + ":" + two(seconds % 60);
  }

  /**
   * Zero-pads to two digits; the callers pass only 0–59.
   */
  private static String two(long value) {
    return value < 10 ? "0" + value : Long.toString(value);
  }

  enum Command {
    NONE,
    WAKE,
    NEXT
  }

  record State(boolean active, String trial, String title, String hint, int progress, int total,
      boolean passed, boolean ready, int completed, double elapsedSeconds, boolean danger) {
    static State waiting() {
      return new State(true, "parkour", "Between worlds",
          "Your body stays behind. G — wake anytime.",
          0, 0, false, false, 0, 0.0, false);
    }

    static State parse(String json) {
      // getAsJsonObject throws for JSON that is not an object, and receive ignores that packet.
      if (json == null || json.length() > 8192) {
        throw new IllegalArgumentException("Bounded dream response required");
      }
      JsonObject object = JsonParser.parseString(json).getAsJsonObject();
      // The active flag is required. When it is false, the rest of the object is not read.
      if (!flag(object, "active")) {
        return new State(false, "parkour", "", "", 0, 0, false, false, 0, 0.0, false);
      }
      String trial = text(object, "trial", "parkour", 16).toLowerCase(Locale.ROOT);
      if (!trial.equals("parkour") && !trial.equals("runes") && !trial.equals("sparks")) {
        throw new IllegalArgumentException("Unknown dream trial");
      }
      int total = number(object, "total");
      // number clamps both values to 0–1,000,000, and progress is then capped at total.
      int progress = Math.min(number(object, "progress"), total);
      // elapsedSeconds is optional, but a present value that is non-finite or negative rejects the
      // packet.
      double elapsed = object.has("elapsedSeconds") ? object.get("elapsedSeconds").getAsDouble()
          : 0.0;
      if (!Double.isFinite(elapsed) || elapsed < 0) {
        throw new IllegalArgumentException("Invalid dream elapsed time");
      }
      // title and hint fall back to per-trial defaults, and sparks gets the parkour ones. danger
      // is optional, but when present it must be a boolean.
      return new State(true, trial,
          text(object, "title", trial.equals("runes") ? "Echo memory" : "Starlit path", 72),
          text(object, "hint",
              trial.equals("runes") ? "Repeat the rune sequence." : "Follow the glowing platforms.",
              180), progress, total, flag(object, "passed"), flag(object, "ready"),
          number(object, "completed"), elapsed,
          object.has("danger") && flag(object, "danger"));
    }

    /**
     * A missing or non-boolean value throws instead of defaulting, which drops the whole packet.
     */
    private static boolean flag(JsonObject object, String key) {
      if (!object.has(key) || !object.get(key).isJsonPrimitive()
          || !object.getAsJsonPrimitive(key).isBoolean()) {
        throw new IllegalArgumentException("Dream boolean required: " + key);
      }
      return object.get(key).getAsBoolean();
    }

    /**
     * Accepts only whole numbers, so 3.0 passes and 3.5 throws. The value is then clamped, so -5
     * becomes 0.
     */
    private static int number(JsonObject object, String key) {
      if (!object.has(key) || !object.get(key).isJsonPrimitive()
          || !object.getAsJsonPrimitive(key).isNumber()) {
        throw new IllegalArgumentException("Dream integer required: " + key);
      }
      double value = object.get(key).getAsDouble();
      if (!Double.isFinite(value) || value != Math.rint(value)) {
        throw new IllegalArgumentException("Dream integer required");
      }
      return (int) Math.clamp(value, 0, 1_000_000);
    }

    /**
     * Removes § with the character after it, turns control characters into spaces, collapses
     * whitespace, trims and cuts to max. A missing, non-string or blank value gives the fallback.
     */
    private static String text(JsonObject object, String key, String fallback, int max) {
      if (!object.has(key) || !object.get(key).isJsonPrimitive()
          || !object.getAsJsonPrimitive(key).isString()) {
        return fallback;
      }
      String value = object.get(key).getAsString().replaceAll("§.", "")
          .replaceAll("[\\p{Cntrl}]", " ").replaceAll("\\s+", " ").strip();
      return value.isEmpty() ? fallback : value.substring(0, Math.min(max, value.length()));
    }
  }

  /** Edge-detects G (wake) and R (next trial) presses. */
  static final class Keys {
    /**
     * Records whether the previous sample was in the arena.
     */
    private boolean inArena;
    private boolean lastR;
    private boolean lastG;

    Command sample(boolean arena, boolean inputAllowed, boolean g, boolean r) {
      // entering is true on the first sample in the arena and right after clear(), so that sample
      // never fires.
      boolean entering = !inArena;
      inArena = arena;
      // Edges are tracked even when input is ignored, so a key held from before does not fire later.
      boolean wake = g && !lastG;
      boolean next = r && !lastR;
      lastG = g;
      lastR = r;
      if (!arena || entering || !inputAllowed) {
        return Command.NONE;
      }
      // If both keys go down in the same sample, wake wins and the R press is lost.
      return wake ? Command.WAKE : next ? Command.NEXT : Command.NONE;
    }

    void clear() {
      // Cleared edges are safe because the next sample counts as entering and only records the
      // held keys.
      lastG = lastR = inArena = false;
    }
  }

  private DreamHud() {
  }
}
