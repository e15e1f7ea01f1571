/*
 * Rewrites chosen method calls and field accesses inside loaded classes into invokedynamic
 * instructions, then routes each rewritten site at run time through interceptors that mods
 * register. Specs registered per target class drive weaveClassIfTargeted, which replaces each
 * matching instruction with an indy carrying the original operands plus the enclosing method's
 * receiver and arguments. On the site's first execution the JVM calls bootstrap, which resolves
 * the original member, builds a passthrough that ignores the enclosing values, and keeps one
 * MutableCallSite per site key. Registering or unregistering interceptors rebuilds that site's
 * target: either the bare passthrough, or a handle into dispatchSite, which applies argument
 * edits, redirect, wrappers and value modifiers in fixed stages. Shared state lives in static
 * concurrent maps keyed by site key or target class name.
 */
package dev.aether.mixincompat;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Handle;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;
import org.spongepowered.asm.mixin.injection.invoke.arg.Args;

/**
 * Runtime for dynamic redirect/wrap_operation-style targeting.
 * <p>
 * - add a stable call site (invokedynamic)
 * - keep a {@link MutableCallSite}
 * - dispatch to original call when no interceptors are registered
 * - append/remove interceptors, then {@link MutableCallSite#syncAll(MutableCallSite[])}
 */
public final class DynamicRedirectSite {
    /**
     * Must equal this class's internal name, because BSM_HANDLE uses it to point every woven indy
     * at bootstrap.
     */
    public static final String OWNER_INTERNAL =
            "dev/aether/mixincompat/DynamicRedirectSite";

    /**
     * dispatchSite groups interceptors into stages by kind; registration order only matters within
     * a stage.
     */
    public enum InterceptionKind {
        REDIRECT,
        MODIFY_ARG,
        MODIFY_ARGS,
        WRAP_OPERATION,
        MODIFY_EXPRESSION_VALUE
    }

    /**
     * Describes where and what to weave: the method (name plus descriptor) in the target class,
     * the member whose call or field access is replaced, and which match to take. ordinal picks
     * the n-th match counting from 0. sliceFromIndex and sliceToIndex bound the instruction index,
     * inclusive, counted over every node in the method's instruction list. siteKey ties the woven
     * indy to its registered interceptors.
     */
    public record TargetCallSiteSpec(
            String siteKey,
            String targetInternalName,
            String targetMethodName,
            String targetMethodDesc,
            int matchOpcode,           // Opcodes.INVOKE* or GETFIELD/PUTFIELD/etc
            String memberOwnerInternal,
            String memberName,
            String memberDesc,
            int ordinal,               // -1 none
            int sliceFromIndex,        // -1 none
            int sliceToIndex           // -1 none
    ) {}

    /**
     * Functional form of the current call chain, handed to WRAP_OPERATION handlers; args are the
     * call operands, receiver first for instance calls.
     */
    @FunctionalInterface
    public interface Operation<R> {
        R call(Object... args) throws Throwable;
    }

    /**
     * One mod's handler for a site. modifyArgIndex is a 0-based parameter index for MODIFY_ARG, or
     * negative to pick the slot by the handler's return type. wrapOperationInterface is the type
     * the operation object is adapted to for WRAP_OPERATION.
     */
    public record RegisteredInterceptor(
            String modId,
            InterceptionKind kind,
            MethodHandle handler,
            int modifyArgIndex,
            Class<?> wrapOperationInterface,
            boolean prependedSelf           // true when handler was static with enclosing-class self as first param
    ) {
        /**
         * Convenience form for handlers that take no self parameter.
         */
        public RegisteredInterceptor(String modId, InterceptionKind kind,
                                     MethodHandle handler, int modifyArgIndex,
                                     Class<?> wrapOperationInterface) {
            this(modId, kind, handler, modifyArgIndex, wrapOperationInterface, false);
        }
    }

    /**
     * Per-site data captured once at bootstrap and reused by every later rebuild of the dispatch
     * target.
     */
    private static final class SiteState {
        final String siteKey;
        final MutableCallSite callSite;
        final MethodHandle rawOriginalHandle;      // original call shape (instance or static)
        final MethodHandle passthroughTarget;      // callsite-shaped fallback
        final int callOperandCount;                // number of operands consumed by original call
        final int opcode;                          // original instruction's opcode

        SiteState(String siteKey, MutableCallSite callSite,
                  MethodHandle rawOriginalHandle, MethodHandle passthroughTarget,
                  int callOperandCount, int opcode) {
            this.siteKey = siteKey;
            this.callSite = callSite;
            this.rawOriginalHandle = rawOriginalHandle;
            this.passthroughTarget = passthroughTarget;
            this.callOperandCount = callOperandCount;
            this.opcode = opcode;
        }
    }

