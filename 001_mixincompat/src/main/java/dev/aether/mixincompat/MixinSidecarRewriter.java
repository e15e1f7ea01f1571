/*
 * Rewrites one mixin class's bytecode in a single ASM tree pass so that its code no longer needs a
 * real mixin instance. rewriteMixinClassSidecarsAndShadows first sorts fields and methods into
 * shadowed and own ones. It then replaces each matching field or call instruction with code from
 * shadowFieldAccess, sidecarFieldAccess or shadowMethodHelper, using box and unbox to move values
 * through Object. The rewritten code calls back into getSidecarField and setSidecarField, which
 * share one map keyed by mod id and target. Frames are kept, and only max stack and locals are
 * recomputed.
 */
package dev.aether.mixincompat;

import java.lang.ref.ReferenceQueue;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

import static org.objectweb.asm.Opcodes.*;

/**
 * Prepares a mixin class for running its handlers as static bridges whose first argument is the
 * target object. Inside the mixin's methods (constructors aside):
 * <ul>
 *   <li>&#64;Shadow fields are read and written through {@link AccessorInvokerProxyFactory}'s
 *       shadow helpers on the target;</li>
 *   <li>&#64;Shadow methods are called through a generated static helper
 *       ({@code $aether$shadow$<name>}) that hands its arguments to
 *       {@link AccessorInvokerProxyFactory#invokeShadowMethod};</li>
 *   <li>the mixin's own instance fields live in sidecar storage, per mod and per target object,
 *       until {@link #clearModSidecars} drops the mod's storage;</li>
 *   <li>the mixin's own instance methods that its code calls become static, with the target
 *       object as their first argument.</li>
 * </ul>
 */
public final class MixinSidecarRewriter {
    /**
     * Internal name of this class, the owner of the emitted sidecar calls.
     */
    private static final String OWNER_INTERNAL = "dev/aether/mixincompat/MixinSidecarRewriter";
    private static final String FACTORY_INTERNAL = "dev/aether/mixincompat/AccessorInvokerProxyFactory";
    private static final String SHADOW_DESC = "Lorg/spongepowered/asm/mixin/Shadow;";
    private static final String OBJECT = "java/lang/Object";
    private static final String STRING = "Ljava/lang/String;";

    /** Mod id, then target object (held weakly, by identity), then "mixinInternalName.fieldName", then value. */
    private static final Map<String, Map<Object, Map<String, Object>>> SIDECARS_BY_MOD = new ConcurrentHashMap<>();
    /**
     * Each key stored by setSidecarField is registered with this queue; setSidecarField polls it
     * and drops those keys from every mod's map.
     */
    private static final ReferenceQueue<Object> FREED_TARGETS = new ReferenceQueue<>();

    private MixinSidecarRewriter() {}

