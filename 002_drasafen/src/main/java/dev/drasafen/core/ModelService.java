/*
 * Runs language-model jobs on a fixed pool of daemon threads and catalog or file tasks on one
 * ordered thread, with every job returning a CompletableFuture. Each job goes through logged,
 * which appends one JSON line to the generation log, and most go through design. design sends
 * instructions and a schema to the provider and, inside the provider's answer callback, lays the
 * answer over a base creation, checks it and authorizes its code, so a rejection becomes another
 * try. combine joins concurrent requests for one pair through the combining map, and revisions go
 * through store so that a replaced program reaches catalog history.
 */
package dev.drasafen.core;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.drasafen.game.MobLoot;
import dev.drasafen.game.WishRitual;
import dev.drasafen.patch.GamePatches;
import dev.drasafen.runtime.JavaPrograms;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.IntConsumer;

/**
 * The per-server creation service: every job that asks the language model (new creations,
 * revisions, repairs, world mods, wishes) runs here. Answers are checked, and a rejection goes
 * back to the model for another try; accepted creations are authorized, stored in the catalog
 * and written to the generation log.
 */
public final class ModelService {
    /** The service settings, config/drasafen.json; written with the defaults when missing. */
    public static final class Config {
        /** Creations the catalog keeps in memory. */
        public int catalogCache = 256;
        /** Answers asked for per job before its last rejection is reported. */
        public int attempts = 3;
        /** Seconds one model request may take. */
        public int timeoutSeconds = 600;
        /** Jobs that run at once. */
        public int workers = 2;

        /**
         * A missing file is created with the default values, which are then returned. A parse
         * failure is reported as an IOException naming the file. Values are then forced into
         * range, for example workers 40 becomes 16, attempts 0 becomes 1, timeoutSeconds 5 becomes
         * 10 and catalogCache 0 becomes 1.
         */
        public static Config load(Path file) throws IOException {
            if (!Files.isRegularFile(file)) {
                Config defaults = new Config();
                Catalog.atomicWrite(file, new GsonBuilder().setPrettyPrinting().create().toJson(defaults));
                return defaults;
            }
            Config config;
            try {
                config = Discovery.JSON.fromJson(Files.readString(file), Config.class);
            } catch (RuntimeException e) {
                throw new IOException(file.getFileName() + " cannot be read: " + e.getMessage(), e);
            }
            // An empty file parses to null and falls back to all default values.
            if (config == null) config = new Config();
            config.catalogCache = Math.max(1, config.catalogCache);
            config.attempts = Math.clamp(config.attempts, 1, 10);
            config.timeoutSeconds = Math.max(10, config.timeoutSeconds);
            config.workers = Math.clamp(config.workers, 1, 16);
            return config;
        }
    }

    /** A finished creation; newWorld is false when it came from the catalog. */
    public record Result(Discovery discovery, boolean newWorld, long millis) {}

    /** What a wish grants: rows of {/give item text, count} and, when planned, a new object. */
    public record WishGrant(String title, String keeperLine, Result object, List<String[]> items) {}

    /** Discovery components an answer may set under their own names. */
    private static final Set<String> FIELDS = Set.of("name", "readableName", "family", "shape", "pattern", "detail",
            "tags", "behavior", "color", "accent", "power", "connection", "stats", "traits");
    /**
     * check accepts only these families; skeleton starts every creation as material until an
     * answer sets another.
     */
    private static final List<String> FAMILIES = List.of("material", "food", "weapon", "tool", "block", "robot",
            "consumable", "device", "armor");

    public final Catalog catalog;
    private final Config config;
    private final Path generationLog;
    private final Path references;
    private final AISetup setup;
    private final ExecutorService jobs;
    private final ExecutorService files;
    /**
     * In-flight combine jobs are keyed by creation id, so a second request for the same pair joins
     * the first instead of asking the model again. An entry is removed when its job finishes.
     */
    private final Map<String, CompletableFuture<Result>> combining = new ConcurrentHashMap<>();

    public ModelService(Config config, Catalog catalog, Path generationLog, Path configDir) {
        this.config = config;
        this.catalog = catalog;
        this.generationLog = generationLog;
        this.references = configDir.resolve("drasafen-references");
        this.setup = new AISetup(configDir);
        // At most `workers` model jobs run at once; further jobs wait in the pool's queue.
        this.jobs = Executors.newFixedThreadPool(config.workers, daemon("DrasaFen-Model"));
        // This pool has one thread, so catalog and file tasks run one at a time in submission
        // order.
        this.files = Executors.newSingleThreadExecutor(daemon("DrasaFen-Catalog"));
    }

