/*
 * Resolves a hook written in mapped names to a loaded reflective Method, then patches that method
 * in place. It retransforms the owning class through an Instrumentation from ByteBuddyAgent and
 * rewrites the class with ASM. Calls go resolve, install, subscribe. install records the method in
 * PATCHED, and the shared TRANSFORMER rewrites only the methods listed there. A rewritten method
 * boxes its arguments into an Object array, calls PatchDispatcher.head at entry and
 * PatchDispatcher.exit before each return, and passes the same key that Resolved carries. Names
 * are translated with tiny v2 mappings read once from a bundled resource.
 */
package dev.drasafen.patch;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import net.bytebuddy.agent.ByteBuddyAgent;
import net.fabricmc.loader.api.FabricLoader;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.SimpleRemapper;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FrameNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * Live patches of loaded game methods: a hook names a method by its mapped ("named") names, and
 * the installed method calls {@link PatchDispatcher} at its head and before each return.
 */
public final class GamePatches {
    /** A method to patch; parameters are null unless the method is overloaded, at is "head" or
     *  "return". */
    public record Hook(String className, String method, List<String> parameters, String at) {}

    /** A hook bound to the loaded method; key is what {@link PatchDispatcher.Call#key} holds. */
    public record Resolved(String key, Hook hook, String signature, Method method) {}

    /** The namespace that hooks name classes and members in. */
    private static final String HOOK_NAMESPACE = "named";
    /**
     * Internal names serve as owners in the generated INVOKESTATIC and GETFIELD instructions.
     */
    private static final String DISPATCHER = Type.getInternalName(PatchDispatcher.class);
    private static final String CALL = Type.getInternalName(PatchDispatcher.Call.class);

    /** Per patched class, the methods (name and descriptor) that each retransform patches. */
    private static final Map<Class<?>, Set<String>> PATCHED = new ConcurrentHashMap<>();
    /**
     * Set once by the first install. install is synchronized, so only one agent is attached.
     */
    private static Instrumentation instrumentation;
    /**
     * The transformer writes it and install reads it right after retransformClasses. install
     * clears it before each attempt, so an old failure is never reported again.
     */
    private static volatile Throwable transformFailure;
    private static Mappings mappings;
    /**
     * Kept apart from mappings, so a null result (no resource or a bad header) is cached too and
     * never retried.
     */
    private static boolean mappingsRead;

    private static final ClassFileTransformer TRANSFORMER = new ClassFileTransformer() {
        @Override
        public byte[] transform(ClassLoader loader, String name, Class<?> type, ProtectionDomain domain, byte[] bytes) {
            // A null type means the class is being loaded for the first time, not retransformed.
            // Returning null leaves the bytes as they are.
            Set<String> methods = type == null ? null : PATCHED.get(type);
            if (methods == null) return null;
            try {
                // Retransformation passes the class's initial bytes, not the last patched form.
                // That is why PATCHED holds every method of the class: each retransform patches
                // all of them again.
                return patch(bytes, methods);
            } catch (Throwable t) {
                // The JVM drops a transformer's exception, so install reads it from here.
                transformFailure = t;
                return null;
            }
        }
    };

    private GamePatches() {
    }

