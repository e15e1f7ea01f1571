/*
 * Pins the limits enforced on authored creations: the 64,000-character cap on program sources and
 * how sourceSchema writes it into a JSON schema. It also covers the checks in
 * ScriptProgram.checked, wish counts and stack arithmetic in GrantLimits, and the drop rules in
 * MobTraits.checked. Every rejection here is an IllegalArgumentException.
 */
package dev.drasafen.core;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.gson.JsonParser;

import java.util.List;

import org.junit.jupiter.api.Test;

class CreationLimitsTest {
    @Test
    void sourcesStopAt64000CharactersPerSide() {
        // The cap is inclusive: 64,000 characters pass and one more is refused.
        assertDoesNotThrow(() -> CreationLimits.checkSource("x".repeat(64_000)));
        assertThrows(IllegalArgumentException.class, () -> CreationLimits.checkSource("x".repeat(64_001)));
        // sourceSchema adds maxLength only to the source fields. It does so for clientSource too,
        // whose type also allows null, and leaves title without a limit.
        var schema = CreationLimits.sourceSchema(JsonParser.parseString(
                "{\"properties\":{\"title\":{\"type\":\"string\"},\"source\":{\"type\":\"string\"},"
                        + "\"clientSource\":{\"type\":[\"string\",\"null\"]}}}").getAsJsonObject());
        assertEquals(64_000, schema.getAsJsonObject("properties").getAsJsonObject("clientSource").get("maxLength").getAsInt());
        assertEquals(64_000, schema.getAsJsonObject("properties").getAsJsonObject("source").get("maxLength").getAsInt());
        assertEquals(null, schema.getAsJsonObject("properties").getAsJsonObject("title").get("maxLength"));
    }

    @Test
    void checkedProgramsKeepTheRuntimeLimits() {
        ScriptProgram fine = new ScriptProgram(2, "class A {}", "", 1.0, List.of(0.0, 1.0, 0.5), null);
        // A valid program comes back equal from checked().
        assertEquals(fine, fine.checked());
        // Refused in turn: a last source over the cap, a blank source, a zero where the valid
        // program has 1.0, and a list value of 1.5 outside 0 to 1.
        for (ScriptProgram bad : List.of(
                new ScriptProgram(2, "class A {}", "", 1.0, null, "x".repeat(64_001)),
                new ScriptProgram(2, " ", "", 1.0, null, null),
                new ScriptProgram(2, "class A {}", "", 0, null, null),
                new ScriptProgram(2, "class A {}", "", 1.0, List.of(0.5, 1.5, 0.5), null)))
            assertThrows(IllegalArgumentException.class, bad::checked);
    }

    @Test
    void wishCountsAndStacks() {
        // Surrounding spaces are trimmed. Zero, negatives, words and fractions are refused.
        assertEquals(16, GrantLimits.count(" 16 "));
        for (String bad : List.of("0", "-3", "many", "1.5"))
            assertThrows(IllegalArgumentException.class, () -> GrantLimits.count(bad), bad);
        // 100 arrows are two stacks of 64; unstackable items take a stack each.
        assertEquals(2, GrantLimits.addStacks(0, 100, 64));
        // Two stacks already used, plus three items at one per stack, makes 5.
        assertEquals(5, GrantLimits.addStacks(2, 3, 1));
        // The sum would overflow an int, so the result stops at Integer.MAX_VALUE.
        assertEquals(Integer.MAX_VALUE, GrantLimits.addStacks(Integer.MAX_VALUE - 1, Integer.MAX_VALUE, 1));
    }

    @Test
    void mobTraitsRejectDropsThatCannotBeRolled() {
        MobTraits fine = new MobTraits("minecraft:zombie", null, "drops", false,
                List.of(new MobTraits.Drop("minecraft:bone", 1, 0, 2)));
        assertEquals(fine, fine.checked());
        // Refused: a "random" entry with no drops, a drop whose second value is 1.5, and a drop
        // whose low 3 exceeds its high 2.
        for (MobTraits bad : List.of(new MobTraits(null, null, "random", false, null),
                new MobTraits(null, null, "drops", false, List.of(new MobTraits.Drop("minecraft:bone", 1.5, 0, 2))),
                new MobTraits(null, null, "drops", false, List.of(new MobTraits.Drop("minecraft:bone", 1, 3, 2)))))
            assertThrows(IllegalArgumentException.class, bad::checked);
    }
}
