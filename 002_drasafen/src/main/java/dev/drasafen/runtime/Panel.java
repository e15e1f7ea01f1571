/*
 * Describes one panel as a title, a size, three colours and a list of widgets, and moves it
 * between server and client as JSON. The public constructor starts a mutable panel that the
 * builder methods append to without checking; snapshot and fromJson produce frozen copies whose
 * widget list cannot change. All bounds are checked in one place, check, which toJson runs before
 * writing and fromJson runs after reading, so a panel that breaks a bound is never written or
 * accepted.
 */
package dev.drasafen.runtime;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * A server-authored native panel: a titled box of text, buttons, links, browser buttons and
 * progress bars. Generated code builds it with the chained builders and opens it through
 * BehaviorContext.openPanel; the server keeps a snapshot and sends its JSON, and the client
 * rebuilds it with fromJson. Clicking a widget sends its action back, where PanelSession checks it.
 */
public final class Panel {
    /** At most this many widgets, so a panel stays one bounded packet. */
    public static final int MAX_WIDGETS = 64;
    /** Widths and heights are 1..1024 pixels. */
    public static final int MAX_SIZE = 1024;

    /**
     * One widget. kind is text, button, link, browser or progress. action is what a click sends
     * ("" for text and progress); url is the https target of a link or browser widget, else "".
     * value and total draw a progress bar; total is at least 1.
     */
    public record Widget(String kind, String text, int x, int y, int width, int height, int color,
                         String action, boolean enabled, int value, int total, String url) {}

    /**
     * check rejects any kind outside KINDS; only the CLICKABLE kinds must carry a distinct,
     * non-empty action.
     */
    private static final Set<String> KINDS = Set.of("text", "button", "link", "browser", "progress");
    private static final Set<String> CLICKABLE = Set.of("button", "link", "browser");

    private final String title;
    private final int width, height;
    /**
     * Defaults used until colors is called; they are ARGB values like the ones colors takes.
     */
    private int background = 0xF0101418, accent = 0xFF5EA4FF, foreground = 0xFFFFFFFF;
    private final List<Widget> widgets;
    /**
     * True for snapshots and for panels read by fromJson; their widget list is already
     * unmodifiable and every builder call throws.
     */
    private final boolean frozen;

    public Panel(String title, int width, int height) {
        this(title, width, height, new ArrayList<>(), false);
    }

    private Panel(String title, int width, int height, List<Widget> widgets, boolean frozen) {
        // A null title becomes empty text, so check and toJson never meet null.
        this.title = title == null ? "" : title;
        this.width = width;
        this.height = height;
        this.widgets = widgets;
        this.frozen = frozen;
    }

    public String title() { return title; }
    public int width() { return width; }
    public int height() { return height; }
    public int background() { return background; }
    public int accent() { return accent; }
    public int foreground() { return foreground; }
    /**
     * A mutable panel hands out a copy so callers cannot add widgets behind the builder; a frozen
     * list is returned as is.
     */
    public List<Widget> widgets() { return frozen ? widgets : List.copyOf(widgets); }

    /** Sets the ARGB colours of the body, the title bar's accent line and the title. */
    public Panel colors(int background, int accent, int foreground) {
        if (frozen) throw new UnsupportedOperationException("A panel snapshot cannot change");
        this.background = background;
        this.accent = accent;
        this.foreground = foreground;
        return this;
    }

    /** Wrapped text in ARGB colour; lines are 10 pixels apart. */
    public Panel text(int x, int y, int width, int height, String text, int color) {
        // Non-progress widgets carry value 0 and total 1 so they pass check's progress rule, which
        // applies to every widget.
        return add(new Widget("text", text, x, y, width, height, color, "", true, 0, 1, ""));
    }

    /** A button that sends action to the program's on_action. */
    public Panel button(String action, int x, int y, int width, int height, String label) {
        return button(action, x, y, width, height, label, true);
    }