    /**
     * Daemon threads do not keep the JVM alive, and every thread of a pool gets the same name.
     */
    private static java.util.concurrent.ThreadFactory daemon(String name) {
        return runnable -> {
            Thread thread = new Thread(runnable, name);
            thread.setDaemon(true);
            return thread;
        };
    }

    /**
     * shutdownNow interrupts running model jobs, while shutdown still lets queued catalog tasks
     * run.
     */
    public void close() {
        jobs.shutdownNow();
        files.shutdown();
    }

    /** Runs a catalog or file task off the server thread, in order. */
    public <T> CompletableFuture<T> inspect(Callable<T> work) {
        return submit(files, work);
    }

    /** Runs a longer task on the job threads. */
    public <T> CompletableFuture<T> background(Callable<T> work) {
        return submit(jobs, work);
    }

    /**
     * The task completes its own future. It catches Throwable so that an Error also fails the
     * future instead of leaving it pending. A rejected submission, as after close, fails the
     * future instead of throwing at the caller.
     */
    private static <T> CompletableFuture<T> submit(ExecutorService pool, Callable<T> work) {
        CompletableFuture<T> future = new CompletableFuture<>();
        try {
            pool.execute(() -> {
                try {
                    future.complete(work.call());
                } catch (Throwable error) {
                    future.completeExceptionally(error);
                }
            });
        } catch (RejectedExecutionException e) {
            future.completeExceptionally(new IllegalStateException("The creation service has stopped."));
        }
        return future;
    }

    // ── creation jobs ────────────────────────────────────────────────────────

    /** A new creation from a concept alone. */
    public CompletableFuture<Result> imagine(String concept, IntConsumer phase) {
        return background(() -> logged("imagine", concept, () -> {
            long started = System.nanoTime();
            phase.accept(1);
            OpenAIProvider provider = provider();
            // The concept stands in as an ingredient beside a fixed workshop ingredient, so the
            // two-ingredient prompt also serves a lone concept.
            Discovery.Ingredient idea = new Discovery.Ingredient("idea:concept", concept, "idea", List.of(), List.of(),
                    0, concept, null, null);
            Discovery.Ingredient workshop = new Discovery.Ingredient("idea:workshop", "creative workshop", "idea",
                    List.of(), List.of(), 0, "Creative Workshop", null, null);
            // A random UUID in the hash gives every call a new id, so the same concept asked twice
            // makes two creations, unlike in combine.
            String id = Discovery.hash("imagine\n" + concept + "\n" + UUID.randomUUID());
            CreationPrompt prompt = CreationPrompt.build(idea, workshop, concept, null, provider.settings(), references);
            Discovery made = design(provider, prompt, skeleton(id, List.of(idea, workshop), 1, provider), phase, null);
            catalog.put(made);
            return new Result(made, true, millis(started));
        }));
    }

    /**
     * The creation of two ingredients. Each pair has one creation per world: a pair made before
     * comes from the catalog (newWorld false), and a pair being made is joined.
     */
    public CompletableFuture<Result> combine(Discovery.Ingredient first, Discovery.Ingredient second, IntConsumer phase) {
        // Keys are ordered so that both argument orders give one pair string and one id: water and
        // fire give fire+water either way.
        String pair = first.key().compareTo(second.key()) <= 0 ? first.key() + "+" + second.key()
                : second.key() + "+" + first.key();
        String id = Discovery.hash("combine\n" + pair);
        long started = System.nanoTime();
        // A job already running for this pair is joined. The joiner receives the same discovery
        // with newWorld false and its own elapsed time.
        CompletableFuture<Result> running = combining.get(id);
        if (running != null) return running.thenApply(r -> new Result(r.discovery(), false, millis(started)));
        CompletableFuture<Result> job = background(() -> {
            // The catalog is checked on the worker thread, so a pair made earlier costs no model
            // request and counts as not new.
            Discovery known = catalog.get(id);
            if (known != null) return new Result(known, false, millis(started));
            return logged("combine", pair, () -> {
                phase.accept(1);
                OpenAIProvider provider = provider();
                CreationPrompt prompt = CreationPrompt.build(first, second, null, null, provider.settings(), references);
                // Depth is one more than the deeper ingredient's depth, so depths 2 and 0 give 3.
                Discovery made = design(provider, prompt, skeleton(id, List.of(first, second),
                        Math.max(first.depth(), second.depth()) + 1, provider), phase, null);
                catalog.put(made);
                return new Result(made, true, millis(started));
            });
        });
        // Another caller may have registered a job between the get above and here. putIfAbsent
        // keeps that job, and this caller joins it.
        CompletableFuture<Result> previous = combining.putIfAbsent(id, job);
        if (previous != null) return previous.thenApply(r -> new Result(r.discovery(), false, millis(started)));
        // The two-argument remove deletes only this job's entry, so it never removes a later job
        // registered under the same id.
        job.whenComplete((result, error) -> combining.remove(id, job));
        return job;
    }

