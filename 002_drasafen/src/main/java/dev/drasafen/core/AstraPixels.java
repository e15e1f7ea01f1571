package dev.drasafen.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Pixel art: the drawing rules, vanilla sprites written out as ink rows for style, and the
 * palette/icon/tile properties of the answer schema.
 */
public final class AstraPixels {
    private AstraPixels() {}

    private static final String INKS = "123456789abcdefghijklmnopqrstuvwxyz";

    public static String rules(boolean tile) {
        return "PIXEL ART: art.palette lists up to 35 colors \"#RRGGBB\" or \"#AARRGGBB\"; art.icon is the item "
                + "sprite, 16 rows of 16 characters (up to 32x32 for fine detail), where '1'..'9' and 'a'..'z' pick "
                + "palette entries 1..35 and '.' is transparent. Draw like a vanilla sprite: a clear silhouette, a "
                + "dark outline, two or three shades per material, light from the top left, no noise."
                + (tile ? " art.tile is the block face for blocks, the same size as the icon, seamless when tiled; "
                + "an empty list for anything else." : "")
                + " The icon is also the texture atlas that 3D parts' uv point into (32 grid = the whole icon).\n";
    }

    /**
     * Vanilla sprites captured by VanillaReferences whose names share words with the query (every
     * one, up to four, for a null query), as palette and rows; "" when there are none.
     */
    public static String references(Path root, String query) {
        StringBuilder out = new StringBuilder();
        for (Path file : ReferenceLibrary.matching(root.resolve("vanilla"), query, query == null ? 4 : 2, false)) {
            try {
                BufferedImage image = ImageIO.read(file.toFile());
                if (image == null || image.getWidth() > 32 || image.getHeight() > 32) continue;
                List<Integer> palette = new ArrayList<>();
                StringBuilder rows = new StringBuilder();
                for (int y = 0; y < image.getHeight(); y++) {
                    for (int x = 0; x < image.getWidth(); x++) {
                        int argb = image.getRGB(x, y);
                        if (argb >>> 24 < 16) {
                            rows.append('.');
                            continue;
                        }
                        int ink = palette.indexOf(argb);
                        if (ink < 0 && palette.size() < INKS.length()) {
                            palette.add(argb);
                            ink = palette.size() - 1;
                        }
                        rows.append(ink < 0 ? INKS.charAt(INKS.length() - 1) : INKS.charAt(ink));
                    }
                    rows.append('\n');
                }
                out.append(ReferenceLibrary.id(file)).append(" palette ")
                        .append(palette.stream().map(c -> String.format("#%08X", c)).toList()).append('\n').append(rows);
            } catch (IOException e) {
                continue;
            }
        }
        return out.isEmpty() ? "" : "VANILLA STYLE REFERENCES (match this style, not these subjects):\n" + out;
    }

    /** Adds palette, icon and (when tile) tile to the schema's art object, all required. Returns the schema. */
    public static JsonObject withPixels(JsonObject schema, boolean tile) {
        JsonObject art = schema.getAsJsonObject("properties").getAsJsonObject("art");
        JsonObject properties = art.getAsJsonObject("properties");
        JsonArray required = art.getAsJsonArray("required");
        String row = "{\"type\":\"string\",\"minLength\":16,\"maxLength\":32}";
        properties.add("palette", JsonParser.parseString(
                "{\"type\":\"array\",\"minItems\":1,\"maxItems\":35,\"items\":{\"type\":\"string\",\"maxLength\":9}}"));
        properties.add("icon", JsonParser.parseString(
                "{\"type\":\"array\",\"minItems\":16,\"maxItems\":32,\"items\":" + row + "}"));
        required.add("palette");
        required.add("icon");
        if (tile) {
            properties.add("tile", JsonParser.parseString("{\"type\":\"array\",\"maxItems\":32,\"items\":" + row + "}"));
            required.add("tile");
        }
        return schema;
    }
}
