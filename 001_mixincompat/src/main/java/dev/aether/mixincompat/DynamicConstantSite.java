/*
 * Rewrites constant-loading instructions in targeted methods into invokedynamic calls whose value
 * can be changed by registered handlers at run time. Callers first register a TargetConstantSpec,
 * then pass class bytes through weaveClassIfTargeted, which swaps each matching constant for an
 * indy that also captures `this` and the method parameters. The first time that indy runs, the JVM
 * calls bootstrap, which creates one MutableCallSite per siteKey. The site returns the original
 * constant until handlers are registered for its key; after that it runs them in order.
 * Registering or unregistering handlers rebuilds the target of any site already bootstrapped.
 */
package dev.aether.mixincompat;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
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
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.IntInsnNode;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

public final class DynamicConstantSite {

    /**
     * Must equal this class's own internal name, because BSM_HANDLE points woven indy instructions
     * at it to find bootstrap.
     */
    public static final String OWNER_INTERNAL = "dev/aether/mixincompat/DynamicConstantSite";

    /**
     * Per-siteKey runtime state. originalConstant holds the value after coerceConstant, and
     * defaultTarget returns that value while ignoring every site argument.
     */
    private static final class ConstantSiteState {
        final String siteKey;
        final MutableCallSite callSite;
        final Object originalConstant;
        final MethodHandle defaultTarget;

        ConstantSiteState(String siteKey, MutableCallSite callSite, Object originalConstant,
                MethodHandle defaultTarget) {
            this.siteKey = siteKey;
            this.callSite = callSite;
            this.originalConstant = originalConstant;
            this.defaultTarget = defaultTarget;
        }
    }

    /**
     * sliceFromIndex and sliceToIndex are inclusive instruction indexes, and a negative value
     * leaves that end open. A negative ordinal replaces every match, while ordinal n replaces only
     * the n-th match, counted from 0. A null expectedValue matches any constant of constantType.
     */
    public record TargetConstantSpec(
            String siteKey,
            String targetInternalName,
            String targetMethodName,
            String targetMethodDesc,
            Type constantType,
            Object expectedValue,
            int ordinal,
            int sliceFromIndex,
            int sliceToIndex) {
    }

    public record RegisteredConstantModifier(String modId, MethodHandle handler) {
    }

    /**
     * The descriptor mirrors bootstrap's signature. The indy's static arguments {siteKey,
     * constant} fill its last two parameters.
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
                    String.class,
                    Object.class).toMethodDescriptorString(),
            false);

    /**
     * Filled only by bootstrap, so a siteKey appears here once some woven indy with that key has
     * run.
     */
    private static final Map<String, ConstantSiteState> ACTIVE_SITES = new ConcurrentHashMap<>();
    /**
     * The lists are copy-on-write, so removals do not disturb a chain being built. Running chains
     * use their own copy in any case.
     */
    private static final Map<String, List<RegisteredConstantModifier>> MODIFIERS_BY_SITE = new ConcurrentHashMap<>();
    /**
     * Records have value equality, so registering an identical spec twice keeps one entry.
     */
    private static final Map<String, Set<TargetConstantSpec>> SPECS_BY_TARGET_CLASS = new ConcurrentHashMap<>();

    private DynamicConstantSite() {
    }

    // actual callsite

    public static synchronized CallSite bootstrap(
            MethodHandles.Lookup callerLookup,
            String name,
            MethodType siteType,
            String siteKey,
            Object originalConstant) {
        // Each siteKey gets one call site. A later bootstrap with the same key, for example a
        // second matched constant in the same method, receives the call site created first.
        ConstantSiteState state = ACTIVE_SITES.computeIfAbsent(siteKey, k -> {
            // Build the default (unmodified) target: a constant of the right type,
            // dropping any operand-stack arguments that were passed to the site.
            Object normalizedConst = coerceConstant(originalConstant, siteType.returnType(), callerLookup);
            // A primitive return type unboxes the constant here. For example, an Integer 5 at an
            // int-returning site becomes a handle that returns int 5.
            MethodHandle constMh = MethodHandles.constant(siteType.returnType(), normalizedConst);
            // Drop the operand-stack arguments (all of siteType's parameters).
            MethodHandle dropped = siteType.parameterCount() > 0
                    ? MethodHandles.dropArguments(constMh, 0, siteType.parameterArray())
                    : constMh;
            MutableCallSite cs = new MutableCallSite(siteType);
            ConstantSiteState created = new ConstantSiteState(k, cs, normalizedConst, dropped);
            // Modifiers registered before the first execution are picked up at this point, because
            // refreshSite skips keys that are not yet active.
            cs.setTarget(buildChain(created));
            return created;
        });
        return state.callSite;
    }

