/*
 * Keeps one player's open panel as a stored snapshot with its JSON, a random token and a revision
 * counter, and checks each incoming action against them. update swaps in a new snapshot only when
 * its JSON changes, and then raises the revision, so actions sent against an older view fail the
 * revision check in accept. accept also caps actions per server tick. linkTarget and browserTarget
 * reuse the same enabled-widget lookup to find a URL. close cannot be undone.
 */
package dev.drasafen.game;

import dev.drasafen.runtime.Panel;

import java.util.UUID;

/**
 * The rules of one open panel: its token, its revision, the JSON last sent, and which actions it
 * accepts. PanelSessions keeps one per player and asks it before any action reaches the program.
 */
final class PanelSession {
   /** At most this many actions are accepted in one server tick. */
   static final int ACTIONS_PER_TICK = 4;

   /**
    * A new random token per session means an action carrying the token of an earlier panel for the
    * same player never matches.
    */
   private final String token = UUID.randomUUID().toString();
   private Panel panel;
   private String json;
   /** Starts at 1; the client ignores views below 1. */
   private long revision = 1;
   private boolean closed;
   /**
    * Long.MIN_VALUE stands for no tick seen yet, so the first accepted action of a real tick
    * resets the counter.
    */
   private long tick = Long.MIN_VALUE;
   private int actionsThisTick;

   PanelSession(Panel panel) {
      // panel and json both come from the same snapshot object, so the JSON always describes the
      // stored panel.
      this.panel = panel.snapshot();
      this.json = this.panel.toJson();
   }

   /** Takes a new panel; true when its JSON differs, and only then is the revision raised. */
   boolean update(Panel next) {
      Panel snapshot = next.snapshot();
      String nextJson = snapshot.toJson();
      // Equal JSON leaves the revision alone, so actions the client already sent for the current
      // view stay valid.
      if (nextJson.equals(json)) return false;
      panel = snapshot;
      json = nextJson;
      // For example, revision 1 becomes 2, and an action still tagged 1 is now refused by accept.
      revision++;
      return true;
   }

   String token() {
      return token;
   }

   long revision() {
      return revision;
   }

   String json() {
      return json;
   }

   /**
    * True when an open session gets its own token, the current revision, and the action of an
    * enabled button, link or browser widget, while this tick still has room. Only with count set
    * does an accepted action use up that room.
    */
   boolean accept(String token, long revision, String action, long tick, boolean count) {
      // These checks run before the tick bookkeeping, so a refused action never resets the counter
      // or uses up room.
      if (closed || !this.token.equals(token) || this.revision != revision || clickable(action) == null) return false;
      if (tick != this.tick) {
         this.tick = tick;
         actionsThisTick = 0;
      }
      // With a limit of 4 and count set, the first four actions in tick 10 pass and the fifth
      // fails. Tick 11 starts again at 0. Without count, the limit still refuses, but nothing is
      // added.
      if (actionsThisTick >= ACTIONS_PER_TICK) return false;
      if (count) actionsThisTick++;
      return true;
   }

   /** The URL of the enabled link widget with this action, or null. */
   String linkTarget(String action) {
      return target("link", action);
   }

   /** The URL of the enabled browser widget with this action, or null. */
   String browserTarget(String action) {
      return target("browser", action);
   }

   /** After close no action is accepted. */
   void close() {
      closed = true;
   }

   private String target(String kind, String action) {
      Panel.Widget widget = clickable(action);
      // A widget of another kind with the same action gives null, even though accept would take
      // that action.
      return widget != null && widget.kind().equals(kind) ? widget.url() : null;
   }

   private Panel.Widget clickable(String action) {
      for (Panel.Widget widget : panel.widgets()) {
         // The first matching widget in list order wins, so a later widget with the same action is
         // never returned.
         if (widget.enabled() && widget.action().equals(action)
               && (widget.kind().equals("button") || widget.kind().equals("link") || widget.kind().equals("browser"))) {
            return widget;
         }
      }
      return null;
   }
}
