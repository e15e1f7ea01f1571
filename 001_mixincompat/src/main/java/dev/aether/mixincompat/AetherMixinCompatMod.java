/*
 * Reads a mod's mixin JSON configs, sorts each handler method into an overwrite, constant or
 * call-site interception plan, and registers those plans with the replay, constant and redirect
 * registries. prepareModCompat analyzes handlers against clean snapshots of the target classes,
 * builds PendingCompatPlan records and retransforms the touched targets. transformModClassBytes
 * then turns the planned handlers into public static bridge methods. activateModCompat binds
 * method handles of those bridges into the registries, so it needs the rewritten mixin classes
 * loaded first. The shared state is three maps on the single INSTANCE, keyed by mod id and by
 * mixin internal name, which unloadModCompat clears again.
 */
package dev.aether.mixincompat;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.aether.agent.AetherAgentMain;
import dev.aether.agent.api.AetherRuntimeHooks;
import dev.aether.agent.asm.SafeClassWriter;
import dev.aether.agent.mapping.MappingBridge;

import java.lang.instrument.Instrumentation;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.entrypoint.PreLaunchEntrypoint;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.Remapper;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;

import static org.objectweb.asm.Opcodes.ACC_ABSTRACT;
import static org.objectweb.asm.Opcodes.ACC_PRIVATE;
import static org.objectweb.asm.Opcodes.ACC_PROTECTED;
import static org.objectweb.asm.Opcodes.ACC_PUBLIC;
import static org.objectweb.asm.Opcodes.ACC_STATIC;

/**
 * Third-Party Mixin Compatibility Layer.
 *
 * <p>Iterates a mod's declared Mixin JSON configurations and partitions handler methods into:
 * <ul>
 *   <li><b>&#64;Overwrite</b> — registered as overlays in {@link SnapshotReplayEngine}.</li>
 *   <li><b>&#64;ModifyConstant</b> — registered as constant sites in {@link DynamicConstantSite}.</li>
 *   <li><b>Dynamic Jump Proxies (&#64;Redirect, &#64;ModifyArg, &#64;ModifyArgs,
 *       &#64;WrapOperation, &#64;ModifyExpressionValue)</b> — resolved to runtime-mapped
 *       {@link MethodHandle}s bound into {@link DynamicRedirectSite}.</li>
 * </ul>
 */
public final class AetherMixinCompatMod implements PreLaunchEntrypoint, ModInitializer, AetherRuntimeHooks.MixinCompatBridge {
    /**
     * Single shared instance; the plan maps below live on it, so the bridge set in
     * ensureRegistered and the callers of getInstance all see the same plans.
     */
    private static final AetherMixinCompatMod INSTANCE = new AetherMixinCompatMod();
    /**
     * Volatile so a reader outside the synchronized ensureRegistered still sees the flag once it
     * has been set.
     */
    private static volatile boolean registered;

    /**
     * Annotation type descriptors in JVM form, compared with AnnotationNode descriptors when
     * handler methods are classified.
     */
    private static final String REDIRECT_DESC = "Lorg/spongepowered/asm/mixin/injection/Redirect;";
    private static final String MODIFY_ARG_DESC = "Lorg/spongepowered/asm/mixin/injection/ModifyArg;";
    private static final String MODIFY_ARGS_DESC = "Lorg/spongepowered/asm/mixin/injection/ModifyArgs;";
    private static final String MODIFY_CONSTANT_DESC = "Lorg/spongepowered/asm/mixin/injection/ModifyConstant;";
    private static final String OVERWRITE_DESC = "Lorg/spongepowered/asm/mixin/Overwrite;";
    private static final String WRAP_OPERATION_DESC = "Lcom/llamalad7/mixinextras/injector/wrapoperation/WrapOperation;";
    private static final String MODIFY_EXPR_DESC = "Lcom/llamalad7/mixinextras/injector/ModifyExpressionValue;";

    /**
     * Both launch hooks below funnel into ensureRegistered, so whichever of them runs first does
     * the setup and the other becomes a no-op.
     */
    public static AetherMixinCompatMod getInstance() { return INSTANCE; }

    @Override public void onPreLaunch() {
        ensureRegistered();
    }

    @Override public void onInitialize() {
        ensureRegistered();
    }

    /**
     * Synchronized, and the flag is set before any setup step, so concurrent or repeated calls
     * from either entrypoint never register the transformers twice.
     */
    public static synchronized void ensureRegistered() {
        if (registered) return;
        registered = true;
        // Boot snapshots are synced before the transformers are added, so the size printed below
        // includes the agent's copies.
        AetherClassSnapshotStore.getInstance().syncFromAgentBootStore();
        LiveRefmapRemapper.getInstance().ensureInitialized(AetherMixinCompatMod.class.getClassLoader());
        AetherRuntimeHooks.setMixinCompatBridge(INSTANCE);
        Instrumentation inst = AetherAgentMain.getInstrumentationOrNull();
        if (inst != null) {
            // Registered without retransform capability, so per Instrumentation rules this
            // transformer sees only first-time class loads, not the retransforms requested later.
            inst.addTransformer(AetherClassSnapshotStore.getInstance(), false);
            // Retransform-capable, so it runs again when retransformLoadedClasses is called for
            // classes that are already loaded.
            inst.addTransformer(SnapshotReplayEngine.getInstance(), true);
        }
        System.out.println("[AetherMixinCompat] Third-Party Mixin Compatibility Layer active ("
            + AetherClassSnapshotStore.getInstance().size() + " clean boot snapshots cached).");
    }

