/*
 * Keeps at most one open panel per player, tied to a host and to the exact program source that
 * opened it; the host is either a stack held in a hand or a placed block. open checks the thread
 * and the host, then either updates the player's matching session or replaces it. Client actions
 * reach action through Network's "panel" request kind. There they are checked against the
 * session's PanelSession rules and turned into a link, a browser request or an on_action script
 * event. Each server tick rechecks every session, fires on_panel_tick every fifth tick and pushes
 * changed views. A session is removed on disconnect, on server stop, when it becomes invalid, or
 * on close.
 */
package dev.drasafen.game;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.drasafen.core.Discovery;
import dev.drasafen.runtime.BehaviorContext;
import dev.drasafen.runtime.JavaRuntime;
import dev.drasafen.runtime.LivePrograms;
import dev.drasafen.runtime.Panel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_1268;
import net.minecraft.class_1799;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

public final class PanelSessions {
   /**
    * Keyed by player UUID; opening a panel for a different host replaces the player's earlier
    * entry.
    */
   private static final Map<UUID, Session> ACTIVE = new HashMap<>();

   public static void init() {
      ServerTickEvents.END_SERVER_TICK.register(PanelSessions::tick);
      ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> remove(handler.field_14140.method_5667(), false));
      ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
         // Iterates over a copy because remove changes ACTIVE. Only sessions of the stopping
         // server are dropped, and no close message is sent.
         for (Map.Entry<UUID, Session> entry : List.copyOf(ACTIVE.entrySet())) {
            if (entry.getValue().server == server) {
               remove(entry.getKey(), false);
            }
         }
      });
   }

   public static void open(BehaviorContext context, Panel requested) {
      if (context.player != null) {
         if (!context.world.method_8503().method_18854()) {
            throw new IllegalStateException("Open panels on the server thread");
         } else if (context.discovery.program() == null || context.discovery.program().apiVersion() != 2 || context.mob != null || context.body != null || !(context.block != null || !context.stack.method_7960() && (context.stack == context.player.method_6047() || context.stack == context.player.method_6079()))) {
            throw new IllegalArgumentException("Panels require a real held item or placed block host");
         } else {
            Panel panel = requested.snapshot();
            panel.toJson();
            Session previous = ACTIVE.get(context.player.method_5667());
            // For the same host, program and a valid session, update is written first, so it runs
            // even when the session is already dirty, and dirty stays true once set.
            if (previous != null && previous.matches(context) && previous.valid()) {
               previous.dirty = previous.rules.update(panel) || previous.dirty;
               sendView(previous);
            } else {
               if (previous != null) {
                  // An old session that does not match, or is no longer valid, is dropped without
                  // a close message before the new one is made.
                  remove(context.player.method_5667(), false);
               }

               Session session = new Session(context, panel);
               // Checked before put, so an unusable host leaves no entry behind.
               if (!session.valid()) {
                  throw new IllegalArgumentException("Panel host is no longer usable");
               }

               context.player.method_7346();
               ACTIVE.put(context.player.method_5667(), session);
               // A new session starts dirty with lastSent at Long.MIN_VALUE, so this first
               // sendView always sends the view.
               sendView(session);
            }
         }
      }
   }

   public static boolean isOpen(BehaviorContext context) {
      Session session = context.player == null ? null : ACTIVE.get(context.player.method_5667());
      return session != null && session.matches(context) && session.valid();
   }

   public static void close(BehaviorContext context) {
      if (isOpen(context)) {
         remove(context.player.method_5667(), true);
      }
   }

   /**
    * Opens a fallback panel with a text line, an embedded-browser button and an external link, all
    * pointing at the URL. It then asks for the browser at once; the view was just marked for
    * sending, so sendBrowser places the request behind it.
    */
   public static void openBrowser(BehaviorContext context, class_2561 title, String url) {
      if (!Panel.validHttps(url)) {
         throw new IllegalArgumentException("Browser requires an HTTPS URL without URL credentials");
      } else {
         open(
            context,
            new Panel(title.getString(), 300, 140)
               .text(12, 32, 276, 30, "Real Chromium requires MCEF installed and initialized on this client.", -1710101)
               .browser("browser.open", 12, 70, 276, 22, "Open embedded browser", url)
               .link("browser.external", 12, 100, 276, 22, "Open external browser (confirmation)", url)
         );
         Session session = context.player == null ? null : ACTIVE.get(context.player.method_5667());
         if (session != null && session.valid()) {
            sendBrowser(session, url);
         }
      }
   }

   public static void action(class_3222 player, String value) {
      Session session = ACTIVE.get(player.method_5667());
      if (session != null) {
         // Expected format: token|revision|action
         String[] parts = value.split("\\|", -1);
         if (parts.length == 3 && session.rules.token().equals(parts[0])) {
            // _close is honoured once the token matches, without a revision check, and sends no
            // close message back.
            if (parts[2].equals("_close")) {
               remove(player.method_5667(), false);
            } else {
               long revision;
               try {
                  revision = Long.parseLong(parts[1]);
               } catch (NumberFormatException invalid) {
                  // A revision that is not a number is ignored silently.
                  return;
               }

               dispatchValidatedAction(player, parts[0], revision, parts[2]);
            }
         }
      }
   }

   /**
    * Returns false when it is called off the server thread, when there is no session, when the
    * session is invalid, or when rules.accept rejects the request. An invalid session is removed
    * with a close message. accept gets the current method_3780 value and true.
    */
   public static boolean dispatchValidatedAction(class_3222 player, String token, long revision, String action) {
      if (!player.method_37908().method_8503().method_18854()) {
         return false;
      }
      Session session = ACTIVE.get(player.method_5667());
      if (session == null) {
         return false;
      }
      if (!session.valid()) {
         remove(player.method_5667(), true);
         return false;
      }
      if (!session.rules.accept(token, revision, action, player.method_37908().method_8503().method_3780(), true)) {
         return false;
      }

      // Link and browser actions are answered with messages and never reach the script.
      String link = session.rules.linkTarget(action);
      if (link != null) {
         JsonObject packet = envelope(session, "link");
         packet.addProperty("url", link);
         Network.send(player, "panel", packet.toString());
         return true;
      }
      String browser = session.rules.browserTarget(action);
      if (browser != null) {
         sendBrowser(session, browser);
         return true;
      }
      session.invoke("on_action", action);
      // The script may have closed or replaced the session, so the session is removed only if it
      // is still the same one and has become invalid.
      if (ACTIVE.get(player.method_5667()) == session && !session.valid()) {
         remove(player.method_5667(), true);
      }
      return true;
   }

   public static JsonObject evidence(class_3222 player) {
      JsonObject result = new JsonObject();
      Session session = ACTIVE.get(player.method_5667());
      result.addProperty("open", session != null);
      if (session == null) {
         return result;
      }

      // Reads the rules JSON and expects title and widgets, each widget carrying enabled, kind and
      // action. allowed_actions collects the actions of enabled button, link and browser widgets.
      JsonObject document = JsonParser.parseString(session.rules.json()).getAsJsonObject();
      result.addProperty("valid", session.valid());
      result.addProperty("kind", "panel");
      result.addProperty("title", document.get("title").getAsString());
      result.addProperty("token", session.rules.token());
      result.addProperty("revision", session.rules.revision());
      result.add("widgets", document.getAsJsonArray("widgets").deepCopy());
      JsonArray actions = new JsonArray();
      for (JsonElement element : document.getAsJsonArray("widgets")) {
         JsonObject widget = element.getAsJsonObject();
         if (widget.get("enabled").getAsBoolean()
            && Set.of("button", "link", "browser").contains(widget.get("kind").getAsString())) {
            actions.add(widget.get("action").getAsString());
         }
      }
      result.add("allowed_actions", actions);
      // Block hosts are reported first; otherwise field_5810 maps to held_off and any other hand
      // to held_main.
      result.addProperty("host", session.block != null ? "block" : session.hand == class_1268.field_5810 ? "held_off" : "held_main");
      result.addProperty("delivery", "existing_network_response_panel");
      result.addProperty("client_render", "not_measured");
      result.addProperty("client_delivery", "not_measured");
      return result;
   }

   public static class_2487 stateSnapshot(class_3222 player) {
      Session session = ACTIVE.get(player.method_5667());
      // An empty compound when there is no valid session; otherwise the method_10553 result of the
      // block's scriptState or of the stack's ScriptRuntime state.
      return session == null || !session.valid() ? new class_2487()
         : (session.block != null ? session.block.scriptState : ScriptRuntime.state(session.stack)).method_10553();
   }

   private static void tick(MinecraftServer server) {
      // Iterates over a copy because invoke and remove can change ACTIVE; the identity check skips
      // sessions removed or replaced earlier in the same pass.
      for (Session session : List.copyOf(ACTIVE.values())) {
         if (session.server == server && ACTIVE.get(session.player.method_5667()) == session) {
            if (!session.valid()) {
               remove(session.player.method_5667(), true);
            } else {
               // on_panel_tick runs only on ticks divisible by 5, while validity checks and view
               // pushes happen on every tick.
               if (server.method_3780() % 5 == 0L) {
                  session.invoke("on_panel_tick", "");
               }

               // The tick handler may have closed or replaced this session
               if (ACTIVE.get(session.player.method_5667()) != session) {
                  continue;
               }

               if (!session.valid()) {
                  remove(session.player.method_5667(), true);
               } else {
                  sendView(session);
               }
            }
         }
      }
   }

   /**
    * Each outgoing message carries op together with the token and revision current at the time it
    * is sent.
    */
   private static JsonObject envelope(Session session, String op) {
      JsonObject result = new JsonObject();
      result.addProperty("op", op);
      result.addProperty("token", session.rules.token());
      result.addProperty("revision", session.rules.revision());
      return result;
   }

   /**
    * While deferred, a second URL overwrites pendingBrowser, so only the latest one is sent after
    * the view.
    */
   private static void sendBrowser(Session session, String url) {
      if (session.dirty) {
         // The view must reach the client first; the browser request follows it
         session.pendingBrowser = url;
         sendView(session);
      } else {
         JsonObject message = envelope(session, "browser");
         message.addProperty("url", url);
         Network.send(session.player, "panel", message.toString());
      }
   }

   private static void sendView(Session session) {
      long tick = session.server.method_3780();
      // At most one view is sent per server tick. A change made after this tick's send keeps dirty
      // set, and the next tick sends it.
      if (session.dirty && session.lastSent != tick) {
         JsonObject message = envelope(session, "view");
         message.addProperty("document", session.rules.json());
         Network.send(session.player, "panel", message.toString());
         session.dirty = false;
         session.lastSent = tick;
         // dirty is now false, so the recursive sendBrowser sends the browser message directly and
         // does not defer again.
         if (session.pendingBrowser != null) {
            String url = session.pendingBrowser;
            session.pendingBrowser = null;
            sendBrowser(session, url);
         }
      }
   }

   /**
    * rules.close runs for every removed session. The client gets a close message only when notify
    * is set and method_14239 is false.
    */
   private static void remove(UUID id, boolean notify) {
      Session session = ACTIVE.remove(id);
      if (session != null) {
         session.rules.close();
         if (notify && !session.player.method_14239()) {
            Network.send(session.player, "panel", envelope(session, "close").toString());
         }
      }
   }

   private PanelSessions() {
   }

   private static final class Session {
      final class_3222 player;
      final MinecraftServer server;
      final class_3218 world;
      final DiscoveryBlock.Data block;
      final class_1799 stack;
      final class_1268 hand;
      final String discoveryId;
      final String source;
      final PanelSession rules;
      long lastSent = Long.MIN_VALUE;
      boolean dirty = true;
      String pendingBrowser;

      Session(BehaviorContext context, Panel panel) {
         this.player = context.player;
         this.server = context.world.method_8503();
         this.world = context.world;
         this.block = context.block;
         this.stack = context.stack;
         // Identity with the method_6079 stack selects field_5810, and anything else selects
         // field_5808. Block hosts get a hand too, but it is not read for them.
         this.hand = this.stack == this.player.method_6079() ? class_1268.field_5810 : class_1268.field_5808;
         this.discoveryId = context.discovery.id();
         this.source = context.discovery.program().source();
         this.rules = new PanelSession(panel);
      }

      /**
       * Uses identity comparisons only; for block hosts the stack is ignored.
       */
      boolean matches(BehaviorContext context) {
         return this.player == context.player
            && this.world == context.world
            && this.block == context.block
            && (this.block != null || this.stack == context.stack)
            && this.same(context.discovery);
      }

      /**
       * Source text is compared as well, so a changed program no longer matches and the session
       * turns invalid.
       */
      boolean same(Discovery discovery) {
         return discovery != null
            && this.discoveryId.equals(discovery.id())
            && discovery.program() != null
            && discovery.program().apiVersion() == 2
            && this.source.equals(discovery.program().source());
      }

      boolean valid() {
         // The player must stay unchanged in the same world under these checks. A block host must
         // be the same live block entity, pass method_5443, still run the same program and have no
         // _ic_error key. An item host must still hold the same stack object in that hand.
         if (!this.player.method_14239() && !this.player.method_31481() && this.player.method_5805() && this.player.method_37908() == this.world) {
            if (this.block != null) {
               return !this.block.method_11015()
                  && this.world.method_8321(this.block.method_11016()) == this.block
                  && this.block.method_5443(this.player)
                  && this.same(LivePrograms.current(this.world, this.block.discovery))
                  && !this.block.scriptState.method_10545("_ic_error");
            } else {
               return this.player.method_5998(this.hand) == this.stack
                  && this.same(LivePrograms.current(this.world, Stacks.definition(this.stack)))
                  && !ScriptRuntime.state(this.stack).method_10545("_ic_error");
            }
         } else {
            return false;
         }
      }

      /**
       * Both paths set the action (empty for ticks) and mark the data with _panel. A block host
       * calls JavaRuntime.invoke and then method_5431 on the block. An item host goes through
       * itemEvent with the stored hand.
       */
      void invoke(String event, String action) {
         Consumer<BehaviorContext> details = target -> {
            target.action = action;
            target.data.method_10556("_panel", true);
         };
         if (this.block != null) {
            BehaviorContext context = ScriptRuntime.blockContext(event, this.block, this.player);
            details.accept(context);
            JavaRuntime.invoke(this.block, context);
            this.block.method_5431();
         } else {
            ScriptRuntime.itemEvent(event, this.stack, this.player, target -> {
               details.accept(target);
               target.hand = this.hand;
            });
         }
      }
   }
}