    /** Finds the loaded class and the one method that the hook names. */
    public static Resolved resolve(Hook hook) throws ReflectiveOperationException {
        // at is checked before anything is loaded, so a bad hook fails without side effects.
        if (!"head".equals(hook.at()) && !"return".equals(hook.at()))
            throw new IllegalArgumentException("A hook is at \"head\" or \"return\", not \"" + hook.at() + "\"");
        Mappings names = mappings();
        // Both are indices into the namespace list from the tiny header. Each is -1 when no
        // mappings ship or the namespace is missing.
        int named = names == null ? -1 : names.namespaces().indexOf(HOOK_NAMESPACE);
        int runtime = names == null ? -1
            : names.namespaces().indexOf(FabricLoader.getInstance().getMappingResolver().getCurrentRuntimeNamespace());
        // Where the runtime names are the hook's, or no mappings ship, names stay as they are.
        boolean mapped = named >= 0 && runtime >= 0 && named != runtime;
        String className = hook.className();
        // For example, "a.b.C" is looked up as "a/b/C" in the hook namespace, and its runtime name
        // comes back with '/' turned into '.'. A class the mappings lack keeps the hook's name.
        MappedClass mappedClass = mapped ? names.find(named, className.replace('.', '/')) : null;
        if (mappedClass != null) className = name(mappedClass.names(), 0, runtime).replace('/', '.');
        // false means the class is not initialized just to look it up.
        Class<?> owner = Class.forName(className, false, GamePatches.class.getClassLoader());
        ArrayList<Method> methods = new ArrayList<>();
        ArrayList<List<String>> found = new ArrayList<>();
        for (Method method : owner.getDeclaredMethods()) {
            // Skipping bridges and synthetics keeps a covariant bridge from counting as a second
            // overload.
            if (method.isBridge() || method.isSynthetic()) continue;
            String descriptor = Type.getMethodDescriptor(method);
            // The runtime name is turned back into a hook name, so the comparison works in the
            // hook's namespace.
            String name = mapped ? names.methodName(runtime, named, method) : method.getName();
            if (!name.equals(hook.method())) continue;
            // Parameter types are written as class names in the hook namespace, such as "int" or
            // "java.lang.String". They serve both for matching and for the error message below.
            List<String> parameters = Arrays.stream(Type.getArgumentTypes(mapped
                ? names.remapper(runtime, named).mapMethodDesc(descriptor) : descriptor)).map(Type::getClassName).toList();
            // Null parameters accept every overload, so an overloaded method then fails the size
            // check below.
            if (hook.parameters() != null && !sameTypes(hook.parameters(), parameters)) continue;
            methods.add(method);
            found.add(parameters);
        }
        String method = hook.method();
        // getDeclaredMethods never lists constructors or the static initializer, so a miss on one
        // of those names gets this message instead of the generic one.
        if (methods.isEmpty() && (method.equals("<init>") || method.equals("<clinit>") || method.equals(owner.getSimpleName())))
            throw new IllegalArgumentException("Constructors cannot be hooked: " + hook.className());
        if (methods.isEmpty())
            throw new NoSuchMethodException(hook.className() + " declares no method " + method
                + (hook.parameters() == null ? "" : "(" + String.join(", ", hook.parameters()) + ")")
                + "; hook the class that declares its body");
        // The message lists each candidate's parameters in hook names, so the caller can copy the
        // right list.
        if (methods.size() > 1)
            throw new IllegalArgumentException(hook.className() + "." + method + " is overloaded; name its parameters, one of "
                + found.stream().map(p -> "(" + String.join(", ", p) + ")").collect(Collectors.joining(" ")));
        Method target = methods.getFirst();
        // Neither has a body to insert code into.
        if (Modifier.isAbstract(target.getModifiers()) || Modifier.isNative(target.getModifiers()))
            throw new IllegalArgumentException("Abstract and native methods cannot be hooked: " + hook.className() + "." + method);
        // The key uses runtime names plus the descriptor, such as "x.Y.m(I)V@head", the same form
        // patch builds. The signature uses hook names and serves only in messages.
        return new Resolved(owner.getName() + "." + target.getName() + Type.getMethodDescriptor(target) + "@" + hook.at(), hook,
            hook.className() + "." + method + "(" + String.join(", ", found.getFirst()) + ") at " + hook.at(), target);
    }