    /**
     * Bootstrap handle embedded in each woven indy. Its trailing parameter types must line up, in
     * the same order, with the six static arguments that replaceInstructionWithIndy supplies.
     * weaveSingleSpecIntoMethod also compares against it to spot sites it has already woven.
     */
    private static final Handle BSM_HANDLE = new Handle(
            Opcodes.H_INVOKESTATIC,
            OWNER_INTERNAL,
            "bootstrap",
            MethodType.methodType(
                    CallSite.class,
                    MethodHandles.Lookup.class,
                    String.class,
                    MethodType.class,
                    String.class,   // siteKey
                    int.class,      // opcode
                    String.class,   // memberOwnerInternal
                    String.class,   // memberName
                    String.class,   // memberDesc
                    int.class       // callOperandCount
            ).toMethodDescriptorString(),
            false
    );

    /**
     * Holds one SiteState per site key; a later bootstrap with the same key gets the existing call
     * site back instead of a new one.
     */
    private static final Map<String, SiteState> ACTIVE_SITES = new ConcurrentHashMap<>();
    /**
     * Copy-on-write lists let removeIf and copying run without locking readers out. Each dispatch
     * target binds its own immutable copy, so a change shows up only after refreshSite.
     */
    private static final Map<String, List<RegisteredInterceptor>> INTERCEPTORS_BY_SITE =
            new ConcurrentHashMap<>();
    /**
     * Specs grouped by the internal name of the class they weave; read by the class transformation
     * entry points.
     */
    private static final Map<String, Set<TargetCallSiteSpec>> SPECS_BY_TARGET_CLASS =
            new ConcurrentHashMap<>();

    private DynamicRedirectSite() {}

    /**
     * Bootstrap target for invokedynamic call-site weaving.
     * Args to indy call are ordered as:
     * [original call operands..., enclosing method args...].
     * The original member and callOperandCount arrive as bootstrap arguments.
     */
    public static synchronized CallSite bootstrap(
            MethodHandles.Lookup callerLookup,
            String name,                    // "aetherRedirect"
            MethodType siteType,
            String siteKey,
            int opcode,
            String ownerInternal,
            String memberName,
            String memberDesc,
            int callOperandCount
    ) throws Throwable {
        // computeIfAbsent makes resolution and call-site creation happen once per key. A failure
        // is wrapped, so it surfaces as a bootstrap error for this site.
        SiteState state = ACTIVE_SITES.computeIfAbsent(siteKey, k -> {
            try {
                MethodHandle rawOriginal = resolveOriginalHandle(
                        callerLookup, opcode, ownerInternal, memberName, memberDesc,
                        siteType, callOperandCount);
                // The passthrough keeps the site's full type but ignores the trailing enclosing
                // arguments, so an unintercepted site costs only the original call.
                MethodHandle passthrough = adaptOriginalToSiteType(rawOriginal, siteType, callOperandCount);

                MutableCallSite cs = new MutableCallSite(siteType);
                SiteState created = new SiteState(k, cs, rawOriginal, passthrough, callOperandCount, opcode);
                // Interceptors registered before this site first ran are picked up here, since
                // refreshSite skips sites that have no SiteState yet.
                cs.setTarget(buildDispatchTarget(created));
                return created;
            } catch (Throwable t) {
                throw new IllegalStateException("Failed bootstrapping DynamicRedirectSite " + k, t);
            }
        });
        // Returned even when another class already bootstrapped this key, so all sites sharing a
        // key are retargeted together.
        return state.callSite;
    }

    /**
     * A spec takes effect only for classes woven after this call; classes already loaded keep
     * their bytecode.
     */
    public static synchronized void registerSiteSpec(TargetCallSiteSpec spec) {
        SPECS_BY_TARGET_CLASS
                .computeIfAbsent(spec.targetInternalName(), k -> ConcurrentHashMap.newKeySet())
                .add(spec);
    }

    public static boolean hasSpecsForClass(String internalName) {
        Set<TargetCallSiteSpec> set = SPECS_BY_TARGET_CLASS.get(internalName);
        // True only if at least one spec is registered for the class; reads the map without taking
        // the class lock.
        return set != null && !set.isEmpty();
    }

    /**
     * Appends after earlier interceptors. For REDIRECT the newest one therefore wins, and for
     * wrappers it becomes the outermost.
     */
    public static synchronized void registerInterceptor(String siteKey, RegisteredInterceptor interceptor) {
        INTERCEPTORS_BY_SITE
                .computeIfAbsent(siteKey, k -> new CopyOnWriteArrayList<>())
                .add(interceptor);
        // Rebuilds the site so its bound snapshot includes the new interceptor.
        refreshSite(siteKey);
    }

    /**
     * Removes every interceptor of the given mod across all sites and returns how many were
     * removed. Sites are rebuilt only where something was removed, and a site left empty drops
     * back to the passthrough.
     */
    public static synchronized int unregisterModSites(String modId) {
        int removedCount = 0;
        for (Map.Entry<String, List<RegisteredInterceptor>> entry : INTERCEPTORS_BY_SITE.entrySet()) {
            List<RegisteredInterceptor> list = entry.getValue();
            int before = list.size();
            list.removeIf(it -> modId.equals(it.modId()));
            int delta = before - list.size();
            if (delta > 0) {
                removedCount += delta;
                refreshSite(entry.getKey());
            }
        }
        return removedCount;
    }