    public static synchronized void registerConstantSpec(TargetConstantSpec spec) {
        // This only has an effect on classes woven after it, because weaving happens once per byte
        // array passed to weaveClassIfTargeted.
        SPECS_BY_TARGET_CLASS.computeIfAbsent(spec.targetInternalName(), k -> ConcurrentHashMap.newKeySet()).add(spec);
    }

    public static boolean hasSpecsForClass(String internalName) {
        Set<TargetConstantSpec> specs = SPECS_BY_TARGET_CLASS.get(internalName);
        return specs != null && !specs.isEmpty();
    }

    // main impl to add & remove modifiers
    public static synchronized void registerModifier(String siteKey, String modId, MethodHandle handler) {
        // Handlers run in registration order, and each one receives the previous handler's result.
        MODIFIERS_BY_SITE.computeIfAbsent(siteKey, k -> new CopyOnWriteArrayList<>())
                .add(new RegisteredConstantModifier(modId, handler));
        refreshSite(siteKey);
    }

    public static synchronized int unregisterModConstants(String modId) {
        int removed = 0;
        for (Map.Entry<String, List<RegisteredConstantModifier>> entry : MODIFIERS_BY_SITE.entrySet()) {
            List<RegisteredConstantModifier> list = entry.getValue();
            int before = list.size();
            list.removeIf(m -> modId.equals(m.modId()));
            int diff = before - list.size();
            if (diff > 0) {
                removed += diff;
                refreshSite(entry.getKey());
            }
        }
        return removed;
    }

    private static void refreshSite(String siteKey) {
        ConstantSiteState state = ACTIVE_SITES.get(siteKey);
        if (state != null) {
            state.callSite.setTarget(buildChain(state));
            // syncAll makes threads that already cached the old target see the new chain.
            MutableCallSite.syncAll(new MutableCallSite[] { state.callSite });
        }
    }

    private static MethodHandle buildChain(ConstantSiteState state) {
        List<RegisteredConstantModifier> modifiers = MODIFIERS_BY_SITE.get(state.siteKey);
        if (modifiers == null || modifiers.isEmpty()) {
            return state.defaultTarget;
        }
        try {
            MethodHandle disp = MethodHandles.lookup().findStatic(
                    DynamicConstantSite.class,
                    "dispatchConstantChain",
                    MethodType.methodType(Object.class, Object.class, List.class, Object[].class));
            // The modifier list is copied here, so the built chain stays fixed until the next
            // refreshSite rebuilds it.
            MethodHandle bound = MethodHandles.insertArguments(disp, 0, state.originalConstant, List.copyOf(modifiers));
            // All site arguments are packed into enclosingArgs, and the Object result is cast or
            // unboxed back to the site's type. For example, a site of type (Foo,int)int becomes
            // (Object[])Object, then is adapted back to (Foo,int)int.
            return bound
                    .asCollector(Object[].class, state.callSite.type().parameterCount())
                    .asType(state.callSite.type());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Failed building DynamicConstantSite chain for " + state.siteKey, e);
        }
    }

