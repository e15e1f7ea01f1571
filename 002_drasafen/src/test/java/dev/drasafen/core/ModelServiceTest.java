/*
 * Runs ModelService jobs end to end against a LoopbackAI server installed in the config directory.
 * The jobs cover imagining, revising, adding physics, improving, combining, authoring world rules
 * and granting wishes. Each job returns a future that the test waits on for up to 120 seconds.
 * Every test gets a fresh service over a temporary world, and the assertions read back its
 * Catalog, generation.log and history directory. Without the install step, a job fails with
 * AISetup.RequiredException.
 */
package dev.drasafen.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import dev.drasafen.game.WishRitual;
import dev.drasafen.runtime.JavaPrograms;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import host.ai.LoopbackAI;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Creation jobs through the service against the loopback stand-in. */
class ModelServiceTest {
    @TempDir
    Path dir;
    /**
     * config and service are rebuilt before every test, so no provider or catalog state carries
     * over.
     */
    private Path config;
    private ModelService service;

    @BeforeEach
    void open() throws Exception {
        config = dir.resolve("config");
        // The properties are set before the service is built, so directories it resolves through
        // them stay inside the temporary directory.
        System.setProperty("fabric.gameDir", dir.toString());
        System.setProperty("fabric.configDir", config.toString());
        Path world = dir.resolve("world").resolve("drasafen");
        service = new ModelService(ModelService.Config.load(config.resolve("drasafen.json")), new Catalog(world, 8),
                world.resolve("generation.log"), config);
    }

    @AfterEach
    void close() {
        // The service is closed after each test, even one that failed.
        service.close();
    }

    @Test
    void imaginedCreationIsAuthorizedStoredAndLogged() throws Exception {
        // Installing into the config directory is what gives the service a provider; the last test
        // leaves it out.
        LoopbackAI.install(config);
        ModelService.Result result = service.imagine("glowing copper lantern", phase -> {}).get(120, TimeUnit.SECONDS);
        Discovery made = result.discovery();
        // A creation made for the first time reports newWorld.
        assertTrue(result.newWorld());
        assertEquals(made, service.catalog.get(made.id()));
        assertTrue(JavaPrograms.wasAuthored(made.program().source()));
        // The request text becomes the name of the first parent.
        assertEquals("glowing copper lantern", made.parents().getFirst().name());
        assertTrue(Files.readString(dir.resolve("world/drasafen/generation.log")).contains(made.id()));
    }

    @Test
    void changesAreStoredWithTheOldProgramKeptAndIdentityUntouched() throws Exception {
        LoopbackAI.install(config);
        Discovery made = service.imagine("humming stone", phase -> {}).get(120, TimeUnit.SECONDS).discovery();
        // Revising changes the program source but keeps the id under which the catalog stores it.
        Discovery revised = service.revise(made, "make it hum softly").get(120, TimeUnit.SECONDS);
        assertFalse(made.program().source().equals(revised.program().source()));
        assertEquals(revised, service.catalog.get(made.id()));
        // The replaced program is archived as the id with suffix -1.json.
        assertTrue(Files.isRegularFile(dir.resolve("world/drasafen/history").resolve(made.id() + "-1.json")));
        // physics adds block traits and leaves the program unchanged.
        Discovery solid = service.physics(revised).get(120, TimeUnit.SECONDS);
        assertNotNull(solid.blockTraits());
        assertEquals(revised.program(), solid.program());
        Discovery improved = service.improve(solid, "brighter colours").get(120, TimeUnit.SECONDS);
        // The workshop refuses an improvement that changes any of these.
        assertEquals(List.of(solid.id(), solid.family(), solid.shape()),
                List.of(improved.id(), improved.family(), improved.shape()));
        assertEquals(solid.traits(), improved.traits());
        assertEquals(solid.stats(), improved.stats());
        assertEquals(improved, service.catalog.get(made.id()));
    }

    @Test
    void combinePairsAreMadeOnceAndThenComeFromTheCatalog() throws Exception {
        LoopbackAI.install(config);
        Discovery.Ingredient water = new Discovery.Ingredient("minecraft:water_bucket", "water bucket", "vanilla",
                List.of(), List.of(), 0, "Water Bucket", null, null);
        Discovery.Ingredient fire = new Discovery.Ingredient("minecraft:flint_and_steel", "flint and steel", "vanilla",
                List.of(), List.of(), 2, "Flint and Steel", null, null);
        ModelService.Result first = service.combine(water, fire, phase -> {}).get(120, TimeUnit.SECONDS);
        // The same pair in the other order comes from the catalog: the same discovery, and
        // newWorld is false.
        ModelService.Result again = service.combine(fire, water, phase -> {}).get(120, TimeUnit.SECONDS);
        assertTrue(first.newWorld());
        assertFalse(again.newWorld());
        assertEquals(first.discovery(), again.discovery());
        // The ingredient depths are 0 and 2, and the result has depth 3, one more than the deeper
        // ingredient.
        assertEquals(3, first.discovery().depth());
    }

    @Test
    void worldModAndWishAnswersCarryWhatTheirCallersRead() throws Exception {
        LoopbackAI.install(config);
        // Besides the listed fields, the rule answer repeats the request and names the model that
        // wrote it.
        JsonObject rule = service.authorRule("all zombies fly", "(none)", null).get(120, TimeUnit.SECONDS);
        for (String field : List.of("title", "summary", "instructions", "source", "hooks"))
            assertTrue(rule.has(field), field);
        assertEquals("all zombies fly", rule.get("request").getAsString());
        assertEquals(LoopbackAI.MODELS.getFirst(), rule.get("model").getAsString());

        // A wish at TIERS[1] gives an object whose first parent key is "wish:1", and the object is
        // stored in the catalog.
        ModelService.WishGrant grant = service.wish("a friendly golem", WishRitual.TIERS[1], plan -> {})
                .get(120, TimeUnit.SECONDS);
        assertNotNull(grant.object());
        assertEquals("wish:1", grant.object().discovery().parents().getFirst().key());
        assertEquals(grant.object().discovery(), service.catalog.get(grant.object().discovery().id()));
    }

    @Test
    void jobsWithoutAProviderFailWithTheSetupMessage() {
        // The failure arrives wrapped in ExecutionException, with RequiredException as its cause.
        ExecutionException failure = assertThrows(ExecutionException.class,
                () -> service.imagine("lamp", phase -> {}).get(30, TimeUnit.SECONDS));
        assertInstanceOf(AISetup.RequiredException.class, failure.getCause());
    }
}