    /**
     * Does nothing for a site not yet bootstrapped. syncAll forces threads already running the old
     * target to see the new one.
     */
    private static void refreshSite(String siteKey) {
        SiteState state = ACTIVE_SITES.get(siteKey);
        if (state == null) return;
        state.callSite.setTarget(buildDispatchTarget(state));
        MutableCallSite.syncAll(new MutableCallSite[]{state.callSite});
    }

    /**
     * Returns the passthrough when nothing is registered. Otherwise it returns dispatchSite with
     * this state and a frozen copy of the interceptor list bound as leading arguments.
     */
    private static MethodHandle buildDispatchTarget(SiteState state) {
        List<RegisteredInterceptor> interceptors = INTERCEPTORS_BY_SITE.get(state.siteKey);
        if (interceptors == null || interceptors.isEmpty()) {
            return state.passthroughTarget;
        }

        // Dispatch signature: Object[] -> Object (bind state and interceptor snapshot)
        try {
            MethodHandle dispatcher = MethodHandles.lookup().findStatic(
                    DynamicRedirectSite.class,
                    "dispatchSite",
                    MethodType.methodType(Object.class, SiteState.class, List.class, Object[].class)
            );
            MethodHandle bound = MethodHandles.insertArguments(dispatcher, 0, state, List.copyOf(interceptors));
            // asCollector packs every site argument, boxed, into the Object[] that dispatchSite
            // splits back into call operands and enclosing args. asType then unboxes or casts the
            // Object result to the site's return type.
            MethodHandle collected = bound.asCollector(Object[].class, state.callSite.type().parameterCount());
            // Keep callsite type: collected takes Objects and returns Object; cast via asType on full shape.
            if (state.callSite.type().returnType() == void.class) {
                // Ensure void callsites return nothing.
                MethodHandle dropRet = MethodHandles.filterReturnValue(collected,
                        MethodHandles.empty(MethodType.methodType(void.class, Object.class)));
                return dropRet.asType(state.callSite.type());
            }
            return collected.asType(state.callSite.type());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Failed building DynamicRedirectSite chain for " + state.siteKey, e);
        }
    }

