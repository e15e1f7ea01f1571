/*
 * Bounds the running time and step count of generated code with a per-thread stack of nested
 * budgets. begin pushes a Frame, check spends one step of the top frame and throws Exceeded once
 * its steps or time run out, and end pops the frame and bills the steps it used to the frame
 * below. begin and end must come from the same method.
 */
package dev.drasafen.runtime;

import java.util.ArrayDeque;

/**
 * The cooperative time and step budget of generated code. JavaPrograms puts a call to check() at
 * the start of every generated method and before every branch, so a loop spends one step per
 * turn. Each thread has its own stack of budgets: begin pushes one, and end pops it when called
 * from the method that began it.
 */
public final class RuntimeBudget {
    /** 20 ms and 100,000 steps, the per-event budget the authoring contract promises. */
    public static final long DEFAULT_NANOS = 20_000_000L, DEFAULT_STEPS = 100_000L;

    /**
     * Thrown by check once the innermost budget is spent. It is an Error, so a generated
     * catch (Exception) cannot swallow it and loop on. Its stack trace is kept: ScreenCallbacks
     * looks for a generated frame in it.
     */
    public static final class Exceeded extends Error {
        Exceeded(String message) {
            super(message);
        }
    }

    private static final class Frame {
        /**
         * deadline is an absolute nanoTime value; the message quotes nanos, the requested length,
         * even when begin cut the deadline shorter.
         */
        final long deadline, nanos, steps;
        final StackWalker.StackFrame owner;
        /**
         * Steps still unspent; check leaves it at -1 when it throws, which is why end clamps it at
         * zero.
         */
        long left;

        Frame(long deadline, long nanos, long steps, StackWalker.StackFrame owner) {
            this.deadline = deadline;
            this.nanos = nanos;
            this.steps = steps;
            this.owner = owner;
            this.left = steps;
        }
    }

    private static final ThreadLocal<ArrayDeque<Frame>> FRAMES = ThreadLocal.withInitial(ArrayDeque::new);
    private static final StackWalker WALKER = StackWalker.getInstance();

    public static void begin() {
        begin(DEFAULT_NANOS, DEFAULT_STEPS);
    }

    /**
     * A nested budget never reaches past the one around it: its deadline and steps are cut to
     * what the outer budget has left.
     */
    public static void begin(long nanos, long steps) {
        ArrayDeque<Frame> frames = FRAMES.get();
        // The caller is found before the clock starts: the first stack walk of a process is slow.
        StackWalker.StackFrame owner = caller();
        long deadline = System.nanoTime() + nanos;
        Frame outer = frames.peek();
        if (outer != null) {
            // Compared by difference so the result holds across nanoTime wraparound; an outer
            // deadline 5 ms away cuts a new 20 ms budget to 5 ms.
            if (outer.deadline - deadline < 0) deadline = outer.deadline;
            // An outer budget already overdrawn to -1 gives the inner one zero steps, so its first
            // check throws.
            steps = Math.min(steps, Math.max(0, outer.left));
        }
        frames.push(new Frame(deadline, nanos, steps, owner));
    }

    /**
     * Pops the innermost budget and charges its steps to the one around it. Some callers end in a
     * finally that also covers paths that never began (LiveVisuals); so that they cannot pop a
     * budget begun further out, end does nothing unless its caller is the method that began the
     * innermost budget.
     */
    public static void end() {
        ArrayDeque<Frame> frames = FRAMES.get();
        Frame inner = frames.peek();
        // Only names are compared, so a recursive or overloaded call of the owning method also
        // matches; a null owner never does.
        if (inner == null || !same(inner.owner, caller())) return;
        frames.pop();
        Frame outer = frames.peek();
        // Example: the outer has 1,000 left, the inner got 300 and ends with 120, so the outer
        // drops to 820; an inner that threw at -1 is charged all 300.
        if (outer != null) outer.left -= inner.steps - Math.max(0, inner.left);
    }

    /** Spends one step of the innermost budget; code running outside any budget is not limited. */
    public static void check() {
        Frame frame = FRAMES.get().peek();
        if (frame == null) return;
        // A budget of N steps passes N checks and throws on check N+1.
        if (--frame.left < 0 || System.nanoTime() - frame.deadline > 0)
            throw new Exceeded("Behavior exceeded its tick budget (" + frame.nanos / 1_000_000.0 + " ms / "
                    + frame.steps + " steps)");
    }

    /** The first frame outside this class: the method that called begin or end. */
    private static StackWalker.StackFrame caller() {
        // Dropping every RuntimeBudget frame also skips the no-argument begin, so the owner is
        // always its outside caller.
        return WALKER.walk(frames -> frames.dropWhile(f -> f.getClassName().equals(RuntimeBudget.class.getName()))
                .findFirst().orElse(null));
    }

    private static boolean same(StackWalker.StackFrame a, StackWalker.StackFrame b) {
        return a != null && b != null && a.getClassName().equals(b.getClassName()) && a.getMethodName().equals(b.getMethodName());
    }

    private RuntimeBudget() {}
}