    /** A new program for the creation, following the player's change request. */
    public CompletableFuture<Discovery> revise(Discovery old, String request) {
        return background(() -> logged("revise", old.readableName(), () -> {
            OpenAIProvider provider = provider();
            // The schema lets the answer set only program, so overlay keeps everything else of
            // old. Progress phases are ignored for revisions.
            Discovery updated = design(provider, creationInstructions(), describe(old)
                    + "\nCHANGE REQUESTED BY THE PLAYER: " + request
                    + "\nReturn the complete new program; keep what the change does not touch.",
                    List.of(), only(ScriptedDesign.schema(), "program"), old, ignored -> {}, null);
            return store(old, updated);
        }));
    }

    /** The player's feedback applied to looks, behavior lines and program; identity and native properties stay. */
    public CompletableFuture<Discovery> improve(Discovery old, String feedback) {
        // The id must be exactly 64 lowercase hex characters. The check runs on the caller's
        // thread, so a bad id throws here instead of failing the future.
        if (old.id() == null || !old.id().matches("[a-f0-9]{64}"))
            throw new IllegalArgumentException("This item has no creation id to improve.");
        return background(() -> logged("improve", old.readableName(), () -> {
            OpenAIProvider provider = provider();
            // The answer may change only these five properties. overlay files tagline under
            // effectReasons and merges art part by part.
            JsonObject schema = AstraPixels.withPixels(only(ScriptedDesign.schema(), "readableName", "behavior",
                    "tagline", "art", "program"), "block".equals(old.family()));
            Discovery updated = design(provider, creationInstructions(), describe(old)
                    + "\nPLAYER FEEDBACK: " + feedback
                    + "\nImprove what the feedback asks; its family, shape, stats and native traits stay as they are.",
                    List.of(), schema, old, ignored -> {}, null);
            return store(old, updated);
        }));
    }

    /** A block's defining functionality: its program and its physics. */
    public CompletableFuture<Discovery> complete(Discovery old) {
        return background(() -> logged("complete", old.readableName(), () -> {
            OpenAIProvider provider = provider();
            JsonObject schema = only(ScriptedDesign.schema(), "program");
            // only() builds a new properties object and a new required array, so adding block
            // changes only this request's schema. overlay stores the answer's block under
            // traits.block.
            schema.getAsJsonObject("properties").add("block", BlockTraits.schema());
            schema.getAsJsonArray("required").add("block");
            Discovery updated = design(provider, creationInstructions(), describe(old)
                    + "\nComplete the ordinary defining functionality of this block from its identity and ingredients,"
                    + " and author its physics.", List.of(), schema, old, ignored -> {}, null);
            return store(old, updated);
        }));
    }

    /** A block's physics alone. */
    public CompletableFuture<Discovery> physics(Discovery old) {
        return background(() -> logged("physics", old.readableName(), () -> {
            OpenAIProvider provider = provider();
            // With no names the schema starts empty, so once block is added the answer holds block
            // alone.
            JsonObject schema = only(ScriptedDesign.schema());
            schema.getAsJsonObject("properties").add("block", BlockTraits.schema());
            schema.getAsJsonArray("required").add("block");
            // Only the block contract and its examples are sent here, not the full creation
            // instructions.
            Discovery updated = design(provider, BlockTraits.contract() + ScriptedDesign.BLOCK_EXAMPLES, describe(old)
                    + "\nAuthor this block's physical properties.", List.of(), schema, old, ignored -> {}, null);
            return store(old, updated);
        }));
    }

