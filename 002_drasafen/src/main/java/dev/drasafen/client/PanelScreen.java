/*
 * Shows server-driven panels on the client, keeping at most one panel active at a time. receive
 * parses each JSON packet and, by its op, closes the matching panel, opens a browser or link
 * screen for it, or opens or updates it with a new panel document. The screen scales the panel to
 * fit, builds buttons for clickable widgets, draws the rest itself, and maps mouse input into
 * panel coordinates. Clicks and closing send "token|revision|action" requests back, while the
 * static CLOSED set makes packets for recently closed tokens be ignored.
 */
package dev.drasafen.client;

import dev.drasafen.DrasaFen;
import dev.drasafen.game.Network;
import dev.drasafen.runtime.Panel;

import net.minecraft.class_437;

/**
 * Client-side screen for a server-driven panel. Its widgets are rebuilt for
 * each new revision, and a clicked widget sends its action back to the server.
 */
public final class PanelScreen extends class_437 {
    /**
     * The panel that receive updates or closes; cleared when that panel closes or by clear().
     */
    private static PanelScreen active;
    // Tokens of the most recently closed panels (up to 16): later packets for
    // them are ignored, so a duplicate close can't tear down a newer panel.
    private static final java.util.LinkedHashSet<String> CLOSED = new java.util.LinkedHashSet<>();

    private final String token;
    /**
     * Only raised by view packets; older revisions are ignored, and browser and link packets must
     * match it exactly.
     */
    private long revision;
    private Panel panel;
    private boolean closed;
    // Set when leaving for a browser or link screen, so removing this screen
    // does not close the panel.
    private boolean keepOnRemove;
    /**
     * Computed in method_25426 and used by rendering and by every mouse handler to map screen
     * positions into panel space.
     */
    private float scale;
    private int left;
    private int top;

    private PanelScreen(String token, long revision, Panel panel) {
        super(net.minecraft.class_2561.method_43470(panel.title()));
        this.token = token;
        this.revision = revision;
        this.panel = panel;
    }

    public static void receive(String json) {
        try {
            // Missing fields, a non-object payload or a non-UUID token throw here and end in the
            // catch, so the packet is dropped with a warning.
            com.google.gson.JsonObject packet = com.google.gson.JsonParser.parseString(json).getAsJsonObject();
            String token = packet.get("token").getAsString();
            String op = packet.get("op").getAsString();
            // The token must be a UUID; malformed packets are dropped by the catch below.
            java.util.UUID.fromString(token);
            long revision = packet.get("revision").getAsLong();
            net.minecraft.class_310 client = net.minecraft.class_310.method_1551();

            // Close is handled before the CLOSED check and ignores the revision, so a repeated
            // close is harmless; the token is remembered even if no matching panel is active.
            if (op.equals("close")) {
                remember(token);
                if (active != null && active.token.equals(token)) {
                    PanelScreen screen = active;
                    screen.closed = true;
                    active = null;
                    EmbeddedBrowserScreen.invalidateFor(screen);
                    // Marked closed first so the removal hook sends no "_close" back for a panel
                    // the server already closed.
                    if (client.field_1755 == screen) client.method_1507(null);
                }
                return;
            }
            // Packets for a recently closed panel are ignored.
            if (CLOSED.contains(token)) return;

            // Browser and link requests only act on the panel currently on screen at the exact
            // revision and with a URL that passes Panel.validHttps.
            if (op.equals("browser")) {
                String url = packet.get("url").getAsString();
                if (active == null || !active.token.equals(token)
                        || active.revision != revision || client.field_1755 != active
                        || !Panel.validHttps(url)) return;
                // Makes the coming removal of this screen skip the close logic, so the panel
                // session survives the detour.
                active.keepOnRemove = true;
                EmbeddedBrowserScreen.open(active, java.net.URI.create(url));
                return;
            }

            if (op.equals("link")) {
                // Re-validated client-side before the link confirmation screen.
                String url = packet.get("url").getAsString();
                if (active == null || !active.token.equals(token)
                        || active.revision != revision || client.field_1755 != active
                        || !Panel.validHttps(url)) return;
                active.keepOnRemove = true;
                net.minecraft.class_407.method_61034(active, java.net.URI.create(url), false);
                return;
            }

            // Any other op, or a revision below 1, is ignored.
            if (!op.equals("view") || revision < 1) return;
            Panel model = Panel.fromJson(packet.get("document").getAsString());

            // A new token replaces the active panel; the old one is marked closed so its removal
            // does not send "_close".
            if (active == null || !active.token.equals(token)) {
                if (active != null) active.closed = true;
                active = new PanelScreen(token, revision, model);
                client.method_1507(active);
                return;
            }
            // An equal revision is accepted and replaces the model; only a lower one is dropped.
            if (revision < active.revision) return;
            active.revision = revision;
            active.panel = model;
            // Rebuild the widgets so the new model is live.
            if (client.field_1755 == active) active.method_41843();
        } catch (RuntimeException invalid) {
            DrasaFen.LOGGER.warn("Ignored invalid native panel: {}", invalid.toString());
        }
    }

    /**
     * Forgets everything, including closed tokens, so tokens seen before can open panels again.
     */
    public static void clear() {
        if (active != null) active.closed = true;
        active = null;
        EmbeddedBrowserScreen.clear();
        CLOSED.clear();
    }

    /** True while this panel has not been closed (locally or remotely). */
    public boolean sessionAlive() {
        // closed is set by a remote close, by replacement with a new token, by clear(), and by
        // this screen's own close or removal.
        return !closed;
    }

    /**
     * Height of the title bar drawn above the panel body, in panel units.
     */
    private static final int TITLE_HEIGHT = 24;

