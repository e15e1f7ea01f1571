/*
 * Checks three things: the rasters VisualDesign builds from palette rows, how ArmorCubes lays out
 * and paints worn cubes, and the ProceduralArt fallback. The expected values trace palette
 * characters becoming ARGB ints and cube nets being packed into a 256 by 256 atlas at two pixels
 * per unit. They also show where that packing runs out of room. The fallback is checked as either
 * a round icon or a full tile.
 */
package dev.drasafen.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

class ArtTest {
    @Test
    void pixelRowsBecomeSquareArgbThroughThePalette() {
        // The first row list is "1.2" then "2". It gives red, transparent, green on the first row,
        // and green then padding on the second. The result is padded to a 3 by 3 square.
        VisualDesign art = new VisualDesign(List.of("#FF0000", "#8000FF00"), List.of("1.2", "2"), List.of("2"),
                null, false, null, null, null);
        int red = 0xFFFF0000, green = 0x8000FF00;
        // The third row is all zeros because only two rows were given.
        assertArrayEquals(new int[] {red, 0, green, green, 0, 0, 0, 0, 0}, art.raster(false));
        assertArrayEquals(new int[] {green}, art.raster(true));
        // Index 0 is transparent. Index 3 is past the two-colour palette and comes back as opaque
        // grey.
        assertEquals(0, art.color(0));
        assertEquals(0xFF808080, art.color(3));
        assertEquals(List.of(), art.parts());
    }

    @Test
    void wornCubesAreLaidOutAndPaintedAtTwoPixelsPerUnit() {
        ArmorCubes.Cube helmet = new ArmorCubes.Cube("head", -4, -9, -4, 8, 1, 8, 0, 90, 0, 1, false);
        ArmorCubes.Cube gem = new ArmorCubes.Cube("head", -1, -8, -5, 2, 2, 1, 0, 0, 0, 2, true);
        // The atlas is 128 units wide. The fifth helmet would start at 102 and end at 134, so it
        // moves to v 9, the height of the tallest net in the first row.
        List<ArmorCubes.Baked> baked = ArmorCubes.bake(List.of(helmet, gem, helmet, helmet, helmet));
        // Each helmet net is 32 wide and 9 tall, the gem's 6 by 3; the fifth cube starts a new row.
        assertEquals(List.of(0, 32, 38, 70, 0), baked.stream().map(ArmorCubes.Baked::u).toList());
        assertEquals(List.of(0, 0, 0, 0, 9), baked.stream().map(ArmorCubes.Baked::v).toList());
        ArmorCubes.Baked first = baked.getFirst();
        assertEquals(0f, first.px());
        // px is the middle of the cube in x, -4 + 8 / 2 = 0, and py is the middle in y, -9 + 1 / 2
        // = -8.5.
        assertEquals(-8.5f, first.py());
        assertEquals(-4f, first.ox());
        // The helmet's 90-degree yaw comes back in radians, π / 2.
        assertEquals((float) (Math.PI / 2), first.yaw(), 1e-6);

        // paint returns two layers: colours first and glow second.
        int[][] atlas = ArmorCubes.paint(List.of(helmet, gem), List.of("#102030", "#FFFF00"));
        assertEquals(256 * 256, atlas[0].length);
        // Pixel (63, 17) is the last pixel of the helmet's 32 by 9 unit net, which is 64 by 18
        // pixels. It takes the first palette colour but gets no glow, because the helmet's last
        // flag is false.
        assertEquals(0xFF102030, atlas[0][17 * 256 + 63]);
        assertEquals(0, atlas[1][17 * 256 + 63]);
        // The gem's net is 6x3 units at (32, 0): pixels 64..75 by 0..5, painted and glowing.
        assertEquals(0xFFFFFF00, atlas[0][5 * 256 + 75]);
        assertEquals(0xFFFFFF00, atlas[1][5 * 256 + 75]);
        // Row 6 lies past the gem's three units, which are six pixels tall, so nothing is painted
        // there.
        assertEquals(0, atlas[0][6 * 256 + 75]);

        // Gem nets of 6 by 3 units would fit 21 to a row over 42 rows. Refusing 57 of them is
        // therefore a limit on the number of cubes, not on space.
        assertThrows(IllegalArgumentException.class, () -> ArmorCubes.bake(Collections.nCopies(57, gem)));
        // 8-unit cubes take 32x16 each: 32 fill the texture, a 33rd does not fit.
        ArmorCubes.Cube block = new ArmorCubes.Cube("body", 0, 0, 0, 8, 8, 8, 0, 0, 0, 1, false);
        // 128 / 32 gives 4 nets per row and 128 / 16 gives 8 rows, so exactly 32 nets fit.
        ArmorCubes.bake(Collections.nCopies(32, block));
        assertThrows(IllegalArgumentException.class, () -> ArmorCubes.bake(Collections.nCopies(33, block)));
    }

    @Test
    void fallbackRasterIsARoundIconOrAFullTile() {
        Discovery gem = DiscoveryCodecTest.creation("Gem", "material", 1);
        // The icon is 16 by 16. The corner stays transparent while the centre pixel is fully
        // opaque.
        int[] icon = ProceduralArt.pixels(gem, false);
        assertEquals(0, icon[0]);
        assertEquals(0xFF, icon[8 * 16 + 8] >>> 24);
        // The same discovery always gives the same pixels, so the art is repeatable between calls.
        assertArrayEquals(icon, ProceduralArt.pixels(gem, false));
        // Asking for the full tile fills even the corner with an opaque pixel.
        assertEquals(0xFF, ProceduralArt.pixels(gem, true)[0] >>> 24);
    }
}