    /** Retransforms the method's class so the method calls the dispatcher; a method already
     *  patched is left as it is. */
    public static synchronized void install(Resolved resolved) throws Exception {
        Method method = resolved.method();
        Class<?> owner = method.getDeclaringClass();
        // This is the same name-plus-descriptor form that patch compares against method.name +
        // method.desc.
        String id = method.getName() + Type.getMethodDescriptor(method);
        Set<String> before = PATCHED.getOrDefault(owner, Set.of());
        // Both head and return calls are inserted together, so a method installed for one point
        // already serves the other.
        if (before.contains(id)) return;
        // The patched code calls PatchDispatcher, so its class loader must reach this one.
        ClassLoader loader = owner.getClassLoader();
        boolean reaches = false;
        try {
            // A null loader fails the check outright. The identity check also fails when that
            // loader finds a different copy of PatchDispatcher.
            reaches = loader != null && Class.forName(PatchDispatcher.class.getName(), false, loader) == PatchDispatcher.class;
        } catch (ClassNotFoundException ignored) {
        }
        if (!reaches) throw new IllegalStateException(owner.getName() + " is loaded where PatchDispatcher cannot be reached");
        // The agent is attached on first use. The transformer is added with retransform capability
        // so retransformClasses calls it.
        if (instrumentation == null) {
            Instrumentation found = ByteBuddyAgent.install();
            if (!found.isRetransformClassesSupported()) throw new IllegalStateException("This JVM cannot retransform classes");
            found.addTransformer(TRANSFORMER, true);
            instrumentation = found;
        }
        if (!instrumentation.isModifiableClass(owner)) throw new IllegalStateException(owner.getName() + " cannot be modified");
        // The new set is published before retransforming, because the transformer reads PATCHED
        // during that call.
        HashSet<String> after = new HashSet<>(before);
        after.add(id);
        PATCHED.put(owner, Set.copyOf(after));
        transformFailure = null;
        try {
            instrumentation.retransformClasses(owner);
            // The JVM drops the transformer's own exception, so it is rethrown here, which turns
            // it into the IllegalStateException below.
            if (transformFailure != null) throw transformFailure;
        } catch (Throwable t) {
            // PATCHED goes back to its earlier contents, so later retransforms of this class skip
            // the method that failed.
            if (before.isEmpty()) PATCHED.remove(owner);
            else PATCHED.put(owner, before);
            throw new IllegalStateException("Could not patch " + resolved.signature(), t);
        }
    }

    public static void subscribe(Resolved resolved, PatchDispatcher.Subscriber subscriber) {
        // Subscribers are keyed by Resolved.key, so head and return subscribers of one method are
        // kept apart.
        PatchDispatcher.add(resolved.key(), resolved.method(), subscriber);
    }

    /** Removes the subscriber from every patched method. */
    public static void unsubscribe(PatchDispatcher.Subscriber subscriber) {
        PatchDispatcher.remove(subscriber);
    }

    /** A class's fields and methods from the mappings as {name, signature} in hook names, or null
     *  where the mappings do not hold the class. */
    public static List<String[]> mappedMembers(String className) {
        Mappings names = mappings();
        int named = names == null ? -1 : names.namespaces().indexOf(HOOK_NAMESPACE);
        MappedClass mapped = named < 0 ? null : names.find(named, className.replace('.', '/'));
        if (mapped == null) return null;
        // Tiny stores member descriptors in the first namespace, so this remapper translates them
        // into hook names.
        SimpleRemapper remapper = names.remapper(0, named);
        ArrayList<String[]> rows = new ArrayList<>();
        for (String[] member : mapped.members()) {
            // Member rows are {kind, descriptor, names...}, so names start at index 2.
            String name = name(member, 2, named);
            if (member[0].equals("f")) {
                // For example, a field "count" with descriptor "I" gives {"count", "int count"}.
                rows.add(new String[] {name, Type.getType(remapper.mapDesc(member[1])).getClassName() + " " + name});
                continue;
            }
            String descriptor = remapper.mapMethodDesc(member[1]);
            // For example, a method "tick" with descriptor "(I)V" gives {"tick", "void
            // tick(int)"}.
            rows.add(new String[] {name, Type.getReturnType(descriptor).getClassName() + " " + name + "("
                + Arrays.stream(Type.getArgumentTypes(descriptor)).map(Type::getClassName).collect(Collectors.joining(", ")) + ")"});
        }
        return rows;
    }

    /** Hook parameter types match exact names; nested classes may use '.' for '$'. */
    private static boolean sameTypes(List<String> wanted, List<String> actual) {
        // For example, the wanted "a.B.C" matches the actual "a.B$C". The lists must have the same
        // length.
        return wanted.size() == actual.size() && IntStream.range(0, wanted.size())
            .allMatch(i -> actual.get(i).equals(wanted.get(i)) || actual.get(i).replace('$', '.').equals(wanted.get(i)));
    }

    // --- Bytecode ---------------------------------------------------

