/*
 * Runs one scripted event per call in fresh luaj globals. invoke builds the globals, keeps
 * debug.sethook, clears the REMOVED names and binds a cached compiled prototype to a new closure.
 * It then arms an instruction-count hook and runs the chunk followed by the named handler.
 * Compiled prototypes are shared through a synchronized cache that holds at most 64 sources.
 */
package dev.drasafen.core;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaClosure;
import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaString;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Prototype;
import org.luaj.vm2.compiler.LuaC;
import org.luaj.vm2.lib.BaseLib;
import org.luaj.vm2.lib.DebugLib;
import org.luaj.vm2.lib.MathLib;
import org.luaj.vm2.lib.PackageLib;
import org.luaj.vm2.lib.StringLib;
import org.luaj.vm2.lib.TableLib;
import org.luaj.vm2.lib.ZeroArgFunction;

/**
 * Runs one event of an old (API version 1) Lua program. Each event gets fresh globals holding
 * only the base, string, table and math libraries, without the functions that load code or
 * files; the game is reached only through the api table the caller builds. The program is the
 * script's source: its top level defines global functions named after events, and the handler
 * is called as {@code on_use(api, ctx)}. Chunk and handler together may run 100,000 Lua
 * instructions.
 */
public final class LuaSandbox {
    /**
     * The hook is armed once before the chunk runs, so the chunk and the handler share this single
     * budget.
     */
    public static final int MAX_INSTRUCTIONS = 100_000;

    /** Globals a program may not reach: loaders, files, modules, output and the debug library. */
    private static final String[] REMOVED = {"dofile", "loadfile", "load", "loadstring", "require", "package",
            "collectgarbage", "print", "debug"};

    /** Compiled sources, least recently used first; a prototype is immutable and shared by every event. */
    private static final Map<String, Prototype> COMPILED = new LinkedHashMap<>(16, 0.75f, true);

    /**
     * Thrown from the instruction hook. It is an Error, so the script's own pcall cannot catch it
     * and keep running.
     */
    private static final class Overrun extends Error {
        /**
         * Stack trace and suppression are turned off, so throwing this from the hook records no
         * trace.
         */
        Overrun() {
            super(null, null, false, false);
        }
    }

    static {
        // luaj shares one string metatable between all globals. Hiding it behind __metatable keeps
        // a script from changing string methods for every later script.
        globals();
        // globals() is called first so that the string library has been loaded and its metatable
        // exists for this rawset.
        LuaString.s_metatable.rawset(LuaValue.valueOf("__metatable"), LuaValue.FALSE);
    }

    /**
     * Runs the program's chunk, then its handler for event if it has one. True when the handler
     * returned true, which cancels the game action. A Lua error, a compile error or running past
     * the instruction limit throws LuaError.
     */
    public static boolean invoke(ScriptProgram program, String event, LuaTable api, LuaTable ctx) {
        // Each event gets new globals, so globals defined by one event's chunk never reach another
        // event.
        Globals globals = globals();
        // sethook is read before REMOVED clears the debug entry, and the captured function keeps
        // working after the name is gone.
        LuaValue sethook = globals.get("debug").get("sethook");
        for (String name : REMOVED) globals.set(name, LuaValue.NIL);
        // Only the closure is new, so every event reruns the program's top level against these
        // globals.
        LuaValue chunk = new LuaClosure(compile(program.source()), globals);
        // The empty mask sets no call, return or line hooks, only the count hook, so the first
        // count of MAX_INSTRUCTIONS aborts the script.
        sethook.call(new ZeroArgFunction() {
            @Override public LuaValue call() { throw new Overrun(); }
        }, LuaValue.EMPTYSTRING, LuaValue.valueOf(MAX_INSTRUCTIONS));
        try {
            chunk.call();
            LuaValue handler = globals.get(event);
            if (!handler.isfunction()) return false;
            // Only the boolean true cancels; a truthy value such as 1 or a string gives false.
            return handler.call(api, ctx) == LuaValue.TRUE;
        } catch (Overrun overrun) {
            throw new LuaError("Script ran more than " + MAX_INSTRUCTIONS + " instructions in one event");
        }
    }

    private static Globals globals() {
        Globals globals = new Globals();
        globals.load(new BaseLib());
        globals.load(new PackageLib());
        globals.load(new StringLib());
        globals.load(new TableLib());
        globals.load(new MathLib());
        globals.load(new DebugLib());
        return globals;
    }

    /**
     * This is synchronized because the access-ordered map reorders its entries even on get.
     */
    private static synchronized Prototype compile(String source) {
        Prototype prototype = COMPILED.get(source);
        if (prototype != null) return prototype;
        try {
            // With the leading "=", luaj names the chunk plainly "script" in error messages.
            prototype = LuaC.instance.compile(new ByteArrayInputStream(source.getBytes(StandardCharsets.UTF_8)), "=script");
        } catch (IOException e) {
            throw new LuaError("Script could not be read: " + e.getMessage());
        }
        COMPILED.put(source, prototype);
        // A put that makes 65 entries drops the first key, which is the least recently fetched or
        // stored one, leaving 64.
        if (COMPILED.size() > 64) COMPILED.remove(COMPILED.keySet().iterator().next());
        return prototype;
    }

    private LuaSandbox() {}
}