    public static byte[] rewriteMixinClassSidecarsAndShadows(String modId, byte[] classBytes) {
        ClassNode cn = new ClassNode();
        // Flags 0 keep frames and debug information, which the writer below reuses.
        new ClassReader(classBytes).accept(cn, 0);
        String targetInternal = AccessorInvokerProxyFactory.extractMixinTargetInternal(cn);
        // A class without a mixin target comes back as the same array, unchanged.
        if (targetInternal == null) return classBytes;
        String targetDot = targetInternal.replace('/', '.');

        Set<String> shadowFields = new HashSet<>();
        Set<String> ownFields = new HashSet<>();
        // Shadow fields are taken whether static or not. Of the rest, only instance fields go to
        // sidecars, so the mixin's own static fields stay real fields.
        for (FieldNode f : cn.fields) {
            if (AccessorInvokerProxyFactory.findAnnotation(f.visibleAnnotations, f.invisibleAnnotations, SHADOW_DESC) != null) {
                shadowFields.add(f.name);
            } else if ((f.access & ACC_STATIC) == 0) {
                ownFields.add(f.name);
            }
        }
        Set<String> shadowMethods = new HashSet<>();
        Set<String> ownMethods = new HashSet<>();
        for (MethodNode mn : cn.methods) {
            if (AccessorInvokerProxyFactory.findAnnotation(mn.visibleAnnotations, mn.invisibleAnnotations, SHADOW_DESC) != null) {
                // Methods are keyed by name plus descriptor so that overloads stay apart.
                shadowMethods.add(mn.name + mn.desc);
            } else if ((mn.access & (ACC_STATIC | ACC_ABSTRACT)) == 0 && !"<init>".equals(mn.name)) {
                ownMethods.add(mn.name + mn.desc);
            }
        }
        // Only own methods that some rewritten code calls are made static later; an own method
        // that is never called keeps its instance form.
        Set<String> calledOwnMethods = new HashSet<>();

        Map<String, MethodNode> helpers = new LinkedHashMap<>();
        boolean modified = false;
        for (MethodNode mn : cn.methods) {
            // Constructors keep their real field accesses, and shadow method bodies are not
            // rewritten.
            if ("<init>".equals(mn.name) || shadowMethods.contains(mn.name + mn.desc)) continue;
            // toArray takes a copy, so inserting, removing and replacing nodes does not disturb
            // the walk.
            for (AbstractInsnNode insn : mn.instructions.toArray()) {
                // Only accesses whose owner is the mixin class itself are considered; a field that
                // is neither shadowed nor own gives null and stays.
                if (insn instanceof FieldInsnNode fi && fi.owner.equals(cn.name)) {
                    InsnList repl = shadowFields.contains(fi.name) ? shadowFieldAccess(fi, targetDot)
                            : ownFields.contains(fi.name) ? sidecarFieldAccess(fi, modId, cn.name + "." + fi.name)
                            : null;
                    if (repl == null) continue;
                    // The new code goes in before the old instruction is removed, so it keeps the
                    // old instruction's place in the list.
                    mn.instructions.insertBefore(insn, repl);
                    mn.instructions.remove(insn);
                    modified = true;
                } else if (insn instanceof MethodInsnNode mi && mi.owner.equals(cn.name)
                        && shadowMethods.contains(mi.name + mi.desc)) {
                    // The receiver, now the target object, becomes the helper's first argument.
                    boolean isStatic = mi.getOpcode() == INVOKESTATIC;
                    String helperName = "$aether$shadow$" + mi.name;
                    // Example: an instance call to mark(I)Ljava/lang/String; gets the helper
                    // $aether$shadow$mark with descriptor (Ljava/lang/Object;I)Ljava/lang/String;,
                    // while a static call keeps its descriptor.
                    String helperDesc = isStatic ? mi.desc : "(L" + OBJECT + ";" + mi.desc.substring(1);
                    // Keyed by name plus descriptor, so repeated calls share one helper and each
                    // overload gets its own.
                    helpers.computeIfAbsent(helperName + helperDesc,
                            k -> shadowMethodHelper(helperName, helperDesc, isStatic, targetDot, mi.name, mi.desc));
                    mn.instructions.set(insn, new MethodInsnNode(INVOKESTATIC, cn.name, helperName, helperDesc, false));
                    modified = true;
                } else if (insn instanceof MethodInsnNode mi && mi.owner.equals(cn.name) && ownMethods.contains(mi.name + mi.desc)) {
                    // The mixin's own method is made static below, the receiver its first argument.
                    calledOwnMethods.add(mi.name + mi.desc);
                    mn.instructions.set(insn, new MethodInsnNode(INVOKESTATIC, cn.name, mi.name, "(L" + OBJECT + ";" + mi.desc.substring(1), false));
                    modified = true;
                }
            }
        }
        // Nothing matched, so the input array is returned without a rewrite.
        if (!modified) return classBytes;
        // Helpers are added after the scan, so they are never rewritten themselves.
        cn.methods.addAll(helpers.values());
        for (MethodNode mn : cn.methods) {
            if (calledOwnMethods.contains(mn.name + mn.desc)) {
                mn.access |= ACC_STATIC;
                // The receiver already sat in local 0, and now the new first parameter does, so no
                // local index in the body changes.
                mn.desc = "(L" + OBJECT + ";" + mn.desc.substring(1);
            }
        }

        // Every replacement is straight-line code that leaves the stack as the original
        // instruction did, so the existing frames stay valid; only max stack grows. A method made
        // static keeps frames naming the mixin in slot 0, as a handler does, until
        // rewriteCompatHandlerMethodsToStatic recomputes them.
        ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        cn.accept(cw);
        return cw.toByteArray();
    }

    public static void clearModSidecars(String modId) {
        // Drops all of the mod's sidecar values at once; later reads give type defaults.
        SIDECARS_BY_MOD.remove(modId);
    }