    /** The class with each listed method calling the dispatcher at its head and before each
     *  return. The arguments are boxed once at the head into a new local that every frame keeps. */
    private static byte[] patch(byte[] bytes, Set<String> methods) {
        ClassNode node = new ClassNode();
        // EXPAND_FRAMES turns every frame into a full F_NEW list, which withArray can extend.
        new ClassReader(bytes).accept(node, ClassReader.EXPAND_FRAMES);
        for (MethodNode method : node.methods) {
            if (!methods.contains(method.name + method.desc)) continue;
            String key = node.name.replace('/', '.') + "." + method.name + method.desc;
            boolean isStatic = (method.access & Opcodes.ACC_STATIC) != 0;
            Type[] parameters = Type.getArgumentTypes(method.desc);
            Type returns = Type.getReturnType(method.desc);
            // The array gets a new slot at maxLocals, past every slot the original code uses, so
            // nothing it reads is overwritten.
            int array = method.maxLocals;
            ArrayList<AbstractInsnNode> exits = new ArrayList<>();
            for (AbstractInsnNode insn : method.instructions) {
                // The range IRETURN to RETURN covers all six return opcodes. Exits by a thrown
                // exception do not call exit. Returns are gathered before any code is inserted, so
                // the head's own return is not counted.
                if (insn.getOpcode() >= Opcodes.IRETURN && insn.getOpcode() <= Opcodes.RETURN) exits.add(insn);
                // Every existing frame gets the array appended, because the array stays live
                // across the whole body.
                if (insn instanceof FrameNode frame) frame.local = withArray(frame.local, array);
            }
            // This is the frame at the proceed label: this, when the method is not static, then
            // the parameters' verifier types.
            ArrayList<Object> start = new ArrayList<>();
            if (!isStatic) start.add(node.name);
            InsnList head = new InsnList();
            head.add(new LdcInsnNode(parameters.length));
            head.add(new TypeInsnNode(Opcodes.ANEWARRAY, "java/lang/Object"));
            // The slot grows by each type's size, so a static (int, long, String) reads slots 0, 1
            // and 3.
            for (int i = 0, slot = isStatic ? 0 : 1; i < parameters.length; slot += parameters[i++].getSize()) {
                head.add(new InsnNode(Opcodes.DUP));
                head.add(new LdcInsnNode(i));
                head.add(new VarInsnNode(parameters[i].getOpcode(Opcodes.ILOAD), slot));
                box(head, parameters[i]);
                head.add(new InsnNode(Opcodes.AASTORE));
                start.add(frameType(parameters[i]));
            }
            head.add(new VarInsnNode(Opcodes.ASTORE, array));
            head.add(new LdcInsnNode(key + "@head"));
            // Static methods hand the dispatcher null as the receiver.
            head.add(isStatic ? new InsnNode(Opcodes.ACONST_NULL) : new VarInsnNode(Opcodes.ALOAD, 0));
            head.add(new VarInsnNode(Opcodes.ALOAD, array));
            head.add(new MethodInsnNode(Opcodes.INVOKESTATIC, DISPATCHER, "head",
                "(Ljava/lang/String;Ljava/lang/Object;[Ljava/lang/Object;)L" + CALL + ";", false));
            LabelNode proceed = new LabelNode();
            // DUP keeps the returned Call. When head returns null, the arguments are not reloaded
            // and the cancel check is skipped.
            head.add(new InsnNode(Opcodes.DUP));
            head.add(new JumpInsnNode(Opcodes.IFNULL, proceed));
            // Somebody listened: the method sees the arguments as they are now.
            for (int i = 0, slot = isStatic ? 0 : 1; i < parameters.length; slot += parameters[i++].getSize()) {
                head.add(new VarInsnNode(Opcodes.ALOAD, array));
                head.add(new LdcInsnNode(i));
                head.add(new InsnNode(Opcodes.AALOAD));
                unbox(head, parameters[i]);
                head.add(new VarInsnNode(parameters[i].getOpcode(Opcodes.ISTORE), slot));
            }
            // If cancelled is set, cancelValue is unboxed and returned at once. A void method pops
            // it first. This return skips the exit call.
            head.add(new InsnNode(Opcodes.DUP));
            head.add(new FieldInsnNode(Opcodes.GETFIELD, CALL, "cancelled", "Z"));
            head.add(new JumpInsnNode(Opcodes.IFEQ, proceed));
            head.add(new FieldInsnNode(Opcodes.GETFIELD, CALL, "cancelValue", "Ljava/lang/Object;"));
            if (returns.getSort() == Type.VOID) head.add(new InsnNode(Opcodes.POP));
            else unbox(head, returns);
            head.add(new InsnNode(returns.getOpcode(Opcodes.IRETURN)));
            // Both paths reach proceed with the Call (or null) on the stack, which the frame
            // declares before it is popped.
            head.add(proceed);
            List<Object> locals = withArray(start, array);
            head.add(new FrameNode(Opcodes.F_NEW, locals.size(), locals.toArray(), 1, new Object[] {CALL}));
            head.add(new InsnNode(Opcodes.POP));
            for (AbstractInsnNode exit : exits) {
                InsnList code = new InsnList();
                // Before a return the stack holds the result, boxed here or null for void. Then
                // key, receiver and array are pushed, and exit's Object result is unboxed back
                // into the value actually returned.
                if (returns.getSort() == Type.VOID) code.add(new InsnNode(Opcodes.ACONST_NULL));
                else box(code, returns);
                code.add(new LdcInsnNode(key + "@return"));
                code.add(isStatic ? new InsnNode(Opcodes.ACONST_NULL) : new VarInsnNode(Opcodes.ALOAD, 0));
                code.add(new VarInsnNode(Opcodes.ALOAD, array));
                code.add(new MethodInsnNode(Opcodes.INVOKESTATIC, DISPATCHER, "exit",
                    "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/Object;[Ljava/lang/Object;)Ljava/lang/Object;", false));
                if (returns.getSort() == Type.VOID) code.add(new InsnNode(Opcodes.POP));
                else unbox(code, returns);
                method.instructions.insertBefore(exit, code);
            }
            // The head goes in after the exits were handled, and always at the start of the
            // method.
            method.instructions.insert(head);
        }
        // COMPUTE_MAXS grows maxLocals for the array but recomputes no frames, which is why frames
        // are extended by hand above.
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        node.accept(writer);
        return writer.toByteArray();
    }

