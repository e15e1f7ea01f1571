/*
 * Tests PanelSession on its own, without a host. A session built from a Panel issues a token and a
 * revision. accept takes the token, the revision, an action id, a tick and a flag that is always
 * true here. Each check varies one of these to show which requests are refused.
 */
package dev.drasafen.game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.drasafen.runtime.Panel;

import org.junit.jupiter.api.Test;

class PanelSessionTest {
    private static Panel panel(String label) {
        // The label only changes the text widget, so panel("a") and panel("b") differ in content
        // alone, which drives the revision checks.
        return new Panel("Shop", 200, 100).text(0, 0, 100, 10, label, -1).button("buy", 0, 20, 50, 20, "Buy")
                .button("sell", 60, 20, 50, 20, "Sell", false)
                .link("site", 0, 50, 50, 20, "Site", "https://example.org")
                .browser("page", 60, 50, 50, 20, "Page", "https://example.org/page");
    }

    @Test
    void acceptsOnlyEnabledActionsOfTheCurrentRevisionAndToken() {
        PanelSession session = new PanelSession(panel("a"));
        String token = session.token();
        // A new session starts at revision 1.
        assertEquals(1, session.revision());
        assertTrue(session.accept(token, 1, "buy", 10, true));
        // Disabled, empty and unknown action ids are all refused.
        assertFalse(session.accept(token, 1, "sell", 10, true));
        assertFalse(session.accept(token, 1, "", 10, true));
        assertFalse(session.accept(token, 1, "missing", 10, true));
        assertFalse(session.accept("other", 1, "buy", 10, true));

        // An identical panel is not a change, so the revision stays at 1.
        assertFalse(session.update(panel("a")));
        assertEquals(1, session.revision());
        assertTrue(session.update(panel("b")));
        assertEquals(2, session.revision());
        assertTrue(session.json().contains("\"b\""));
        // Once the revision is 2, actions stamped with revision 1 are refused.
        assertFalse(session.accept(token, 1, "buy", 11, true));
        assertTrue(session.accept(token, 2, "buy", 11, true));

        // After close, even a correct token and revision are refused.
        session.close();
        assertFalse(session.accept(token, 2, "buy", 12, true));
    }

    @Test
    void limitsActionsPerTickAndResolvesLinkTargets() {
        PanelSession session = new PanelSession(panel("a"));
        // At tick 5 exactly ACTIONS_PER_TICK actions pass and one more fails; tick 6 starts a
        // fresh allowance.
        for (int i = 0; i < PanelSession.ACTIONS_PER_TICK; i++) assertTrue(session.accept(session.token(), 1, "buy", 5, true));
        assertFalse(session.accept(session.token(), 1, "buy", 5, true));
        assertTrue(session.accept(session.token(), 1, "buy", 6, true));

        assertEquals("https://example.org", session.linkTarget("site"));
        assertEquals("https://example.org/page", session.browserTarget("page"));
        // Targets are resolved by widget kind, so asking the wrong kind gives null.
        assertNull(session.linkTarget("page"));
        assertNull(session.browserTarget("buy"));
    }
}
