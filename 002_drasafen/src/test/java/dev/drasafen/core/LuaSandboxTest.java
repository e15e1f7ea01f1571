/*
 * Checks LuaSandbox.invoke. It runs the named event handler from a ScriptProgram's Lua source with
 * an api table and a context table, and returns whether the handler asked to cancel. Only a true
 * result cancels, and a missing handler counts as no cancel. Endless loops hit an instruction
 * limit even under pcall and at top level. Loaders, file and system libraries and the string
 * metatable are unreachable, while string methods still work.
 */
package dev.drasafen.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;

class LuaSandboxTest {
    /**
     * Every run gets a context where x is 3, so handlers can read c.x.
     */
    private static boolean run(String source, String event, LuaTable api) {
        LuaTable ctx = new LuaTable();
        ctx.set("x", LuaValue.valueOf(3));
        return LuaSandbox.invoke(new ScriptProgram(1, source, "", 1, List.of(), null), event, api, ctx);
    }

    @Test
    void handlerReachesTheApiAndOnlyTrueCancels() {
        LuaTable api = new LuaTable();
        // A one-element array lets the anonymous function hand its result back to the test.
        int[] got = new int[1];
        api.set("set", new VarArgFunction() {
            // arg(1) is the key 'k' and arg(2) is the value.
            @Override public Varargs invoke(Varargs args) { got[0] = args.arg(2).toint(); return LuaValue.NIL; }
        });
        String source = "function on_use(api, c) api.set('k', c.x * 2) return true end\nfunction on_tick() return 1 end";
        assertTrue(run(source, "on_use", api));
        // c.x * 2 = 3 * 2 = 6 reached the api function.
        assertEquals(6, got[0]);
        // Returning 1 is not true, so no cancel.
        assertFalse(run(source, "on_tick", api));
        // There is no on_hit handler, so nothing runs.
        assertFalse(run(source, "on_hit", api));
    }

    @Test
    void loopsStopAtTheInstructionLimitEvenUnderPcall() {
        LuaError loop = assertThrows(LuaError.class, () -> run("function on_tick() while true do end end", "on_tick", new LuaTable()));
        // The error message names the instruction limit.
        assertTrue(loop.getMessage().contains("instructions"));
        // The inner pcall cannot swallow the limit error; it still escapes the handler.
        assertThrows(LuaError.class, () -> run("function on_tick() while true do pcall(function() while true do end end) end end",
                "on_tick", new LuaTable()));
        // The top level counts too.
        assertThrows(LuaError.class, () -> run("while true do end", "on_tick", new LuaTable()));
    }

    @Test
    void loadersFilesAndTheSharedStringMetatableAreOutOfReach() {
        for (String name : new String[] {"load", "loadstring", "dofile", "require", "io", "os", "debug", "luajava", "package"})
            assertTrue(run("function on_use() return " + name + " == nil end", "on_use", new LuaTable()), name);
        // getmetatable('') yields false, yet ('ab'):upper() still works through the hidden
        // metatable.
        assertTrue(run("function on_use() return getmetatable('') == false and ('ab'):upper() == 'AB' end", "on_use", new LuaTable()));
        // A syntax error in the source surfaces as a LuaError.
        assertThrows(LuaError.class, () -> run("function on_use( end", "on_use", new LuaTable()));
    }
}