    /** Frame locals padded to the argument array's slot, then the array. */
    private static List<Object> withArray(List<Object> locals, int array) {
        ArrayList<Object> result = new ArrayList<>(locals == null ? List.of() : locals);
        int slots = 0;
        // In ASM frames a LONG or DOUBLE is one entry but two slots. For example, [this, INTEGER,
        // LONG] is 4 slots, so an array at slot 5 gets one TOP before it.
        for (Object local : result) slots += local == Opcodes.LONG || local == Opcodes.DOUBLE ? 2 : 1;
        for (; slots < array; slots++) result.add(Opcodes.TOP);
        result.add("[Ljava/lang/Object;");
        return result;
    }

    private static Object frameType(Type type) {
        return switch (type.getSort()) {
            // The verifier sees every type narrower than int as INTEGER. References, arrays
            // included, use their internal name.
            case Type.BOOLEAN, Type.CHAR, Type.BYTE, Type.SHORT, Type.INT -> Opcodes.INTEGER;
            case Type.FLOAT -> Opcodes.FLOAT;
            case Type.LONG -> Opcodes.LONG;
            case Type.DOUBLE -> Opcodes.DOUBLE;
            default -> type.getInternalName();
        };
    }

    private static void box(InsnList code, Type type) {
        // Sorts from ARRAY up are references and are already Objects, so they pass unboxed.
        if (type.getSort() >= Type.ARRAY) return;
        String boxed = boxed(type);
        code.add(new MethodInsnNode(Opcodes.INVOKESTATIC, boxed, "valueOf", "(" + type.getDescriptor() + ")L" + boxed + ";", false));
    }

