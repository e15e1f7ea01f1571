package dev.aether.mixincompat;

import dev.aether.agent.mapping.MappingBridge;

import java.io.InputStream;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Handle;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;

/**
 * Runtime backend for {@code @Accessor} / {@code @Invoker} mixin interfaces.
 *
 * <p>This factory introspects accessor/invoker interfaces at transform time and
 * returns JDK dynamic proxies at runtime. Proxy methods are bound via {@link MethodHandle}s
 * resolved from mapped target members, with handling for static vs instance semantics.</p>
 */
public final class AccessorInvokerProxyFactory {
    /**
     * This must match this class's own internal name, because rewritten classes call wrap through
     * it.
     */
    private static final String OWNER_INTERNAL = "dev/aether/mixincompat/AccessorInvokerProxyFactory";
    private static final String MIXIN_DESC = "Lorg/spongepowered/asm/mixin/Mixin;";
    private static final String ACCESSOR_DESC = "Lorg/spongepowered/asm/mixin/gen/Accessor;";
    private static final String INVOKER_DESC = "Lorg/spongepowered/asm/mixin/gen/Invoker;";

    public record AccessorInterfaceMeta(
            String modId,
            String interfaceInternalName,
            String targetInternalName,
            Map<String, MemberBindingSpec> bindingsByMethodKey
    ) {}

    public enum BindingKind {
        FIELD_GETTER,
        FIELD_SETTER,
        METHOD_INVOKER,
        CONSTRUCTOR_INVOKER
    }

    public record MemberBindingSpec(
            BindingKind kind,
            String targetMemberName,   // field or method name (method may be "<init>")
            String descriptor,         // method descriptor for invoker methods, field desc for accessors
            boolean isStatic
    ) {}

    private static final Map<String, AccessorInterfaceMeta> REGISTERED_INTERFACES = new ConcurrentHashMap<>();
    private static final Map<String, Set<String>> INTERFACES_BY_MOD = new ConcurrentHashMap<>();
    private static final Map<String, Map<Method, MethodHandle>> RESOLVED_INTERFACE_HANDLES = new ConcurrentHashMap<>();
    private static final Map<String, Map<TargetKey, Map<Class<?>, WeakReference<Object>>>> PROXY_CACHE_BY_MOD = new ConcurrentHashMap<>();
    private static final ReferenceQueue<Object> FREED_TARGETS = new ReferenceQueue<>();

    /**
     * A proxy cache key that holds its target weakly and compares it by identity, so that equal
     * targets get proxies of their own. The cached proxies are held weakly too, because each
     * holds its target. MixinSidecarRewriter keys the mixins' own fields the same way.
     */
    static final class TargetKey extends WeakReference<Object> {
        private final int hash;

        TargetKey(Object target) {
            this(target, FREED_TARGETS);
        }

        TargetKey(Object target, ReferenceQueue<Object> queue) {
            super(target, queue);
            hash = System.identityHashCode(target);
        }

        @Override
        public int hashCode() {
            return hash;
        }

        @Override
        public boolean equals(Object o) {
            return o == this || o instanceof TargetKey k && k.get() != null && k.get() == get();
        }
    }

    /**
     * Cache of bound @Shadow handles.
     * Key = "G#ownerDotClass#fieldName:fieldDesc", "S#..." or "M#ownerDotClass#methodName+methodDesc"
     */
    private static final Map<String, MethodHandle> SHADOW_HANDLE_CACHE = new ConcurrentHashMap<>();

    private AccessorInvokerProxyFactory() {}

