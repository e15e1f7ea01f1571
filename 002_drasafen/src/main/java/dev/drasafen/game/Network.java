/*
 * Registers three custom payloads and routes what the client sends. Controls packets feed movement
 * and button input into a RobotEntity on the server thread. Request packets go either to panel
 * sessions and dream trials directly, or, after a 100 ms per-player gate, to the book, take,
 * favourite, wish and lineage handlers. Catalog reads run inside GameServices.inspect, and the
 * handlers come back through server.execute before they touch the player or send a Response. LAST
 * is the only state shared between requests and is cleared when a player disconnects.
 */
package dev.drasafen.game;

import dev.drasafen.DrasaFen;
import dev.drasafen.core.Catalog;
import dev.drasafen.core.Discovery;
import dev.drasafen.core.DiscoveryCodec;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;
import net.minecraft.server.MinecraftServer;

public final class Network {
   /**
    * Maps a player UUID to the System.nanoTime of that player's latest gated request; entries are
    * removed on disconnect.
    */
   private static final Map<UUID, Long> LAST = new HashMap<>();

   public static void init() {
      LiveNetwork.init();
      PayloadTypeRegistry.playC2S().register(Controls.ID, Controls.CODEC);
      // Work runs through c.server().execute, so the entity fields are written on the server
      // thread rather than the network thread.
      ServerPlayNetworking.registerGlobalReceiver(Controls.ID, (p, c) -> c.server().execute(() -> {
         // A packet holding NaN or infinity is dropped whole, since Math.clamp would pass NaN
         // through unchanged.
         if (Float.isFinite(p.forward) && Float.isFinite(p.strafe)) {
            // Applies only when the player's method_5854 result is a RobotEntity that reports
            // javaBehavior or is owned by this player; any other packet is ignored with no reply.
            if (c.player().method_5854() instanceof RobotEntity r && (r.javaBehavior() || r.ownedBy(c.player()))) {
               // Each axis is limited to [-1, 1]: a forward of 3.5 becomes 1.0, while -0.2 is
               // kept.
               r.inputForward = Math.clamp(p.forward, -1.0F, 1.0F);
               r.inputStrafe = Math.clamp(p.strafe, -1.0F, 1.0F);
               r.inputPrimary = p.primary;
               r.inputSecondary = p.secondary;
               r.inputJump = p.jump;
               r.inputAt = r.method_37908().method_8510();
            }
         }
      }));
      PayloadTypeRegistry.playC2S().register(Request.ID, Request.CODEC);
      PayloadTypeRegistry.playS2C().register(Response.ID, Response.CODEC);
      ServerPlayNetworking.registerGlobalReceiver(Request.ID, (p, c) -> c.server().execute(() -> {
         // The panel and dream kinds skip both the rate gate and the DreamTrials.active check, and
         // get the raw value.
         if (p.kind.equals("panel")) {
            PanelSessions.action(c.player(), p.value);
         } else if (p.kind.equals("dream")) {
            DreamTrials.control(c.player(), p.value);
         } else {
            class_3222 player = c.player();
            long now = System.nanoTime();
            // put stores the new time even when the request is then rejected, so each gap is
            // measured from the last arrival: requests at 0, 60 and 120 ms let only the first one
            // through.
            Long previous = LAST.put(player.method_5667(), now);
            // Ignore requests arriving less than 100 ms after the previous one
            if (!DreamTrials.active(player) && (previous == null || now - previous.longValue() >= 100000000L)) {
               MinecraftServer server = c.server();
               ResearchState data = ResearchState.get(server);
               ResearchState.Profile profile = data.profile(player.method_5667());
               // An unknown kind matches no case and gets no reply.
               switch (p.kind) {
                  case "book" -> page(player, p.value, p.page);
                  case "take" -> {
                     // && binds tighter than ||, so the seen-set check guards only the method_7337
                     // branch. The id must be exactly 64 lowercase hex characters. take repeats
                     // the permission check after loading.
                     if ((player.method_5687(2) || player.method_7337() && profile.seen.contains(p.value)) && p.value.matches("[a-f0-9]{64}")) {
                        take(player, p.value);
                     }
                  }
                  case "favorite" -> {
                     if (p.value.matches("[a-f0-9]{64}")) {
                        // Acts as a toggle: remove returns true for an id already present, which
                        // removes it. A new id is added only while fewer than 256 are stored, so a
                        // full list ignores additions.
                        if (!profile.favorites.remove(p.value) && profile.favorites.size() < 256) {
                           profile.favorites.add(p.value);
                        }

                        // Runs for every well-formed id, whether or not the set changed.
                        data.method_80();
                     }

                     // The current favourites are sent back even for a malformed id, so the client
                     // still gets the real list.
                     send(player, "favorites", Discovery.JSON.toJson(profile.favorites));
                  }
                  case "wish" -> WishRitual.make(player, p.value, p.page);
                  case "lineage" -> {
                     if (p.value.matches("[a-f0-9]{64}")) {
                        lineage(player, p.value);
                     }
                  }
               }
            }
         }
      }));
      ServerPlayConnectionEvents.DISCONNECT.register((h, s) -> LAST.remove(h.field_14140.method_5667()));
   }