    /**
     * Dispatched at runtime by the chained MethodHandle built in {@link #buildChain}
     */
    @SuppressWarnings("unused")
    public static Object dispatchConstantChain(
            Object initialConstant,
            List<RegisteredConstantModifier> modifiers,
            Object[] enclosingArgs) throws Throwable {
        // The first three layouts are chosen by whether the handler's first parameter accepts the
        // current constant or the first site argument. Primitive parameter types never pass
        // isInstance.
        Object current = initialConstant;
        for (RegisteredConstantModifier mod : modifiers) {
            MethodHandle mh = mod.handler();
            int paramCount = mh.type().parameterCount();

            // Pick the argument layout the handler expects: (constant), (owner, constant),
            // (owner, constant, remaining args...) or (constant, enclosing args...).
            if (paramCount == 1) {
                current = mh.invokeWithArguments(current);
                continue;
            }
            // This is the (owner, constant) case. It is taken only when the first parameter
            // rejects the constant but accepts a non-null first site argument, such as `this`.
            if (enclosingArgs.length >= 1
                    && paramCount == 2
                    && !mh.type().parameterType(0).isInstance(current)
                    && enclosingArgs[0] != null
                    && mh.type().parameterType(0).isInstance(enclosingArgs[0])) {
                current = mh.invokeWithArguments(enclosingArgs[0], current);
                continue;
            }
            // For example, with site arguments [this, x] and handler (Foo, int, int), the handler
            // is called as (this, constant, x).
            if (enclosingArgs.length >= 1
                    && paramCount == 1 + enclosingArgs.length
                    && enclosingArgs[0] != null
                    && mh.type().parameterType(0).isInstance(enclosingArgs[0])
                    && !mh.type().parameterType(0).isInstance(current)) {
                Object[] callArgs = new Object[paramCount];
                callArgs[0] = enclosingArgs[0];
                callArgs[1] = current;
                System.arraycopy(enclosingArgs, 1, callArgs, 2, enclosingArgs.length - 1);
                current = mh.invokeWithArguments(callArgs);
                continue;
            }

            // Fallback layout: the constant comes first, followed by as many site arguments as
            // fit. Slots beyond the available site arguments stay null.
            Object[] callArgs = new Object[paramCount];
            callArgs[0] = current;
            int copyLen = Math.min(paramCount - 1, enclosingArgs.length);
            if (copyLen > 0) {
                System.arraycopy(enclosingArgs, 0, callArgs, 1, copyLen);
            }
            current = mh.invokeWithArguments(callArgs);
        }
        return current;
    }

    // bytecode weaving
    public static byte[] weaveClassIfTargeted(String internalName, byte[] classBytes) {
        // Unregistered classes return the same array unchanged, without parsing.
        Set<TargetConstantSpec> specs = SPECS_BY_TARGET_CLASS.get(internalName);
        if (specs == null || specs.isEmpty()) {
            return classBytes;
        }
        return weaveConstantSpecs(classBytes, specs);
    }

    public static byte[] weaveConstantSpecs(byte[] classBytes, Collection<TargetConstantSpec> specs) {
        ClassNode cn = new ClassNode();
        // Flags 0 keep stack map frames. This is workable because each replacement still leaves
        // exactly one value of the constant's type on the stack.
        new ClassReader(classBytes).accept(cn, 0);
        boolean modified = false;
        for (MethodNode mn : cn.methods) {
            // A spec applies only to a method whose name and descriptor both match exactly.
            List<TargetConstantSpec> methodSpecs = specs.stream()
                    .filter(s -> s.targetMethodName().equals(mn.name) && s.targetMethodDesc().equals(mn.desc))
                    .toList();
            if (methodSpecs.isEmpty()) {
                continue;
            }
            for (TargetConstantSpec spec : methodSpecs) {
                if (weaveSingleConstantSpec(cn.name, mn, spec)) {
                    modified = true;
                }
            }
        }
        if (!modified) {
            return classBytes;
        }
        // Woven sites load `this` and the parameters onto the stack, so max stack must be recomputed.
        ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        cn.accept(cw);
        return cw.toByteArray();
    }