    // =========================================================================
    // Orchestration Entry Points
    // =========================================================================

    private record PendingCompatPlan(
        String modId,
        String mixinInternalName,
        String originalMethodName,
        String originalMethodDesc,
        String bridgeMethodName,
        String bridgeMethodDesc,
        boolean prependedSelf,
        String targetInternalName,
        DynamicRedirectSite.TargetCallSiteSpec redirectSpec,
        DynamicRedirectSite.InterceptionKind redirectKind,
        int modifyArgIndex,
        String wrapOpInterfaceName,
        DynamicConstantSite.TargetConstantSpec constantSpec,
        SnapshotReplayEngine.OverwriteOverlay overwriteOverlay
    ) {}

    /**
     * Each PendingCompatPlan sets exactly one of redirectSpec, constantSpec or overwriteOverlay,
     * chosen by the analyzer path that built it; prependedSelf is true when the handler was an
     * instance method and so gained a leading target parameter.
     */
    private final Map<String, List<PendingCompatPlan>> plansByMod = new ConcurrentHashMap<>();
    /**
     * Only mixin classes that produced at least one plan get an entry here; transformModClassBytes
     * looks up the plans for a class by its internal name.
     */
    private final Map<String, List<PendingCompatPlan>> plansByMixinClass = new ConcurrentHashMap<>();
    /**
     * Every non-accessor mixin class of a config is added, even one with no plans, so its sidecars
     * and shadows are still rewritten.
     */
    private final Set<String> registeredMixinClasses = ConcurrentHashMap.newKeySet();

    /**
     * Analyzes the mod's mixin configurations and registers the resulting compat plans.
     */
    public int prepareModCompat(String modId, List<String> mixinConfigs, Map<String, byte[]> resources,
                                Map<String, byte[]> rawClasses, Object modRemapperObj,
                                ClassLoader gameLoader, String envType, Object instrumentationObj) throws Exception {
        // A remapper object that is an ASM Remapper is used as given; anything else, null
        // included, falls back to the fast remapper from LiveRefmapRemapper.
        LiveRefmapRemapper.getInstance().ensureInitialized(gameLoader);
        Remapper remapper = modRemapperObj instanceof Remapper r ? r
                : LiveRefmapRemapper.getInstance().createFastAsmRemapper();

        List<PendingCompatPlan> modPlans = new ArrayList<>();
        Set<String> touchedTargets = new LinkedHashSet<>();

        // A null config list is treated as empty, so the mod gets an empty plan list and the
        // method returns 0.
        if (mixinConfigs == null) mixinConfigs = Collections.emptyList();
        for (String cfgName : mixinConfigs) {
            byte[] cfgBytes = resources.get(cfgName);
            if (cfgBytes == null) continue;

            // Malformed JSON or a non-object root throws out of this method, and the plans of
            // earlier configs remain registered.
            JsonObject cfg = JsonParser.parseString(new String(cfgBytes, StandardCharsets.UTF_8)).getAsJsonObject();
            // The package is turned into slash form, for example "a.b.mixin" becomes "a/b/mixin";
            // with no package key, class names are used as they stand.
            String pkg = cfg.has("package") ? cfg.get("package").getAsString().replace('.', '/') : "";

            // The refmap stays empty when the key is missing, is not a string, or names a resource
            // that is absent.
            Map<String, Map<String, String>> refmap = Collections.emptyMap();
            if (cfg.has("refmap") && cfg.get("refmap").isJsonPrimitive()) {
                byte[] refBytes = resources.get(cfg.get("refmap").getAsString());
                if (refBytes != null) {
                    refmap = LiveRefmapRemapper.getInstance().remapRefmapJson(new String(refBytes, StandardCharsets.UTF_8));
                }
            }

            List<String> relNames = new ArrayList<>();
            collectJsonArray(cfg, "mixins", relNames);
            // Common "mixins" are always collected; the client or server list is added only on a
            // case-insensitive match of envType, so any other value, null included, adds neither.
            if ("CLIENT".equalsIgnoreCase(envType)) {
                collectJsonArray(cfg, "client", relNames);
            } else if ("SERVER".equalsIgnoreCase(envType)) {
                collectJsonArray(cfg, "server", relNames);
            }

            for (String rel : relNames) {
                // For example, package "a/b/mixin" and entry "client.FooMixin" give
                // "a/b/mixin/client/FooMixin", the key used for rawClasses and the refmap.
                String mixinInternal = pkg.isEmpty() ? rel.replace('.', '/') : pkg + "/" + rel.replace('.', '/');
                byte[] rawBytes = rawClasses.get(mixinInternal);
                if (rawBytes == null) continue;

                // The class is remapped before analysis, so the names the analyzer matches against
                // snapshots are runtime names rather than the mod's own names.
                byte[] remappedBytes = remapSingleClass(rawBytes, remapper);
                Map<String, String> classRefmap = refmap.getOrDefault(mixinInternal, Collections.emptyMap());

                // Accessor/invoker interface mixins are handled by the proxy factory
                if (AccessorInvokerProxyFactory.inspectAndRegisterIfAccessorInterface(modId, remappedBytes, classRefmap)) {
                    continue;
                }

                registeredMixinClasses.add(mixinInternal);
                List<PendingCompatPlan> analyzed = analyzeCompatMixinMethods(modId, mixinInternal,
                    remappedBytes, classRefmap, gameLoader);
                // Specs are registered with the registries here, before any handle exists;
                // activateModCompat binds the handles to them later.
                if (!analyzed.isEmpty()) {
                    plansByMixinClass.put(mixinInternal, analyzed);
                    for (PendingCompatPlan p : analyzed) {
                        modPlans.add(p);
                        touchedTargets.add(p.targetInternalName());
                        if (p.redirectSpec() != null) {
                            DynamicRedirectSite.registerSiteSpec(p.redirectSpec());
                        }
                        if (p.constantSpec() != null) {
                            DynamicConstantSite.registerConstantSpec(p.constantSpec());
                        }
                        if (p.overwriteOverlay() != null) {
                            SnapshotReplayEngine.getInstance().registerOverwriteOverlay(p.overwriteOverlay(), null);
                        }
                    }
                }
            }
        }

        // Replaces any earlier plan list stored for the same mod id.
        plansByMod.put(modId, modPlans);

        // The set holds each target once in first-seen order; retransform runs only after all
        // specs are registered, so the replay engine can see them.
        if (instrumentationObj instanceof Instrumentation inst && !touchedTargets.isEmpty()) {
            SnapshotReplayEngine.retransformLoadedClasses(inst, touchedTargets);
        }
        // Returns the number of plans, not the number of classes or configs.
        return modPlans.size();
    }