    /** A button that is shown but cannot be clicked while enabled is false. */
    public Panel button(String action, int x, int y, int width, int height, String label, boolean enabled) {
        return add(new Widget("button", label, x, y, width, height, 0xFFFFFFFF, action, enabled, 0, 1, ""));
    }

    /** A button that asks the player to open an https page outside the game. */
    public Panel link(String action, int x, int y, int width, int height, String label, String url) {
        // The URL is not checked here; toJson or fromJson rejects a link whose URL fails
        // validHttps.
        return add(new Widget("link", label, x, y, width, height, 0xFF9CC9FF, action, true, 0, 1, url));
    }

    /** A button that opens an https page in the embedded browser, where the client has one. */
    public Panel browser(String action, int x, int y, int width, int height, String label, String url) {
        return add(new Widget("browser", label, x, y, width, height, 0xFF9CC9FF, action, true, 0, 1, url));
    }

    /** A bar filled value/total of its width; total below 1 counts as 1 and value is kept in 0..total. */
    public Panel progress(int x, int y, int width, int height, int value, int total, int color) {
        // Example: total 0 and value 5 give total 1 and value 1; total 10 and value -3 give value
        // 0.
        int whole = Math.max(1, total);
        return add(new Widget("progress", "", x, y, width, height, color, "", true,
                Math.clamp(value, 0, whole), whole, ""));
    }

    private Panel add(Widget widget) {
        if (frozen) throw new UnsupportedOperationException("A panel snapshot cannot change");
        // Nothing is checked when adding, so a bad widget only fails later in toJson.
        widgets.add(widget);
        return this;
    }

    /** An unchangeable copy; later builder calls on this panel do not reach it. */
    public Panel snapshot() {
        if (frozen) return this;
        // The private constructor takes no colours, so they are copied after it; List.copyOf makes
        // the copy's list independent of this panel's.
        Panel copy = new Panel(title, width, height, List.copyOf(widgets), true);
        copy.background = background;
        copy.accent = accent;
        copy.foreground = foreground;
        return copy;
    }

    /**
     * Checks the panel and writes it as {title, width, height, background, accent, foreground,
     * widgets[{kind, text, x, y, width, height, color, action, enabled, value, total, url}]}.
     * Throws IllegalArgumentException when a bound is broken.
     */
    public String toJson() {
        // Checked before anything is written, so a broken panel yields no JSON at all.
        check();
        JsonObject out = new JsonObject();
        out.addProperty("title", title);
        out.addProperty("width", width);
        out.addProperty("height", height);
        out.addProperty("background", background);
        out.addProperty("accent", accent);
        out.addProperty("foreground", foreground);
        JsonArray list = new JsonArray();
        for (Widget w : widgets) {
            JsonObject item = new JsonObject();
            item.addProperty("kind", w.kind());
            item.addProperty("text", w.text());
            item.addProperty("x", w.x());
            item.addProperty("y", w.y());
            item.addProperty("width", w.width());
            item.addProperty("height", w.height());
            item.addProperty("color", w.color());
            item.addProperty("action", w.action());
            item.addProperty("enabled", w.enabled());
            item.addProperty("value", w.value());
            item.addProperty("total", w.total());
            item.addProperty("url", w.url());
            list.add(item);
        }
        out.add("widgets", list);
        return out.toString();
    }

