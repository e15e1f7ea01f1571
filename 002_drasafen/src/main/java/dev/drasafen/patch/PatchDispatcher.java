/*
 * Routes calls of patched game methods to subscribers registered under a string key. add and
 * remove keep a static key-to-Target map whose subscriber lists are copy-on-write. head and exit
 * look the key up, skip all work when nobody listens, and wrap the call in a Call that dispatch
 * hands to each subscriber in order. After each subscriber, dispatch checks that the arguments,
 * result or cancel value still fit the method's declared types; a subscriber that throws or breaks
 * a type is rolled back, removed and told through failed.
 */
package dev.drasafen.patch;

import java.lang.invoke.MethodType;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Where patched game methods call in: {@link #head} at their start and {@link #exit} before each
 * return. Subscribers run on whatever thread runs the game method.
 */
public final class PatchDispatcher {
    /** One party listening to patched methods. */
    public interface Subscriber {
        void call(Call call) throws Throwable;

        /** The subscriber threw, overran its budget or handed back a wrong type; it is already
         *  dropped. */
        void failed(Throwable reason);
    }

    /** One call of a patched method, seen by each subscriber in turn. */
    public static final class Call {
        /** The {@link GamePatches.Resolved#key()} this call reached. */
        public final String key;
        /** The object the method runs on; null for static methods. */
        public final Object self;
        /** "head" or "return". */
        public final String at;
        /** The arguments; an element replaced at head is what the method sees. */
        public final Object[] args;
        /** At return, what the method returns. */
        public Object result;
        /** At head, skips the method and returns {@link #cancelValue}. */
        public boolean cancelled;
        /**
         * Read only when cancelled is set at head; it must fit the method's return type, and a
         * primitive return needs its non-null wrapper.
         */
        public Object cancelValue;

        Call(String key, Object self, String at, Object[] args, Object result) {
            this.key = key;
            this.self = self;
            this.at = at;
            this.args = args;
            this.result = result;
        }
    }

    /** A patched method with its subscribers for one of its points. */
    private record Target(Class<?>[] parameters, Class<?> returns, CopyOnWriteArrayList<Subscriber> subscribers) {}

    /**
     * Entries are never taken out: remove only empties their lists, which head and exit treat as
     * nobody listening.
     */
    private static final Map<String, Target> TARGETS = new ConcurrentHashMap<>();

    private PatchDispatcher() {
    }

    static void add(String key, Method method, Subscriber subscriber) {
        // The first add for a key fixes the parameter and return types that every later check
        // uses; addIfAbsent keeps one subscriber from being listed twice under one key.
        TARGETS.computeIfAbsent(key, k -> new Target(method.getParameterTypes(), method.getReturnType(),
            new CopyOnWriteArrayList<>())).subscribers().addIfAbsent(subscriber);
    }

    /**
     * Scans every key, since one subscriber may be listed under several.
     */
    static void remove(Subscriber subscriber) {
        for (Target target : TARGETS.values()) target.subscribers().remove(subscriber);
    }

    /** Called at the head of a patched method; null when nobody listens. The patched code reads
     *  the arguments back and returns the cancel value when the call is cancelled. */
    public static Call head(String key, Object self, Object[] args) {
        Target target = TARGETS.get(key);
        if (target == null || target.subscribers().isEmpty()) return null;
        Call call = new Call(key, self, "head", args, null);
        dispatch(target, call);
        return call;
    }

    /** Called before each return of a patched method with its result; returns what the method
     *  returns. */
    public static Object exit(Object result, String key, Object self, Object[] args) {
        Target target = TARGETS.get(key);
        if (target == null || target.subscribers().isEmpty()) return result;
        Call call = new Call(key, self, "return", args, result);
        dispatch(target, call);
        return call.result;
    }

    private static void dispatch(Target target, Call call) {
        for (Subscriber subscriber : target.subscribers()) {
            // The snapshot is taken per subscriber, so a rollback undoes only this subscriber's
            // changes and keeps those of earlier ones; the copy is shallow, so it restores which
            // object sits in each slot, not changes made inside those objects.
            Object[] args = call.args.clone();
            Object result = call.result;
            try {
                subscriber.call(call);
                // Example: for a method taking int, an argument replaced by a Long fails here with
                // a ClassCastException, which lands in the catch below.
                for (int i = 0; i < args.length; i++) check(target.parameters()[i], call.args[i], "argument " + i);
                if (call.at.equals("return")) check(target.returns(), call.result, "return value");
                else if (call.cancelled) {
                    check(target.returns(), call.cancelValue, "cancel value");
                    // A cancelled head ends the round, so subscribers later in the list do not see
                    // this call.
                    return;
                }
            } catch (Throwable failure) {
                // The failed subscriber's changes are undone, so the method runs on as if it
                // were not there.
                System.arraycopy(args, 0, call.args, 0, args.length);
                call.result = result;
                call.cancelled = false;
                call.cancelValue = null;
                // Removing inside the loop does not disturb it, because a CopyOnWriteArrayList
                // iterator walks the list as it was when the loop began.
                remove(subscriber);
                try {
                    // Anything failed throws is swallowed so the remaining subscribers still run.
                    subscriber.failed(failure);
                } catch (Throwable ignored) {
                }
            }
        }
    }

    private static void check(Class<?> type, Object value, String what) {
        // A void method has no value to check, so neither its result nor its cancel value is
        // checked.
        if (type == void.class) return;
        // A primitive type needs a non-null value of exactly its wrapper class (int takes Integer,
        // not Short); a reference type also accepts null.
        boolean fits = type.isPrimitive() ? value != null && MethodType.methodType(type).wrap().returnType() == value.getClass()
            : value == null || type.isInstance(value);
        if (!fits) throw new ClassCastException(what + " must be " + type.getTypeName() + ", not "
            + (value == null ? "null" : value.getClass().getName()));
    }
}