   /**
    * The Response codec limits kind to 32 characters and json to 262144.
    */
   public static void send(class_3222 p, String kind, String json) {
      ServerPlayNetworking.send(p, new Response(kind, json));
   }

   public static void page(class_3222 player, String query, int page) {
      MinecraftServer server = player.method_37908().method_8503();
      ResearchState data = ResearchState.get(server);
      ResearchState.Profile profile = data.profile(player.method_5667());
      // Splitting with limit 3: "fire|beast|favorites" gives three parts. "fire" gives one, so
      // family stays empty and favourites mode is off. A third part other than "favorites" also
      // leaves favourites mode off.
      String[] parts = query.split("\\|", 3);
      String search = parts.length > 0 ? parts[0] : "";
      String family = parts.length > 1 ? parts[1] : "";
      boolean favorites = parts.length > 2 && parts[2].equals("favorites");
      // The filter and the meta map use this copy, not the live profile set.
      Set<String> favoriteIds = new HashSet<>(profile.favorites);
      // Negative pages become 0 and large ones are capped at 1,000,000, so safePage * 6 stays at
      // or below 6,000,000 and fits in an int.
      int safePage = Math.clamp((long)page, 0, 1000000);
      Map<String, Object> meta = new LinkedHashMap<>();
      meta.put("seen", profile.seen.size());
      meta.put("favorites", favoriteIds);
      meta.put("page", safePage);
      GameServices.get(server).inspect(() -> {
         Catalog catalog = GameServices.get(server).catalog;
         List<Discovery> definitions = new ArrayList<>();

         // One extra entry is fetched to tell whether a next page exists
         for (Discovery d : catalog.page(search, family, favorites ? favoriteIds : null, safePage * 6, 7)) {
            // namedParents can throw IOException; that surfaces as error in whenComplete, which
            // sends the "busy" message.
            definitions.add(d.withParents(namedParents(catalog, d)));
         }

         return definitions;
      }).whenComplete((definitions, error) -> server.execute(() -> {
         // While method_14239 is true for the player, no reply is sent.
         if (!player.method_14239()) {
            if (error != null) {
               send(player, "error", Discovery.JSON.toJson("The book is busy. Try opening it again."));
            } else {
               boolean operator = player.method_5687(2);
               meta.put("creative", player.method_7337() || operator);
               // Lists which of the shown ids the client may treat as known: all of them for an
               // operator, otherwise only those in the seen set.
               meta.put("known", definitions.stream().limit(6L).map(Discovery::id).filter(id -> operator || profile.seen.contains(id)).toList());
               // Page 2 asks for offset 12 with limit 7. Getting 7 back means entries exist past
               // the six shown.
               meta.put("hasNext", definitions.size() > 6);
               meta.put("discoveries", definitions.stream().limit(6L).map(DiscoveryCodec::packet).toList());
               send(player, "book", Discovery.JSON.toJson(meta));
            }
         }
      }));
   }

   /**
    * Loads the entry through inspect, then checks permission again on the server thread before
    * delivering. A missing id or a load error sends an error text that is already quoted as a JSON
    * string.
    */
   private static void take(class_3222 player, String id) {
      MinecraftServer server = player.method_37908().method_8503();
      GameServices.get(server).inspect(() -> GameServices.get(server).catalog.get(id)).whenComplete((discovery, error) -> server.execute(() -> {
         if (!player.method_14239() && (player.method_5687(2) || player.method_7337() && ResearchState.get(server).profile(player.method_5667()).seen.contains(id))) {
            if (error == null && discovery != null) {
               WishRitual.deliver(server, player.method_5667(), Stacks.create(discovery), "discovery taken during dream");
               NativeApi.message(player, class_2561.method_43470("Taken: " + discovery.readableName()), true);
            } else {
               send(player, "error", "\"Could not load this discovery.\"");
            }
         }
      }));
   }