    /**
     * Runtime callback executed from injected invokedynamic call sites.
     * Applies interceptors in this order:
     * <ul>
     *   <li>MODIFY_ARG(S): mutate selected original-call argument slots first</li>
     *   <li>REDIRECT (last registered): replace original call entirely</li>
     *   <li>WRAP_OPERATION (registration order): nested around current call target</li>
     *   <li>MODIFY_EXPRESSION_VALUE: post-process final value</li>
     * </ul>
     */
    public static Object dispatchSite(
            SiteState state,
            List<RegisteredInterceptor> interceptors,
            Object[] allArgs
    ) throws Throwable {
        // Works on copies, so edits to callOperands never reach allArgs. Example: an instance call
        // with one argument, inside an instance method taking one int, gives callCount 2, allArgs
        // [receiver, arg, this, intArg], callOperands [receiver, arg] and enclosingArgs [this,
        // intArg].
        int callCount = state.callOperandCount;
        Object[] callOperands = Arrays.copyOfRange(allArgs, 0, callCount);
        Object[] enclosingArgs = Arrays.copyOfRange(allArgs, callCount, allArgs.length);

        // Stage 1: MODIFY_ARG/MODIFY_ARGS mutate operands before innermost op
        for (RegisteredInterceptor it : interceptors) {
            if (it.kind() == InterceptionKind.MODIFY_ARG) {
                // callOperands indexes receiver at [0] for instance calls; ordinal-relative needs offset
                int receiverOffset = isInstanceCall(state.opcode, callCount) ? 1 : 0;
                // A MODIFY_ARG handler receives only the current value, followed by as many
                // enclosing args as its arity allows; its return value replaces that slot.
                int targetIdx = resolveModifyArgSlot(it, callOperands, receiverOffset);
                Object updated = invokeFlexible(it.handler(), it.prependedSelf(),
                        new Object[] { callOperands[targetIdx] }, enclosingArgs);
                callOperands[targetIdx] = updated;
            } else if (it.kind() == InterceptionKind.MODIFY_ARGS) {
                int receiverOffset = isInstanceCall(state.opcode, callCount) ? 1 : 0;
                // The MODIFY_ARGS handler edits this copy in place through Mixin's Args; its return
                // value is ignored. The receiver slot is never exposed to it.
                Object[] methodOnlyArgs = Arrays.copyOfRange(callOperands, receiverOffset, callOperands.length);
                invokeFlexible(it.handler(), it.prependedSelf(),
                        new Object[] { new CallArgs(methodOnlyArgs) }, enclosingArgs);
                // write back preserving receiver slot
                System.arraycopy(methodOnlyArgs, 0, callOperands, receiverOffset, methodOnlyArgs.length);
            }
        }

        RegisteredInterceptor redirect = null;
        List<RegisteredInterceptor> wrappers = new ArrayList<>();
        List<RegisteredInterceptor> exprModifiers = new ArrayList<>();
        // Later REDIRECT entries overwrite earlier ones, so only the last registered redirect
        // runs. MODIFY_ARG(S) were consumed in stage 1 and are skipped here.
        for (RegisteredInterceptor it : interceptors) {
            switch (it.kind()) {
                case REDIRECT -> redirect = it;
                case WRAP_OPERATION -> wrappers.add(it);
                case MODIFY_EXPRESSION_VALUE -> exprModifiers.add(it);
                default -> {}
            }
        }

        // Innermost op: either REDIRECT or original
        final RegisteredInterceptor activeRedirect = redirect;
        // Base of the chain. opArgs include the receiver for instance calls, so a redirect handler
        // gets it as its first primary argument, and the original handle takes it as its receiver.
        Operation<Object> currentOp = (opArgs) -> {
            if (activeRedirect != null) {
                return invokeFlexible(activeRedirect.handler(), activeRedirect.prependedSelf(), opArgs, enclosingArgs);
            }
            // A call with no operands, such as GETSTATIC, goes through invoke() directly.
            return opArgs.length == 0
                    ? state.rawOriginalHandle.invoke()
                    : state.rawOriginalHandle.invokeWithArguments(opArgs);
        };

        // Wrap in order (last wrapper outermost)
        for (RegisteredInterceptor wrap : wrappers) {
            // Each wrapper captures the chain built so far. With wrappers A then B, calling the
            // result runs B, which may call A, which may call the redirect or the original.
            Operation<Object> inner = currentOp;
            currentOp = (opArgs) -> {
                // The adapter is made per call, so the wrapper may invoke it zero or more times
                // with operands of its choosing. The operation object goes last among the primary
                // args.
                Object opAdapter = adaptOperation(inner, wrap.wrapOperationInterface());
                Object[] withOp = Arrays.copyOf(opArgs, opArgs.length + 1);
                withOp[opArgs.length] = opAdapter;
                return invokeFlexible(wrap.handler(), wrap.prependedSelf(), withOp, enclosingArgs);
            };
        }

        // The modified operands enter the outermost wrapper; expression modifiers then run in
        // registration order on its result.
        Object result = currentOp.call(callOperands);
        for (RegisteredInterceptor expr : exprModifiers) {
            result = invokeFlexible(expr.handler(), expr.prependedSelf(),
                    new Object[] { result }, enclosingArgs);
        }
        return result;
    }

    /**
     * Invoke a handler respecting an optional self-prepend.
     * When {@code prependedSelf} is true, the handler's first parameter expects
     * the enclosing mixin class instance (i.e. enclosingArgs[0]).
     * <p>
     * For WRAP_OPERATION the caller passes the operation adapter as the final
     * element in primaryArgs.
     * <p>
     * Layout expected by the handler:
     * <ul>
     *   <li>No self: [primary..., enclosingArgs... (truncated to arity)]</li>
     *   <li>Self prepended: [self, primary..., enclosingArgs after self... (truncated to arity)]</li>
     * </ul>
     */
    private static Object invokeFlexible(MethodHandle handler, boolean prependedSelf,
                                         Object[] primaryArgs, Object[] enclosingArgs) throws Throwable {
        // The handler's arity decides how many enclosing values are appended: missing slots stay
        // null, and extras are dropped.
        int expected = handler.type().parameterCount();

        // With no enclosing args, a self-prepended handler falls through to the plain layout
        // below.
        if (prependedSelf && enclosingArgs.length >= 1) {
            // Static handler with enclosing-class self-prepend
            Object[] args = new Object[expected];
            args[0] = enclosingArgs[0]; // self (enclosing-class instance)
            int copyPrimary = Math.min(expected - 1, primaryArgs.length);
            if (copyPrimary > 0) {
                System.arraycopy(primaryArgs, 0, args, 1, copyPrimary);
            }
            // Fill remaining trailing params from the enclosing args that follow self.
            int remaining = expected - 1 - copyPrimary;
            if (remaining > 0 && enclosingArgs.length > 1) {
                System.arraycopy(enclosingArgs, 1, args, 1 + copyPrimary,
                        Math.min(remaining, enclosingArgs.length - 1));
            }
            return handler.invokeWithArguments(args);
        }

        // Non-self: pass primaryArgs, pad/truncate to handler's arity from enclosingArgs
        if (expected == primaryArgs.length) {
            // An exact arity match skips the copy; a zero-arity handler is invoked directly.
            return (expected == 0) ? handler.invoke() : handler.invokeWithArguments(primaryArgs);
        }
        // Example: arity 3, primary [x] and enclosingArgs [this, a, b] give (x, this, a). Here
        // enclosingArgs[0] is passed like any other value. An arity below primaryArgs.length
        // truncates the primary args as well.
        Object[] combined = new Object[expected];
        int copyPrimary = Math.min(expected, primaryArgs.length);
        System.arraycopy(primaryArgs, 0, combined, 0, copyPrimary);
        if (copyPrimary < expected) {
            System.arraycopy(enclosingArgs, 0, combined, copyPrimary,
                    Math.min(expected - copyPrimary, enclosingArgs.length));
        }
        return handler.invokeWithArguments(combined);
    }

