/*
 * Checks Panel, a chained builder of widgets: toJson and fromJson must round-trip every widget,
 * snapshot gives a frozen copy, toJson refuses malformed panels, and validHttps accepts only https
 * URLs with a host and no user credentials.
 */
package dev.drasafen.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PanelTest {
    @Test
    void jsonRoundTripKeepsEveryWidgetAndProgressNeverDividesByZero() {
        // The progress bar is built with value 5 and total 0.
        Panel panel = new Panel("Forge", 200, 120).colors(0xFF000000, 0xFF00FF00, 0xFFFFFFFF)
                .text(4, 4, 100, 20, "Heat", 0xFFFF0000)
                .button("stoke", 4, 30, 60, 20, "Stoke", false)
                .link("docs", 70, 30, 60, 20, "Docs", "https://example.org/forge")
                .progress(4, 60, 100, 8, 5, 0, 0xFF00FF00);
        Panel read = Panel.fromJson(panel.toJson());
        assertEquals(panel.toJson(), read.toJson());
        assertEquals(panel.widgets(), read.widgets());
        // The bar comes back with total 1 and value 1, so nothing is ever divided by a zero total.
        Panel.Widget bar = read.widgets().get(3);
        assertEquals(1, bar.total());
        assertEquals(1, bar.value());
        // A total of 0 written into the JSON is refused by fromJson.
        assertThrows(IllegalArgumentException.class, () -> Panel.fromJson(panel.toJson().replace("\"total\":1", "\"total\":0")));
    }

    @Test
    void snapshotIsFrozenAndBadPanelsAreRefused() {
        Panel panel = new Panel("P", 100, 100).button("go", 0, 0, 50, 20, "Go");
        Panel snapshot = panel.snapshot();
        // Adding to the original after the snapshot leaves the snapshot at one widget, and the
        // snapshot itself refuses new widgets.
        panel.button("later", 0, 30, 50, 20, "Later");
        assertEquals(1, snapshot.widgets().size());
        assertThrows(UnsupportedOperationException.class, () -> snapshot.button("x", 0, 0, 1, 1, "x"));
        // toJson refuses an id containing "|", a repeated id, a text widget that reaches past the
        // 100-wide panel (90 + 20 = 110) and a browser whose URL is not https.
        assertThrows(IllegalArgumentException.class, () -> new Panel("P", 100, 100).button("a|b", 0, 0, 10, 10, "x").toJson());
        assertThrows(IllegalArgumentException.class, () -> new Panel("P", 100, 100).button("a", 0, 0, 10, 10, "x")
                .button("a", 0, 20, 10, 10, "y").toJson());
        assertThrows(IllegalArgumentException.class, () -> new Panel("P", 100, 100).text(90, 0, 20, 10, "wide", 0).toJson());
        assertThrows(IllegalArgumentException.class, () -> new Panel("P", 100, 100)
                .browser("b", 0, 0, 10, 10, "x", "http://example.org").toJson());
    }

    @Test
    void validHttpsNeedsHttpsAHostAndNoCredentials() {
        assertTrue(Panel.validHttps("https://example.org/a?b=c"));
        // The scheme is matched without regard to case.
        assertTrue(Panel.validHttps("HTTPS://example.org"));
        assertFalse(Panel.validHttps("http://example.org"));
        assertFalse(Panel.validHttps("https://user:pw@example.org"));
        // Three slashes leave no host, and a space makes the host invalid.
        assertFalse(Panel.validHttps("https:///path"));
        assertFalse(Panel.validHttps("https://exa mple.org"));
        // Null is answered false rather than thrown on.
        assertFalse(Panel.validHttps(null));
    }
}