    /**
     * Rewrites a mod class's bytes before it is defined.
     */
    public byte[] transformModClassBytes(String modId, String internalName, byte[] stageBytes, ClassLoader modClassLoader) {
        // Each stage takes the previous stage's output, so the later steps see the sidecar
        // rewrite.
        byte[] updated = stageBytes;

        // Registered mixin classes are rewritten in two steps; other classes go straight to the
        // accessor rewrite.
        if (registeredMixinClasses.contains(internalName)) {
            // First rewrite mixin sidecars and shadows
            updated = MixinSidecarRewriter.rewriteMixinClassSidecarsAndShadows(modId, updated);
            
            // Second convert handler methods to static bridges
            List<PendingCompatPlan> classPlans = plansByMixinClass.get(internalName);
            if (classPlans != null && !classPlans.isEmpty()) {
                // The renaming looks up handlers by their original name and descriptor, so that
                // pair must still match the plan after the sidecar rewrite.
                updated = rewriteCompatHandlerMethodsToStatic(updated, classPlans, modClassLoader);
            }
        }

        // Rewrite accessor casts and static accessor calls in any mod class.
        updated = AccessorInvokerProxyFactory.rewriteAccessorCastsIfNeeded(modId, updated);
        return updated;
    }

    /**
     * Links the compat plans of a mod to method handles of its static bridge methods.
     */
    public int activateModCompat(String modId, ClassLoader modClassLoader, Object instrumentationObj) throws Exception {
        // An unknown mod id yields an empty list and a result of 0.
        List<PendingCompatPlan> modPlans = plansByMod.getOrDefault(modId, Collections.emptyList());
        int activated = 0;

        for (PendingCompatPlan p : modPlans) {
            // Initializes the mixin class; the bridge method must already exist in its loaded
            // bytes, otherwise findDeclaredByNameAndDesc throws and activation stops at this plan.
            Class<?> mixinCls = Class.forName(p.mixinInternalName().replace('/', '.'), true, modClassLoader);
            java.lang.reflect.Method bridgeMethod = findDeclaredByNameAndDesc(mixinCls, p.bridgeMethodName(), p.bridgeMethodDesc());
            bridgeMethod.setAccessible(true);

            // unreflect on a method whose accessible flag is set skips the access check, so the
            // lookup of this class is enough even if the bridge is not public.
            MethodHandle mh = MethodHandles.lookup().unreflect(bridgeMethod);

            // The branch order follows the one non-null spec of each plan; a plan with none of
            // them is not counted.
            if (p.redirectSpec() != null) {
                // The operation interface is loaded without initialization; plans of other kinds
                // carry a null interface.
                Class<?> wrapIface = p.wrapOpInterfaceName() != null
                    ? Class.forName(p.wrapOpInterfaceName(), false, modClassLoader)
                    : null;
                DynamicRedirectSite.registerInterceptor(p.redirectSpec().siteKey(), new DynamicRedirectSite.RegisteredInterceptor(
                    modId, p.redirectKind(), mh, p.modifyArgIndex(), wrapIface, p.prependedSelf()));
                activated++;
            } else if (p.constantSpec() != null) {
                DynamicConstantSite.registerModifier(p.constantSpec().siteKey(), modId, mh);
                activated++;
            } else if (p.overwriteOverlay() != null) {
                SnapshotReplayEngine.getInstance().bindOverwriteHandle(p.overwriteOverlay().overlayKey(), mh);
                activated++;
            }
        }
        return activated;
    }