    /** Mixin's Args over the call's arguments, writing straight into the given array. */
    private static final class CallArgs extends Args {
        CallArgs(Object[] values) {
            super(values);
        }

        @Override
        public <T> void set(int index, T value) {
            values[index] = value;
        }

        @Override
        public void setAll(Object... all) {
            System.arraycopy(all, 0, values, 0, values.length);
        }
    }

    /**
     * Returns the operation itself when the requested type is null, Operation or Object, or when
     * it is a class. Otherwise it returns a proxy of the interface: a call with one Object[]
     * argument, which is how a varargs call(Object...) arrives, runs the chain, and any other
     * method is invoked reflectively on the operation.
     */
    private static Object adaptOperation(Operation<Object> op, Class<?> requestedInterface) {
        if (requestedInterface == null || requestedInterface == Operation.class || requestedInterface == Object.class) {
            return op;
        }
        if (!requestedInterface.isInterface()) return op;
        return Proxy.newProxyInstance(
                requestedInterface.getClassLoader(),
                new Class[] { requestedInterface },
                (proxy, method, args) -> {
                    if ("call".equals(method.getName()) && args != null && args.length == 1 && args[0] instanceof Object[] arr) {
                        return op.call(arr);
                    }
                    return method.invoke(op, args);
                }
        );
    }

    /**
     * A receiver sits at operand 0 for GETFIELD, PUTFIELD and every invoke opcode except
     * INVOKESTATIC. PUTSTATIC has one operand, the value, so it needs the explicit check.
     */
    private static boolean isInstanceCall(int opcode, int callCount) {
        if (callCount == 0) return false;
        // Static calls and static field accesses have no receiver among the call operands.
        return opcode != Opcodes.INVOKESTATIC && opcode != Opcodes.GETSTATIC && opcode != Opcodes.PUTSTATIC;
    }

    /**
     * Maps a MODIFY_ARG interceptor to an index in callOperands, skipping the receiver. Example:
     * receiver.foo("s", 5) with a handler returning int and modifyArgIndex -1 scans [receiver,
     * "s", 5] from index 1, rejects the String and picks 2. A null operand matches any type.
     */
    private static int resolveModifyArgSlot(RegisteredInterceptor it, Object[] callOperands, int receiverOffset) {
        if (it.modifyArgIndex() >= 0) {
            // ordinal-relative (0-based among method params)
            return receiverOffset + it.modifyArgIndex();
        }
        // -1 semantics: infer by type from handler return type
        Class<?> wanted = boxed(it.handler().type().returnType());
        for (int i = receiverOffset; i < callOperands.length; i++) {
            if (callOperands[i] == null || wanted.isAssignableFrom(callOperands[i].getClass())) {
                return i;
            }
        }
        return receiverOffset; // fallback: first param
    }

    /**
     * Maps a primitive to its wrapper, so isAssignableFrom can test the boxed operands; void comes
     * back unchanged.
     */
    private static Class<?> boxed(Class<?> c) {
        if (!c.isPrimitive()) return c;
        if (c == int.class) return Integer.class;
        if (c == float.class) return Float.class;
        if (c == double.class) return Double.class;
        if (c == long.class) return Long.class;
        if (c == boolean.class) return Boolean.class;
        if (c == byte.class) return Byte.class;
        if (c == short.class) return Short.class;
        if (c == char.class) return Character.class;
        return c;
    }

    /**
     * Transformation entry point: returns the same array, untouched, when the class has no specs.
     */
    public static byte[] weaveClassIfTargeted(String internalName, byte[] classBytes) {
        Set<TargetCallSiteSpec> specs = SPECS_BY_TARGET_CLASS.get(internalName);
        if (specs == null || specs.isEmpty()) return classBytes;
        return weaveTargetSpecs(classBytes, specs);
    }

