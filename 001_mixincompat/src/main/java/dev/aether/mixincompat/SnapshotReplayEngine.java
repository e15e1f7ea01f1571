/*
 * A singleton class-file transformer hands each newly defined class's bytes to the snapshot store.
 * It rewrites a class only when overwrite overlays, redirect specs or constant specs exist for it.
 * An overwrite replaces a target method's body with an invokedynamic. That call site's bootstrap
 * returns one MutableCallSite per overlay key, aimed at the bound implementation handle or at a
 * fallback that throws. Registering, binding and unloading change the handle map and retarget any
 * site already linked. Unloading then retransforms the affected loaded classes so that transform
 * rebuilds them.
 */
package dev.aether.mixincompat;

import dev.aether.agent.asm.SafeClassWriter;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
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
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

public final class SnapshotReplayEngine implements ClassFileTransformer {
   /**
    * Internal name used as the owner of OVERWRITE_BSM, so it has to match this class's real name
    * for the bootstrap to resolve.
    */
   public static final String OWNER_INTERNAL = "dev/aether/mixincompat/SnapshotReplayEngine";
   // The handle points at bootstrapOverwrite.
   private static final Handle OVERWRITE_BSM = new Handle(Opcodes.H_INVOKESTATIC, OWNER_INTERNAL, "bootstrapOverwrite", MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, String.class).toMethodDescriptorString(), false);
   /**
    * The static bootstrap reaches all shared state through this instance and synchronizes on it,
    * the same monitor the synchronized instance methods use.
    */
   private static final SnapshotReplayEngine INSTANCE = new SnapshotReplayEngine();
   /**
    * Lists are copy-on-write so readers such as transform can iterate while overlays change.
    * Within one list, registration keeps at most one overlay per overlay key.
    */
   private final Map<String, List<OverwriteOverlay>> overlaysByTargetClass = new ConcurrentHashMap<>();
   /**
    * One call site per overlay key, created when the first invokedynamic carrying that key links.
    * It is then shared by every linked call carrying the same key.
    */
   private final Map<String, MutableCallSite> overwriteSites = new ConcurrentHashMap<>();
   /**
    * A missing entry means linked sites run the throwing fallback.
    */
   private final Map<String, MethodHandle> activeOverwriteHandles = new ConcurrentHashMap<>();

   private SnapshotReplayEngine() {
   }

   public static SnapshotReplayEngine getInstance() {
      return INSTANCE;
   }

   /**
    * The JVM calls this once per invokedynamic instruction on its first execution, with the
    * overlay key as the single static argument. A key that already has a site gets that same site
    * back.
    */
   public static CallSite bootstrapOverwrite(MethodHandles.Lookup lookup, String name, MethodType type, String overlayKey) {
      // Held under the lock of bindOverwriteHandle, so a handle bound meanwhile is not missed.
      synchronized(INSTANCE) {
         return INSTANCE.overwriteSites.computeIfAbsent(overlayKey, (k) -> {
            MutableCallSite cs = new MutableCallSite(type);
            MethodHandle target = INSTANCE.activeOverwriteHandles.get(k);
            if (target != null) {
               // asType adapts the bound handle to the call-site type, for example boxing or
               // casting the receiver. If no conversion exists, linking fails with
               // WrongMethodTypeException.
               cs.setTarget(target.asType(type));
            } else {
               cs.setTarget(buildUnboundFallback(type, k));
            }

            return cs;
         });
      }
   }

   private static MethodHandle buildUnboundFallback(MethodType type, String overlayKey) {
      try {
         // Collecting every parameter into an Object[] lets one static method fit any arity. For
         // (LFoo;I)V this yields (Object,Object)Object; the final asType then boxes the int.
         MethodHandle thrower = MethodHandles.lookup().findStatic(SnapshotReplayEngine.class, "throwUnboundOverwrite", MethodType.methodType(Object.class, String.class, Object[].class)).bindTo(overlayKey).asCollector(Object[].class, type.parameterCount());
         if (type.returnType() == Void.TYPE) {
            // For void sites the Object result is dropped so the handle ends with a void return
            // before asType.
            return MethodHandles.filterReturnValue(thrower, MethodHandles.empty(MethodType.methodType(Void.TYPE, Object.class))).asType(type);
         } else {
            return thrower.asType(type);
         }
      } catch (ReflectiveOperationException e) {
         throw new IllegalStateException(e);
      }
   }

   /**
    * Never returns normally. The Object return type lets it stand in for a non-void site after
    * asType.
    */
   public static Object throwUnboundOverwrite(String overlayKey, Object[] ignored) {
      throw new IllegalStateException("@Overwrite handle was unlinked pending retransform: " + overlayKey);
   }

   /**
    * A null handle leaves any handle already bound to the key in place. Re-registering a key
    * replaces the earlier overlay rather than adding a second one. No retransform happens here, so
    * loaded classes change only on their next transform.
    */
   public synchronized void registerOverwriteOverlay(OverwriteOverlay overlay, MethodHandle implementationHandle) {
      if (implementationHandle != null) {
         this.activeOverwriteHandles.put(overlay.overlayKey(), implementationHandle);
         this.refreshOverwriteCallSite(overlay.overlayKey());
      }

      List<OverwriteOverlay> list = this.overlaysByTargetClass.computeIfAbsent(overlay.targetInternalName(), (k) -> new CopyOnWriteArrayList<>());
      list.removeIf((o) -> o.overlayKey().equals(overlay.overlayKey()));
      list.add(overlay);
   }

   /**
    * Rebinds the implementation only; the overlay list and class bytes stay untouched.
    */
   public synchronized void bindOverwriteHandle(String overlayKey, MethodHandle implementationHandle) {
      this.activeOverwriteHandles.put(overlayKey, implementationHandle);
      this.refreshOverwriteCallSite(overlayKey);
   }

   /**
    * With no site yet, nothing has linked this key, and the bootstrap will read the map when it
    * does.
    */
   private void refreshOverwriteCallSite(String overlayKey) {
      MutableCallSite site = this.overwriteSites.get(overlayKey);
      if (site != null) {
         MethodHandle mh = this.activeOverwriteHandles.get(overlayKey);
         site.setTarget(mh != null ? mh.asType(site.type()) : buildUnboundFallback(site.type(), overlayKey));
         // syncAll forces other threads to see the new target instead of a cached one.
         MutableCallSite.syncAll(new MutableCallSite[]{site});
      }

   }

   /**
    * Returns how many overlays matched modId. Call sites are switched to the thrower before any
    * retransform, so a call arriving in between throws instead of running the removed code.
    * Emptied lists stay in the map, and hasActiveOverwrites treats them as having none.
    */
   public synchronized int unloadModOverlays(String modId, Instrumentation inst) {
      Set<String> touchedClasses = new LinkedHashSet<>();
      int removedCount = 0;
      Iterator<Map.Entry<String, List<OverwriteOverlay>>> entryIterator = this.overlaysByTargetClass.entrySet().iterator();

      while(true) {
         while(entryIterator.hasNext()) {
            Map.Entry<String, List<OverwriteOverlay>> entry = entryIterator.next();
            List<OverwriteOverlay> list = entry.getValue();
            // The copy is iterated because the live list is modified inside the loop.
            Iterator<OverwriteOverlay> overlayIterator = List.copyOf(list).iterator();

            while(overlayIterator.hasNext()) {
               OverwriteOverlay ov = overlayIterator.next();
               if (modId.equals(ov.modId())) {
                  list.remove(ov);
                  this.activeOverwriteHandles.remove(ov.overlayKey());
                  this.refreshOverwriteCallSite(ov.overlayKey());
                  touchedClasses.add(entry.getKey());
                  ++removedCount;
               }
            }
         }

         // When inst is null, loaded classes keep their rewritten bodies, whose sites now throw.
         if (inst != null && !touchedClasses.isEmpty()) {
            retransformLoadedClasses(inst, touchedClasses);
         }

         return removedCount;
      }
   }

   /**
    * Matches loaded classes by converting binary names to internal names: "a.b.C$D" becomes
    * "a/b/C$D". Unmodifiable classes are skipped. Any retransform failure is rethrown as
    * IllegalStateException naming all requested classes.
    */
   public static void retransformLoadedClasses(Instrumentation inst, Set<String> targetInternalNames) {
      if (inst != null && targetInternalNames != null && !targetInternalNames.isEmpty()) {
         List<Class<?>> targets = new ArrayList<>();
         Class<?>[] loadedClasses = inst.getAllLoadedClasses();

         for(int i = 0; i < loadedClasses.length; ++i) {
            Class<?> cls = loadedClasses[i];
            if (inst.isModifiableClass(cls) && targetInternalNames.contains(cls.getName().replace('.', '/'))) {
               targets.add(cls);
            }
         }

         if (!targets.isEmpty()) {
            try {
               inst.retransformClasses(targets.toArray(new Class<?>[0]));
            } catch (Exception e) {
               throw new IllegalStateException("Retransform failed for " + targetInternalNames, e);
            }
         }

      }
   }

   /**
    * Returning null tells the JVM to keep the bytes unchanged. A snapshot is offered only on first
    * definition (classBeingRedefined null), so retransforms never replace the stored one.
    */
   @Override
   public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined, ProtectionDomain protectionDomain, byte[] classfileBuffer) {
      if (className != null && classfileBuffer != null) {
         if (classBeingRedefined == null) {
            AetherClassSnapshotStore.getInstance().recordIfAbsent(className, classfileBuffer);
         }

         boolean hasOverwrites = this.hasActiveOverwrites(className);
         boolean hasRedirects = DynamicRedirectSite.hasSpecsForClass(className);
         boolean hasConstants = DynamicConstantSite.hasSpecsForClass(className);
         return !hasOverwrites && !hasRedirects && !hasConstants ? null : this.applyAllCompatLayers(className, classfileBuffer, loader);
      } else {
         return null;
      }
   }

   /**
    * An empty list counts as no overwrites, which is the state unloadModOverlays leaves behind.
    */
   public boolean hasActiveOverwrites(String internalName) {
      List<OverwriteOverlay> list = this.overlaysByTargetClass.get(internalName);
      return list != null && !list.isEmpty();
   }

   /**
    * Unlike transform, this returns the stored bytes themselves when no layer applies, and it
    * throws rather than returning null when no snapshot exists.
    */
   public byte[] replayFromCleanSnapshot(String internalName, ClassLoader loader) {
      byte[] clean = AetherClassSnapshotStore.getInstance().getOrLoadSnapshot(internalName, loader);
      if (clean == null) {
         throw new IllegalStateException("No clean snapshot found in AetherClassSnapshotStore for " + internalName);
      } else {
         return !this.hasActiveOverwrites(internalName) && !DynamicRedirectSite.hasSpecsForClass(internalName) && !DynamicConstantSite.hasSpecsForClass(internalName) ? clean : this.applyAllCompatLayers(internalName, clean, loader);
      }
   }

   /**
    * Layers run in a fixed order, overwrites then redirects then constants, each on the previous
    * stage's output. The final pass always rewrites the class, recomputing max stack, max locals
    * and frames. applyOverwrites leaves those values stale, so this pass is what makes the
    * replaced bodies verifiable.
    */
   public byte[] applyAllCompatLayers(String internalName, byte[] baseBytes, ClassLoader loader) {
      byte[] stage = baseBytes;
      List<OverwriteOverlay> overwrites = this.overlaysByTargetClass.get(internalName);
      if (overwrites != null && !overwrites.isEmpty()) {
         stage = applyOverwrites(internalName, baseBytes, overwrites);
      }

      if (DynamicRedirectSite.hasSpecsForClass(internalName)) {
         stage = DynamicRedirectSite.weaveClassIfTargeted(internalName, stage);
      }

      if (DynamicConstantSite.hasSpecsForClass(internalName)) {
         stage = DynamicConstantSite.weaveClassIfTargeted(internalName, stage);
      }

      ClassReader cr = new ClassReader(stage);
      // SafeClassWriter receives this loader, falling back to this class's own loader when the
      // target's loader is null.
      SafeClassWriter cw = new SafeClassWriter(ClassWriter.COMPUTE_MAXS | ClassWriter.COMPUTE_FRAMES, loader != null ? loader : SnapshotReplayEngine.class.getClassLoader());
      cr.accept(cw, ClassReader.EXPAND_FRAMES);
      return cw.toByteArray();
   }

   /**
    * Returns baseBytes itself when no method matches, so callers may get back the same array.
    * ClassWriter(0) computes nothing, relying on the recompute pass in applyAllCompatLayers.
    */
   private static byte[] applyOverwrites(String targetInternal, byte[] baseBytes, List<OverwriteOverlay> overlays) {
      ClassNode cn = new ClassNode();
      (new ClassReader(baseBytes)).accept(cn, 0);
      Map<String, OverwriteOverlay> winningByMethod = new LinkedHashMap<>();
      Iterator<OverwriteOverlay> it = overlays.iterator();

      while(it.hasNext()) {
         OverwriteOverlay ov = it.next();
         // Keyed by name plus descriptor, such as "tick()V", so a later overlay for the same
         // method overwrites an earlier one in the map.
         winningByMethod.put(ov.targetMethodName() + ov.targetMethodDesc(), ov);
      }

      boolean changed = false;
      Iterator<MethodNode> methodIterator = cn.methods.iterator();

      while(true) {
         MethodNode mn;
         OverwriteOverlay ov;
         do {
            if (!methodIterator.hasNext()) {
               if (!changed) {
                  return baseBytes;
               }

               ClassWriter cw = new ClassWriter(0);
               cn.accept(cw);
               return cw.toByteArray();
            }

            mn = methodIterator.next();
            ov = winningByMethod.get(mn.name + mn.desc);
         } while(ov == null);

         // Replace the body with an invokedynamic that forwards this and all arguments to the bound overwrite handle.
         boolean isStatic = (mn.access & Opcodes.ACC_STATIC) != 0;
         Type mt = Type.getMethodType(mn.desc);
         Type[] argTypes = mt.getArgumentTypes();
         List<Type> indyParams = new ArrayList<>();
         InsnList body = new InsnList();
         // Local slots follow JVM layout. For an instance method (JLjava/lang/String;)I, this is
         // slot 0, the long takes slots 1 and 2, and the String is slot 3. The indy descriptor
         // becomes (LTarget;JLjava/lang/String;)I.
         int slot = 0;
         if (!isStatic) {
            indyParams.add(Type.getObjectType(targetInternal));
            body.add(new VarInsnNode(Opcodes.ALOAD, 0));
            slot = 1;
         }

         Type t;
         for(Iterator<Type> argIterator = Arrays.asList(argTypes).iterator(); argIterator.hasNext(); slot += t.getSize()) {
            t = argIterator.next();
            indyParams.add(t);
            // Type.getOpcode turns ILOAD into the load that matches the argument's type (LLOAD,
            // ALOAD and so on).
            body.add(new VarInsnNode(t.getOpcode(Opcodes.ILOAD), slot));
         }

         String indyDesc = Type.getMethodDescriptor(mt.getReturnType(), indyParams.toArray(new Type[0]));
         // The bootstrap ignores the name "aetherOverwrite"; only the overlay key selects the call
         // site.
         body.add(new InvokeDynamicInsnNode("aetherOverwrite", indyDesc, OVERWRITE_BSM, new Object[]{ov.overlayKey()}));
         // IRETURN is adjusted to the return type the same way; a void method gets RETURN.
         body.add(new InsnNode(mt.getReturnType().getOpcode(Opcodes.IRETURN)));
         // Try-catch blocks and local variable entries are cleared because their labels belonged
         // to the discarded instructions.
         mn.instructions.clear();
         if (mn.tryCatchBlocks != null) {
            mn.tryCatchBlocks.clear();
         }

         if (mn.localVariables != null) {
            mn.localVariables.clear();
         }

         mn.instructions.add(body);
         changed = true;
      }
   }

   /**
    * Indices are computed against the stored snapshot's method rather than the currently running
    * bytes. UNBOUNDED, meaning (-1, -1), is returned when there is no annotation, no snapshot or
    * no matching method. A side whose anchor is absent or unmatched is -1.
    */
   public SliceBounds resolveSliceBounds(String targetInternalName, String targetMethodName, String targetMethodDesc, AnnotationNode sliceAnn, Map<String, String> classRefmap, ClassLoader loader) {
      if (sliceAnn != null && sliceAnn.values != null) {
         byte[] clean = AetherClassSnapshotStore.getInstance().getOrLoadSnapshot(targetInternalName, loader);
         if (clean == null) {
            return SnapshotReplayEngine.SliceBounds.UNBOUNDED;
         } else {
            ClassNode cn = new ClassNode();
            (new ClassReader(clean)).accept(cn, 0);
            MethodNode targetMn = null;
            Iterator<MethodNode> methodIterator = cn.methods.iterator();

            while(methodIterator.hasNext()) {
               MethodNode mn = methodIterator.next();
               if (targetMethodName.equals(mn.name) && targetMethodDesc.equals(mn.desc)) {
                  targetMn = mn;
                  break;
               }
            }

            if (targetMn == null) {
               return SnapshotReplayEngine.SliceBounds.UNBOUNDED;
            } else {
               AnnotationNode fromAt = null;
               AnnotationNode toAt = null;

               // ASM stores annotation values as a flat list alternating name and value, hence the
               // step of two.
               for(int i = 0; i < sliceAnn.values.size(); i += 2) {
                  String k = (String)sliceAnn.values.get(i);
                  Object v = sliceAnn.values.get(i + 1);
                  if ("from".equals(k) && v instanceof AnnotationNode) {
                     fromAt = (AnnotationNode)v;
                  }

                  if ("to".equals(k) && v instanceof AnnotationNode) {
                     toAt = (AnnotationNode)v;
                  }
               }

               // The from anchor uses the first match and the to anchor the last, so the slice
               // spans as widely as the matches allow.
               int fromIdx = findAtInstructionIndex(targetMn, fromAt, classRefmap, true);
               int toIdx = findAtInstructionIndex(targetMn, toAt, classRefmap, false);
               return new SliceBounds(fromIdx, toIdx);
            }
         }
      } else {
         return SnapshotReplayEngine.SliceBounds.UNBOUNDED;
      }
   }

   /**
    * HEAD gives 0, while TAIL and RETURN give the last instruction index. Indices count every node
    * from toArray, labels and line numbers included. A null value falls through to target
    * matching.
    */
   private static int findAtInstructionIndex(MethodNode mn, AnnotationNode atAnn, Map<String, String> classRefmap, boolean firstMatch) {
      if (atAnn == null) {
         return -1;
      } else {
         String value = AccessorInvokerProxyFactory.getAnnotationString(atAnn, "value");
         if ("HEAD".equalsIgnoreCase(value)) {
            return 0;
         } else if (!"TAIL".equalsIgnoreCase(value) && !"RETURN".equalsIgnoreCase(value)) {
            String rawTarget = AccessorInvokerProxyFactory.getAnnotationString(atAnn, "target");
            if (rawTarget != null && !rawTarget.isEmpty()) {
               // The class refmap is consulted first, then the live remapper. A raw target missing
               // from the refmap is used as written.
               String mapped = LiveRefmapRemapper.getInstance().remapSelector(classRefmap != null ? classRefmap.getOrDefault(rawTarget, rawTarget) : rawTarget);
               AbstractInsnNode[] arr = mn.instructions.toArray();
               int found = -1;

               for(int i = 0; i < arr.length; ++i) {
                  AbstractInsnNode insn = arr[i];
                  if (insn instanceof MethodInsnNode mi) {
                     String sig = "L" + mi.owner + ";" + mi.name + mi.desc;
                     // A method matches either the full "Lfoo/Bar;baz(I)V" form or just "baz(I)V".
                     // Fields match only the full form with a colon, such as "Lfoo/Bar;count:I".
                     if (sig.equals(mapped) || (mi.name + mi.desc).equals(mapped)) {
                        if (firstMatch) {
                           return i;
                        }

                        found = i;
                     }
                  } else {
                     if (insn instanceof FieldInsnNode fi) {
                        String sig = "L" + fi.owner + ";" + fi.name + ":" + fi.desc;
                        if (sig.equals(mapped)) {
                           if (firstMatch) {
                              return i;
                           }

                           found = i;
                        }
                     }
                  }
               }

               return found;
            } else {
               return -1;
            }
         } else {
            return mn.instructions.size() - 1;
         }
      }
   }

   /**
    * modId selects overlays for unloading. overlayKey ties together the call site, the bound
    * handle and the invokedynamic static argument.
    */
   public record OverwriteOverlay(String modId, String overlayKey, String targetInternalName, String targetMethodName, String targetMethodDesc, boolean targetIsStatic) {}

   public record SliceBounds(int fromInsnIndex, int toInsnIndex) {
      /**
       * The shared (-1, -1) value for a slice with no bounds.
       */
      public static final SliceBounds UNBOUNDED = new SliceBounds(-1, -1);
   }
}