    /** A legacy item's family, stats, native traits and program rebuilt from its ingredients; its art stays. */
    public CompletableFuture<Discovery> classify(Discovery old) {
        return background(() -> logged("classify", old.readableName(), () -> {
            OpenAIProvider provider = provider();
            // name and art are left out of the schema, so overlay keeps them from old.
            JsonObject schema = only(ScriptedDesign.schema(), "family", "shape", "behavior", "stats", "traits", "program");
            Discovery updated = design(provider, creationInstructions(), describe(old)
                    + "\nThis item has no working interaction. Rebuild what it is and does from its ingredients: its"
                    + " family, equipment stats grounded in the ingredients' stats, native traits and program."
                    + " Its name and artwork stay.", List.of(), schema, old, ignored -> {}, null);
            return store(old, updated);
        }));
    }

    /** New art for the creation; name, abilities and program stay. */
    public CompletableFuture<Discovery> remodel(Discovery old) {
        return background(() -> logged("remodel", old.readableName(), () -> {
            OpenAIProvider provider = provider();
            JsonObject schema = AstraPixels.withPixels(only(ScriptedDesign.schema(), "art"), "block".equals(old.family()));
            // Reference images for the creation's name are sent with the request, alongside the
            // art rules and references text.
            Discovery updated = design(provider, ScriptedDesign.instructions() + HeldFrame.instructions()
                    + AstraPixels.rules(true) + AstraPixels.references(references, old.name()), describe(old)
                    + "\nDraw this creation anew: a clearer, better model and sprite of the same thing.",
                    ReferenceImages.forRequest(references, old.name()), schema, old, ignored -> {}, null);
            return store(old, updated);
        }));
    }

    /**
     * A world mod for the request: WorldRuleContract's fields, checked and authorized, plus the
     * request and the model that wrote it.
     */
    public CompletableFuture<JsonObject> authorRule(String request, String context, String currentOrNull) {
        return background(() -> logged("world mod", request, () -> {
            OpenAIProvider provider = provider();
            String input = "REQUEST: " + request + "\nWORLD MODS ALREADY INSTALLED:\n" + context
                    + (currentOrNull == null ? "" : "\nTHE WORLD MOD TO REWRITE: " + currentOrNull);
            // The validator compiles the server source, compiles the client source when there is
            // one, and resolves every hook. Any exception it throws rejects the answer for another
            // of config.attempts tries.
            JsonObject answer = provider.json(WorldRuleContract.instructions() + ApiCheatSheet.text(), input, List.of(),
                    "world_mod", WorldRuleContract.schema(), provider.settings().codingReasoning, config.attempts, rule -> {
                        JavaPrograms.authorWorld(rule.get("source").getAsString());
                        if (rule.get("clientSource").isJsonPrimitive())
                            JavaPrograms.authorVisual(rule.get("clientSource").getAsString());
                        for (JsonElement element : rule.getAsJsonArray("hooks")) {
                            JsonObject hook = element.getAsJsonObject();
                            String type = hook.get("className").getAsString();
                            // A hook whose class name starts with net.minecraft.client., after
                            // surrounding spaces are stripped, is skipped and not resolved.
                            if (type.strip().startsWith("net.minecraft.client.")) continue;
                            List<String> parameters = null;
                            // parameters stays null when the answer does not give them as an
                            // array, and that null is passed on in the Hook.
                            if (hook.get("parameters").isJsonArray()) {
                                parameters = new ArrayList<>();
                                for (JsonElement p : hook.getAsJsonArray("parameters")) parameters.add(p.getAsString());
                            }
                            try {
                                GamePatches.resolve(new GamePatches.Hook(type, hook.get("method").getAsString(),
                                        parameters, hook.get("at").getAsString()));
                            } catch (ReflectiveOperationException | RuntimeException e) {
                                // Reflection and runtime failures become one
                                // IllegalArgumentException that names the hook, so the rejection
                                // message says which hook failed.
                                throw new IllegalArgumentException("Hook " + type + "." + hook.get("method").getAsString()
                                        + " cannot be patched: " + e.getMessage());
                            }
                        }
                    });
            // The answer is copied before request and model are added, so the object the provider
            // returned is left unchanged.
            JsonObject rule = answer.deepCopy();
            rule.addProperty("request", request);
            rule.addProperty("model", provider.settings().astraModel);
            return rule;
        }));
    }