    /**
     * CLOSED keeps insertion order, so adding the 17th token evicts the oldest one.
     */
    private static void remember(String token) {
        CLOSED.add(token);
        if (CLOSED.size() > 16) {
            CLOSED.remove(CLOSED.iterator().next());
        }
    }

    /**
     * Sends nothing after closing or without a player; the payload carries the current revision.
     */
    private void send(String action) {
        if (closed || field_22787 == null || field_22787.field_1724 == null) return;
        net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking.send(
                new Network.Request("panel", token + "|" + revision + "|" + action, 0));
    }

    @Override
    protected void method_25426() {
        // A panel closed while off screen removes itself instead of building widgets.
        if (closed) {
            if (field_22787 != null && field_22787.field_1755 == this) field_22787.method_1507(null);
            return;
        }
        // Fits the panel body plus title bar inside the screen less a 16-pixel margin, between 0.1
        // and 1: a 400x200 panel on a 320x240 screen gives min(304/400, 224/224) = 0.76, left 8
        // and top 53.
        scale = Math.min(1f, Math.min((field_22789 - 16f) / panel.width(),
                (field_22790 - 16f) / (panel.height() + TITLE_HEIGHT)));
        scale = Math.max(0.1f, scale);
        left = (int) ((field_22789 - panel.width() * scale) / 2f);
        top = (int) ((field_22790 - (panel.height() + TITLE_HEIGHT) * scale) / 2f + TITLE_HEIGHT * scale);
        // Only button, link and browser widgets become clickable buttons at their panel-local
        // bounds; other kinds are drawn in method_25394.
        for (Panel.Widget widget : panel.widgets()) {
            if (!widget.kind().equals("button") && !widget.kind().equals("link")
                    && !widget.kind().equals("browser")) continue;
            // The widget color tints the label.
            var button = net.minecraft.class_4185.method_46430(
                    net.minecraft.class_2561.method_43470(widget.text())
                            .method_27694(style -> style.method_36139(widget.color() & 0xFFFFFF)),
                    b -> send(widget.action()))
                    .method_46434(widget.x(), widget.y(), widget.width(), widget.height()).method_46431();
            // Disabled widgets still appear but take no clicks.
            button.field_22763 = widget.enabled();
            method_37063(button);
        }
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public void method_25420(net.minecraft.class_332 context, int mouseX, int mouseY, float delta) {
    }

    @Override
    public void method_25394(net.minecraft.class_332 g, int mouseX, int mouseY, float delta) {
        // The dim overlay covers the whole screen before the panel transform; later drawing is in
        // panel units offset by left and top and scaled.
        g.method_25294(0, 0, field_22789, field_22790, 0x99000000);
        g.method_51448().method_22903();
        g.method_51448().method_46416(left, top, 0);
        g.method_51448().method_22905(scale, scale, 1);
        // Title bar with an accent line on top, then the panel body.
        g.method_25294(0, -TITLE_HEIGHT, panel.width(), panel.height(), panel.background());
        g.method_25294(0, -TITLE_HEIGHT, panel.width(), -TITLE_HEIGHT + 2, panel.accent());
        g.method_51433(field_22793, field_22793.method_27523(panel.title(), panel.width() - 16),
                8, -TITLE_HEIGHT + 9, panel.foreground(), false);
        for (Panel.Widget widget : panel.widgets()) {
            if (widget.kind().equals("text")) {
                var lines = field_22793.method_1728(
                        net.minecraft.class_2561.method_43470(widget.text()), widget.width());
                // Text wraps to the widget width at 10 units per line, showing at most height/10
                // lines: a height of 35 shows up to 3.
                for (int i = 0; i < Math.min(lines.size(), widget.height() / 10); i++) {
                    g.method_51430(field_22793, lines.get(i), widget.x(),
                            widget.y() + i * 10, widget.color(), false);
                }
            } else if (widget.kind().equals("progress")) {
                g.method_25294(widget.x(), widget.y(), widget.x() + widget.width(),
                        widget.y() + widget.height(), 0xFF374151);
                // The product is taken in long so large values cannot overflow; value 3 of total 4
                // in a 100-wide bar fills 75.
                int filled = (int) (((long) widget.value() * widget.width()) / widget.total());
                g.method_25294(widget.x(), widget.y(), widget.x() + filled,
                        widget.y() + widget.height(), widget.color());
            }
        }
        // Mouse coordinates are mapped into panel space so hover highlighting matches the scaled
        // buttons.
        super.method_25394(g, (int) ((mouseX - left) / scale), (int) ((mouseY - top) / scale), delta);
        g.method_51448().method_22909();
    }

    /**
     * Mouse handlers map positions into panel space the same way; drag deltas are also divided by
     * the scale.
     */
    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        return super.method_25402((mouseX - left) / scale, (mouseY - top) / scale, button);
    }

    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        return super.method_25406((mouseX - left) / scale, (mouseY - top) / scale, button);
    }

    @Override
    public boolean method_25403(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        return super.method_25403((mouseX - left) / scale, (mouseY - top) / scale,
                button, deltaX / scale, deltaY / scale);
    }

    @Override
    public void method_25419() {
        // "_close" is sent at most once, and the token is remembered so late packets for it are
        // ignored.
        if (!closed) send("_close");
        closed = true;
        remember(token);
        if (active == this) active = null;
        super.method_25419();
    }

    /**
     * Both close paths mark the panel closed, remember its token and release active only if it
     * still points here.
     */
    @Override
    public void method_25432() {
        // Leaving for a browser or link screen does not close the panel.
        if (keepOnRemove) {
            // keepOnRemove is cleared after one use, so a later real removal closes the panel
            // normally.
            keepOnRemove = false;
            return;
        }
        if (!closed) send("_close");
        closed = true;
        remember(token);
        if (active == this) active = null;
    }
}