    /**
     * Sums the entries removed from the three registries; sidecar and accessor cache clearing is
     * not counted.
     */
    public int unloadModCompat(String modId, Object instrumentationObj) {
        int unlinked = 0;
        unlinked += DynamicRedirectSite.unregisterModSites(modId);
        unlinked += DynamicConstantSite.unregisterModConstants(modId);
        Instrumentation inst = instrumentationObj instanceof Instrumentation i ? i : null;
        // A non-Instrumentation argument is passed as null to the replay engine.
        unlinked += SnapshotReplayEngine.getInstance().unloadModOverlays(modId, inst);
        MixinSidecarRewriter.clearModSidecars(modId);
        AccessorInvokerProxyFactory.clearModCaches(modId);

        // Every class with plans has them in the mod's list, so removing by each plan's mixin name
        // clears all of the mod's entries in plansByMixinClass.
        List<PendingCompatPlan> oldPlans = plansByMod.remove(modId);
        if (oldPlans != null) {
            for (PendingCompatPlan p : oldPlans) {
                plansByMixinClass.remove(p.mixinInternalName());
            }
        }
        return unlinked;
    }

    // =========================================================================
    // Specialized Compat Method Analyzer
    // =========================================================================

    private static List<PendingCompatPlan> analyzeCompatMixinMethods(String modId, String mixinInternal,
                                                                    byte[] remappedBytes, Map<String, String> classRefmap,
                                                                    ClassLoader gameLoader) {
        ClassNode cn = new ClassNode();
        new ClassReader(remappedBytes).accept(cn, 0);

        // A class with no resolvable mixin target yields no plans.
        String targetInternal = AccessorInvokerProxyFactory.extractMixinTargetInternal(cn);
        if (targetInternal == null) return Collections.emptyList();

        // Clean snapshot bytes are used, so selectors match the target as the game defined it; if
        // there is no snapshot, targetCn stays null and the resolvers return null.
        byte[] cleanTargetBytes = AetherClassSnapshotStore.getInstance().getOrLoadSnapshot(targetInternal, gameLoader);
        ClassNode targetCn = null;
        if (cleanTargetBytes != null) {
            targetCn = new ClassNode();
            new ClassReader(cleanTargetBytes).accept(targetCn, 0);
        }

        List<PendingCompatPlan> out = new ArrayList<>();

        // A method gets at most one plan, since each matched path ends with continue or reaches
        // the end of the loop.
        for (MethodNode mn : cn.methods) {
            boolean handlerWasStatic = (mn.access & ACC_STATIC) != 0;
            // For example, a non-static handler "onTick" with "(I)V" on target "net/x/Foo" becomes
            // bridge "$aether$compat$onTick" with "(Lnet/x/Foo;I)V".
            String bridgeName = "$aether$compat$" + mn.name;
            String bridgeDesc = computeStaticBridgeDesc(targetInternal, mn.desc, handlerWasStatic);

            // Path A: @Overwrite
            AnnotationNode overwriteAnn = AccessorInvokerProxyFactory.findAnnotation(mn.visibleAnnotations, mn.invisibleAnnotations, OVERWRITE_DESC);
            if (overwriteAnn != null) {
                // The overwrite looks up the target by the handler's own name and descriptor, as
                // an overwrite has the same signature as the method it replaces.
                MethodNode resolvedTarget = resolveTargetMethod(targetCn, mn.name, mn.desc, classRefmap, gameLoader);
                // If resolution fails, the remapped handler name and original descriptor are used,
                // and the target is assumed to be non-static.
                String tName = resolvedTarget != null ? resolvedTarget.name : LiveRefmapRemapper.getInstance().remapSelector(mn.name);
                String tDesc = resolvedTarget != null ? resolvedTarget.desc : mn.desc;
                boolean tStatic = resolvedTarget != null && (resolvedTarget.access & ACC_STATIC) != 0;

                // For example, "net/x/Foo#tick()V"; this key later ties the overlay to its bound
                // handle.
                String overlayKey = targetInternal + "#" + tName + tDesc;
                out.add(new PendingCompatPlan(modId, mixinInternal, mn.name, mn.desc, bridgeName, bridgeDesc, !handlerWasStatic,
                    targetInternal, null, null, -1, null, null,
                    new SnapshotReplayEngine.OverwriteOverlay(modId, overlayKey, targetInternal, tName, tDesc, tStatic)));
                continue;
            }

            // Path B: @ModifyConstant
            AnnotationNode modConstAnn = AccessorInvokerProxyFactory.findAnnotation(mn.visibleAnnotations, mn.invisibleAnnotations, MODIFY_CONSTANT_DESC);
            if (modConstAnn != null) {
                // Only the first selector of a list-valued "method" is used.
                String methodSel = extractFirstStringFromListOrValue(modConstAnn, "method");
                MethodNode resolvedTarget = resolveTargetMethodBySelector(targetCn, methodSel, classRefmap, gameLoader);
                if (resolvedTarget != null) {
                    AnnotationNode constAnn = extractFirstAnnotationFromListOrValue(modConstAnn, "constant");
                    AnnotationNode sliceAnn = extractFirstAnnotationFromListOrValue(modConstAnn, "slice");
                    SnapshotReplayEngine.SliceBounds bounds = SnapshotReplayEngine.getInstance().resolveSliceBounds(
                        targetInternal, resolvedTarget.name, resolvedTarget.desc, sliceAnn, classRefmap, gameLoader);

                    // The constant type comes from the handler's return type, so a handler
                    // returning float matches floatValue.
                    Type constType = Type.getReturnType(mn.desc);
                    Object expectedVal = extractExpectedConstant(constAnn, constType);
                    int ordinal = extractAnnotationInt(constAnn, "ordinal", -1);

                    // Every field that tells sites apart goes into the key, so two handlers on the
                    // same method with different constants, ordinals or slices get different
                    // sites; a missing expected value appears as "null".
                    String siteKey = "CONST#" + targetInternal + "#" + resolvedTarget.name + resolvedTarget.desc
                        + "#" + constType.getDescriptor() + "#" + expectedVal + "#" + ordinal
                        + "#" + bounds.fromInsnIndex() + ":" + bounds.toInsnIndex();

                    out.add(new PendingCompatPlan(modId, mixinInternal, mn.name, mn.desc, bridgeName, bridgeDesc, !handlerWasStatic,
                        targetInternal, null, null, -1, null,
                        new DynamicConstantSite.TargetConstantSpec(siteKey, targetInternal, resolvedTarget.name, resolvedTarget.desc,
                            constType, expectedVal, ordinal, bounds.fromInsnIndex(), bounds.toInsnIndex()), null));
                }
                // An unresolved target drops the handler rather than falling through to the
                // interception path.
                continue;
            }

            // Path C: Dynamic Call Interception
            DynamicRedirectSite.InterceptionKind kind = null;
            // Annotations are checked in a fixed order and the first one found wins, so a method
            // that carries two of them is treated as the earlier kind.
            AnnotationNode activeAnn = AccessorInvokerProxyFactory.findAnnotation(mn.visibleAnnotations, mn.invisibleAnnotations, REDIRECT_DESC);
            if (activeAnn != null) kind = DynamicRedirectSite.InterceptionKind.REDIRECT;

            if (activeAnn == null) {
                activeAnn = AccessorInvokerProxyFactory.findAnnotation(mn.visibleAnnotations, mn.invisibleAnnotations, MODIFY_ARG_DESC);
                if (activeAnn != null) kind = DynamicRedirectSite.InterceptionKind.MODIFY_ARG;
            }
            if (activeAnn == null) {
                activeAnn = AccessorInvokerProxyFactory.findAnnotation(mn.visibleAnnotations, mn.invisibleAnnotations, MODIFY_ARGS_DESC);
                if (activeAnn != null) kind = DynamicRedirectSite.InterceptionKind.MODIFY_ARGS;
            }
            if (activeAnn == null) {
                activeAnn = AccessorInvokerProxyFactory.findAnnotation(mn.visibleAnnotations, mn.invisibleAnnotations, WRAP_OPERATION_DESC);
                if (activeAnn != null) kind = DynamicRedirectSite.InterceptionKind.WRAP_OPERATION;
            }
            if (activeAnn == null) {
                activeAnn = AccessorInvokerProxyFactory.findAnnotation(mn.visibleAnnotations, mn.invisibleAnnotations, MODIFY_EXPR_DESC);
                if (activeAnn != null) kind = DynamicRedirectSite.InterceptionKind.MODIFY_EXPRESSION_VALUE;
            }

            if (activeAnn != null && kind != null) {
                String methodSel = extractFirstStringFromListOrValue(activeAnn, "method");
                MethodNode resolvedTarget = resolveTargetMethodBySelector(targetCn, methodSel, classRefmap, gameLoader);
                AnnotationNode atAnn = extractFirstAnnotationFromListOrValue(activeAnn, "at");
                if (resolvedTarget != null && atAnn != null) {
                    String rawAtTarget = AccessorInvokerProxyFactory.getAnnotationString(atAnn, "target");
                    if (rawAtTarget != null) {
                        // The refmap is consulted with the raw target first and the result is then
                        // remapped, so a refmap entry takes precedence over the raw string.
                        String mappedAtTarget = LiveRefmapRemapper.getInstance().remapSelector(classRefmap.getOrDefault(rawAtTarget, rawAtTarget));
                        // Targets that are neither a method call nor a "name:type" field selector
                        // produce no plan.
                        ParsedMemberTarget pmt = parseMemberTarget(mappedAtTarget, atAnn);
                        if (pmt != null) {
                            AnnotationNode sliceAnn = extractFirstAnnotationFromListOrValue(activeAnn, "slice");
                            SnapshotReplayEngine.SliceBounds bounds = SnapshotReplayEngine.getInstance().resolveSliceBounds(
                                targetInternal, resolvedTarget.name, resolvedTarget.desc, sliceAnn, classRefmap, gameLoader);

                            int ordinal = extractAnnotationInt(atAnn, "ordinal", -1);
                            // Missing index stays -1; it is read for every kind but is only
                            // meaningful for MODIFY_ARG.
                            int modArgIdx = extractAnnotationInt(activeAnn, "index", -1);
                            String wrapIface = null;
                            if (kind == DynamicRedirectSite.InterceptionKind.WRAP_OPERATION) {
                                Type[] handlerParams = Type.getArgumentTypes(mn.desc);
                                // For WrapOperation the first handler parameter of type Operation is
                                // the operation interface; captured target arguments may follow it.
                                // getClassName gives the dotted name that Class.forName expects.
                                for (Type pt : handlerParams) {
                                    if (pt.getDescriptor().equals("Lcom/llamalad7/mixinextras/injector/wrapoperation/Operation;")) {
                                        wrapIface = pt.getClassName();
                                        break;
                                    }
                                }
                            }

                            // For example, the key combines target method, opcode, owner.name plus
                            // descriptor of the intercepted member, ordinal and slice range, so
                            // each distinct interception point has its own key.
                            String siteKey = "REDIR#" + targetInternal + "#" + resolvedTarget.name + resolvedTarget.desc
                                + "#" + pmt.opcode() + "#" + pmt.ownerInternal() + "." + pmt.name() + pmt.desc()
                                + "#" + ordinal + "#" + bounds.fromInsnIndex() + ":" + bounds.toInsnIndex();

                            out.add(new PendingCompatPlan(modId, mixinInternal, mn.name, mn.desc, bridgeName, bridgeDesc, !handlerWasStatic,
                                targetInternal, new DynamicRedirectSite.TargetCallSiteSpec(siteKey, targetInternal, resolvedTarget.name, resolvedTarget.desc,
                                    pmt.opcode(), pmt.ownerInternal(), pmt.name(), pmt.desc(), ordinal, bounds.fromInsnIndex(), bounds.toInsnIndex()),
                                kind, modArgIdx, wrapIface, null, null));
                        }
                    }
                }
            }
        }
        return out;
    }