    /** A wish planned for its tier: vanilla items that pass the validator and, when planned, a new object. */
    public CompletableFuture<WishGrant> wish(String wish, WishRitual.Tier tier, OpenAIProvider.Validator validator) {
        return background(() -> logged("wish", wish, () -> {
            long started = System.nanoTime();
            OpenAIProvider provider = provider();
            // The plan is checked by the caller's validator and requested with the tier's effort
            // as its reasoning setting.
            JsonObject plan = provider.json(WishRitual.PLANNER + "\nTIER:\n" + tier.rules(), "WISH: " + wish, List.of(),
                    "wish_plan", wishSchema(), tier.effort(), config.attempts, validator);
            List<String[]> items = new ArrayList<>();
            for (JsonElement element : plan.getAsJsonArray("items")) {
                JsonObject item = element.getAsJsonObject();
                // count is read as text from the integer field, so each row is an {item, count}
                // pair of strings.
                items.add(new String[] {item.get("item").getAsString(), item.get("count").getAsString()});
            }
            String keeperLine = plan.get("keeperLine").getAsString();
            Result object = null;
            if (plan.get("object").getAsBoolean()) {
                String brief = plan.get("objectBrief").getAsString();
                // Both ingredients share the key wish: plus the tier level. The first carries the
                // tier, and the second carries the brief and the wish.
                Discovery.Ingredient gift = new Discovery.Ingredient("wish:" + tier.level(), tier.name(), "wish",
                        List.of(), List.of(), tier.level(), tier.name(), null, null);
                Discovery.Ingredient asked = new Discovery.Ingredient("wish:" + tier.level(), brief, "wish",
                        List.of(), List.of(), 0, wish, null, null);
                CreationPrompt prompt = CreationPrompt.build(gift, asked, wish, WishRitual.wishRules(tier),
                        provider.settings(), references);
                // The creation answer's keeper line replaces the plan's line. An AtomicReference
                // holds it because the callback cannot assign a local, and it is read only after
                // design returns.
                AtomicReference<String> line = new AtomicReference<>(keeperLine);
                Discovery made = design(provider, prompt, skeleton(Discovery.hash("wish\n" + wish + "\n" + UUID.randomUUID()),
                        List.of(gift, asked), tier.level(), provider), ignored -> {}, (d, answer) -> {
                    // The sources are checked against the tier inside the model's tries, so a
                    // failure is rejected like any check failure.
                    if (d.program() != null) {
                        WishRitual.checkSource(d.program().source(), tier.level());
                        WishRitual.checkSource(d.program().clientSource(), tier.level());
                    }
                    // This is set after the tier checks but before code authorization. If
                    // authorization then rejects, a later try overwrites it, so the line kept
                    // belongs to the accepted answer.
                    line.set(answer.get("keeperLine").getAsString());
                });
                catalog.put(made);
                object = new Result(made, true, millis(started));
                keeperLine = line.get();
            }
            return new WishGrant(plan.get("title").getAsString(), keeperLine, object, List.copyOf(items));
        }));
    }

    /** The creation prompt as the model sees it, for an example pair, and the world-mod contract. */
    public static String promptDump() {
        // A fixed water and flint-and-steel pair with default settings shows the prompt without
        // any model request.
        Discovery.Ingredient water = new Discovery.Ingredient("minecraft:water_bucket", "water bucket", "vanilla",
                List.of(), List.of(), 0, "Water Bucket", null, null);
        Discovery.Ingredient fire = new Discovery.Ingredient("minecraft:flint_and_steel", "flint and steel", "vanilla",
                List.of(), List.of(), 0, "Flint and Steel", null, null);
        CreationPrompt prompt = CreationPrompt.build(water, fire, null, null, new OpenAIProvider.Settings(),
                ReferenceLibrary.root());
        return "SYSTEM PROMPT\n" + prompt.instructions() + "\n\nINPUT (example)\n" + prompt.input()
                + "\n\nANSWER SCHEMA\n" + new GsonBuilder().setPrettyPrinting().create().toJson(prompt.schema())
                + "\n\nWORLD MODS\n" + WorldRuleContract.instructions();
    }

    // ── answers into creations ──────────────────────────────────────────────