    /** Called from rewritten mixin code; an unset field reads as its type's default value. */
    public static Object getSidecarField(Object target, String modId, String fieldKey, String fieldDesc) {
        Map<Object, Map<String, Object>> byTarget = SIDECARS_BY_MOD.get(modId);
        // A key with no queue is built just for this lookup.
        Map<String, Object> fields = byTarget != null ? byTarget.get(new AccessorInvokerProxyFactory.TargetKey(target, null)) : null;
        if (fields != null && fields.containsKey(fieldKey)) return fields.get(fieldKey);
        // Defaults are boxed to the types unbox expects. For descriptor "I" this gives Integer 0,
        // which CHECKCAST Integer and intValue accept; object and array descriptors give null.
        return switch (fieldDesc.charAt(0)) {
            case 'Z' -> false;
            case 'C' -> (char) 0;
            case 'B' -> (byte) 0;
            case 'S' -> (short) 0;
            case 'I' -> 0;
            case 'J' -> 0L;
            case 'F' -> 0F;
            case 'D' -> 0D;
            default -> null;
        };
    }

    /** Called from rewritten mixin code. */
    public static void setSidecarField(Object target, Object value, String modId, String fieldKey) {
        // Freed targets are cleared on writes only; reads never poll the queue.
        for (Object freed; (freed = FREED_TARGETS.poll()) != null; ) {
            for (Map<Object, ?> byTarget : SIDECARS_BY_MOD.values()) byTarget.remove(freed);
        }
        // Missing mod and target maps are created on the first write, in that order.
        SIDECARS_BY_MOD.computeIfAbsent(modId, k -> new ConcurrentHashMap<>())
                .computeIfAbsent(new AccessorInvokerProxyFactory.TargetKey(target, FREED_TARGETS), k -> Collections.synchronizedMap(new HashMap<>()))
                .put(fieldKey, value);
    }

    /**
     * Stack effects, each ending as the original instruction did. GETFIELD turns [target] into
     * [target, three names], and getShadowField then yields the value to unbox. GETSTATIC pushes
     * null as the receiver first. PUTFIELD turns [target, value] into [target, boxed] and then
     * calls setShadowField.
     */
    private static InsnList shadowFieldAccess(FieldInsnNode fi, String targetDot) {
        Type type = Type.getType(fi.desc);
        InsnList out = new InsnList();
        boolean get = fi.getOpcode() == GETFIELD || fi.getOpcode() == GETSTATIC;
        if (fi.getOpcode() == GETSTATIC) out.add(new InsnNode(ACONST_NULL));
        // Boxing before the SWAP below also makes a long or double a single-slot reference, which
        // SWAP requires.
        if (!get) out.add(box(type));
        if (fi.getOpcode() == PUTSTATIC) {
            // The null receiver goes beneath the boxed value.
            out.add(new InsnNode(ACONST_NULL));
            out.add(new InsnNode(SWAP));
        }
        out.add(new LdcInsnNode(targetDot));
        out.add(new LdcInsnNode(fi.name));
        out.add(new LdcInsnNode(fi.desc));
        if (get) {
            out.add(new MethodInsnNode(INVOKESTATIC, FACTORY_INTERNAL, "getShadowField",
                    "(L" + OBJECT + ";" + STRING + STRING + STRING + ")L" + OBJECT + ";", false));
            out.add(unbox(type));
        } else {
            out.add(new MethodInsnNode(INVOKESTATIC, FACTORY_INTERNAL, "setShadowField",
                    "(L" + OBJECT + ";L" + OBJECT + ";" + STRING + STRING + STRING + ")V", false));
        }
        return out;
    }

    private static InsnList sidecarFieldAccess(FieldInsnNode fi, String modId, String fieldKey) {
        Type type = Type.getType(fi.desc);
        InsnList out = new InsnList();
        // Only instance fields reach here, so the opcode is GETFIELD or PUTFIELD, and the target
        // is already on the stack.
        if (fi.getOpcode() == GETFIELD) {
            out.add(new LdcInsnNode(modId));
            // The key joins the mixin's internal name and the field name, e.g.
            // "dev/aether/mixincompat/GreeterMixin.calls", so two mixins of one mod never share a
            // same-named field.
            out.add(new LdcInsnNode(fieldKey));
            out.add(new LdcInsnNode(fi.desc));
            out.add(new MethodInsnNode(INVOKESTATIC, OWNER_INTERNAL, "getSidecarField",
                    "(L" + OBJECT + ";" + STRING + STRING + STRING + ")L" + OBJECT + ";", false));
            out.add(unbox(type));
        } else {
            out.add(box(type));
            out.add(new LdcInsnNode(modId));
            out.add(new LdcInsnNode(fieldKey));
            // Stack before the call: [target, boxed value, modId, key], matching setSidecarField's
            // parameter order.
            out.add(new MethodInsnNode(INVOKESTATIC, OWNER_INTERNAL, "setSidecarField",
                    "(L" + OBJECT + ";L" + OBJECT + ";" + STRING + STRING + ")V", false));
        }
        return out;
    }

