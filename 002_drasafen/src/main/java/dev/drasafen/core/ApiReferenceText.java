package dev.drasafen.core;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** Shaping of the API descriptions given to authors: member filters, cuts and repeats. */
public final class ApiReferenceText {
    private ApiReferenceText() {}

    /** Member filters as lookups compare them: stripped, lowercase, distinct, blanks dropped. */
    public static List<String> queries(List<String> raw) {
        Set<String> out = new LinkedHashSet<>();
        if (raw != null)
            for (String query : raw)
                if (query != null && !query.isBlank()) out.add(query.strip().toLowerCase(Locale.ROOT));
        return List.copyOf(out);
    }

    /** The text cut to at most max characters, ending after a complete line. */
    public static String completeLines(String text, int max) {
        if (text == null || text.length() <= max) return text;
        int cut = text.lastIndexOf('\n', max - 1);
        return cut < 0 ? text.substring(0, max) : text.substring(0, cut + 1);
    }

    /** What to use instead of a class that is not installed; "" when there is no better advice. */
    public static String missingHostClassHint(String className) {
        if (className.startsWith("dev.drasafen."))
            return ". Host classes open to game code: dev.drasafen.runtime.BehaviorContext, VisualContext, WorldContext,"
                    + " Panel and Access; dev.drasafen.game.Stacks and ScriptRuntime; dev.drasafen.core.Discovery.";
        if (className.startsWith("net.minecraft.") && !className.startsWith("net.minecraft.world.")
                && !className.startsWith("net.minecraft.server.") && !className.startsWith("net.minecraft.client.")
                && !className.startsWith("net.minecraft.core.") && !className.startsWith("net.minecraft.nbt.")
                && !className.startsWith("net.minecraft.network.") && !className.startsWith("net.minecraft.util."))
            return ". This looks like a name from another mapping; official names live under net.minecraft.world, "
                    + "server, client, core, nbt, network and util (e.g. net.minecraft.world.item.ItemStack).";
        return "";
    }

    /** Descriptions printed so far; later descriptions leave out the member lines already shown. */
    public static final class Catalog {
        private final Set<String> printed = new HashSet<>();

        public Catalog(String alreadyPrinted) {
            remember(alreadyPrinted);
        }

        /**
         * The full description when it fits in max characters, else the shorter core, without the
         * member lines printed before; a class left with no new members adds nothing.
         */
        public String add(String full, String core, int max) {
            String text = full.length() <= max ? full : core;
            List<String> out = new ArrayList<>();
            boolean members = false;
            for (String line : text.split("\n")) {
                if (line.isBlank()) continue;
                if (!member(line)) out.add(line);
                else if (!printed.contains(line.strip())) {
                    out.add(line);
                    members = true;
                }
            }
            if (!members) return "";
            String result = completeLines(String.join("\n", out) + "\n", max);
            remember(result);
            return result;
        }

        private void remember(String text) {
            if (text == null) return;
            for (String line : text.split("\n"))
                if (member(line)) printed.add(line.strip());
        }

        /** Every line but a class's header ("a.B extends c.D") and its generic signature. */
        private static boolean member(String line) {
            String s = line.strip();
            return !s.isEmpty() && !s.contains(" extends ") && !s.startsWith("generic signature ")
                    && !s.endsWith(":") && s.contains(" ");
        }
    }
}
