/*
 * Holds a creation's palette, pixel art, 3D parts and armor data as an immutable record and turns
 * inks into ARGB colors and pixel rows into square grids. The constructors replace null lists with
 * empty ones and copy the rest, so later changes to a caller's lists never reach the record.
 * raster reads the icon or the tile and maps each character to an ink through color, which uses
 * argb.
 */
package dev.drasafen.core;

import java.util.Arrays;
import java.util.List;

/**
 * Authored art of a creation. Pixel art is given as rows of ink characters: '1'..'9' and
 * 'a'..'z' pick palette entries 1..35, anything else ('.', '0', space) is transparent. Palette
 * entries are "#RRGGBB" or "#AARRGGBB". The icon is also the material atlas that part uvs point
 * into, on a 32 grid.
 */
public record VisualDesign(
        List<String> palette,
        List<String> icon,
        List<String> tile,
        List<Part> parts,
        boolean model,
        HeldFrame held,
        String armorTexture,
        List<ArmorCubes.Cube> armorCubes
) {
    /** Grey for an ink that the palette does not hold. */
    private static final int MISSING = 0xFF808080;

    /**
     * One box, cross or plane of the 3D design, on a 16 grid (16 = one block). A part without a
     * parent has parent -1; uv and sideUv are {x0, y0, x1, y1} in the icon's 32 grid; pivot, when
     * given, is the point the part turns about; planeFace picks a plane's side: 0 top, 1 bottom,
     * 2 -x, 3 +x, 4 -z, 5 +z.
     */
    public record Part(String role, String primitive, float x, float y, float z, float w, float h, float d,
                       int ink, List<Integer> uv, List<Integer> sideUv, List<Float> pivot, Integer parent,
                       boolean emissive, int planeFace) {
        public Part {
            // A null role becomes "" and a null parent becomes -1, so readers need not null-check
            // these two; uv, sideUv and pivot may still be null.
            role = role == null ? "" : role;
            parent = parent == null ? -1 : parent;
        }
    }

    public VisualDesign {
        // List.copyOf throws NullPointerException on a null element, so a palette built through
        // this record holds no null entries; argb still checks, since it also takes any list.
        palette = palette == null ? List.of() : List.copyOf(palette);
        icon = icon == null ? List.of() : List.copyOf(icon);
        tile = tile == null ? List.of() : List.copyOf(tile);
        parts = parts == null ? List.of() : List.copyOf(parts);
        armorCubes = armorCubes == null ? List.of() : List.copyOf(armorCubes);
    }

    public boolean hasTile() {
        return !tile.isEmpty();
    }

    /** ARGB of an ink: 0 is transparent, n is palette entry n. */
    public int color(int ink) {
        return argb(palette, ink);
    }

    static int argb(List<String> palette, int ink) {
        // Ink 0 is tested first, so it is transparent even with an empty palette.
        if (ink == 0) return 0;
        // An ink outside the palette gives opaque grey instead of throwing: ink 3 on a two-entry
        // palette is grey.
        if (palette == null || ink < 1 || ink > palette.size() || palette.get(ink - 1) == null) return MISSING;
        String hex = palette.get(ink - 1).strip();
        if (hex.startsWith("#")) hex = hex.substring(1);
        try {
            return switch (hex.length()) {
                // Six digits get full alpha: "#FF0000" gives 0xFFFF0000.
                case 6 -> 0xFF000000 | Integer.parseInt(hex, 16);
                // Eight digits carry their own alpha and are parsed as a long, since values above
                // 7FFFFFFF overflow parseInt; the cast keeps the low 32 bits, so "#80FF0000" gives
                // 0x80FF0000.
                case 8 -> (int) Long.parseLong(hex, 16);
                default -> MISSING;
            };
        } catch (NumberFormatException e) {
            return MISSING;
        }
    }

    /**
     * The tile (when asked for and present) or the icon as square ARGB pixels, row by row. Short
     * rows and missing rows are transparent; art with no pixel rows at all is a square of ink 1.
     */
    public int[] raster(boolean tile) {
        // The icon is used when the tile is not asked for or is empty. The tile is used when it is
        // asked for and present, and also when the icon is empty.
        List<String> rows = tile && hasTile() ? this.tile : icon.isEmpty() ? this.tile : icon;
        if (rows.isEmpty()) {
            int[] solid = new int[16 * 16];
            // Alpha is forced to opaque, so a palette entry 1 with low alpha still paints a solid
            // square; with no palette the square is grey.
            Arrays.fill(solid, color(1) | 0xFF000000);
            return solid;
        }
        int size = rows.size();
        // The side is the larger of the row count and the longest row: 3 rows of 5 characters give
        // a 5 by 5 grid whose last two rows stay transparent.
        for (String row : rows) size = Math.max(size, row == null ? 0 : row.length());
        int[] pixels = new int[size * size];
        for (int y = 0; y < rows.size(); y++) {
            String row = rows.get(y);
            for (int x = 0; row != null && x < row.length(); x++) {
                // Reads the character as a base-36 digit: '1'..'9' give 1..9, and 'a'..'z' and
                // 'A'..'Z' both give 10..35. '0' gives 0 and any other character gives -1, and
                // both leave the pixel transparent.
                int ink = Character.digit(row.charAt(x), 36);
                pixels[y * size + x] = ink > 0 ? color(ink) : 0;
            }
        }
        return pixels;
    }
}