    private static boolean weaveSingleConstantSpec(String targetOwner, MethodNode mn, TargetConstantSpec spec) {
        // already woven — for this callsite
        for (AbstractInsnNode insn = mn.instructions.getFirst(); insn != null; insn = insn.getNext()) {
            // Any indy here that already carries this siteKey marks the method as woven, so
            // repeated weaving of the same bytes does nothing.
            if (insn instanceof InvokeDynamicInsnNode indy
                    && BSM_HANDLE.equals(indy.bsm)
                    && indy.bsmArgs.length > 0
                    && spec.siteKey().equals(indy.bsmArgs[0])) {
                return false;
            }
        }

        boolean targetIsStatic = (mn.access & Opcodes.ACC_STATIC) != 0;
        Type[] methodArgs = Type.getArgumentTypes(mn.desc);

        // Build the list of enclosing-scope types to capture as indy operand-stack args.
        // Always includes `this` for instance methods, followed by the method parameters.
        List<Type> enclosingTypes = new ArrayList<>();
        List<Integer> enclosingSlots = new ArrayList<>();
        int slot = 0;

        // For instance methods: this is slot 0, capture it FIRST
        if (!targetIsStatic) {
            enclosingTypes.add(Type.getObjectType(targetOwner));
            enclosingSlots.add(0);
            slot = 1;
        }

        // parameters occupy the next slots
        for (Type t : methodArgs) {
            enclosingTypes.add(t);
            enclosingSlots.add(slot);
            slot += t.getSize();
        }

        // The indy descriptor is the full set of captured types.
        String indyDesc = Type.getMethodDescriptor(spec.constantType(), enclosingTypes.toArray(new Type[0]));

        int matchIdx = 0;
        int insnIdx = 0;
        boolean woven = false;
        // In a constructor, `this` exists only once the super(...) or this(...) call has run, the
        // first <init> call not matched by an earlier NEW. Before it, null is passed in its place.
        boolean thisMade = !"<init>".equals(mn.name);
        // Counts NEW instructions whose <init> call has not yet been seen, so that constructor
        // calls for other objects are not taken as the super(...) or this(...) call.
        int pendingNew = 0;

        // Iterates over an array copy because the loop inserts into and removes from the live
        // instruction list.
        AbstractInsnNode[] snapshot = mn.instructions.toArray();
        for (AbstractInsnNode insn : snapshot) {
            if (insn.getOpcode() == Opcodes.NEW) {
                pendingNew++;
            } else if (insn instanceof MethodInsnNode mi && mi.getOpcode() == Opcodes.INVOKESPECIAL
                    && "<init>".equals(mi.name) && pendingNew-- == 0) {
                thisMade = true;
            }
            // Indexes count every node, including labels, line numbers and frames, and they
            // advance even for instructions outside the slice.
            boolean withinSlice = (spec.sliceFromIndex() < 0 || insnIdx >= spec.sliceFromIndex())
                    && (spec.sliceToIndex() < 0 || insnIdx <= spec.sliceToIndex());
            insnIdx++;
            if (!withinSlice)
                continue;

            Object cst = readConstantFromInsn(insn);
            if (cst == null)
                continue;
            if (!matchesConstantValue(cst, spec.constantType(), spec.expectedValue()))
                continue;

            // With ordinal 2, the first two matches are skipped, the third is replaced, and the
            // loop then stops.
            if (spec.ordinal() >= 0 && spec.ordinal() != matchIdx) {
                matchIdx++;
                continue;
            }

            InsnList repl = new InsnList();
            for (int i = 0; i < enclosingTypes.size(); i++) {
                // Uninitialized `this` cannot be passed as an argument, so null stands in for it
                // until the constructor's super call.
                repl.add(i == 0 && !thisMade ? new InsnNode(Opcodes.ACONST_NULL)
                        : new VarInsnNode(enclosingTypes.get(i).getOpcode(Opcodes.ILOAD), enclosingSlots.get(i)));
            }
            repl.add(new InvokeDynamicInsnNode(
                    "aetherModifyConstant", indyDesc, BSM_HANDLE,
                    new Object[] { spec.siteKey(), cst }));
            // The constant instruction is replaced by the loads plus the indy. Its stack effect is
            // the same: one value of constantType is pushed.
            mn.instructions.insertBefore(insn, repl);
            mn.instructions.remove(insn);
            woven = true;
            if (spec.ordinal() >= 0)
                break;
            matchIdx++;
        }
        return woven;
    }