    // =========================================================================
    // ASM Transformers and Helpers
    // =========================================================================

    private static byte[] rewriteCompatHandlerMethodsToStatic(byte[] classBytes, List<PendingCompatPlan> plans, ClassLoader loader) {
        // Keyed by original name plus descriptor so overloads are told apart; since each method
        // has at most one plan, keys do not collide.
        Map<String, PendingCompatPlan> byOrig = new HashMap<>();
        for (PendingCompatPlan p : plans) {
            byOrig.put(p.originalMethodName() + p.originalMethodDesc(), p);
        }

        ClassNode cn = new ClassNode();
        new ClassReader(classBytes).accept(cn, 0);

        // The class becomes public and non-abstract; matched handlers become public static bridges
        cn.access = (cn.access & ~(ACC_PRIVATE | ACC_PROTECTED | ACC_ABSTRACT)) | ACC_PUBLIC;

        for (MethodNode mn : cn.methods) {
            PendingCompatPlan plan = byOrig.get(mn.name + mn.desc);
            if (plan == null) continue;

            // Only the name, descriptor and access are changed; the body stays as it was.
            mn.name = plan.bridgeMethodName();
            mn.desc = plan.bridgeMethodDesc();
            // Visibility is forced to public and the method made static, matching the descriptor
            // from computeStaticBridgeDesc.
            mn.access = (mn.access & ~(ACC_PRIVATE | ACC_PROTECTED)) | ACC_PUBLIC | ACC_STATIC;
        }

        // No instruction changes, but old frames type local 0 as the mixin, so frames are
        // recomputed.
        ClassWriter cw = new SafeClassWriter(ClassWriter.COMPUTE_FRAMES, loader);
        cn.accept(cw);
        return cw.toByteArray();
    }

