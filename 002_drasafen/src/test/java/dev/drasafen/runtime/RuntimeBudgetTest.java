/*
 * Checks RuntimeBudget's step and time limits and JavaPrograms.author's refusal of host
 * capabilities. RuntimeBudget is used only through static calls, so its state carries over from
 * one call to the next, and each test ends every budget it begins.
 */
package dev.drasafen.runtime;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class RuntimeBudgetTest {
    /**
     * Each check call counts one step, so spend(n) uses n steps of the current budget.
     */
    private static void spend(int steps) {
        for (int i = 0; i < steps; i++) RuntimeBudget.check();
    }

    @Test
    void spentStepsAndTimeThrowTheMessageJavaRuntimeLooksFor() throws Exception {
        // A large time limit and a step limit of 3: three checks pass and the fourth throws.
        RuntimeBudget.begin(1_000_000_000L, 3);
        spend(3);
        RuntimeBudget.Exceeded steps = assertThrows(RuntimeBudget.Exceeded.class, RuntimeBudget::check);
        assertTrue(steps.getMessage().contains("Behavior exceeded its tick budget"));
        RuntimeBudget.end();

        // A time limit of 1 with 1,000 steps: after the 2 ms sleep the first check throws, on time
        // alone.
        RuntimeBudget.begin(1, 1_000);
        Thread.sleep(2);
        assertThrows(RuntimeBudget.Exceeded.class, RuntimeBudget::check);
        RuntimeBudget.end();
        // Outside any budget nothing is limited.
        assertDoesNotThrow(() -> spend(10));
    }

    @Test
    void nestedBudgetsStayInsideTheOuterOneAndChargeIt() {
        RuntimeBudget.begin(1_000_000_000L, 10);
        spend(4);
        // The inner budget asks for 100 steps, but only 6 of the outer 10 remain, so the eleventh
        // check overall throws.
        RuntimeBudget.begin(1_000_000_000L, 100);
        spend(6);
        assertThrows(RuntimeBudget.Exceeded.class, RuntimeBudget::check);
        RuntimeBudget.end();
        // The inner budget used the outer one's last six steps.
        assertThrows(RuntimeBudget.Exceeded.class, RuntimeBudget::check);
        RuntimeBudget.end();

        // Five steps: endWithoutBegin must not close this budget, so the sixth check after it
        // still throws.
        RuntimeBudget.begin(1_000_000_000L, 5);
        // An end from a method that never began, as on LiveVisuals' early paths, leaves the budget.
        endWithoutBegin();
        spend(5);
        assertThrows(RuntimeBudget.Exceeded.class, RuntimeBudget::check);
        RuntimeBudget.end();
        // This second end has no begin to match; the checks after it show that no budget is left.
        RuntimeBudget.end();
        assertDoesNotThrow(() -> spend(10));
    }

    @Test
    void gameCodeWritingFilesOrSubclassingALoaderIsRefused() throws Exception {
        System.setProperty("fabric.configDir", Files.createTempDirectory("budget").toString());
        // The first %s becomes a member of Behavior, the second a statement run before onEvent
        // returns false.
        String program = """
                import dev.drasafen.runtime.*;
                public class Behavior implements DiscoveryBehavior {
                    %s
                    public boolean onEvent(BehaviorContext c) throws Exception { %s return false; }
                }
                """;
        IllegalArgumentException formatter = assertThrows(IllegalArgumentException.class,
                () -> JavaPrograms.author(program.formatted("", "new java.util.Formatter(\"notes.txt\").close();")));
        assertEquals("Game code cannot use host capability java.util.Formatter", formatter.getMessage());
        IllegalArgumentException loader = assertThrows(IllegalArgumentException.class,
                () -> JavaPrograms.author(program.formatted("static class Notes extends java.security.SecureClassLoader {}", "")));
        assertEquals("Game code cannot use host capability java.security.SecureClassLoader", loader.getMessage());
    }

    private static void endWithoutBegin() {
        RuntimeBudget.end();
    }
}