    static Object readConstantFromInsn(AbstractInsnNode insn) {
        if (insn == null)
            return null;
        return switch (insn.getOpcode()) {
            case Opcodes.ICONST_M1 -> -1;
            case Opcodes.ICONST_0 -> 0;
            case Opcodes.ICONST_1 -> 1;
            case Opcodes.ICONST_2 -> 2;
            case Opcodes.ICONST_3 -> 3;
            case Opcodes.ICONST_4 -> 4;
            case Opcodes.ICONST_5 -> 5;
            case Opcodes.LCONST_0 -> 0L;
            case Opcodes.LCONST_1 -> 1L;
            case Opcodes.FCONST_0 -> 0.0F;
            case Opcodes.FCONST_1 -> 1.0F;
            case Opcodes.FCONST_2 -> 2.0F;
            case Opcodes.DCONST_0 -> 0.0D;
            case Opcodes.DCONST_1 -> 1.0D;
            // Both BIPUSH and SIPUSH produce Integer values, like the ICONST cases, so they match
            // Type.INT specs.
            case Opcodes.BIPUSH, Opcodes.SIPUSH -> ((IntInsnNode) insn).operand;
            // LDC can also yield String, ASM Type, Handle and other constants, which
            // matchesConstantValue then filters by type.
            case Opcodes.LDC -> ((LdcInsnNode) insn).cst;
            default -> null;
        };
    }

    private static boolean matchesConstantValue(Object candidate, Type expectedType, Object expectedVal) {
        boolean typeOk = switch (expectedType.getSort()) {
            // Only INT, FLOAT, LONG, DOUBLE, String and Class are accepted. Specs with byte,
            // short, char or boolean types never match.
            case Type.INT -> candidate instanceof Integer;
            case Type.FLOAT -> candidate instanceof Float;
            case Type.LONG -> candidate instanceof Long;
            case Type.DOUBLE -> candidate instanceof Double;
            case Type.OBJECT ->
                "Ljava/lang/String;".equals(expectedType.getDescriptor()) && candidate instanceof String
                        || "Ljava/lang/Class;".equals(expectedType.getDescriptor()) && candidate instanceof Type;
            default -> false;
        };
        if (!typeOk)
            return false;
        // A null expected value acts as a wildcard for the type.
        if (expectedVal == null)
            return true;
        // Float.compare treats NaN as equal to NaN and -0.0 as different from 0.0. An expected
        // Double 0.5 matches a candidate 0.5f.
        if (candidate instanceof Float candidateFloat && expectedVal instanceof Number expectedFloat) {
            return Float.compare(candidateFloat, expectedFloat.floatValue()) == 0;
        }
        if (candidate instanceof Double candidateDouble && expectedVal instanceof Number expectedDouble) {
            return Double.compare(candidateDouble, expectedDouble.doubleValue()) == 0;
        }
        // Integral values compare by long value, so an expected Long 5 matches an Integer 5
        // candidate.
        if (candidate instanceof Number candidateNumber && expectedVal instanceof Number expectedNumber) {
            return candidateNumber.longValue() == expectedNumber.longValue();
        }
        return Objects.equals(candidate, expectedVal);
    }

    private static Object coerceConstant(Object raw, Class<?> returnType, MethodHandles.Lookup lookup) {
        // An ASM Type is turned into a real Class through the caller's class loader without
        // initializing it. All other values pass through unchanged.
        if (raw instanceof Type asmType && returnType == Class.class) {
            try {
                return Class.forName(asmType.getClassName(), false, lookup.lookupClass().getClassLoader());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("Unable to load Class constant " + asmType, e);
            }
        }
        return raw;
    }
}
