/*
 * Drives the host the way a player would to obtain and reprogram a scripted creation. imagine
 * issues /imagine, waits through await for the outcome line in chat, then finds the delivered
 * stack in the hotbar and selects it. give and variant let a test swap in a changed design, and
 * reload writes edited sources into the world's program-sources folder and issues /ic reload.
 * Every wait counts chat lines from the size taken just before its command, through since, so an
 * earlier reply never ends a later wait.
 */
package dev.drasafen.game;

import static org.junit.jupiter.api.Assertions.fail;

import dev.drasafen.core.Discovery;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Predicate;

import host.Host;
import net.minecraft.class_5218;

/** What a player does to get a scripted creation in the host: /imagine it, then edit and /ic reload its source. */
final class Creations {
    /** Ticks the host until the player was shown a line, after the first `from`, that passes, and returns it. */
    static String await(Host host, int from, Predicate<String> shown) throws InterruptedException {
        // Polls at most 600 times with a 50 ms sleep each, so a wait gives up after about 30
        // seconds and 600 host ticks. Each pass rescans every line since `from`, so a line that
        // arrived during the last tick is still found.
        for (int i = 0; i < 600; i++) {
            for (String line : since(host, from)) if (shown.test(line)) return line;
            host.tick(1);
            Thread.sleep(50);
        }
        // fail throws, so this return only satisfies the compiler; the message carries the whole
        // chat, showing what was shown instead.
        return fail("not shown: " + host.chat());
    }

    /**
     * /imagine concept; the slot the new creation landed in is selected and returned. (Tests keep stacks out of their
     * own method signatures: JUnit reads those before the host starts, and the host gives ItemStack its mixin
     * interface only when the class loads after it.)
     */
    static int imagine(Host host, String concept) throws InterruptedException {
        // Taken before the command so that only its own reply, not an earlier line, can end the
        // wait.
        int before = host.chat().size();
        host.command("/imagine " + concept);
        // Either outcome ends the wait, so a refused concept fails at once with its own line
        // rather than timing out.
        String done = await(host, before, line -> line.contains(" created in ") || line.contains("Could not create"));
        if (!done.contains(" created in ")) fail(done);
        // The name is the text between the first space and " created in ": for "X Glow Lamp
        // created in 3s" the slice is "Glow Lamp", so whatever word leads the line is dropped.
        String name = done.substring(done.indexOf(' ') + 1, done.indexOf(" created in "));
        return host.runOnServer(() -> {
            // Only hotbar slots 0 to 8 are searched, and the first whose definition's readable
            // name matches wins, so two creations with the same name resolve to the lower slot.
            for (int slot = 0; slot < 9; slot++) {
                Discovery d = Stacks.definition(host.player().method_31548().method_5438(slot));
                if (d != null && d.readableName().equals(name)) {
                    // Selecting the slot makes this the held stack that reload and warm read.
                    host.player().method_31548().field_7545 = slot;
                    return slot;
                }
            }
            return fail("not delivered: " + name);
        });
    }

    /** Puts a stack made from the design into the slot and selects it. */
    static void give(Host host, int slot, Discovery design) {
        host.runOnServer(() -> {
            host.player().method_31548().method_5447(slot, Stacks.create(design));
            host.player().method_31548().field_7545 = slot;
            return null;
        });
    }

    /** The design with another id (so no live program replaces its own) and the given fields changed. */
    static Discovery variant(Discovery design, String... fields) {
        // Round-trips through the design's own JSON form, so any field can be changed by name.
        var tree = Discovery.JSON.toJsonTree(design).getAsJsonObject();
        // The new id hashes the old id with the changes, so it differs from the original while the
        // same variant always gets the same id.
        tree.addProperty("id", Discovery.hash(design.id() + String.join(",", fields)));
        // fields alternates names and JSON values: ("tags", "[\"sensor\"]") sets tags to a
        // one-element array. Each value is parsed as JSON, so a plain string needs its own quotes,
        // and an odd count throws at fields[i + 1].
        for (int i = 0; i < fields.length; i += 2) tree.add(fields[i], com.google.gson.JsonParser.parseString(fields[i + 1]));
        return Discovery.JSON.fromJson(tree, Discovery.class);
    }

    /** Writes the held creation's edited server source, as the player would after /ic script, and reloads it. */
    static String reload(Host host, String source) throws Exception {
        return reload(host, source, null);
    }

    /** The same with its client source (the Visual module) edited too. */
    static String reload(Host host, String source, String client) throws Exception {
        // File names come from the held stack's id, so the creation to change must be selected
        // first, as imagine and give do.
        Discovery held = host.runOnServer(() -> Stacks.definition(host.player().method_6047()));
        Path dir = host.server().method_27050(class_5218.field_24188).resolve("drasafen/program-sources");
        Files.createDirectories(dir);
        Files.writeString(dir.resolve(held.id() + ".java"), source);
        // Without a client source, any earlier .client.java file for this id stays as it was.
        if (client != null) Files.writeString(dir.resolve(held.id() + ".client.java"), client);
        int before = host.chat().size();
        host.command("/ic reload");
        // Either reply ends the wait; callers check which, since an unchanged source does not
        // count as reloaded.
        return await(host, before, line -> line.contains("Code reloaded") || line.contains("Code unchanged"));
    }

    /** A Java behaviour that counts each event in its state and handles the events named. */
    static String counting(String handled, String extra) {
        // extra is spliced into onEvent after the count. The return is true when the event's name
        // is contained in handled: with "on_use" only on_use, or a name inside it, is claimed, and
        // with "" no event is.
        return """
                import dev.drasafen.runtime.BehaviorContext;
                import dev.drasafen.runtime.DiscoveryBehavior;
                public class Behavior implements DiscoveryBehavior {
                    public boolean onEvent(BehaviorContext c) throws Exception {
                        c.state.method_10569(c.event, c.state.method_10550(c.event) + 1);
                        %s
                        return "%s".contains(c.event);
                    }
                }
                """.formatted(extra, handled);
    }

    /**
     * Loads the held creation's compiled class once, as its first event would: a cold JVM's first class load can
     * overrun the 20 ms event budget, which pauses that one event.
     */
    static void warm(Host host) throws Exception {
        String source = host.runOnServer(() -> Stacks.definition(host.player().method_6047()).program().source());
        // Constructs one instance and discards it; only the loading it causes matters.
        dev.drasafen.runtime.JavaPrograms.load(source).get().getDeclaredConstructor().newInstance();
    }

    /**
     * A view from index `from` to the end; `from` above the chat's size makes subList throw.
     */
    static List<String> since(Host host, int from) {
        List<String> all = host.chat();
        return all.subList(from, all.size());
    }

    private Creations() {}
}