    /**
     * Parses the class, applies each spec whose method name and descriptor match a method, and
     * re-serializes only if some spec was woven, so untouched classes keep their exact bytes.
     */
    public static byte[] weaveTargetSpecs(byte[] classBytes, Collection<TargetCallSiteSpec> specs) {
        ClassNode cn = new ClassNode();
        new ClassReader(classBytes).accept(cn, 0);
        boolean modified = false;
        for (MethodNode mn : cn.methods) {
            List<TargetCallSiteSpec> methodSpecs = specs.stream()
                    .filter(s -> s.targetMethodName().equals(mn.name) && s.targetMethodDesc().equals(mn.desc))
                    .toList();
            if (methodSpecs.isEmpty()) continue;
            for (TargetCallSiteSpec spec : methodSpecs) {
                if (weaveSingleSpecIntoMethod(cn.name, mn, spec)) {
                    modified = true;
                }
            }
        }
        if (!modified) return classBytes;
        // Woven sites load the enclosing args onto the stack, so max stack must be recomputed.
        ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        cn.accept(cw);
        return cw.toByteArray();
    }

    /**
     * Weaves one spec into one method and reports whether any instruction was replaced.
     */
    private static boolean weaveSingleSpecIntoMethod(String targetOwner, MethodNode mn, TargetCallSiteSpec spec) {
        // Skip if same siteKey already exists in method
        for (AbstractInsnNode insn = mn.instructions.getFirst(); insn != null; insn = insn.getNext()) {
            // An indy from the same bootstrap with this site key means the method was already
            // woven, so a second pass leaves it alone.
            if (insn instanceof InvokeDynamicInsnNode indy
                    && BSM_HANDLE.equals(indy.bsm)
                    && indy.bsmArgs.length > 0
                    && spec.siteKey().equals(indy.bsmArgs[0])) {
                return false;
            }
        }

        // Builds the local slot of each value the indy passes on: this at slot 0 for instance
        // methods, then each parameter, with long and double taking two slots. Example: instance
        // method (JLjava/lang/String;)V gives slots 0, 1 and 3.
        boolean targetIsStatic = (mn.access & Opcodes.ACC_STATIC) != 0;
        Type[] enclosingArgTypes = Type.getArgumentTypes(mn.desc);
        List<Type> enclosingLocalTypes = new ArrayList<>();
        List<Integer> enclosingLocalSlots = new ArrayList<>();

        // Build mapping from expected local slots
        int slot = 0;
        if (!targetIsStatic) {
            enclosingLocalTypes.add(Type.getObjectType(targetOwner));
            enclosingLocalSlots.add(0);
            slot = 1;
        }
        for (Type t : enclosingArgTypes) {
            enclosingLocalTypes.add(t);
            enclosingLocalSlots.add(slot);
            slot += t.getSize();
        }

        int matchIndex = 0;
        int insnIndex = 0;
        // Iterates a snapshot because the replacement edits the live list. Slice indexes count the
        // original nodes, labels and line numbers included.
        AbstractInsnNode[] snapshot = mn.instructions.toArray();
        boolean woven = false;
        // In a constructor, `this` exists only once the super(...) or this(...) call has run, the
        // first <init> call not matched by an earlier NEW. Before it, null is passed in its place.
        boolean thisMade = !"<init>".equals(mn.name);
        // Counts NEW instructions whose constructor call has not been seen yet, so their <init>
        // calls are not taken for the super or this call.
        int pendingNew = 0;
        for (AbstractInsnNode insn : snapshot) {
            if (insn.getOpcode() == Opcodes.NEW) {
                pendingNew++;
            } else if (insn instanceof MethodInsnNode mi && mi.getOpcode() == Opcodes.INVOKESPECIAL
                    && "<init>".equals(mi.name) && pendingNew-- == 0) {
                thisMade = true;
            }
            // Slice bounds are inclusive; a negative bound leaves that side open.
            boolean withinSlice = true;
            if (spec.sliceFromIndex() >= 0 && insnIndex < spec.sliceFromIndex()) withinSlice = false;
            if (spec.sliceToIndex() >= 0 && insnIndex > spec.sliceToIndex()) withinSlice = false;
            insnIndex++;
            if (!withinSlice || !matchesTargetInstruction(insn, spec)) continue;

            // With an ordinal, earlier matches are counted and skipped, only the match at that
            // position is woven, and the scan then stops. Without one, every match in the slice is
            // woven.
            if (spec.ordinal() >= 0 && spec.ordinal() != matchIndex) {
                matchIndex++;
                continue;
            }
            replaceInstructionWithIndy(mn, insn, spec, enclosingLocalTypes, enclosingLocalSlots, thisMade);
            woven = true;
            if (spec.ordinal() >= 0) break;
            matchIndex++;
        }
        return woven;
    }