    /**
     * Static handlers keep their descriptor; instance handlers get the target type as a new first
     * parameter, so "(I)Z" on "net/x/Foo" becomes "(Lnet/x/Foo;I)Z".
     */
    private static String computeStaticBridgeDesc(String targetInternal, String origDesc, boolean wasStatic) {
        if (wasStatic) return origDesc;
        Type mt = Type.getMethodType(origDesc);
        Type[] origArgs = mt.getArgumentTypes();
        Type[] newArgs = new Type[origArgs.length + 1];
        newArgs[0] = Type.getObjectType(targetInternal);
        System.arraycopy(origArgs, 0, newArgs, 1, origArgs.length);
        return Type.getMethodDescriptor(mt.getReturnType(), newArgs);
    }

    /**
     * Matches on the mapped or the raw name with an exact descriptor; the mapped name is computed
     * before the null check but is used only when a target class exists.
     */
    private static MethodNode resolveTargetMethod(ClassNode targetCn, String rawName, String desc,
                                                 Map<String, String> classRefmap, ClassLoader gameLoader) {
        String mappedName = LiveRefmapRemapper.getInstance().remapSelector(classRefmap.getOrDefault(rawName, rawName));
        if (targetCn == null) return null;

        for (MethodNode mn : targetCn.methods) {
            if ((mn.name.equals(mappedName) || mn.name.equals(rawName)) && mn.desc.equals(desc)) {
                return mn;
            }
        }

        // Names with the method_ prefix are translated back to runtime: the owner and descriptor
        // go to intermediary form, and the name is looked up under them.
        if (mappedName.startsWith("method_")) {
            MappingBridge bridge = MappingBridge.getInstance();
            String interOwner = bridge.unmapClassRuntimeToIntermediary(targetCn.name, gameLoader);
            String interDesc = bridge.unmapMethodDescRuntimeToIntermediary(desc, gameLoader);
            String resolved = bridge.mapMethodIntermediaryToRuntime(interOwner, mappedName, interDesc, gameLoader);
            for (MethodNode mn : targetCn.methods) {
                if (mn.name.equals(resolved) && mn.desc.equals(desc)) return mn;
            }
        }
        return null;
    }