    private OpenAIProvider provider() throws IOException {
        // Each job gets its provider from setup, with the configured timeout per request.
        return setup.provider(Duration.ofSeconds(config.timeoutSeconds));
    }

    private Discovery design(OpenAIProvider provider, CreationPrompt prompt, Discovery base, IntConsumer phase,
                             BiConsumer<Discovery, JsonObject> extra) throws IOException {
        // Unpacks a CreationPrompt into the general design call.
        return design(provider, prompt.instructions(), prompt.input(), prompt.images(), prompt.schema(), base, phase, extra);
    }

    /**
     * Asks for an answer in the schema and lays it over base. The result is checked and its code
     * authorized inside the model's tries, so a rejection reaches the model as feedback.
     * Phases: 2 asking, 3 answer read, 4 checked, 5 code compiling.
     */
    private Discovery design(OpenAIProvider provider, String instructions, String input,
                             List<ReferenceImages.Image> images, JsonObject schema, Discovery base, IntConsumer phase,
                             BiConsumer<Discovery, JsonObject> extra) throws IOException {
        // The callback sets this only after every check has passed, because a rejected try throws
        // before the set, so it holds the accepted creation.
        AtomicReference<Discovery> made = new AtomicReference<>();
        phase.accept(2);
        provider.json(instructions, input, images, "creation", schema, provider.settings().codingReasoning,
                config.attempts, answer -> {
                    // Phase 3 is reported on every try, so a retry shows the phase falling back
                    // from 4 or 5 to 3.
                    phase.accept(3);
                    Discovery d = overlay(base, answer);
                    // check runs before extra and before code authorization; any of them throwing
                    // rejects the answer.
                    check(d, catalog);
                    if (extra != null) extra.accept(d, answer);
                    phase.accept(4);
                    if (d.program() != null) {
                        phase.accept(5);
                        // Phase 5 covers authorizing the server source, and also the client source
                        // when the program has one.
                        JavaPrograms.author(d.program().source());
                        if (d.program().hasClient()) JavaPrograms.authorVisual(d.program().clientSource());
                    }
                    made.set(d);
                });
        return made.get();
    }

    /** The base creation with the answer's properties in place of its own. */
    static Discovery overlay(Discovery base, JsonObject answer) {
        // The base is turned into a JSON tree so that answer values can replace its properties by
        // name before one deserialization builds the result.
        JsonObject tree = Discovery.JSON.toJsonTree(base).getAsJsonObject();
        for (String key : answer.keySet()) {
            JsonElement value = answer.get(key);
            switch (key) {
                case "tagline" -> {
                    // tagline has no field of its own. It becomes the tagline entry of
                    // effectReasons, and the other reasons are kept.
                    JsonObject reasons = tree.get("effectReasons") instanceof JsonObject r ? r : new JsonObject();
                    reasons.add("tagline", value);
                    tree.add("effectReasons", reasons);
                }
                case "program" -> {
                    if (value instanceof JsonObject program) {
                        JsonObject copy = program.deepCopy();
                        // Every program from an answer is marked apiVersion 2. A non-object value,
                        // such as null, removes the program.
                        copy.addProperty("apiVersion", 2);
                        tree.add("program", copy);
                    } else tree.add("program", JsonNull.INSTANCE);
                }
                case "art" -> {
                    JsonObject art = tree.get("art") instanceof JsonObject a ? a : new JsonObject();
                    // Art is merged by key, so only the parts the answer drew replace those of the
                    // base art.
                    if (value instanceof JsonObject drawn) for (String part : drawn.keySet()) art.add(part, drawn.get(part));
                    tree.add("art", art);
                }
                case "block" -> {
                    JsonObject traits = tree.get("traits") instanceof JsonObject t ? t : new JsonObject();
                    // block is stored under traits, beside any traits the base already has.
                    traits.add("block", value);
                    tree.add("traits", traits);
                }
                default -> {
                    // Keys outside FIELDS and the cases above, such as keeperLine in a wish
                    // answer, are ignored.
                    if (FIELDS.contains(key)) tree.add(key, value);
                }
            }
        }
        Discovery d = Discovery.JSON.fromJson(tree, Discovery.class);
        ItemTraits t = d.traits();
        // An answer that sets traits with every kind null clears traits to null instead of keeping
        // an empty object.
        if (answer.has("traits") && t != null && t.food() == null && t.armor() == null && t.consumable() == null && t.block() == null
                && t.mob() == null) d = d.withTraits(null);
        if (d.art() != null) {
            List<VisualDesign.Part> parts = new ArrayList<>();
            // A part may name only an earlier part as its parent, because parts.size() is the
            // index of the part being added. Part 3 with parent 1 is kept, while part 0 with
            // parent 0 or part 2 with parent 5 is rebuilt with parent -1. Negative parents pass
            // unchanged.
            for (VisualDesign.Part p : d.art().parts())
                parts.add(p.parent() < parts.size() ? p : new VisualDesign.Part(p.role(), p.primitive(), p.x(), p.y(),
                        p.z(), p.w(), p.h(), p.d(), p.ink(), p.uv(), p.sideUv(), p.pivot(), -1, p.emissive(), p.planeFace()));
            VisualDesign art = d.art();
            // The art is rebuilt around the new parts list, keeping every other art property.
            d = d.withArt(new VisualDesign(art.palette(), art.icon(), art.tile(), parts, art.model(), art.held(),
                    art.armorTexture(), art.armorCubes()));
        }
        return d;
    }