   /**
    * Walks ancestors breadth-first from id, following only parents whose key starts with "ic:".
    * visited stops cycles and keeps a shared ancestor from being repeated. The walk ends when the
    * queue empties or 48 nodes are collected. An id with no catalog entry adds no node, but it is
    * still marked visited.
    */
   private static void lineage(class_3222 player, String id) {
      MinecraftServer server = player.method_37908().method_8503();
      GameServices.get(server).inspect(() -> {
         List<Object> nodes = new ArrayList<>();
         Set<String> visited = new HashSet<>();
         ArrayDeque<String> queue = new ArrayDeque<>();
         queue.add(id);

         while (!queue.isEmpty() && nodes.size() < 48) {
            String itemId = queue.remove();
            if (visited.add(itemId)) {
               Discovery definition = GameServices.get(server).catalog.get(itemId);
               if (definition != null) {
                  nodes.add(Map.of("name", definition.readableName(), "parents", namedParents(GameServices.get(server).catalog, definition)));

                  for (Discovery.Ingredient parent : definition.parents()) {
                     if (parent.key().startsWith("ic:")) {
                        // "ic:abc" queues "abc"; keys without the prefix are not followed.
                        queue.add(parent.key().substring(3));
                     }
                  }
               }
            }
         }

         return Discovery.JSON.toJson(nodes);
      }).whenComplete((json, e) -> server.execute(() -> {
         if (!player.method_14239()) {
            send(player, e == null ? "lineage" : "error", e == null ? json : "\"Could not load the discovery history\"");
         }
      }));
   }

   /**
    * Rebuilds each ingredient with the display-name slot replaced and every other field copied in
    * order. The name comes from Stacks.ingredientName, unless an "ic:" key resolves in the
    * catalog, in which case that entry's readableName is used. An IOException from catalog.get
    * goes to the caller.
    */
   private static List<Discovery.Ingredient> namedParents(Catalog catalog, Discovery d) throws IOException {
      List<Discovery.Ingredient> parents = new ArrayList<>();

      for (Discovery.Ingredient ingredient : d.parents()) {
         String name = Stacks.ingredientName(ingredient);
         if (ingredient.key().startsWith("ic:")) {
            Discovery parent = catalog.get(ingredient.key().substring(3));
            if (parent != null) {
               name = parent.readableName();
            }
         }

         parents.add(
            new Discovery.Ingredient(
               ingredient.key(),
               ingredient.name(),
               ingredient.family(),
               ingredient.tags(),
               ingredient.abilities(),
               ingredient.depth(),
               name,
               ingredient.stats(),
               ingredient.traits()
            )
         );
      }

      return parents;
   }

   /**
    * Wire order is two floats followed by three booleans; the reader must use the same order as
    * the writer.
    */
   public record Controls(float forward, float strafe, boolean primary, boolean secondary, boolean jump) implements class_8710 {
      public static final class_8710.class_9154<Controls> ID = new class_8710.class_9154<>(DrasaFen.id("controls"));
      public static final class_9139<class_9129, Controls> CODEC = class_8710.method_56484(
         (p, b) -> {
            b.method_52941(p.forward);
            b.method_52941(p.strafe);
            b.method_52964(p.primary);
            b.method_52964(p.secondary);
            b.method_52964(p.jump);
         },
         b -> new Controls(b.readFloat(), b.readFloat(), b.readBoolean(), b.readBoolean(), b.readBoolean())
      );

      public class_8710.class_9154<? extends class_8710> method_56479() {
         return ID;
      }
   }

   public record Request(String kind, String value, int page) implements class_8710 {
      public static final class_8710.class_9154<Request> ID = new class_8710.class_9154<>(DrasaFen.id("request"));
      public static final class_9139<class_9129, Request> CODEC = class_8710.method_56484(
         (p, b) -> {
            // Both sides cap kind at 32 and value at 512 characters; page is written and read as a
            // matched pair.
            b.method_10788(p.kind, 32);
            b.method_10788(p.value, 512);
            b.method_10804(p.page);
         },
         b -> new Request(b.method_10800(32), b.method_10800(512), b.method_10816())
      );

      public class_8710.class_9154<? extends class_8710> method_56479() {
         return ID;
      }
   }

   public record Response(String kind, String json) implements class_8710 {
      public static final class_8710.class_9154<Response> ID = new class_8710.class_9154<>(DrasaFen.id("response"));
      public static final class_9139<class_9129, Response> CODEC = class_8710.method_56484(
         (p, b) -> {
            b.method_10788(p.kind, 32);
            b.method_10788(p.json, 262144);
         },
         b -> new Response(b.method_10800(32), b.method_10800(262144))
      );

      public class_8710.class_9154<? extends class_8710> method_56479() {
         return ID;
      }
   }
}