    private static void unbox(InsnList code, Type type) {
        if (type.getSort() >= Type.ARRAY) {
            // For references the checkcast is enough. Primitives are cast to their box, then
            // unwrapped, as in Integer.intValue for int.
            code.add(new TypeInsnNode(Opcodes.CHECKCAST, type.getInternalName()));
            return;
        }
        String boxed = boxed(type);
        code.add(new TypeInsnNode(Opcodes.CHECKCAST, boxed));
        code.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, boxed, type.getClassName() + "Value", "()" + type.getDescriptor(), false));
    }

    private static String boxed(Type type) {
        return switch (type.getSort()) {
            case Type.BOOLEAN -> "java/lang/Boolean";
            case Type.CHAR -> "java/lang/Character";
            case Type.BYTE -> "java/lang/Byte";
            case Type.SHORT -> "java/lang/Short";
            case Type.INT -> "java/lang/Integer";
            case Type.FLOAT -> "java/lang/Float";
            case Type.LONG -> "java/lang/Long";
            // The cases above handle every other primitive, so the default covers DOUBLE.
            default -> "java/lang/Double";
        };
    }

    // --- Mappings ---------------------------------------------------

    /** The bundled tiny v2 mappings; each class holds its names and its members as {kind,
     *  descriptor in the first namespace, names...}. */
    private record Mappings(List<String> namespaces, List<MappedClass> classes, Map<String, SimpleRemapper> remappers) {
        /**
         * A linear scan comparing each class's name in the given namespace, where empty names fall
         * back to the first.
         */
        MappedClass find(int namespace, String internalName) {
            for (MappedClass type : classes) if (name(type.names(), 0, namespace).equals(internalName)) return type;
            return null;
        }

        /**
         * Each from>to pair is built once and cached. It maps class names only. The method is
         * synchronized because computeIfAbsent runs on a plain HashMap.
         */
        synchronized SimpleRemapper remapper(int from, int to) {
            return remappers.computeIfAbsent(from + ">" + to, k -> {
                HashMap<String, String> map = new HashMap<>();
                for (MappedClass type : classes) map.put(name(type.names(), 0, from), name(type.names(), 0, to));
                return new SimpleRemapper(map);
            });
        }

        /** A runtime method's name in the hook namespace; unmapped names stay. */
        String methodName(int runtime, int named, Method method) {
            MappedClass owner = find(runtime, Type.getInternalName(method.getDeclaringClass()));
            if (owner == null) return method.getName();
            String descriptor = Type.getMethodDescriptor(method);
            // A member matches when its runtime name and its descriptor in runtime names equal the
            // method's. Its hook name is returned.
            for (String[] member : owner.members())
                if (member[0].equals("m") && name(member, 2, runtime).equals(method.getName())
                        && remapper(0, runtime).mapMethodDesc(member[1]).equals(descriptor)) return name(member, 2, named);
            return method.getName();
        }
    }

    private record MappedClass(String[] names, List<String[]> members) {}

    /** A name in a namespace; tiny leaves a name empty where it is the first namespace's. */
    private static String name(String[] names, int offset, int namespace) {
        // For example, the names {"a", "b", ""} at namespace 2 give "a".
        String name = names[offset + namespace];
        return name.isEmpty() ? names[offset] : name;
    }

    /** The bundled mappings (the resource that JavaPrograms.mappingsFile() extracts), or null
     *  where none ship. */
    private static synchronized Mappings mappings() {
        // Only the first call reads the resource. Every later call returns the cached result, null
        // included.
        if (mappingsRead) return mappings;
        mappingsRead = true;
        try (InputStream stream = GamePatches.class.getResourceAsStream("/mappings/mc1211.tiny")) {
            if (stream == null) return null;
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
            // The header reads tiny, 2, two numbers, then the namespace names, so namespaces start
            // at index 3. An empty resource throws here and is caught below.
            String[] header = reader.readLine().split("\t");
            if (!header[0].equals("tiny") || !header[1].equals("2")) return null;
            ArrayList<MappedClass> classes = new ArrayList<>();
            for (String line; (line = reader.readLine()) != null; ) {
                // A class line drops "c\t". The limit of -1 keeps trailing empty names. Members
                // are indented by one tab, so deeper lines, which start with two tabs, are
                // skipped. substring(1) leaves {kind, descriptor, names...}.
                if (line.startsWith("c\t")) classes.add(new MappedClass(line.substring(2).split("\t", -1), new ArrayList<>()));
                else if ((line.startsWith("\tm\t") || line.startsWith("\tf\t")) && !classes.isEmpty())
                    classes.getLast().members().add(line.substring(1).split("\t", -1));
            }
            mappings = new Mappings(List.of(header).subList(3, header.length), classes, new HashMap<>());
        } catch (Exception e) {
            // Any read or parse failure means no mappings, so hooks fall back to their names as
            // written.
            mappings = null;
        }
        return mappings;
    }
}