    /** Reads what toJson wrote, with the same checks; the result is a snapshot. */
    public static Panel fromJson(String json) {
        // Malformed JSON, a non-object top level or a missing member throws before check runs,
        // since JsonObject.get returns null for an absent member and the getAs call on it then
        // fails.
        JsonObject in = JsonParser.parseString(json).getAsJsonObject();
        List<Widget> list = new ArrayList<>();
        for (JsonElement element : in.getAsJsonArray("widgets")) {
            JsonObject w = element.getAsJsonObject();
            list.add(new Widget(w.get("kind").getAsString(), w.get("text").getAsString(),
                    w.get("x").getAsInt(), w.get("y").getAsInt(), w.get("width").getAsInt(), w.get("height").getAsInt(),
                    w.get("color").getAsInt(), w.get("action").getAsString(), w.get("enabled").getAsBoolean(),
                    w.get("value").getAsInt(), w.get("total").getAsInt(), w.get("url").getAsString()));
        }
        Panel panel = new Panel(in.get("title").getAsString(), in.get("width").getAsInt(), in.get("height").getAsInt(),
                List.copyOf(list), true);
        // Colours are set after construction for the same reason as in snapshot, and check runs
        // only once they and the widgets are in place.
        panel.background = in.get("background").getAsInt();
        panel.accent = in.get("accent").getAsInt();
        panel.foreground = in.get("foreground").getAsInt();
        panel.check();
        return panel;
    }

    /** True for an absolute https URL with a host and no user name or password in it. */
    public static boolean validHttps(String url) {
        if (url == null || url.length() > 2048) return false;
        try {
            URI uri = new URI(url);
            return uri.getScheme() != null && uri.getScheme().toLowerCase(Locale.ROOT).equals("https")
                    && uri.getHost() != null && !uri.getHost().isEmpty() && uri.getRawUserInfo() == null;
        } catch (URISyntaxException e) {
            return false;
        }
    }

    /**
     * Every widget lies inside the panel; clickable ones have a distinct action of 1..64
     * characters without '|' (the separator of the action message) and not starting with '_'
     * (kept for the client's own messages such as _close); links and browsers need a valid URL.
     */
    private void check() {
        if (title.length() > 128) throw new IllegalArgumentException("Panel title is longer than 128 characters");
        if (width < 1 || width > MAX_SIZE || height < 1 || height > MAX_SIZE)
            throw new IllegalArgumentException("Panel size must be 1.." + MAX_SIZE);
        // The size and count bounds come first, so a panel over the widget limit fails before any
        // widget is looked at.
        if (widgets.size() > MAX_WIDGETS) throw new IllegalArgumentException("Panel has more than " + MAX_WIDGETS + " widgets");
        Set<String> actions = new HashSet<>();
        for (Widget w : widgets) {
            if (!KINDS.contains(w.kind())) throw new IllegalArgumentException("Unknown panel widget " + w.kind());
            if (w.text() == null || w.text().length() > 1024) throw new IllegalArgumentException("Panel text must be 0..1024 characters");
            // A widget must fit wholly inside the panel: in a panel 100 wide, x 10 with width 90
            // ends at 100 and passes, while x 11 with width 90 fails.
            if (w.x() < 0 || w.y() < 0 || w.width() < 1 || w.height() < 1
                    || w.x() + w.width() > width || w.y() + w.height() > height)
                throw new IllegalArgumentException("Panel widget lies outside the panel");
            if (w.total() < 1 || w.value() < 0 || w.value() > w.total())
                throw new IllegalArgumentException("Progress needs 0 <= value <= total and total >= 1");
            // Non-clickable widgets still need non-null action and url strings, normally empty.
            if (w.action() == null || w.url() == null) throw new IllegalArgumentException("Panel widget lacks an action or URL");
            if (CLICKABLE.contains(w.kind())) {
                String action = w.action();
                if (action.isEmpty() || action.length() > 64 || action.contains("|") || action.startsWith("_"))
                    throw new IllegalArgumentException("Panel actions are 1..64 characters, without '|' and not starting with '_'");
                // Uniqueness covers buttons, links and browsers together, so one click action
                // names one widget; text and progress widgets, all with empty actions, are left
                // out.
                if (!actions.add(action)) throw new IllegalArgumentException("Panel action " + action + " is used twice");
            }
            // Only link and browser widgets are URL-checked; a button may carry any url string.
            if ((w.kind().equals("link") || w.kind().equals("browser")) && !validHttps(w.url()))
                throw new IllegalArgumentException("Panel links need an HTTPS URL without URL credentials");
        }
    }
}