    /**
     * Returns the first match in declaration order, or null when the selector or the target class
     * is missing.
     */
    private static MethodNode resolveTargetMethodBySelector(ClassNode targetCn, String rawSelector,
                                                           Map<String, String> classRefmap, ClassLoader gameLoader) {
        if (rawSelector == null || targetCn == null) return null;
        String mapped = LiveRefmapRemapper.getInstance().remapSelector(classRefmap.getOrDefault(rawSelector, rawSelector));
        // Example: "Lnet/x/Foo;tick(I)V" gives name "tick" and descriptor "(I)V". A bare "tick"
        // has a null descriptor and matches the first method named tick, whatever its overload.
        // The owner ends at the last ';' before the descriptor, so "tick(Ljava/lang/String;)V"
        // has none.
        int paren0 = mapped.indexOf('(');
        int semi = mapped.lastIndexOf(';', paren0 < 0 ? mapped.length() : paren0);
        String tail = semi >= 0 ? mapped.substring(semi + 1) : mapped;
        int paren = tail.indexOf('(');
        String wantedName = paren > 0 ? tail.substring(0, paren) : tail;
        String wantedDesc = paren > 0 ? tail.substring(paren) : null;

        for (MethodNode mn : targetCn.methods) {
            if (mn.name.equals(wantedName) && (wantedDesc == null || mn.desc.equals(wantedDesc))) {
                return mn;
            }
        }

        // The descriptor may be null here, so each candidate's own descriptor is translated and
        // the lookup repeated per method until its runtime name matches.
        if (wantedName.startsWith("method_")) {
            MappingBridge bridge = MappingBridge.getInstance();
            String interOwner = bridge.unmapClassRuntimeToIntermediary(targetCn.name, gameLoader);
            for (MethodNode mn : targetCn.methods) {
                if (wantedDesc != null && !mn.desc.equals(wantedDesc)) continue;
                String interDesc = bridge.unmapMethodDescRuntimeToIntermediary(mn.desc, gameLoader);
                String candidate = bridge.mapMethodIntermediaryToRuntime(interOwner, wantedName, interDesc, gameLoader);
                if (mn.name.equals(candidate)) return mn;
            }
        }
        return null;
    }

    private record ParsedMemberTarget(int opcode, String ownerInternal, String name, String desc) {}

    private static ParsedMemberTarget parseMemberTarget(String mappedSelector, AnnotationNode atAnn) {
        // Only owner-qualified selectors are accepted, for example "Lnet/x/Foo;bar(I)V" gives
        // owner "net/x/Foo", name "bar" and descriptor "(I)V".
        if (!mappedSelector.startsWith("L") || !mappedSelector.contains(";")) return null;
        int semi = mappedSelector.indexOf(';');
        String owner = mappedSelector.substring(1, semi);
        String tail = mappedSelector.substring(semi + 1);

        String atVal = AccessorInvokerProxyFactory.getAnnotationString(atAnn, "value");
        // A missing opcode is -1; for method targets that value is kept as the opcode.
        int explicitOp = extractAnnotationInt(atAnn, "opcode", -1);

        int paren = tail.indexOf('(');
        if (paren > 0) {
            return new ParsedMemberTarget(explicitOp, owner, tail.substring(0, paren), tail.substring(paren));
        } else {
            // Field selectors use "name:type", so "Lnet/x/Foo;count:I" gives name "count" and
            // descriptor "I".
            int colon = tail.indexOf(':');
            if (colon > 0) {
                // An explicit positive opcode wins; otherwise a FIELD at-value means GETFIELD, and
                // anything else leaves -1.
                int fieldOp = explicitOp > 0 ? explicitOp : ("FIELD".equalsIgnoreCase(atVal) ? Opcodes.GETFIELD : -1);
                return new ParsedMemberTarget(fieldOp, owner, tail.substring(0, colon), tail.substring(colon + 1));
            }
        }
        return null;
    }

