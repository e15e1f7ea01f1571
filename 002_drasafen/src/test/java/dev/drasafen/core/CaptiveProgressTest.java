/*
 * Checks the CaptiveProgress ledger. After a baseline of already earned advancement ids, each new
 * advancement is awarded exactly once, and the award's ordinal is read as a tier. When complete is
 * called with a true flag, the ledger also adds a shard. The second test checks that the ledger
 * survives a round trip through Discovery.JSON and that checked() refuses broken data.
 */
package dev.drasafen.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class CaptiveProgressTest {
    @Test
    void eachNewAdvancementIsAwardedOnceAfterTheBaseline() {
        CaptiveProgress progress = new CaptiveProgress();
        // Ids listed in the baseline count as already earned, so completing them later awards
        // nothing.
        progress.baseline(List.of("minecraft:story/root"));
        assertTrue(progress.initialized);
        assertNull(progress.complete("minecraft:story/root", false));
        // A new id gives ordinal 2 the first time and null on repeats.
        assertEquals(2, progress.complete("minecraft:story/mine_stone", false).ordinal());
        assertNull(progress.complete("minecraft:story/mine_stone", false));
        assertEquals(0, progress.shards);
        // With the flag true the award is ordinal 3 and the shard count rises from 0 to 1.
        assertEquals(3, progress.complete("minecraft:story/smelt_iron", true).ordinal());
        assertEquals(1, progress.shards);
    }

    @Test
    void ledgerSurvivesItsJsonAndRejectsBrokenOnes() {
        CaptiveProgress progress = new CaptiveProgress();
        progress.baseline(List.of("a:b"));
        // checked() runs on every parsed ledger, so a decoded copy still knows the baseline id
        // "a:b".
        CaptiveProgress read = Discovery.JSON.fromJson(Discovery.JSON.toJson(progress), CaptiveProgress.class).checked();
        assertNull(read.complete("a:b", false));
        // Duplicates written by hand still count once.
        CaptiveProgress doubled = Discovery.JSON.fromJson("{\"earned\":[\"a:b\",\"a:b\"]}", CaptiveProgress.class).checked();
        assertEquals(2, doubled.complete("a:c", false).ordinal());
        // Each case is refused: a null earned list, a negative shard count, and an empty
        // advancement id.
        for (String broken : List.of("{\"earned\":null}", "{\"shards\":-1}", "{\"earned\":[\"\"]}"))
            assertThrows(IllegalArgumentException.class,
                    () -> Discovery.JSON.fromJson(broken, CaptiveProgress.class).checked(), broken);
    }
}