    /** The helper boxes its arguments into an Object[] and unboxes the result. */
    private static MethodNode shadowMethodHelper(String helperName, String helperDesc, boolean isStatic,
                                                 String targetDot, String name, String desc) {
        MethodNode h = new MethodNode(ACC_PRIVATE | ACC_STATIC | ACC_SYNTHETIC, helperName, helperDesc, null, null);
        InsnList il = h.instructions;
        Type[] params = Type.getArgumentTypes(desc);
        // In an instance helper, parameters start after the receiver.
        int slot = isStatic ? 0 : 1;
        il.add(isStatic ? new InsnNode(ACONST_NULL) : new VarInsnNode(ALOAD, 0));
        il.add(new LdcInsnNode(params.length));
        il.add(new TypeInsnNode(ANEWARRAY, OBJECT));
        for (int i = 0; i < params.length; i++) {
            il.add(new InsnNode(DUP));
            il.add(new LdcInsnNode(i));
            // getOpcode(ILOAD) picks ILOAD, LLOAD, FLOAD, DLOAD or ALOAD for the parameter's type.
            il.add(new VarInsnNode(params[i].getOpcode(ILOAD), slot));
            il.add(box(params[i]));
            il.add(new InsnNode(AASTORE));
            // Long and double take two slots. For an instance helper with (IJ)V, the int is in
            // slot 1, the long in slots 2 and 3, and maxLocals ends at 4.
            slot += params[i].getSize();
        }
        il.add(new LdcInsnNode(targetDot));
        il.add(new LdcInsnNode(name));
        il.add(new LdcInsnNode(desc));
        il.add(new MethodInsnNode(INVOKESTATIC, FACTORY_INTERNAL, "invokeShadowMethod",
                "(L" + OBJECT + ";[L" + OBJECT + ";" + STRING + STRING + STRING + ")L" + OBJECT + ";", false));
        Type ret = Type.getReturnType(desc);
        if (ret.getSort() == Type.VOID) {
            // A void shadow method's result is popped, and getOpcode(IRETURN) then gives RETURN.
            il.add(new InsnNode(POP));
        } else {
            il.add(unbox(ret));
        }
        il.add(new InsnNode(ret.getOpcode(IRETURN)));
        // Max stack is left for COMPUTE_MAXS in the class writer.
        h.maxLocals = slot;
        return h;
    }

    private static InsnList box(Type type) {
        InsnList out = new InsnList();
        String boxed = boxedInternal(type);
        // Reference types need no boxing, so the list stays empty.
        if (boxed != null) {
            out.add(new MethodInsnNode(INVOKESTATIC, boxed, "valueOf", "(" + type.getDescriptor() + ")L" + boxed + ";", false));
        }
        return out;
    }

    private static InsnList unbox(Type type) {
        InsnList out = new InsnList();
        String boxed = boxedInternal(type);
        // A reference type is only cast. For an array type, getInternalName gives its descriptor,
        // such as "[I", which CHECKCAST accepts.
        out.add(new TypeInsnNode(CHECKCAST, boxed != null ? boxed : type.getInternalName()));
        if (boxed != null) {
            // The unboxing method is named from the primitive: int gives intValue, and boolean
            // gives booleanValue.
            out.add(new MethodInsnNode(INVOKEVIRTUAL, boxed, type.getClassName() + "Value", "()" + type.getDescriptor(), false));
        }
        return out;
    }

    private static String boxedInternal(Type type) {
        // Object, array and void types give null, meaning there is no box type.
        return switch (type.getSort()) {
            case Type.BOOLEAN -> "java/lang/Boolean";
            case Type.CHAR -> "java/lang/Character";
            case Type.BYTE -> "java/lang/Byte";
            case Type.SHORT -> "java/lang/Short";
            case Type.INT -> "java/lang/Integer";
            case Type.FLOAT -> "java/lang/Float";
            case Type.LONG -> "java/lang/Long";
            case Type.DOUBLE -> "java/lang/Double";
            default -> null;
        };
    }
}
