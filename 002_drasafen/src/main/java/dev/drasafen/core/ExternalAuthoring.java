/*
 * Lets an outside author build creations through the same path as the model. harness assembles a
 * JSON contract of instructions, schema, capabilities, references and tool steps. prepare checks a
 * draft against that schema, builds a Discovery from it, runs the model checks, compiles the code
 * and, when there is client code, renders a preview. The resulting Candidate carries a package
 * hash over the exact draft, request and request id, and the steps text asks the publish call to
 * quote it. publish then writes the creation to the catalog and its sources to files.
 */
package dev.drasafen.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.drasafen.runtime.JavaPrograms;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/**
 * The authoring contract of the creation harness: an outside author gets the same instructions
 * and answer format as the model, and its drafts pass the same checks, compilation and preview
 * before they can be published into the catalog.
 */
public final class ExternalAuthoring {
    private ExternalAuthoring() {}

    /** The contract for one request: instructions, the answer schema, capabilities and the steps. */
    public static JsonElement harness(String request) {
        JsonObject out = new JsonObject();
        out.addProperty("request", request);
        out.addProperty("scope", "item_creation_harness");
        // HeldFrame.instructions ends with a newline, so the pixel rules appended after it start
        // on their own line.
        out.addProperty("instructions", ScriptedDesign.instructions() + "\n" + HeldFrame.instructions()
                + AstraPixels.rules(true));
        // prepare rebuilds this same schema to check drafts, so the contract shown to the author
        // and the checks applied to the draft cannot drift apart.
        out.add("authored_schema", AstraPixels.withPixels(ScriptedDesign.schema(), true));
        out.add("capabilities", CreationCapabilities.manifest());
        out.addProperty("references", ReferenceLibrary.forRequest(request) + PlayerApprovedExamples.forRequest(request));
        JsonArray steps = new JsonArray();
        steps.add("lookup_java {class_name, members?}: exact signatures of installed classes.");
        steps.add("compile_java {source, side: server|client}: compiles and authorizes one class.");
        steps.add("preview_creation {request, request_id, authored}: authored follows authored_schema; returns the report with package_hash.");
        steps.add("publish_creation {request, request_id, authored, expected_hash}: expected_hash is the preview's package_hash.");
        steps.add("give_creation {id, delivery_id, player?}: hands the published creation to a player.");
        out.add("steps", steps);
        return out;
    }

    /**
     * Checks the draft like a model answer, compiles and authorizes its code, and previews its
     * client code. The creation id follows from request_id, so a request keeps its id.
     */
    public static Candidate prepare(JsonObject authored, String request, String requestId, Catalog catalog)
            throws Exception {
        if (authored == null) throw new IllegalArgumentException("Missing authored");
        JsonObject schema = AstraPixels.withPixels(ScriptedDesign.schema(), true);
        // Every key the schema lists as required must be present in the draft.
        for (JsonElement name : schema.getAsJsonArray("required"))
            if (!authored.has(name.getAsString()))
                throw new IllegalArgumentException("authored." + name.getAsString() + " is missing");
        // Unknown top-level keys are rejected, not silently ignored.
        for (String name : authored.keySet())
            if (!schema.getAsJsonObject("properties").has(name))
                throw new IllegalArgumentException("authored." + name + " is not part of the authored schema");
        // A program given as a string or an array is rejected with a message naming the expected
        // form.
        if (!authored.get("program").isJsonObject())
            throw new IllegalArgumentException("authored.program must be an object with source");
        // The same request_id always gives the same 64-hex id. Publishing a later draft for that
        // request therefore replaces the earlier catalog file instead of adding a new one.
        String id = Discovery.hash("mcp\n" + requestId);
        // The request and the harness become the creation's two parents, both of family "idea" and
        // depth 0.
        Discovery.Ingredient asked = new Discovery.Ingredient("mcp:request", request, "idea", List.of(), List.of(), 0,
                request, null, null);
        Discovery.Ingredient harness = new Discovery.Ingredient("mcp:harness", "creation harness", "idea", List.of(),
                List.of(), 0, "Creation Harness", null, null);
        Discovery discovery;
        try {
            discovery = ModelService.overlay(ModelService.skeleton(id, List.of(asked, harness), 1, "external"), authored);
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("authored does not follow the authored schema: " + e.getMessage(), e);
        }
        ModelService.check(discovery, catalog);
        JavaPrograms.author(discovery.program().source());
        JsonObject report = new JsonObject();
        report.addProperty("creation_id", id);
        report.addProperty("name", discovery.readableName());
        report.addProperty("family", discovery.family());
        JsonObject compiled = new JsonObject();
        // Reaching this line means the server compile did not throw, so server is reported as true
        // unconditionally.
        compiled.addProperty("server", true);
        compiled.addProperty("client", discovery.program().hasClient());
        report.add("compiled", compiled);
        // Only compilation and preview have run at this point; gameplay has not been exercised.
        report.addProperty("gameplay_verified", false);
        String png = null;
        if (discovery.program().hasClient()) {
            JavaPrograms.authorVisual(discovery.program().clientSource());
            // The client code is compiled and authorized first, so previewVisual only ever runs
            // code that passed that step.
            Path directory = Files.createTempDirectory("drasafen-preview");
            try {
                report.add("visual_preview", JavaPrograms.previewVisual(discovery, directory,
                        System.nanoTime() + TimeUnit.SECONDS.toNanos(28)));
                Path image = directory.resolve("probe.png");
                // When the preview writes no probe.png, preview_png stays null in the report.
                if (Files.isRegularFile(image)) png = Base64.getEncoder().encodeToString(Files.readAllBytes(image));
            } finally {
                try (Stream<Path> files = Files.walk(directory)) {
                    // Paths in reverse order put files before their directories, so each directory
                    // is already empty when it is deleted. This cleanup runs even when the preview
                    // throws.
                    for (Path file : files.sorted(Comparator.reverseOrder()).toList()) Files.deleteIfExists(file);
                }
            }
        }
        report.addProperty("preview_png", png);
        // The authored object's JSON text is part of the hash, so changing any field of the draft,
        // the request or the request id yields a different hash.
        String packageHash = Discovery.hash(authored + "\n" + request + "\n" + requestId);
        report.addProperty("package_hash", packageHash);
        report.add("discovery", Discovery.JSON.toJsonTree(discovery));
        return new Candidate(packageHash, discovery, report);
    }

    /** A checked draft, ready to publish. */
    public static final class Candidate {
        public final String packageHash;
        public final Discovery discovery;
        private final JsonObject report;

        Candidate(String packageHash, Discovery discovery, JsonObject report) {
            this.packageHash = packageHash;
            this.discovery = discovery;
            this.report = report;
        }

        /** The checks' results, the preview (preview_png, Base64 or null) and the package hash. */
        public JsonObject report() {
            // Returns a deep copy, so callers cannot change the report the candidate keeps.
            return report.deepCopy();
        }

        /** Stores the creation in the catalog and exports its sources beside the world's other exports. */
        public void publish(Catalog catalog, Path worldDrasafenDir) throws IOException {
            // The catalog entry is written first, then each source file is written on its own.
            catalog.put(discovery);
            Path sources = worldDrasafenDir.resolve("program-sources");
            // The server source goes to <id>.java and any client source to <id>.client.java in the
            // same directory.
            Catalog.atomicWrite(sources.resolve(discovery.id() + ".java"), discovery.program().source());
            if (discovery.program().hasClient())
                Catalog.atomicWrite(sources.resolve(discovery.id() + ".client.java"), discovery.program().clientSource());
        }
    }
}