    /** Rejects a creation the game could not hold or run; the message tells the model what to change. */
    static void check(Discovery d, Catalog catalog) {
        // The checks run in order, and the first failure is the message the model sees.
        if (d.name() == null || d.name().isBlank() || d.readableName() == null || d.readableName().isBlank())
            throw new IllegalArgumentException("name and readableName must not be empty.");
        if (!FAMILIES.contains(d.family()))
            throw new IllegalArgumentException("family must be one of " + String.join(", ", FAMILIES) + ".");
        // The program and the block traits carry their own checks, which throw their own messages.
        if (d.program() != null) d.program().checked();
        BlockTraits block = d.blockTraits();
        if ("block".equals(d.family()) && block == null)
            throw new IllegalArgumentException("A block needs traits.block.");
        if (block != null) block.checked();
        if ("armor".equals(d.family()) && (d.traits() == null || d.traits().armor() == null))
            throw new IllegalArgumentException("Armor needs traits.armor with its slot.");
        try {
            // Mob loot references are validated against the catalog. Their IOException is rethrown
            // unchecked because check declares no checked exceptions.
            if (d.traits() != null) MobLoot.validateReferences(d.traits().mob(), catalog);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // The limit applies to the encoded length: 40,000 characters is rejected and 32,767
        // passes.
        int size = DiscoveryCodec.encode(d).length();
        if (size > 32_767)
            throw new IllegalArgumentException("The creation is " + size + " characters when stored; at most 32767 fit"
                    + " in an item. Shorten the source, the art or the texts.");
    }

    /** Stores the updated creation; a replaced program is kept in the catalog's history. */
    private Discovery store(Discovery old, Discovery updated) throws IOException {
        // Synchronized on the catalog, so stores from different worker threads run one at a time.
        synchronized (catalog) {
            // An unchanged program, including the case where both are null, needs no history
            // entry.
            if (Objects.equals(old.program(), updated.program())) {
                catalog.put(updated);
                return updated;
            }
            // The update is first stored with the old program. replaceProgram then swaps in the
            // new one, and its result is what the job returns.
            Discovery before = updated.withProgram(old.program());
            catalog.put(before);
            return catalog.replaceProgram(before, updated.program());
        }
    }

    private static Discovery skeleton(String id, List<Discovery.Ingredient> parents, int depth, OpenAIProvider provider) {
        return skeleton(id, parents, depth, provider.settings().astraModel);
    }

    /** A creation with only its identity and lineage, for an answer to be laid over. */
    static Discovery skeleton(String id, List<Discovery.Ingredient> parents, int depth, String model) {
        // One long is parsed from the first 15 hex digits of the id, which is at most 60 bits, so
        // fffffffffffffff still fits a positive long. The id must therefore be hex and at least 15
        // characters long.
        return new Discovery(2, id, "", "material", List.of(), List.of(), depth, "", "", "", 0, 0,
                Long.parseLong(id.substring(0, 15), 16), 0, parents, model,
                System.currentTimeMillis(), "", null, null, null, null, null, null);
    }

    private static String creationInstructions() {
        // These are the creation instructions shared by revise, improve, complete and classify.
        return ScriptedDesign.instructions() + "\n" + HeldFrame.instructions() + AstraPixels.rules(true)
                + "\n" + ApiCheatSheet.text();
    }

    /** The creation as the model reads it when it changes one. */
    private static String describe(Discovery d) {
        // This is the same encoding whose length check limits to 32,767 characters.
        return "THE CREATION (JSON):\n" + DiscoveryCodec.encode(d);
    }

    /** A schema of the named top-level properties of the given one, all required. */
    private static JsonObject only(JsonObject schema, String... names) {
        // Every name must be a property of the given schema. The result allows no other properties
        // and requires every listed one, and the deep copies leave the source schema unchanged
        // when the result is extended.
        JsonObject properties = new JsonObject();
        JsonArray required = new JsonArray();
        for (String name : names) {
            properties.add(name, schema.getAsJsonObject("properties").get(name).deepCopy());
            required.add(name);
        }
        JsonObject out = new JsonObject();
        out.addProperty("type", "object");
        out.addProperty("additionalProperties", false);
        out.add("properties", properties);
        out.add("required", required);
        return out;
    }

    private static JsonObject wishSchema() {
        // The schema is parsed anew on every call, so each caller gets its own object. objectBrief
        // may be null, counts run from 1 to 4096, and at most 64 rows are allowed.
        return JsonParser.parseString("""
                {"type":"object","additionalProperties":false,"properties":{
                "items":{"type":"array","maxItems":64,"items":{"type":"object","additionalProperties":false,
                "properties":{"item":{"type":"string","maxLength":300},"count":{"type":"integer","minimum":1,"maximum":4096}},
                "required":["item","count"]}},
                "object":{"type":"boolean"},"objectBrief":{"type":["string","null"],"maxLength":1000},
                "plan":{"type":"string","maxLength":300},"title":{"type":"string","maxLength":60},
                "keeperLine":{"type":"string","maxLength":220}},
                "required":["items","object","objectBrief","plan","title","keeperLine"]}
                """).getAsJsonObject();
    }

    private static long millis(long started) {
        // Integer division drops the fraction, so 1,999,999 nanoseconds gives 1.
        return (System.nanoTime() - started) / 1_000_000;
    }

    // ── the generation log ──────────────────────────────────────────────────

    /** Runs one job and writes a line for it to the generation log, whether it succeeds or fails. */
    private <T> T logged(String job, String subject, Callable<T> work) throws Exception {
        // The clock starts before the work, so millis covers the whole job, including its model
        // requests.
        long started = System.nanoTime();
        JsonObject line = new JsonObject();
        line.addProperty("time", Instant.now().toString());
        line.addProperty("job", job);
        // A subject over 200 characters is cut to its first 200; null stays null.
        line.addProperty("subject", subject == null || subject.length() <= 200 ? subject : subject.substring(0, 200));
        try {
            T result = work.call();
            // The creation to log comes from a Result, a Discovery, or a WishGrant that made an
            // object; any other result logs no id.
            Discovery d = result instanceof Result r ? r.discovery() : result instanceof Discovery x ? x
                    : result instanceof WishGrant g && g.object() != null ? g.object().discovery() : null;
            if (d != null) {
                line.addProperty("id", d.id());
                line.addProperty("name", d.readableName());
                line.addProperty("model", d.model());
            }
            if (result instanceof WishGrant g) line.addProperty("title", g.title());
            // A world mod answer is logged under its title when it has one.
            if (result instanceof JsonObject rule && rule.has("title")) line.add("title", rule.get("title"));
            return result;
        } catch (Exception | Error e) {
            // The innermost cause is logged, so a wrapped failure shows its own message; a null
            // message is written as the text null.
            Throwable cause = e;
            while (cause.getCause() != null) cause = cause.getCause();
            line.addProperty("error", String.valueOf(cause.getMessage()));
            // The same exception is rethrown, so logging never changes what the job's future sees.
            throw e;
        } finally {
            line.addProperty("millis", millis(started));
            // Appends are synchronized on the log path object, so lines from concurrent jobs stay
            // whole; the parent directory is created before each write.
            synchronized (generationLog) {
                try {
                    Files.createDirectories(generationLog.toAbsolutePath().getParent());
                    Files.writeString(generationLog, line + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                } catch (IOException ignored) {
                    // A log that cannot be written does not fail the job.
                }
            }
        }
    }
}