    /**
     * Scans a remapped mixin class and registers it
     * if it is an {@code @Accessor}/{@code @Invoker} interface mixin.
     */
    public static boolean inspectAndRegisterIfAccessorInterface(
            String modId,
            byte[] remappedClassBytes,
            Map<String, String> classRefmap
    ) {
        ClassNode cn = new ClassNode();
        // Only annotations and member signatures are needed, so method bodies and debug info are
        // skipped.
        new ClassReader(remappedClassBytes).accept(cn, 
                ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG);

        if ((cn.access & Opcodes.ACC_INTERFACE) == 0) {
            return false;
        }

        // Extract the actual mapped target class
        String targetInternal = extractMixinTargetInternal(cn);
        if (targetInternal == null) return false;

        Map<String, MemberBindingSpec> bindings = new HashMap<>();

        for (MethodNode mn : cn.methods) {
            // Accessor getter/setter
            AnnotationNode accAnn = findAnnotation(mn.visibleAnnotations, mn.invisibleAnnotations, ACCESSOR_DESC);
            if (accAnn != null) {
                Type mt = Type.getMethodType(mn.desc);
                Type[] args = mt.getArgumentTypes();
                // Only the shapes ()T with T not void and (T)void count as accessors. Any other
                // signature gets no binding, and calling it through the proxy throws
                // UnsupportedOperationException.
                boolean isGetter = args.length == 0 && mt.getReturnType().getSort() != Type.VOID;
                boolean isSetter = args.length == 1 && mt.getReturnType().getSort() == Type.VOID;
                if (!isGetter && !isSetter) continue;

                String explicit = getAnnotationString(accAnn, "value");
                String inferred = (explicit != null && !explicit.isEmpty())
                        ? resolveFromRefmap(explicit, classRefmap, false)
                        : inferFieldNameFromAccessorMethod(mn.name, isGetter);

                boolean isStatic = (mn.access & Opcodes.ACC_STATIC) != 0;
                String fieldDesc = isGetter ? mt.getReturnType().getDescriptor()
                        : args[0].getDescriptor();

                // The key is name plus descriptor. At proxy time it is rebuilt with name +
                // Type.getMethodDescriptor(method), so both sides must produce the same string.
                bindings.put(mn.name + mn.desc, new MemberBindingSpec(
                        isGetter ? BindingKind.FIELD_GETTER : BindingKind.FIELD_SETTER,
                        inferred,
                        fieldDesc,
                        isStatic
                ));
                continue;
            }

            // Invoker
            AnnotationNode invAnn = findAnnotation(mn.visibleAnnotations, mn.invisibleAnnotations, INVOKER_DESC);
            if (invAnn != null) {
                String explicit = getAnnotationString(invAnn, "value");
                String inferred = (explicit != null && !explicit.isEmpty())
                        ? resolveFromRefmap(explicit, classRefmap, true)
                        : inferMethodNameFromInvokerMethod(mn.name);

                boolean isCtor = "<init>".equals(inferred);
                // A constructor handle never takes a receiver, so the flag is forced to false
                // regardless of the interface method's modifiers.
                boolean isStatic = !isCtor && (mn.access & Opcodes.ACC_STATIC) != 0;

                bindings.put(mn.name + mn.desc, new MemberBindingSpec(
                        isCtor ? BindingKind.CONSTRUCTOR_INVOKER : BindingKind.METHOD_INVOKER,
                        inferred,
                        mn.desc,   // Full invoker descriptor used as the method type
                        isStatic
                ));
            }
        }

        // A later registration under the same interface name replaces the earlier one. An
        // interface with a target but no matching methods is still registered, with an empty
        // binding map.
        AccessorInterfaceMeta meta = new AccessorInterfaceMeta(modId, cn.name, targetInternal, bindings);
        REGISTERED_INTERFACES.put(cn.name, meta);
        INTERFACES_BY_MOD.computeIfAbsent(modId, k -> ConcurrentHashMap.newKeySet()).add(cn.name);
        return true;
    }

    public static boolean isRegisteredAccessorInterface(String internalName) {
        return internalName != null && REGISTERED_INTERFACES.containsKey(internalName);
    }

    @SuppressWarnings("unchecked")
    public static <T> T createProxy(Class<T> accessorInterface, Object targetInstance) {
        return createProxy(accessorInterface, targetInstance, "default");
    }

    @SuppressWarnings("unchecked")
    public static <T> T createProxy(Class<T> accessorInterface, Object targetInstance, String modId) {
        Objects.requireNonNull(accessorInterface, "accessorInterface");
        if (!accessorInterface.isInterface()) {
            throw new IllegalArgumentException(accessorInterface.getName() + " is not an interface");
        }

        // A null target gets a fresh, uncached proxy. Static accessors and invokers are bound at
        // their call sites instead, by bindStatic.
        if (targetInstance == null) {
            return buildProxyInstance(accessorInterface, null);
        }

        // Entries of targets that have been freed are dropped first.
        for (Object freed; (freed = FREED_TARGETS.poll()) != null; ) {
            for (Map<TargetKey, ?> modCache : PROXY_CACHE_BY_MOD.values()) modCache.remove(freed);
        }
        // Per-mod outer map, per-instance inner map keyed by interface
        Map<TargetKey, Map<Class<?>, WeakReference<Object>>> modCache = PROXY_CACHE_BY_MOD
                .computeIfAbsent(modId != null ? modId : "default", k -> new ConcurrentHashMap<>());
        Map<Class<?>, WeakReference<Object>> perTarget =
                modCache.computeIfAbsent(new TargetKey(targetInstance), k -> new ConcurrentHashMap<>());

        WeakReference<Object> cached = perTarget.get(accessorInterface);
        Object existing = cached != null ? cached.get() : null;
        if (existing != null) return (T) existing;

        T created = buildProxyInstance(accessorInterface, targetInstance);
        perTarget.put(accessorInterface, new WeakReference<>(created));
        return created;
    }

    /**
     * Used by injected bytecode to cast mapped return values as proxies ONLY when needed.
     */
    public static Object wrap(Object target, Class<?> accessorInterface, String modId) {
        if (target == null) return null;
        // A target that already implements the interface is returned as is. A null passes through,
        // and CHECKCAST accepts null.
        if (accessorInterface.isInstance(target)) return target;
        return createProxy(accessorInterface, target, modId);
    }