    /**
     * Method instructions match on owner, name and descriptor only, whatever their opcode. Field
     * instructions must also carry the spec's opcode when one above zero is given.
     */
    private static boolean matchesTargetInstruction(AbstractInsnNode insn, TargetCallSiteSpec spec) {
        if (insn instanceof MethodInsnNode mi) {
            if (spec.matchOpcode() > 0 && mi.getOpcode() != spec.matchOpcode()) {
                // allow flexible; continue
            }
            return mi.owner.equals(spec.memberOwnerInternal())
                    && mi.name.equals(spec.memberName())
                    && mi.desc.equals(spec.memberDesc());
        }
        if (insn instanceof FieldInsnNode fi) {
            if (spec.matchOpcode() > 0 && fi.getOpcode() != spec.matchOpcode()) {
                return false;
            }
            return fi.owner.equals(spec.memberOwnerInternal())
                    && fi.name.equals(spec.memberName())
                    && fi.desc.equals(spec.memberDesc());
        }
        return false;
    }

    /**
     * Swaps one matched instruction for an indy whose descriptor lists the original operands
     * followed by the enclosing values. The original operands are already on the stack, so pushing
     * the enclosing values on top yields exactly that order, and the indy leaves the same result
     * type the original did.
     */
    private static void replaceInstructionWithIndy(
            MethodNode mn,
            AbstractInsnNode targetInsn,
            TargetCallSiteSpec spec,
            List<Type> enclosingTypes,
            List<Integer> enclosingSlots,
            boolean thisMade
    ) {
        int op = targetInsn.getOpcode();
        List<Type> callOperandTypes = new ArrayList<>();
        Type returnType;
        String ownerInternal;
        String memberName;
        String memberDesc;

        if (targetInsn instanceof MethodInsnNode mi) {
            ownerInternal = mi.owner;
            memberName = mi.name;
            memberDesc = mi.desc;
            // Every invoke opcode except INVOKESTATIC takes a receiver, typed as the member's
            // owner.
            if (op != Opcodes.INVOKESTATIC) {
                callOperandTypes.add(Type.getObjectType(mi.owner));
            }
            Collections.addAll(callOperandTypes, Type.getArgumentTypes(mi.desc));
            returnType = Type.getReturnType(mi.desc);
        } else if (targetInsn instanceof FieldInsnNode fi) {
            ownerInternal = fi.owner;
            memberName = fi.name;
            memberDesc = fi.desc;
            Type fieldType = Type.getType(fi.desc);
            // Field accesses become calls: a read returns the field type, a write consumes the
            // value and returns void, and the instance forms add the owner as the first operand.
            switch (op) {
                case Opcodes.GETSTATIC -> returnType = fieldType;
                case Opcodes.GETFIELD -> {
                    callOperandTypes.add(Type.getObjectType(fi.owner));
                    returnType = fieldType;
                }
                case Opcodes.PUTSTATIC -> {
                    callOperandTypes.add(fieldType);
                    returnType = Type.VOID_TYPE;
                }
                case Opcodes.PUTFIELD -> {
                    callOperandTypes.add(Type.getObjectType(fi.owner));
                    callOperandTypes.add(fieldType);
                    returnType = Type.VOID_TYPE;
                }
                default -> throw new IllegalArgumentException("Unsupported field opcode: " + op);
            }
        } else {
            // Other instruction kinds stay in place.
            return;
        }

        int callOperandCount = callOperandTypes.size();
        // indy descriptor: original operands + enclosing args
        List<Type> allIndyParams = new ArrayList<>(callOperandCount + enclosingTypes.size());
        allIndyParams.addAll(callOperandTypes);
        allIndyParams.addAll(enclosingTypes);
        String indyDesc = Type.getMethodDescriptor(returnType, allIndyParams.toArray(new Type[0]));

        InsnList replacement = new InsnList();

        // Load opcodes come from each type, such as ALOAD, LLOAD or DLOAD. Before a constructor's
        // super or this call, the uninitialized this cannot be passed, so null is pushed in its
        // place.
        for (int i = 0; i < enclosingTypes.size(); i++) {
            replacement.add(i == 0 && !thisMade ? new InsnNode(Opcodes.ACONST_NULL)
                    : new VarInsnNode(enclosingTypes.get(i).getOpcode(Opcodes.ILOAD), enclosingSlots.get(i)));
        }
        // Static arguments follow BSM_HANDLE's order: site key, original opcode, member owner,
        // name, descriptor and operand count.
        replacement.add(new InvokeDynamicInsnNode(
                "aetherRedirect",
                indyDesc,
                BSM_HANDLE,
                spec.siteKey(),
                op,
                ownerInternal,
                memberName,
                memberDesc,
                callOperandCount
        ));

        // Inserting before and then removing puts the replacement exactly where the original
        // instruction stood.
        mn.instructions.insertBefore(targetInsn, replacement);
        mn.instructions.remove(targetInsn);
    }