    /**
     * Annotation values alternate names and values; the first key matching the constant type is
     * returned, so a float handler with only intValue gets null.
     */
    private static Object extractExpectedConstant(AnnotationNode constAnn, Type constType) {
        if (constAnn == null || constAnn.values == null) return null;
        for (int i = 0; i < constAnn.values.size(); i += 2) {
            String k = (String) constAnn.values.get(i);
            Object v = constAnn.values.get(i + 1);
            if ("intValue".equals(k) && constType.getSort() == Type.INT) return v;
            if ("floatValue".equals(k) && constType.getSort() == Type.FLOAT) return v;
            if ("doubleValue".equals(k) && constType.getSort() == Type.DOUBLE) return v;
            if ("longValue".equals(k) && constType.getSort() == Type.LONG) return v;
            if ("stringValue".equals(k) && "Ljava/lang/String;".equals(constType.getDescriptor())) return v;
            // A class value is returned whatever the handler's return type is.
            if ("classValue".equals(k)) return v;
        }
        return null;
    }

    /**
     * Accepts a single string or an array; an empty array skips that pair and, with no later
     * match, gives null.
     */
    private static String extractFirstStringFromListOrValue(AnnotationNode ann, String key) {
        if (ann == null || ann.values == null) return null;
        for (int i = 0; i < ann.values.size(); i += 2) {
            if (key.equals(ann.values.get(i))) {
                Object v = ann.values.get(i + 1);
                if (v instanceof String s) return s;
                if (v instanceof List<?> list && !list.isEmpty()) return String.valueOf(list.get(0));
            }
        }
        return null;
    }

    /**
     * Accepts a nested annotation or a list of them, and returns the first only when it is an
     * AnnotationNode.
     */
    private static AnnotationNode extractFirstAnnotationFromListOrValue(AnnotationNode ann, String key) {
        if (ann == null || ann.values == null) return null;
        for (int i = 0; i < ann.values.size(); i += 2) {
            if (key.equals(ann.values.get(i))) {
                Object v = ann.values.get(i + 1);
                if (v instanceof AnnotationNode an) return an;
                if (v instanceof List<?> list && !list.isEmpty() && list.get(0) instanceof AnnotationNode an) return an;
            }
        }
        return null;
    }

    /**
     * Values that are not numbers are ignored and the scan goes on, ending at the default.
     */
    private static int extractAnnotationInt(AnnotationNode ann, String key, int defaultVal) {
        if (ann == null || ann.values == null) return defaultVal;
        for (int i = 0; i < ann.values.size(); i += 2) {
            if (key.equals(ann.values.get(i)) && ann.values.get(i + 1) instanceof Number n) {
                return n.intValue();
            }
        }
        return defaultVal;
    }

    /**
     * A missing or non-array key adds nothing; elements that are not primitive are skipped, and
     * numbers are added in text form.
     */
    private static void collectJsonArray(JsonObject obj, String key, List<String> out) {
        if (!obj.has(key) || !obj.get(key).isJsonArray()) return;
        for (JsonElement el : obj.getAsJsonArray(key)) {
            if (el.isJsonPrimitive()) out.add(el.getAsString());
        }
    }

    /**
     * Flags 0 recompute neither frames nor max sizes; the reader passes the existing frames
     * through to the writer.
     */
    private static byte[] remapSingleClass(byte[] raw, Remapper remapper) {
        ClassReader cr = new ClassReader(raw);
        ClassWriter cw = new ClassWriter(0);
        cr.accept(new ClassRemapper(cw, remapper), 0);
        return cw.toByteArray();
    }

    /**
     * Searches only methods declared on the class, not inherited ones, and compares the full JVM
     * descriptor, so overloads with the same name are kept apart.
     */
    private static java.lang.reflect.Method findDeclaredByNameAndDesc(Class<?> cls, String name, String desc) throws NoSuchMethodException {
        for (java.lang.reflect.Method m : cls.getDeclaredMethods()) {
            if (m.getName().equals(name) && Type.getMethodDescriptor(m).equals(desc)) return m;
        }
        // The message carries the class, bridge name and descriptor of the method that was not
        // found.
        throw new NoSuchMethodException(cls.getName() + "." + name + desc);
    }
}