    /**
     * Bootstrap of the call sites that rewritten classes put in place of a static
     * {@code @Accessor}/{@code @Invoker} call: each is bound once to the target's static member.
     */
    public static CallSite bindStatic(MethodHandles.Lookup caller, String name, MethodType type, Class<?> accessorInterface)
            throws ReflectiveOperationException {
        String ifaceInternal = accessorInterface.getName().replace('.', '/');
        Map<Method, MethodHandle> handleMap = RESOLVED_INTERFACE_HANDLES.computeIfAbsent(ifaceInternal,
                k -> resolveInterfaceHandles(accessorInterface, REGISTERED_INTERFACES.get(ifaceInternal), null));
        return new ConstantCallSite(handleMap.get(accessorInterface.getDeclaredMethod(name, type.parameterArray())).asType(type));
    }

    public static byte[] rewriteAccessorCastsIfNeeded(String modId, byte[] classBytes) {
        // Fast-path gate for normal runtime: when no accessor interfaces have been
        // registered this run, skip the ASM reader/node/writer pass entirely.
        if (REGISTERED_INTERFACES.isEmpty()) return classBytes;

        // Full parse, code included, because CHECKCAST instructions have to be found in method
        // bodies.
        ClassReader cr = new ClassReader(classBytes);
        ClassNode cn = new ClassNode();
        cr.accept(cn, 0);

        // Never transform classes that are themselves accessor/invoker interfaces
        if (REGISTERED_INTERFACES.containsKey(cn.name)) return classBytes;

        boolean modified = false;

        for (MethodNode mn : cn.methods) {
            if (mn.instructions == null || mn.instructions.size() == 0) continue;

            for (AbstractInsnNode insn = mn.instructions.getFirst(); insn != null; insn = insn.getNext()) {
                // Rewrite "CHECKCAST <registeredAccessorInterface>" by inserting wrap(...) before it.
                if (insn.getOpcode() == Opcodes.CHECKCAST
                        && insn instanceof TypeInsnNode typeInsn
                        && REGISTERED_INTERFACES.containsKey(typeInsn.desc)) {
                    // Insert: LDC targetClass, LDC modId, INVOKESTATIC wrap(Object,Class,String)
                    InsnList inject = new InsnList();
                    // On the stack the cast operand is still on top. This pushes the interface
                    // Class and the mod id, and wrap leaves one Object in their place for the
                    // original CHECKCAST to check. No branches are added, so only the stack size
                    // grows.
                    inject.add(new LdcInsnNode(Type.getObjectType(typeInsn.desc)));
                    inject.add(new LdcInsnNode(modId));
                    inject.add(new MethodInsnNode(
                            Opcodes.INVOKESTATIC,
                            OWNER_INTERNAL,
                            "wrap",
                            "(Ljava/lang/Object;Ljava/lang/Class;Ljava/lang/String;)Ljava/lang/Object;",
                            false
                    ));
                    mn.instructions.insertBefore(typeInsn, inject);
                    modified = true;
                } else if (insn.getOpcode() == Opcodes.INVOKESTATIC
                        && insn instanceof MethodInsnNode call
                        && REGISTERED_INTERFACES.containsKey(call.owner)
                        && REGISTERED_INTERFACES.get(call.owner).bindingsByMethodKey().containsKey(call.name + call.desc)) {
                    // A static accessor or invoker call becomes an invokedynamic of the same
                    // name and descriptor, bound by bindStatic, so the interface's stub never runs.
                    insn = new InvokeDynamicInsnNode(call.name, call.desc, new Handle(Opcodes.H_INVOKESTATIC, OWNER_INTERNAL, "bindStatic",
                            "(Ljava/lang/invoke/MethodHandles$Lookup;Ljava/lang/String;Ljava/lang/invoke/MethodType;Ljava/lang/Class;)"
                                    + "Ljava/lang/invoke/CallSite;", false),
                            Type.getObjectType(call.owner));
                    mn.instructions.set(call, insn);
                    modified = true;
                }
            }
        }

        // Untouched classes keep their exact original bytes.
        if (!modified) return classBytes;

        ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS); // inserted LDCs need extra operand stack
        cn.accept(cw);
        return cw.toByteArray();
    }

    @SuppressWarnings("unchecked")
    private static <T> T buildProxyInstance(Class<T> accessorInterface, Object targetInstance) {
        String ifaceInternal = accessorInterface.getName().replace('.', '/');
        // An interface not seen at transform time is introspected from its class bytes on first
        // use, which registers it.
        AccessorInterfaceMeta registered = REGISTERED_INTERFACES.get(ifaceInternal);
        AccessorInterfaceMeta meta = registered != null ? registered : introspectInterfaceReflectively(accessorInterface);

        // Handles are resolved once per interface. The target class is loaded through the first
        // target instance's loader, and that choice applies to every later proxy of this
        // interface.
        Map<Method, MethodHandle> handleMap =
                RESOLVED_INTERFACE_HANDLES.computeIfAbsent(
                        ifaceInternal,
                        k -> resolveInterfaceHandles(accessorInterface, meta, targetInstance)
                );

        InvocationHandler ih = (proxy, method, args) -> {
            // Fast-path handling for Object methods:
            // - toString()
            // - hashCode()
            // - equals(Object)
            if (method.getDeclaringClass() == Object.class) {
                // Only toString, hashCode and equals reach the handler from Object. equals is
                // proxy identity, and hashCode follows the target's identity so that proxies of
                // one target hash alike.
                return switch (method.getName()) {
                    case "toString" -> "AetherAccessorProxy[" + accessorInterface.getSimpleName() + " -> " + targetInstance + "]";
                    case "hashCode" -> System.identityHashCode(targetInstance != null ? targetInstance : proxy);
                    case "equals" -> proxy == (args != null && args.length > 0 ? args[0] : null);
                    default -> method.invoke(targetInstance, args);
                };
            }
            if (method.isDefault()) {
                // Run the interface's default implementation on the proxy:
                MethodHandle special =
                        MethodHandles.privateLookupIn(accessorInterface, MethodHandles.lookup())
                                .unreflectSpecial(method, accessorInterface)
                                .bindTo(proxy);
                // The handle is bound to the proxy, so calls made inside the default body go back
                // through this handler.
                return special.invokeWithArguments(args != null ? args : new Object[0]);
            }

            MethodHandle mh = handleMap.get(method);
            if (mh == null) {
                throw new UnsupportedOperationException("Unbound @Accessor/@Invoker method: " + method);
            }

            MemberBindingSpec spec = meta.bindingsByMethodKey().get(method.getName() + Type.getMethodDescriptor(method));
            // Constructor handles and static members take no receiver. When no spec matches the
            // key, the method is also called without a receiver.
            boolean needsReceiver = spec != null && !spec.isStatic() && spec.kind() != BindingKind.CONSTRUCTOR_INVOKER;

            if (needsReceiver) {
                // Prepend the target instance as the receiver argument.
                Object[] fullArgs;
                if (args == null || args.length == 0) {
                    // The no-argument case calls the handle with the receiver alone and skips
                    // building an argument array.
                    return mh.invoke(targetInstance);
                }

                fullArgs = new Object[args.length + 1];
                fullArgs[0] = targetInstance;
                System.arraycopy(args, 0, fullArgs, 1, args.length);
                return mh.invokeWithArguments(fullArgs);
            }

            return (args == null || args.length == 0) ? mh.invoke() : mh.invokeWithArguments(args);
        };
        return (T) Proxy.newProxyInstance(accessorInterface.getClassLoader(), new Class[]{ accessorInterface }, ih);
    }

    private static AccessorInterfaceMeta introspectInterfaceReflectively(Class<?> iface) {
        // Reconstruct internal name and scan bytes from classloader as a best effort fallback.
        String ifaceInternal = iface.getName().replace('.', '/');
        Exception cause = null;
        try (InputStream is = iface.getClassLoader().getResourceAsStream(ifaceInternal + ".class")) {
            if (is != null) {
                byte[] bytes = is.readAllBytes();
                // The fallback registers under the mod id "reflective" with no refmap, so explicit
                // annotation names are resolved only through the live remapper.
                inspectAndRegisterIfAccessorInterface("reflective", bytes, Collections.emptyMap());
                AccessorInterfaceMeta registered = REGISTERED_INTERFACES.get(ifaceInternal);
                if (registered != null) return registered;
            }
        } catch (Exception e) {
            cause = e;
        }

        // This is reached when the bytes are not found, cannot be read or parsed, or hold no
        // @Mixin interface. A read or parse failure is kept as the cause.
        throw new IllegalArgumentException("Unable to resolve @Mixin target on interface " + iface.getName(), cause);
    }

    private static Map<Method, MethodHandle> resolveInterfaceHandles(
            Class<?> accessorInterface,
            AccessorInterfaceMeta meta,
            Object sampleTarget
    ) {
        try {
            // The target class is loaded through the target's own loader when a sample exists, and
            // through the interface's loader otherwise, falling back to the system loader.
            ClassLoader targetLoader = sampleTarget != null
                    ? sampleTarget.getClass().getClassLoader()
                    : accessorInterface.getClassLoader();
            if (targetLoader == null) targetLoader = ClassLoader.getSystemClassLoader();

            String targetDot = LiveRefmapRemapper.getInstance()
                    .mapClassName(meta.targetInternalName())
                    .replace('/', '.');
            // Passing initialize=false means resolving handles does not run the target's static
            // initialiser.
            Class<?> targetClass = Class.forName(targetDot, false, targetLoader);
            Map<Method, MethodHandle> out = new ConcurrentHashMap<>();

            for (Method m : accessorInterface.getDeclaredMethods()) {
                // Default and synthetic interface methods get no handle. Default methods are run
                // through the proxy instead, and static ones are bound at their call sites.
                if (m.isDefault() || m.isSynthetic()) continue;
                String key = m.getName() + Type.getMethodDescriptor(m);
                MemberBindingSpec spec = meta.bindingsByMethodKey().get(key);
                if (spec == null) continue;

                MethodHandle mh = switch (spec.kind()) {
                    case FIELD_GETTER -> resolveFieldHandle(targetClass, spec.targetMemberName(), m.getReturnType(), true);
                    case FIELD_SETTER -> resolveFieldHandle(targetClass, spec.targetMemberName(), m.getParameterTypes()[0], false);
                    case METHOD_INVOKER -> resolveMethodHandle(targetClass, spec.targetMemberName(), m.getReturnType(), m.getParameterTypes());
                    case CONSTRUCTOR_INVOKER -> resolveConstructorHandle(targetClass, m.getParameterTypes());
                };

                out.put(m, mh);
            }
            return out;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Failed resolving @Accessor/@Invoker handles for " + accessorInterface.getName(), e);
        }
    }

    public static MethodHandle resolveFieldHandle(Class<?> targetClass, String fieldName, Class<?> expectedType, boolean getter)
            throws ReflectiveOperationException {
        Field field = findFieldInHierarchy(targetClass, fieldName, expectedType);
        Class<?> declaring = field.getDeclaringClass();
        MethodHandles.Lookup lookup =
                MethodHandles.privateLookupIn(declaring, MethodHandles.lookup());

        if (getter) {
            return lookup.unreflectGetter(field);
        }

        // unreflectSetter is used only for non-final fields. A final instance field is written
        // through Field.set after setAccessible, a static final one, which Field.set always
        // refuses, through Unsafe.
        if (!java.lang.reflect.Modifier.isFinal(field.getModifiers())) {
            return lookup.unreflectSetter(field);
        }

        // Final fields: make the field accessible and write it through a handle
        // to Field.set or Unsafe instead of unreflectSetter.
        field.setAccessible(true);
        boolean isStatic = java.lang.reflect.Modifier.isStatic(field.getModifiers());
        if (isStatic) {
            Field theUnsafe = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
            theUnsafe.setAccessible(true);
            sun.misc.Unsafe unsafe = (sun.misc.Unsafe) theUnsafe.get(null);
            Class<?> type = field.getType();
            MethodHandle setMh = MethodHandles.lookup().findVirtual(sun.misc.Unsafe.class,
                    type.isPrimitive() ? "put" + Character.toUpperCase(type.getName().charAt(0)) + type.getName().substring(1) : "putObject",
                    MethodType.methodType(void.class, Object.class, long.class, type.isPrimitive() ? type : Object.class));
            // Unsafe's put method for the field's type (putInt, putObject, ...) is bound to the
            // field's static base and offset, giving (value)void. asType then narrows it to
            // (fieldType)void. Unsafe does not initialise the class as Field.set would, so that is
            // done first, lest the initialiser overwrite the value later.
            lookup.ensureInitialized(declaring);
            return MethodHandles.insertArguments(setMh, 0, unsafe, unsafe.staticFieldBase(field), unsafe.staticFieldOffset(field))
                    .asType(MethodType.methodType(void.class, type));
        } else {
            MethodHandle setMh = MethodHandles.lookup()
                    .findVirtual(Field.class, "set", MethodType.methodType(void.class, Object.class, Object.class));
            // Field.set is bound to this field, leaving (Object,Object)void. asType makes it
            // (declaring, fieldType)void, which is the same shape unreflectSetter gives for an
            // instance field.
            return setMh.bindTo(field)
                    .asType(MethodType.methodType(void.class, declaring, field.getType()));
        }
    }

    public static MethodHandle resolveMethodHandle(Class<?> targetClass, String methodName, Class<?> returnType, Class<?>[] paramTypes)
            throws ReflectiveOperationException {
        Method method = findMethodInHierarchy(targetClass, methodName, paramTypes);
        Class<?> declaring = method.getDeclaringClass();
        MethodHandles.Lookup lookup =
                MethodHandles.privateLookupIn(declaring, MethodHandles.lookup());

        method.setAccessible(true);
        return lookup.unreflect(method);
    }

    private static MethodHandle resolveConstructorHandle(Class<?> targetClass, Class<?>[] paramTypes)
            throws ReflectiveOperationException {
        Constructor<?> ctor = targetClass.getDeclaredConstructor(paramTypes);
        MethodHandles.Lookup lookup =
                MethodHandles.privateLookupIn(targetClass, MethodHandles.lookup());
        ctor.setAccessible(true);
        return lookup.unreflectConstructor(ctor);
    }

    // @Shadow member access
    //
    // Resolves the target field/method at runtime via reflection against the
    // target class and caches the resulting MethodHandle.

    /**
     * Read a (potentially static) field from an object via a MethodHandle cache.
     *
     * @param receiver     the instance (or {@code null} for static fields)
     * @param targetClassDot   runtime target mapped class name, dot-separated (e.g. "net.minecraft.class_746")
     * @param fieldName    runtime mapped field name 
     * @param fieldDesc    runtime field descriptor (JVM descriptor)
     * @return field value
     */
    public static Object getShadowField(Object receiver, String targetClassDot, String fieldName, String fieldDesc)
            throws Throwable {
        String key = "G#" + targetClassDot + "#" + fieldName + ":" + fieldDesc;
        MethodHandle mh = SHADOW_HANDLE_CACHE.computeIfAbsent(key, k -> {
            try {
                // The handle is bound through the receiver's loader, or the context loader for
                // static access. The first call fixes the cached handle for its key.
                ClassLoader cl = receiver != null
                        ? receiver.getClass().getClassLoader()
                        : Thread.currentThread().getContextClassLoader();
                Class<?> targetCls = Class.forName(targetClassDot, false, cl);
                Field f = findFieldInHierarchy(targetCls, fieldName, null);
                MethodHandle raw = MethodHandles
                        .privateLookupIn(f.getDeclaringClass(), MethodHandles.lookup())
                        .unreflectGetter(f);
                // The handle is normalised to (Object)Object so that the invokeExact call below,
                // whose call-site type is exactly (Object)Object, matches. Static fields get a
                // leading Object parameter that is dropped, so the receiver argument is accepted
                // and ignored.
                return java.lang.reflect.Modifier.isStatic(f.getModifiers())
                        ? MethodHandles.dropArguments(
                                raw.asType(MethodType.methodType(Object.class)),
                                0, Object.class)
                        : raw.asType(MethodType.methodType(Object.class, Object.class));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Unable to bind @Shadow getter " + key, e);
            }
        });
        return mh.invokeExact(receiver);
    }

    /**
     * Write a (potentially static) field via a MethodHandle cache.
     *
     * @param receiver     the instance (or {@code null} for static fields)
     * @param value        the new value (already boxed)
     * @param targetClassDot   runtime target mapped class name, dot-separated
     * @param fieldName    runtime mapped field name
     * @param fieldDesc    runtime field descriptor (JVM descriptor)
     */
    public static void setShadowField(Object receiver, Object value,
            String targetClassDot, String fieldName, String fieldDesc) throws Throwable {
        String key = "S#" + targetClassDot + "#" + fieldName + ":" + fieldDesc;
        MethodHandle mh = SHADOW_HANDLE_CACHE.computeIfAbsent(key, k -> {
            try {
                ClassLoader cl = receiver != null
                        ? receiver.getClass().getClassLoader()
                        : Thread.currentThread().getContextClassLoader();
                Class<?> targetCls = Class.forName(targetClassDot, false, cl);
                Field f = findFieldInHierarchy(targetCls, fieldName, null);
                MethodHandle raw = resolveFieldHandle(targetCls, f.getName(),
                        f.getType(), false);
                // The handle is normalised to (Object,Object)void to match the invokeExact call
                // below. Static fields drop the leading receiver parameter, which leaves
                // (value)void underneath.
                return java.lang.reflect.Modifier.isStatic(f.getModifiers())
                        ? MethodHandles.dropArguments(
                                raw.asType(MethodType.methodType(void.class, Object.class)),
                                0, Object.class)
                        : raw.asType(MethodType.methodType(void.class, Object.class, Object.class));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Unable to bind @Shadow setter " + key, e);
            }
        });
        mh.invokeExact(receiver, value);
    }

    /**
     * Invoke a (potentially static) method via a MethodHandle cache.
     *
     * @param receiver     the instance (or {@code null} for static methods)
     * @param args         all arguments (already boxed)
     * @param targetClassDot   runtime target mapped class name, dot-separated
     * @param methodName   runtime mapped method name
     * @param methodDesc   runtime method descriptor (JVM descriptor)
     * @return method return value (or {@code null} for void methods)
     */
    public static Object invokeShadowMethod(Object receiver, Object[] args,
            String targetClassDot, String methodName, String methodDesc) throws Throwable {
        String key = "M#" + targetClassDot + "#" + methodName + methodDesc;
        MethodHandle mh = SHADOW_HANDLE_CACHE.computeIfAbsent(key, k -> {
            try {
                ClassLoader cl = receiver != null
                        ? receiver.getClass().getClassLoader()
                        : Thread.currentThread().getContextClassLoader();
                Class<?> targetCls = Class.forName(targetClassDot, false, cl);
                Class<?>[] paramClasses = resolveParamClasses(methodDesc, cl);
                Method m = findMethodInHierarchy(targetCls, methodName, paramClasses);
                return MethodHandles
                        .privateLookupIn(m.getDeclaringClass(), MethodHandles.lookup())
                        .unreflect(m);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Unable to bind @Shadow method " + key, e);
            }
        });
        // mh is (T1..Tn)Ret for static methods or (Receiver, T1..Tn)Ret for instance methods;
        // the receiver is only passed when the handle expects it.
        boolean withoutReceiver = mh.type().parameterCount() == (args != null ? args.length : 0);
        if (withoutReceiver) {
            return args != null && args.length > 0
                    ? mh.invokeWithArguments(args)
                    : mh.invoke();
        }
        int argLen = args != null ? args.length : 0;
        Object[] all = new Object[argLen + 1];
        all[0] = receiver;
        if (argLen > 0) System.arraycopy(args, 0, all, 1, argLen);
        return mh.invokeWithArguments(all);
    }

    /**
     * Clears registered interfaces, resolved handles and cached proxies for a mod.
     */
    public static void clearModCaches(String modId) {
        // This removes the mod's interface registrations, their resolved handles and its proxy
        // cache. Entries registered under another id, such as "reflective", stay in place.
        Set<String> ifaces = INTERFACES_BY_MOD.remove(modId);
        if (ifaces != null) {
            for (String iface : ifaces) {
                REGISTERED_INTERFACES.remove(iface);
                RESOLVED_INTERFACE_HANDLES.remove(iface);
            }
        }
        PROXY_CACHE_BY_MOD.remove(modId);
    }

    // Target member lookup
    //
    // Matches members by their runtime name first; intermediary names ("field_"/"method_")
    // are mapped to runtime names via MappingBridge and LiveRefmapRemapper.

    private static Field findFieldInHierarchy(Class<?> startClass, String name, Class<?> fallbackType)
            throws NoSuchFieldException {
        MappingBridge bridge = MappingBridge.getInstance();
        ClassLoader cl = startClass.getClassLoader();
        // Only the superclass chain is walked, and interfaces are never searched. In each class an
        // exact runtime name match wins before any intermediary mapping is tried.
        for (Class<?> c = startClass; c != null; c = c.getSuperclass()) {
            String runtimeInternal = c.getName().replace('.', '/');
            String interOwner = bridge.unmapClassRuntimeToIntermediary(runtimeInternal, cl);
            for (Field f : c.getDeclaredFields()) {
                if (f.getName().equals(name)) return f;
                // Intermediary names are tried against each declared field through both the bridge
                // mapping and the live refmap tree. The first field whose runtime name equals
                // either result is returned.
                if (name.startsWith("field_")) {
                    String interDesc = bridge.unmapMethodDescRuntimeToIntermediary(
                            "()" + Type.getDescriptor(f.getType()), cl).substring(2);
                    String mapped = bridge.mapFieldIntermediaryToRuntime(interOwner, name, interDesc, cl);
                    if (f.getName().equals(mapped)) return f;
                    String treeMapped = LiveRefmapRemapper.getInstance().mapFieldName(interOwner, name, interDesc);
                    if (f.getName().equals(treeMapped)) return f;
                }
            }
        }
        throw new NoSuchFieldException(name + " on " + startClass.getName());
    }

    private static Method findMethodInHierarchy(Class<?> startClass, String name, Class<?>[] paramTypes)
            throws NoSuchMethodException {
        MappingBridge bridge = MappingBridge.getInstance();
        ClassLoader cl = startClass.getClassLoader();
        for (Class<?> c = startClass; c != null; c = c.getSuperclass()) {
            try {
                // An exact runtime name with the same parameter types is tried first in each
                // class.
                return c.getDeclaredMethod(name, paramTypes);
            } catch (NoSuchMethodException ignored) {}
            if (name.startsWith("method_")) {
                String interOwner = bridge.unmapClassRuntimeToIntermediary(
                        c.getName().replace('.', '/'), cl);
                for (Method m : c.getDeclaredMethods()) {
                    // For intermediary names, candidates are filtered by exact parameter types,
                    // and the name mapping, which includes the return type in its descriptor,
                    // settles the match.
                    if (Arrays.equals(m.getParameterTypes(), paramTypes)) {
                        String interDesc = bridge.unmapMethodDescRuntimeToIntermediary(
                                Type.getMethodDescriptor(m), cl);
                        String mapped = bridge.mapMethodIntermediaryToRuntime(
                                interOwner, name, interDesc, cl);
                        if (m.getName().equals(mapped)) return m;
                        String treeMapped = LiveRefmapRemapper.getInstance()
                                .mapMethodName(interOwner, name, interDesc);
                        if (m.getName().equals(treeMapped)) return m;
                    }
                }
            }
        }
        // After the superclass walk, only the start class's direct interfaces are checked, and
        // only by exact name.
        for (Class<?> iface : startClass.getInterfaces()) {
            try { return iface.getDeclaredMethod(name, paramTypes); } catch (NoSuchMethodException ignored) {}
        }
        throw new NoSuchMethodException(name + Arrays.toString(paramTypes) + " on " + startClass.getName());
    }

    private static Class<?>[] resolveParamClasses(String methodDesc, ClassLoader loader)
            throws ClassNotFoundException {
        Type[] argTypes = Type.getArgumentTypes(methodDesc);
        Class<?>[] out = new Class<?>[argTypes.length];
        for (int i = 0; i < argTypes.length; i++) {
            out[i] = switch (argTypes[i].getSort()) {
                case Type.BOOLEAN -> boolean.class;
                case Type.CHAR -> char.class;
                case Type.BYTE -> byte.class;
                case Type.SHORT -> short.class;
                case Type.INT -> int.class;
                case Type.FLOAT -> float.class;
                case Type.LONG -> long.class;
                case Type.DOUBLE -> double.class;
                // An array class is loaded from its descriptor with dots, for example
                // "[Ljava/lang/String;" becomes "[Ljava.lang.String;", the form Class.forName
                // accepts. Primitive arrays such as "[I" pass through unchanged.
                case Type.ARRAY ->
                        Class.forName(argTypes[i].getDescriptor().replace('/', '.'), false, loader);
                default -> Class.forName(argTypes[i].getClassName(), false, loader);
            };
        }
        return out;
    }

    // ASM helpers

    static String extractMixinTargetInternal(ClassNode cn) {
        AnnotationNode mixinAnn = findAnnotation(cn.visibleAnnotations, cn.invisibleAnnotations, MIXIN_DESC);
        if (mixinAnn == null || mixinAnn.values == null) return null;

        // ASM stores annotation values as a flat list of alternating name and value, hence the
        // step of 2. Only the first class in value or targets is used.
        for (int i = 0; i < mixinAnn.values.size(); i += 2) {
            String k = (String) mixinAnn.values.get(i);
            Object v = mixinAnn.values.get(i + 1);
            if ("value".equals(k) && v instanceof List<?> list && !list.isEmpty() && list.get(0) instanceof Type t) {
                return LiveRefmapRemapper.getInstance().mapClassName(t.getInternalName());
            }
            if ("targets".equals(k) && v instanceof List<?> targets && !targets.isEmpty()) {
                // Targets strings may remain unmapped; map if refmap knows how.
                return LiveRefmapRemapper.getInstance().mapClassName(targets.get(0).toString().replace('.', '/'));
            }
        }
        return null;
    }

    private static String resolveFromRefmap(String raw, Map<String, String> classRefmap, boolean isMethod) {
        // An explicit name is looked up in the class refmap first, and it stays raw when the
        // refmap has no entry.
        String mapped = classRefmap != null ? classRefmap.getOrDefault(raw, raw) : raw;
        // If still unmapped, runtime remap can still rescue selector-like entries.
        String remapped = LiveRefmapRemapper.getInstance().remapSelector(mapped);

        // Strip the owner prefix and the descriptor, keeping only the member name
        int end = remapped.replace(':', '(').indexOf('(');
        int semi = remapped.lastIndexOf(';', end < 0 ? remapped.length() : end);
        // The owner prefix ends at the last ';' before the descriptor. For a method,
        // "Lnet/a;method_5(I)V" gives "method_5". For a field, "Lnet/a;field_3:I" gives "field_3".
        // A string with no ';' before its descriptor, such as "sel(Ljava/lang/String;)I", is
        // taken whole.
        String tail = semi >= 0 ? remapped.substring(semi + 1) : remapped;
        if (isMethod) {
            int paren = tail.indexOf('(');
            // paren and colon must be greater than 0, so a tail that starts with '(' or ':' is
            // returned unchanged.
            return paren > 0 ? tail.substring(0, paren) : tail;
        }
        int colon = tail.indexOf(':');
        return colon > 0 ? tail.substring(0, colon) : tail;
    }

    /**
     * "getHealth" gives "health", "isOnGround" gives "onGround" and "setX" gives "x". Names that
     * are exactly "get", "is" or "set", or that lack a prefix, are returned unchanged.
     */
    public static String inferFieldNameFromAccessorMethod(String methodName, boolean isGetter) {
        if (isGetter) {
            if (methodName.startsWith("get") && methodName.length() > 3) {
                return decapitalizeUnlessConstant(methodName.substring(3));
            }
            if (methodName.startsWith("is") && methodName.length() > 2) {
                return decapitalizeUnlessConstant(methodName.substring(2));
            }
        } else if (methodName.startsWith("set") && methodName.length() > 3) {
            return decapitalizeUnlessConstant(methodName.substring(3));
        }
        return methodName;
    }

    /**
     * "invokeTick" and "callTick" give "tick". "invokeInit", "callNew" and "newEntity" give
     * "<init>". "newentity" stays as is, because the fourth character must be upper case.
     */
    public static String inferMethodNameFromInvokerMethod(String methodName) {
        for (String prefix : List.of("invoke", "call")) {
            if (methodName.startsWith(prefix) && methodName.length() > prefix.length()) {
                String rest = methodName.substring(prefix.length());
                if ("Init".equals(rest) || "New".equals(rest)) return "<init>";
                return Character.toLowerCase(rest.charAt(0)) + rest.substring(1);
            }
        }
        if (methodName.startsWith("new") && methodName.length() > 3 && Character.isUpperCase(methodName.charAt(3))) {
            return "<init>";
        }
        return methodName;
    }

    /**
     * "URL" stays "URL", because two leading capitals mark an acronym or constant, while "Health"
     * becomes "health". The input must not be empty, and the callers' length checks guarantee
     * that.
     */
    private static String decapitalizeUnlessConstant(String s) {
        if (s.length() >= 2 && Character.isUpperCase(s.charAt(0)) && Character.isUpperCase(s.charAt(1))) {
            return s;
        }
        return Character.toLowerCase(s.charAt(0)) + s.substring(1);
    }

    static AnnotationNode findAnnotation(List<AnnotationNode> vis, List<AnnotationNode> invis, String desc) {
        // Visible annotations are searched before invisible ones, and the first match by
        // descriptor is returned.
        if (vis != null) for (AnnotationNode a : vis) if (desc.equals(a.desc)) return a;
        if (invis != null) for (AnnotationNode a : invis) if (desc.equals(a.desc)) return a;
        return null;
    }

    static String getAnnotationString(AnnotationNode ann, String key) {
        if (ann == null || ann.values == null) return null;
        for (int i = 0; i < ann.values.size(); i += 2) {
            // Only String values count. A key whose value has any other type yields null.
            if (key.equals(ann.values.get(i)) && ann.values.get(i + 1) instanceof String s) return s;
        }
        return null;
    }
}