    /**
     * Builds a handle with the original member's own shape, receiver first for instance members;
     * dispatchSite invokes it when no redirect is registered.
     */
    private static MethodHandle resolveOriginalHandle(
            MethodHandles.Lookup callerLookup,
            int opcode,
            String ownerInternal,
            String memberName,
            String memberDesc,
            MethodType siteType,
            int callOperandCount
    ) throws ReflectiveOperationException {
        ClassLoader cl = callerLookup.lookupClass().getClassLoader();
        // Loading does not run the owner's static initializer; the first real call or access does.
        Class<?> ownerClass = Class.forName(ownerInternal.replace('/', '.'), false, cl);
        MethodHandle handle;
        switch (opcode) {
            // unreflectGetter covers both static and instance fields, yielding ()T or (Owner)T.
            // The member is made accessible, so the caller's own lookup serves; a lookup in the
            // declaring class fails where its module does not open the package, as the JDK's do.
            case Opcodes.GETFIELD, Opcodes.GETSTATIC -> {
                Field f = findField(ownerClass, memberName);
                f.setAccessible(true);
                handle = callerLookup.unreflectGetter(f);
            }
            case Opcodes.PUTFIELD, Opcodes.PUTSTATIC -> {
                Field f = findField(ownerClass, memberName);
                f.setAccessible(true);
                // Writes take their handle from AccessorInvokerProxyFactory, given the owner, the
                // field name and its type.
                handle = AccessorInvokerProxyFactory.resolveFieldHandle(ownerClass, f.getName(), f.getType(), false);
            }
            case Opcodes.INVOKEVIRTUAL, Opcodes.INVOKEINTERFACE, Opcodes.INVOKESTATIC, Opcodes.INVOKESPECIAL -> {
                Method m = findMethod(ownerClass, memberName, memberDesc, cl);
                m.setAccessible(true);
                // unreflectSpecial keeps super-call semantics, so the call is not re-dispatched to
                // an override in the caller's class. It takes the caller's own lookup.
                handle = (opcode == Opcodes.INVOKESPECIAL)
                        ? callerLookup.unreflectSpecial(m, callerLookup.lookupClass())
                        : callerLookup.unreflect(m);
            }
            default -> throw new IllegalArgumentException("Unsupported original opcode: " + opcode);
        }
        return handle;
    }

    /**
     * Example: site type (LFoo;ILBar;)V with callOperandCount 2 casts the original to (LFoo;I)V,
     * then drops the trailing LBar; argument, so the passthrough has the site's exact type.
     */
    private static MethodHandle adaptOriginalToSiteType(
            MethodHandle rawOriginal,
            MethodType siteType,
            int callOperandCount
    ) {
        MethodType callPortion = MethodType.methodType(
                siteType.returnType(),
                siteType.parameterList().subList(0, callOperandCount)
        );
        MethodHandle castOriginal = rawOriginal.asType(callPortion);
        if (siteType.parameterCount() > callOperandCount) {
            return MethodHandles.dropArguments(
                    castOriginal,
                    callOperandCount,
                    siteType.parameterList().subList(callOperandCount, siteType.parameterCount())
            );
        }
        return castOriginal;
    }

    /**
     * Turns the descriptor's argument types into classes through the caller's loader. It then
     * searches declared methods up the superclass chain, then the owner's direct interfaces, and
     * finally public methods through getMethod, which also reaches inherited interface methods.
     * The return type in desc is not compared.
     */
    private static Method findMethod(Class<?> owner, String name, String desc, ClassLoader cl) throws ReflectiveOperationException {
        Type[] asmArgs = Type.getArgumentTypes(desc);
        Class<?>[] params = new Class<?>[asmArgs.length];
        for (int i = 0; i < asmArgs.length; i++) {
            params[i] = switch (asmArgs[i].getSort()) {
                case Type.BOOLEAN -> boolean.class;
                case Type.CHAR -> char.class;
                case Type.BYTE -> byte.class;
                case Type.SHORT -> short.class;
                case Type.INT -> int.class;
                case Type.FLOAT -> float.class;
                case Type.LONG -> long.class;
                case Type.DOUBLE -> double.class;
                // Array classes load by their descriptor with dots, as in [Ljava.lang.String;.
                case Type.ARRAY -> Class.forName(asmArgs[i].getDescriptor().replace('/', '.'), false, cl);
                default -> Class.forName(asmArgs[i].getClassName(), false, cl);
            };
        }
        Class<?> c = owner;
        while (c != null) {
            try {
                return c.getDeclaredMethod(name, params);
            } catch (NoSuchMethodException ignored) {
                c = c.getSuperclass();
            }
        }
        for (Class<?> iface : owner.getInterfaces()) {
            try {
                return iface.getDeclaredMethod(name, params);
            } catch (NoSuchMethodException ignored) {
            }
        }
        return owner.getMethod(name, params);
    }

    /**
     * Searches declared fields from owner up the superclass chain; interfaces are not searched, so
     * a name missing from every class throws.
     */
    private static Field findField(Class<?> owner, String name) throws NoSuchFieldException {
        Class<?> c = owner;
        while (c != null) {
            try {
                return c.getDeclaredField(name);
            } catch (NoSuchFieldException ignored) {
                c = c.getSuperclass();
            }
        }
        throw new NoSuchFieldException(name + " on " + owner.getName());
    }
}
