/*
 * Tests GamePatches on a small local class: resolve turns a Hook (class name, method name,
 * optional parameter types, head or return) into a Resolved, install retransforms the class, and
 * subscribe attaches PatchDispatcher subscribers that see each call. At head a subscriber may
 * change arguments or cancel with a value; at return it may replace the result. A failing
 * subscriber is reported through failed and dropped while the method still runs, and unsubscribe
 * removes one subscriber from every hook. SAMPLE and its installed hooks are shared, so
 * subscriptions persist across tests, and each test therefore uses its own method.
 */
package dev.drasafen.patch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

class GamePatchesTest {
    /** Loaded before any patch, so installing really retransforms it. */
    static class Sample {
        int base = 10;

        Sample() {
        }

        int add(int amount) { return base + amount; }

        String greet(String name) { return "hi " + name; }

        static long twice(long value) { return value * 2; }

        double half(double value) { return value / 2; }

        void tick() { base++; }

        /**
         * The two overloads make a lookup by name alone ambiguous, which resolve must refuse
         * unless given parameter types.
         */
        void overloaded(int value) { }

        void overloaded(String value) { }
    }

    /**
     * Its abstract area has no body, which resolve must refuse.
     */
    abstract static class Shape {
        abstract double area();
    }

    private static final Sample SAMPLE = new Sample();

    /**
     * Resolves a Sample method by name with no parameter types and installs it twice; the tests
     * count one dispatch per subscriber, so a second install that doubled the hooks would fail
     * them.
     */
    private static GamePatches.Resolved hook(String method, String at) throws Exception {
        GamePatches.Resolved resolved = GamePatches.resolve(new GamePatches.Hook(Sample.class.getName(), method, null, at));
        GamePatches.install(resolved);
        GamePatches.install(resolved);
        return resolved;
    }

    /** A subscriber that runs the action and records its failures. */
    private static PatchDispatcher.Subscriber subscriber(Consumer<PatchDispatcher.Call> action, List<Throwable> failures) {
        // Wraps a lambda as a Subscriber; failures go to the given list so a test can assert on
        // them.
        return new PatchDispatcher.Subscriber() {
            @Override public void call(PatchDispatcher.Call call) { action.accept(call); }
            @Override public void failed(Throwable reason) { failures.add(reason); }
        };
    }

    @Test
    void headCancelsWithAValueOrChangesArguments() throws Exception {
        // add(1) is cancelled with 99 and its body never runs; any other argument becomes 100, so
        // add(2) returns 10 + 100 = 110.
        GamePatches.Resolved add = hook("add", "head");
        ArrayList<Throwable> failures = new ArrayList<>();
        GamePatches.subscribe(add, subscriber(call -> {
            assertSame(SAMPLE, call.self);
            assertEquals(add.key(), call.key);
            if ((int) call.args[0] == 1) {
                call.cancelled = true;
                call.cancelValue = 99;
            } else call.args[0] = 100;
        }, failures));
        assertEquals(99, SAMPLE.add(1));
        assertEquals(110, SAMPLE.add(2));
        // A static method with a two-slot argument, at head and at return.
        GamePatches.subscribe(hook("twice", "head"), subscriber(call -> call.args[0] = 5L, failures));
        GamePatches.subscribe(hook("twice", "return"), subscriber(call -> call.result = (long) call.result + 1, failures));
        assertEquals(11L, Sample.twice(1));
        assertEquals(List.of(), failures);
    }

    @Test
    void returnReplacesTheResult() throws Exception {
        GamePatches.Resolved greet = hook("greet", "return");
        GamePatches.subscribe(greet, subscriber(call -> call.result = call.result + " from " + call.args[0], new ArrayList<>()));
        // greet("Ann") returns "hi Ann", and the return subscriber appends " from " and the first
        // argument.
        assertEquals("hi Ann from Ann", SAMPLE.greet("Ann"));
        // The signature text names the method with its parameter types and the position.
        assertTrue(greet.signature().contains("greet(java.lang.String) at return"), greet.signature());
    }

    @Test
    void failingSubscribersAreDroppedAndTheMethodRunsOn() throws Exception {
        GamePatches.Resolved half = hook("half", "head");
        GamePatches.Resolved result = hook("half", "return");
        ArrayList<Throwable> failures = new ArrayList<>();
        int[] calls = new int[3];
        // In half(4.0) the first subscriber sets 8.0 and throws, the second stores a String and
        // the return subscriber puts an Integer where a double is returned, so all three fail and
        // are dropped; none of their changes reach the method, which returns 4 / 2 = 2.0, and
        // half(6.0) then runs with no subscribers, giving 3.0 with each counted only once.
        GamePatches.subscribe(half, subscriber(call -> {
            calls[0]++;
            call.args[0] = 8.0;
            throw new IllegalStateException("broken");
        }, failures));
        GamePatches.subscribe(half, subscriber(call -> {
            calls[1]++;
            call.args[0] = "eight";
        }, failures));
        GamePatches.subscribe(result, subscriber(call -> {
            calls[2]++;
            call.result = 1;
        }, failures));
        assertEquals(2.0, SAMPLE.half(4.0));
        assertEquals(3.0, SAMPLE.half(6.0));
        assertEquals(3, failures.size());
        assertEquals("broken", failures.get(0).getMessage());
        // The last two failures must be ClassCastException, from the String argument and from the
        // Integer result.
        assertTrue(failures.get(1) instanceof ClassCastException && failures.get(2) instanceof ClassCastException, failures.toString());
        assertEquals(List.of(1, 1, 1), List.of(calls[0], calls[1], calls[2]));
    }

    @Test
    void unsubscribeLeavesEveryHook() throws Exception {
        // The same subscriber sits at head and return of tick, so the first call counts 2; after
        // unsubscribe the second call counts nothing and the total stays 2.
        int[] calls = new int[1];
        PatchDispatcher.Subscriber counter = subscriber(call -> calls[0]++, new ArrayList<>());
        GamePatches.subscribe(hook("tick", "head"), counter);
        GamePatches.subscribe(hook("tick", "return"), counter);
        SAMPLE.tick();
        GamePatches.unsubscribe(counter);
        SAMPLE.tick();
        assertEquals(2, calls[0]);
    }

    @Test
    void resolveRefusesWhatCannotBeHooked() throws Exception {
        // IllegalArgumentException is expected for the constructor, an abstract method, an
        // overload named without types and the position tail; an unknown name gives
        // NoSuchMethodException, and listing java.lang.String picks that overload.
        String sample = Sample.class.getName();
        assertThrows(IllegalArgumentException.class, () -> GamePatches.resolve(new GamePatches.Hook(sample, "<init>", null, "head")));
        assertThrows(IllegalArgumentException.class,
            () -> GamePatches.resolve(new GamePatches.Hook(Shape.class.getName(), "area", null, "head")));
        assertThrows(IllegalArgumentException.class, () -> GamePatches.resolve(new GamePatches.Hook(sample, "overloaded", null, "head")));
        assertThrows(IllegalArgumentException.class, () -> GamePatches.resolve(new GamePatches.Hook(sample, "add", null, "tail")));
        assertThrows(NoSuchMethodException.class, () -> GamePatches.resolve(new GamePatches.Hook(sample, "missing", null, "head")));
        GamePatches.Resolved one = GamePatches.resolve(new GamePatches.Hook(sample, "overloaded", List.of("java.lang.String"), "head"));
        assertEquals(String.class, one.method().getParameterTypes()[0]);
    }
}
