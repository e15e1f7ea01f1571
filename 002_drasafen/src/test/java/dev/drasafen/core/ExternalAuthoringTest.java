/*
 * Checks ExternalAuthoring. prepare turns a JSON draft that follows the harness's authored schema
 * into a Candidate. It refuses drafts with a missing or extra field or with a program that does
 * not compile. Identical drafts get identical package hashes and discovery ids. publish stores the
 * discovery in the catalog and writes its Java source under program-sources. Each draft comes from
 * OpenAIProvider answering against a LoopbackAI server with that schema.
 */
package dev.drasafen.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;

import host.ai.LoopbackAI;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The harness's drafts: rejected outside the contract, stable package hashes, published into the catalog. */
class ExternalAuthoringTest {
    /**
     * The temporary directory serves as game directory, config directory and world root.
     */
    @TempDir
    Path dir;

    /** A draft that follows the authored schema, written by the stand-in. */
    private JsonObject draft() throws Exception {
        // The Fabric game and config directories are pointed at the temporary directory, so
        // anything resolved through them stays inside it.
        System.setProperty("fabric.gameDir", dir.toString());
        System.setProperty("fabric.configDir", dir.resolve("config").toString());
        try (LoopbackAI ai = LoopbackAI.start()) {
            OpenAIProvider.Settings settings = new OpenAIProvider.Settings();
            settings.endpoint = ai.url();
            settings.astraModel = LoopbackAI.MODELS.getFirst();
            // The schema comes from the harness output for the same request text, under
            // authored_schema.
            JsonObject schema = ExternalAuthoring.harness("ember lantern").getAsJsonObject().getAsJsonObject("authored_schema");
            return new OpenAIProvider(settings, "key", Duration.ofSeconds(20))
                    .json("Design it.", "ember lantern", List.of(), "creation", schema, "", 1, answer -> {});
        }
    }

    @Test
    void draftsOutsideTheContractAreRejectedBeforeCompiling() throws Exception {
        Catalog catalog = new Catalog(dir.resolve("world"), 4);
        JsonObject missing = draft();
        // Without "program", prepare fails with a message that names the missing field.
        missing.remove("program");
        assertTrue(assertThrows(IllegalArgumentException.class, () -> ExternalAuthoring.prepare(missing, "lamp",
                "request-0001", catalog)).getMessage().contains("program"));
        JsonObject extra = draft();
        // An unknown top-level field is refused, even one as harmless-looking as a number.
        extra.addProperty("price", 3);
        assertThrows(IllegalArgumentException.class, () -> ExternalAuthoring.prepare(extra, "lamp", "request-0001", catalog));
        JsonObject broken = draft();
        // Invalid Java fails in prepare, before anything could reach the catalog.
        broken.getAsJsonObject("program").addProperty("source", "public class Behavior { not java }");
        assertThrows(IllegalArgumentException.class, () -> ExternalAuthoring.prepare(broken, "lamp", "request-0001", catalog));
    }

    @Test
    void aPreviewedPackageKeepsItsHashAndPublishesIntoTheCatalog() throws Exception {
        Catalog catalog = new Catalog(dir.resolve("world"), 4);
        JsonObject authored = draft();
        ExternalAuthoring.Candidate preview = ExternalAuthoring.prepare(authored, "lamp", "request-0001", catalog);
        // A deep copy with the same content yields the same hash and id, so both are derived from
        // content, not from the object.
        ExternalAuthoring.Candidate again = ExternalAuthoring.prepare(authored.deepCopy(), "lamp", "request-0001", catalog);
        assertEquals(preview.packageHash, again.packageHash);
        assertEquals(preview.discovery.id(), again.discovery.id());
        authored.addProperty("readableName", "Another Lamp");
        // Changing only readableName changes the package hash.
        assertNotEquals(preview.packageHash, ExternalAuthoring.prepare(authored, "lamp", "request-0001", catalog).packageHash);
        assertTrue(preview.report().has("preview_png"));
        // publish is given the world root where the source file is then expected.
        preview.publish(catalog, dir.resolve("world"));
        assertEquals(preview.discovery, catalog.get(preview.discovery.id()));
        assertTrue(Files.isRegularFile(dir.resolve("world/program-sources").resolve(preview.discovery.id() + ".java")));
    }
}
